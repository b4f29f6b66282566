// Stand-in for MPAndroidChart's LineDataSet: the entries of one line with its label and drawing
// settings.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {
    private final List<Entry> values;
    private final String label;
    private int color = Color.BLUE;
    private int fillColor = Color.LTGRAY;
    private boolean drawFilled;
    private boolean drawValues = true;
    private boolean drawCircles = true;

    public LineDataSet(List<Entry> values, String label) {
        // A copy: the caller refills its own list for the next data set, possibly on another
        // thread while the chart draws this one.
        this.values = new ArrayList<>(values);
        this.label = label;
    }

    public List<Entry> getValues() {
        return values;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setDrawFilled(boolean drawFilled) {
        this.drawFilled = drawFilled;
    }

    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public void setDrawCircles(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }
}
