// Stand-in for MPAndroidChart's LineChart: a plain view that keeps its LineData, draws the entries
// as a polyline scaled to the view, and hands the entry nearest a tap (in x) to its listener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * Draws only the first data set's line, its optional fill and the description; the axis objects
 * are kept but never drawn, and there is no zoom, drag or axis labels, unlike MPAndroidChart's
 * LineChart.
 */
public class LineChart extends View {
    private static final float PAD = 20f;

    // setData may come from a worker thread.
    private volatile LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private OnChartValueSelectedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    private List<Entry> entries() {
        LineData d = data;
        return d == null ? null : d.getDataSetByIndex(0).getValues();
    }

    /** Pixel x of every entry: the entries' x range spread over the width inside the padding. */
    private float[] pixelX(List<Entry> values) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (Entry e : values) {
            min = Math.min(min, e.getX());
            max = Math.max(max, e.getX());
        }
        float[] px = new float[values.size()];
        for (int i = 0; i < px.length; i++) {
            px[i] = max > min ? PAD + (values.get(i).getX() - min) / (max - min) * (getWidth() - 2 * PAD) : getWidth() / 2f;
        }
        return px;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LineData d = data;
        LineDataSet set = d == null ? null : d.getDataSetByIndex(0);
        if (set != null && !set.getValues().isEmpty()) {
            List<Entry> values = set.getValues();
            float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
            for (Entry e : values) {
                min = Math.min(min, e.getY());
                max = Math.max(max, e.getY());
            }
            float[] px = pixelX(values);
            float bottom = getHeight() - PAD;
            Path line = new Path();
            for (int i = 0; i < px.length; i++) {
                float y = max > min ? bottom - (values.get(i).getY() - min) / (max - min) * (getHeight() - 2 * PAD) : getHeight() / 2f;
                if (i == 0) line.moveTo(px[i], y);
                else line.lineTo(px[i], y);
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(px[px.length - 1], bottom);
                fill.lineTo(px[0], bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f);
            paint.setColor(set.getColor());
            canvas.drawPath(line, paint);
        }
        if (description.isEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff000000);
            paint.setTextSize(24f);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - PAD, getHeight() - 4f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP is handled, and the entry nearest the tap in x is always chosen whatever
        // the tap's y, while MPAndroidChart routes touches through its chart touch listener with
        // dragging and zooming.
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            List<Entry> values = entries();
            if (values == null || values.isEmpty()) {
                listener.onNothingSelected();
            } else {
                float[] px = pixelX(values);
                int nearest = 0;
                for (int i = 1; i < px.length; i++) {
                    if (Math.abs(px[i] - event.getX()) < Math.abs(px[nearest] - event.getX())) nearest = i;
                }
                Entry e = values.get(nearest);
                listener.onValueSelected(e, new Highlight(e.getX(), e.getY()));
            }
        }
        return true;
    }
}
