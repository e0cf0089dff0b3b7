/*
 * Stand-in for MPAndroidChart, written for this project: the slices of a pie and how they look.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {

    private final List<PieEntry> entries;
    private final String label;
    private List<Integer> colors = new ArrayList<>();
    private boolean drawIcons = true;
    private float sliceSpace;
    private float selectionShift = 18f;
    private MPPointF iconsOffset = new MPPointF(0, 0);

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<PieEntry>();
        this.label = label;
        colors.add(android.graphics.Color.rgb(140, 234, 255));
    }

    public void setDrawIcons(boolean value) {
        drawIcons = value;
    }

    /**
     * The value is kept as given, while the library clamps it to 0..20 and converts it from dp to
     * pixels.
     */
    public void setSliceSpace(float value) {
        sliceSpace = value;
    }

    public void setIconsOffset(MPPointF value) {
        iconsOffset = value;
    }

    public void setSelectionShift(float value) {
        selectionShift = value;
    }

    public void setColors(List<Integer> value) {
        colors = value;
    }

    public List<PieEntry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public int getColor(int index) {
        // An empty colour list gives a fixed colour here; the library would take index % 0 and
        // throw.
        return colors.isEmpty() ? 0xff8ceaff : colors.get(index % colors.size());
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    public float getSelectionShift() {
        return selectionShift;
    }
}
