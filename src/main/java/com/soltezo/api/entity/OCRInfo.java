/*
 * Carries the outcome of an OCR step: a success flag, an error message, a base64 image, image and
 * photo paths, a type label and the recognised IdCard. Three constructors cover an empty result, a
 * type-only result and a success/base64 pair, and every other field is set through setters.
 */
package com.soltezo.api.entity;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Description: OCR info
 */
public class OCRInfo {

    private String base64;
    private String errorMsg;
    private IdCard idCard;
    /**
     * fastjson leaves imgPath out when it writes JSON; photoPath below carries no such mark.
     */
    @JSONField(serialize = false)
    private String imgPath;
    private String photoPath;
    /**
     * Defaults to false, so a result counts as failed until the two-argument constructor or
     * setSuccess(true) marks it otherwise.
     */
    private boolean isSuccess = false;
    private String type;

    public OCRInfo() {
    }

    public OCRInfo(String type) {
        this.type = type;
    }

    /**
     * Construction method
     *
     * @param success Is it successful
     * @param base64  base64
     */
    public OCRInfo(boolean success, String base64) {
        isSuccess = success;
        this.base64 = base64;
    }

    public String getBase64() {
        return base64;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public IdCard getIdCard() {
        return idCard;
    }

    public String getImgPath() {
        return imgPath;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public String getType() {
        return type;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setIdCard(IdCard idCard) {
        this.idCard = idCard;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public void setType(String type) {
        this.type = type;
    }
}
