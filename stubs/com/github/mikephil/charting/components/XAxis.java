/*
 * Stand-in for the MPAndroidChart chart library, which no registry here serves: plain classes that
 * keep what the app gives them, written from the app's calls.
 */
package com.github.mikephil.charting.components;

/**
 * The horizontal axis, drawn at one side of the chart.
 */
public class XAxis extends AxisBase {

    /**
     * The library also has BOTH_SIDED, TOP_INSIDE and BOTTOM_INSIDE.
     */
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
