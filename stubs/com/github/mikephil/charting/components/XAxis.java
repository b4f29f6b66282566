// Stand-in for MPAndroidChart's XAxis: the x axis settings of a chart (kept, not drawn).
package com.github.mikephil.charting.components;

public class XAxis {
    /**
     * Only BOTTOM exists here, while MPAndroidChart's enum also has TOP, BOTH_SIDED, TOP_INSIDE
     * and BOTTOM_INSIDE.
     */
    public enum XAxisPosition { BOTTOM }

    private XAxisPosition position = XAxisPosition.BOTTOM;
    private float textSize = 10f;
    private int textColor;
    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setDrawAxisLine(boolean drawAxisLine) {
        this.drawAxisLine = drawAxisLine;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }
}
