/*
 * Stand-in for the MPAndroidChart chart library, which no registry here serves: plain classes that
 * keep what the app gives them, written from the app's calls.
 */
package com.github.mikephil.charting.components;

/**
 * A vertical axis.
 */
public class YAxis extends AxisBase {
}
