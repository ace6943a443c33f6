package com.valrafen.cyii.cyiiapp.Classes;

import java.io.Serializable;

/**
 * Accumulated water: the current total, its date and the fill percentage of the deposits.
 */
public class WaterAccumulated implements Serializable {

    private String value;
    private String date;
    private String percentage;

    /**
     * All three are kept as strings. The percentage is neither parsed nor range-checked here.
     */
    public WaterAccumulated(String value, String date, String percentage) {
        this.value = value;
        this.date = date;
        this.percentage = percentage;
    }

    public String getValue() {
        return value;
    }

    public String getPercentage() {
        return percentage;
    }
}
