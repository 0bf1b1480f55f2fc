/*
 * Result holder for initialization parameter checks, with an error message, an error code and a
 * success flag; the code can be set only together with a message.
 */
package com.soltezo.api.entity;

/**
 * Description: 初始化参数校验结果实体
 */
public class ParamsCheckResult {
    /**
     * 错误消息
     */
    private String errorMessage;
    /**
     * 错误码
     */
    private String errorCode;
    /**
     * 成功标志
     */
    private boolean success = false;

    public ParamsCheckResult(boolean success, String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Starts false for every instance and changes only through setSuccess.
     */
    public boolean isSuccess() {
        return success;
    }

    public void setErrorMessage(String errorMessage, String errorCode) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
