/*
 * Stand-in for eu.davidea:flipview, written for this project: the one served release (1.2.0) is
 * built for Java 21 and cannot load on this machine's Java 17. A card whose first child is the
 * front face and whose second is the rear face; a tap turns it to the other face.
 */
package eu.davidea.flipview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class FlipView extends FrameLayout {

    private boolean flipped;

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> flip(!flipped));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showFace();
    }

    public View getFrontLayout() {
        return getChildAt(0);
    }

    public View getRearLayout() {
        return getChildAt(1);
    }

    public void setChildBackgroundColor(int index, int color) {
        View child = getChildAt(index);
        if (child != null) {
            child.setBackgroundColor(color);
        }
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void flip(boolean showRear) {
        flipped = showRear;
        showFace();
    }

    private void showFace() {
        View front = getFrontLayout(), rear = getRearLayout();
        if (front != null) front.setVisibility(flipped && rear != null ? GONE : VISIBLE);
        if (rear != null) rear.setVisibility(flipped ? VISIBLE : GONE);
    }
}
