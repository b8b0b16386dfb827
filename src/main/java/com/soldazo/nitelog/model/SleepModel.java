/*
 * Mutable holder for one point of sleep data keyed by hour, also reused as a named on/off item.
 * Each constructor fills a different subset, and fields it skips keep their defaults: "" for hour,
 * min and value, 0.0 for pressureValue, 0 for count and eventHour, null for name and false for
 * enabled.
 */
package com.soldazo.nitelog.model;

public class SleepModel {

    String hour = "";
    String min = "";
    String value = "";
    private int count;

    private String name;
    private boolean enabled;
    private int eventHour;

    public int getEventHour() {
        return eventHour;
    }

    public Double getPressureValue() {
        return pressureValue;
    }

    public void setPressureValue(Double pressureValue) {
        this.pressureValue = pressureValue;
    }

    private Double pressureValue = 0.0;


    /**
     * Stores the number twice, as pressureValue and as its text in value, so 7.5 gives value
     * "7.5"; value must not be null because toString is called on it.
     */
    public SleepModel(int eventHour, String hour, Double value, int count)
    {
        this.hour = hour;
        this.value = value.toString();
        this.count = count;
        this.pressureValue =value;
        this.eventHour =eventHour;
    }

    /**
     * pressureValue stays 0.0 here even when value holds a number.
     */
    public SleepModel(String hour, String value, int count) {
        this.hour = hour;
        this.value = value;
        this.count = count;
    }

    public SleepModel(String name, boolean enabled) {
       this.name = name;
       this.enabled = enabled;
    }

    /**
     * Returns name, which is null unless the name/enabled constructor or setName was used.
     */
    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
