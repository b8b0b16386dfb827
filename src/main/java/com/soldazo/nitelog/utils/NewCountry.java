package com.soldazo.nitelog.utils;

/**
 * A row of the country picker: flag drawable (-1 for none), name and dial code.
 */
public class NewCountry {

    private int flag;
    private String name;
    private String code;

    public NewCountry(int flag, String name, String code) {
        this.flag = flag;
        this.name = name;
        this.code = code;
    }

    public int getFlag() {
        return flag;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
