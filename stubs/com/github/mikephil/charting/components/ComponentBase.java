/*
 * Stand-in for the MPAndroidChart chart library, which no registry here serves: plain classes that
 * keep what the app gives them, written from the app's calls.
 */
package com.github.mikephil.charting.components;

/**
 * A part of a chart that can be switched off.
 */
public class ComponentBase {

    /**
     * Stored only; the library skips drawing a disabled component.
     */
    protected boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
