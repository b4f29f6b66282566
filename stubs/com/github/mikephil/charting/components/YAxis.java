// Stand-in for MPAndroidChart's YAxis: the y axis settings of a chart (kept, not drawn).
package com.github.mikephil.charting.components;

public class YAxis {
    private boolean startAtZero = true;
    private boolean enabled = true;

    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
