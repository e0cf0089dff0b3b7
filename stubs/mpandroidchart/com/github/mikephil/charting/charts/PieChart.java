/*
 * Stand-in for MPAndroidChart, written for this project: a View that draws the slices of the
 * PieData it is given (as values or percentages), the hole, the entry labels and the legend.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;
import java.util.Locale;

public class PieChart extends View {

    /**
     * The description is kept but never drawn; MPAndroidChart draws its text in a corner of the
     * chart.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float density;
    private PieData data;
    private boolean usePercentValues;
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private float rotationAngle = 270f;
    private float extraLeft, extraTop, extraRight, extraBottom;
    private int entryLabelColor = Color.WHITE;
    private float entryLabelTextSize = 13f;
    private float phaseY = 1f;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setUsePercentValues(boolean value) {
        usePercentValues = value;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeft = left;
        extraTop = top;
        extraRight = right;
        extraBottom = bottom;
    }

    /**
     * Ignores the value, as this stub has no touch spinning; in MPAndroidChart the coefficient
     * sets how fast a flung chart slows down.
     */
    public void setDragDecelerationFrictionCoef(float value) {
    }

    public void setDrawHoleEnabled(boolean value) {
        drawHole = value;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    /**
     * Ignored, and no centre text is drawn here, while MPAndroidChart draws it inside the hole.
     */
    public void setDrawCenterText(boolean value) {
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    /**
     * Ignored, so the chart cannot be turned by touch here, unlike in MPAndroidChart.
     */
    public void setRotationEnabled(boolean value) {
    }

    /**
     * Ignored, so taps highlight nothing, while MPAndroidChart highlights the tapped slice.
     */
    public void setHighlightPerTapEnabled(boolean value) {
    }

    public void setCenterTextColor(int color) {
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    /**
     * Ignores the highlights and only redraws; in MPAndroidChart the given slices are drawn
     * highlighted and pushed out by the selection shift.
     */
    public void highlightValues(Object[] highs) {
        invalidate();
    }

    public void animateY(int durationMillis, final Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            phaseY = easing.getInterpolation(a.getAnimatedFraction());
            invalidate();
        });
        phaseY = 0f;
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSet() == null)
            return;
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float legendWidth = drawLegend(canvas, set);
        boolean legendRight = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT;
        float left = getPaddingLeft() + extraLeft * density + (legendRight ? 0f : legendWidth);
        float top = getPaddingTop() + extraTop * density;
        float right = getWidth() - getPaddingRight() - extraRight * density - (legendRight ? legendWidth : 0f);
        float bottom = getHeight() - getPaddingBottom() - extraBottom * density;
        // The selection shift only shrinks the pie, because no slice is ever pushed out here.
        float shift = set.getSelectionShift() * density;
        float radius = Math.min(right - left, bottom - top) / 2f - shift;
        if (radius <= 0)
            return;
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float sum = data.getYValueSum();

        float angle = rotationAngle;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < entries.size(); i++) {
            float sweep = sum > 0 ? Math.abs(entries.get(i).getValue()) / sum * 360f * phaseY : 0f;
            if (sweep > 0) {
                paint.setColor(set.getColor(i));
                float space = Math.min(set.getSliceSpace(), sweep / 2f);
                canvas.drawArc(oval, angle + space / 2f, sweep - space, true, paint);
            }
            angle += sweep;
        }

        if (drawHole) {
            paint.setColor(transparentCircleColor);
            paint.setAlpha(transparentCircleAlpha);
            canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100f, paint);
            paint.setAlpha(255);
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);
        }

        float inner = drawHole ? radius * holeRadius / 100f : 0f;
        float labelRadius = (radius + inner) / 2f;
        paint.setTextAlign(Paint.Align.CENTER);
        angle = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry e = entries.get(i);
            float sweep = sum > 0 ? Math.abs(e.getValue()) / sum * 360f * phaseY : 0f;
            if (sweep > 0) {
                double mid = Math.toRadians(angle + sweep / 2f);
                float x = cx + (float) (labelRadius * Math.cos(mid));
                float y = cy + (float) (labelRadius * Math.sin(mid));
                float value = usePercentValues && sum > 0 ? Math.abs(e.getValue()) / sum * 100f : e.getValue();
                String text = data.getValueFormatter() != null
                        ? data.getValueFormatter().getFormattedValue(value)
                        : String.format(Locale.getDefault(), "%.1f", value);
                paint.setColor(data.getValueTextColor());
                paint.setTextSize(data.getValueTextSize() * density);
                canvas.drawText(text, x, y, paint);
                if (e.getLabel() != null) {
                    paint.setColor(entryLabelColor);
                    paint.setTextSize(entryLabelTextSize * density);
                    canvas.drawText(e.getLabel(), x, y + paint.getTextSize(), paint);
                }
            }
            angle += sweep;
        }
    }

    /** Draws the legend, a vertical or horizontal list of colours and labels; returns the width it takes at the side. */
    private float drawLegend(Canvas canvas, PieDataSet set) {
        List<PieEntry> entries = set.getEntries();
        paint.setTextAlign(Paint.Align.LEFT);
        // Legend text is always 12 dp with dark grey labels, and the legend is drawn even when
        // disabled; MPAndroidChart takes text size and colour from the Legend and skips a disabled
        // one.
        paint.setTextSize(12f * density);
        float box = 8f * density;
        float gap = 4f * density;
        float lineHeight = paint.getTextSize() + legend.getYEntrySpace() * density + gap;
        boolean vertical = legend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        float width = 0f;
        float total = 0f;
        for (PieEntry e : entries) {
            float w = box + gap + paint.measureText(e.getLabel() != null ? e.getLabel() : "");
            width = Math.max(width, w);
            total += w + legend.getXEntrySpace() * density;
        }
        float x;
        float y;
        if (vertical) {
            float height = lineHeight * entries.size();
            x = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT
                    ? getWidth() - getPaddingRight() - width
                    : getPaddingLeft();
            y = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP
                    ? getPaddingTop() + legend.getYOffset() * density
                    : legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.CENTER
                    ? (getHeight() - height) / 2f
                    : getHeight() - getPaddingBottom() - height;
        } else {
            x = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT
                    ? getWidth() - getPaddingRight() - total
                    : getPaddingLeft();
            y = getHeight() - getPaddingBottom() - lineHeight - legend.getYOffset() * density;
        }
        for (int i = 0; i < entries.size(); i++) {
            String label = entries.get(i).getLabel() != null ? entries.get(i).getLabel() : "";
            paint.setColor(set.getColor(i));
            canvas.drawRect(x, y + gap, x + box, y + gap + box, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(label, x + box + gap, y + paint.getTextSize(), paint);
            if (vertical)
                y += lineHeight;
            else
                x += box + gap + paint.measureText(label) + legend.getXEntrySpace() * density;
        }
        boolean aside = vertical && !legend.isDrawInsideEnabled()
                && legend.getHorizontalAlignment() != Legend.LegendHorizontalAlignment.CENTER;
        return aside ? width + gap : 0f;
    }
}
