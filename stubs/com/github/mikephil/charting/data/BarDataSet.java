/*
 * Stand-in for the MPAndroidChart chart library, which no registry here serves: plain classes that
 * keep what the app gives them, written from the app's calls.
 */
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * A labelled series of bars with its colours.
 */
public class BarDataSet {

    private final List<BarEntry> entries;
    private final String label;
    /**
     * Starts transparent, unlike the library's light blue default.
     */
    private int color;
    private int valueTextColor;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<BarEntry> getEntries() {
        return entries;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }
}
