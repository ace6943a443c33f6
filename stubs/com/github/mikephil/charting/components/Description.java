/*
 * Stand-in for the MPAndroidChart chart library, which no registry here serves: plain classes that
 * keep what the app gives them, written from the app's calls.
 */
package com.github.mikephil.charting.components;

/**
 * The description text of a chart.
 */
public class Description extends ComponentBase {
}
