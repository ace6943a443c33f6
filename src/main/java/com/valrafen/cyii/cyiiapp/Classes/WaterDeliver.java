package com.valrafen.cyii.cyiiapp.Classes;

import java.io.Serializable;

/**
 * Delivered water value and the date it is shown with.
 */
public class WaterDeliver implements Serializable {

    private String value;
    private String date;

    /**
     * Value and date are stored as strings, unparsed.
     */
    public WaterDeliver(String value, String date) {
        this.value = value;
        this.date = date;
    }

    public String getValue() {
        return value;
    }

    public String getDate() {
        return date;
    }
}
