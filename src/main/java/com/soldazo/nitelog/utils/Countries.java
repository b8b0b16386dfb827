package com.soldazo.nitelog.utils;

/**
 * One entry of {@link CountryData}: an English country name and its international dial code.
 */
public class Countries {

    private String name;
    private String dialCode;

    public Countries(String name, String dialCode) {
        this.name = name;
        this.dialCode = dialCode;
    }

    /**
     * No flag images ship with the app, so this is always -1 ("no flag" for NewCountryAdapter).
     */
    public int getFlag() {
        return -1;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }
}
