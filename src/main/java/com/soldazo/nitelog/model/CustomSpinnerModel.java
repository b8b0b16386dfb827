package com.soldazo.nitelog.model;

/**
 * A spinner entry: the text shown for it and the value it stands for.
 */
public class CustomSpinnerModel {

    String displayValue;
    double actualValue;

    public CustomSpinnerModel(String displayValue, double actualValue) {
        this.displayValue = displayValue;
        this.actualValue = actualValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public double getActualValue() {
        return actualValue;
    }
}
