package com.valrafen.cyii.cyiiapp.Classes;

import java.io.Serializable;

/**
 * One day of the weekly consumption, as sent in the "valores" and "fechas" arrays.
 */
public class WeeklyValue implements Serializable {

    private String value;
    private String date;

    /**
     * Value and date are kept as strings; nothing is parsed here.
     */
    public WeeklyValue(String value, String date) {
        this.value = value;
        this.date = date;
    }

    public String getValue() {
        return value;
    }
}
