/*
 * Holds one alarm record and turns its severity code and acknowledgement flag into display text
 * and a colour. The status methods read only the ack flag, so setAck changes both the colour and
 * the label.
 */
package com.valrafen.cyii.cyiiapp.Classes;

import android.content.Context;
import android.graphics.Color;

import com.valrafen.cyii.cyiiapp.R;

import java.io.Serializable;

public class AlarmItem implements Serializable {

    private String ID;
    private String severity;
    private String description;
    private String date;
    private boolean received;
    private boolean ack;

    public AlarmItem(String ID, String severity, String desc, String date, String received, String ack)
    {
        this.ID = ID;
        this.severity = severity;
        this.description = desc;
        this.date = date;
        
        // Only an exact "N" gives false; any other value, including "n" or "", gives true, and a
        // null flag throws NullPointerException. The same rule applies to ack below.
        if (received.compareTo("N") == 0)
            this.received = false;
        else
            this.received = true;

        if (ack.compareTo("N") == 0)
            this.ack = false;
        else
            this.ack = true;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getSeverity() {
        return severity;
    }

    public String getSeverityText()
    {
        String status = "";

        // A null severity throws NullPointerException in this switch. For example, "1" gives
        // "Prioridad normal", while an unknown code such as "3" gives an empty string.
        switch(severity)
        {
            case "2": status = "Urgente";
                break;

            case "1": status = "Prioridad normal";
                break;

            case "0": status = "Prioridad baja";
                break;

            default: break;
        }

        return status;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public boolean isAck() {
        return ack;
    }

    public void setAck(boolean ack) {
        this.ack = ack;
    }

    public int getColorStatus()
    {
        int color;

        // Blue for acknowledged and red otherwise, matching the labels chosen by getTextStatus.
        if (isAck())
            color = Color.BLUE;
        else
            color = Color.RED;

        return color;
    }

    public String getTextStatus(Context ctx)
    {
        String text;

        // The context is needed only to resolve the string resources.
        if (isAck())
            text = ctx.getString(R.string.ack);
        else
            text = ctx.getString(R.string.not_ack);

        return text;
    }
}
