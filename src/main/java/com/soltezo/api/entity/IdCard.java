/*
 * Holds the fields read from an identity card as plain strings, with getters and setters and no
 * format checks on any value. OCRInfo carries one of these in its idCard field. regex() only
 * reports whether any of the nine fields holds text, and toString() renders most of them as a
 * single line.
 */
package com.soltezo.api.entity;

import com.soltezo.device.StringUtils;

import java.io.Serializable;

public class IdCard implements Serializable {
    private String agency;
    private String birthday;
    private String citizenId;
    private String gender;
    private String homeAddr;
    private String name;
    private String nation;
    private String valid_date_end;
    private String valid_date_start;

    public String getAgency() {
        return agency;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getCitizenId() {
        return citizenId;
    }

    public String getGender() {
        return gender;
    }

    public String getHomeAddr() {
        return homeAddr;
    }

    public String getName() {
        return name;
    }

    public String getNation() {
        return nation;
    }

    public String getValid_date_end() {
        return valid_date_end;
    }

    public String getValid_date_start() {
        return valid_date_start;
    }

    /**
     * Returns true as soon as one of the nine fields is not blank according to
     * StringUtils.isBlank, checking name first and valid_date_end last. It returns false only when
     * every field is blank, and no pattern is applied to any value. Example: a card with only
     * gender set yields true.
     */
    public boolean regex() {
        if (!StringUtils.isBlank(name) ||
                !StringUtils.isBlank(homeAddr) ||
                !StringUtils.isBlank(citizenId) ||
                !StringUtils.isBlank(gender) ||
                !StringUtils.isBlank(nation) ||
                !StringUtils.isBlank(birthday) ||
                !StringUtils.isBlank(agency) ||
                !StringUtils.isBlank(valid_date_start) ||
                !StringUtils.isBlank(valid_date_end)) {
            return true;
        }
        return false;
    }

    public void setAgency(String agency) {
        this.agency = agency;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setCitizenId(String citizenId) {
        this.citizenId = citizenId;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setHomeAddr(String homeAddr) {
        this.homeAddr = homeAddr;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public void setValid_date_end(String valid_date_end) {
        this.valid_date_end = valid_date_end;
    }

    public void setValid_date_start(String valid_date_start) {
        this.valid_date_start = valid_date_start;
    }

    /**
     * The output holds eight values, and the entry labelled valid_date shows only
     * valid_date_start; valid_date_end is not included.
     */
    @Override
    public String toString() {
        return "IdCard{" +
                "name='" + name + '\'' +
                ", homeAddr='" + homeAddr + '\'' +
                ", citizenId='" + citizenId + '\'' +
                ", gender='" + gender + '\'' +
                ", nation='" + nation + '\'' +
                ", birthday='" + birthday + '\'' +
                ", agency='" + agency + '\'' +
                ", valid_date='" + valid_date_start + '}';
    }
}
