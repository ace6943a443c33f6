package com.valrafen.cyii.cyiiapp.Classes;

import java.io.Serializable;

/**
 * One EDAR (depuradora) with its daily value, as sent in the "edars" and "valores" arrays.
 */
public class Edar implements Serializable {

    private String edar;
    private String value;

    /**
     * Both values are kept as strings; nothing is parsed or checked here.
     */
    public Edar(String edar, String value) {
        this.edar = edar;
        this.value = value;
    }

    public String getEdar() {
        return edar;
    }

    public String getValue() {
        return value;
    }
}
