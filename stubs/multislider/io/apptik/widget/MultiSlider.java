/*
 * Stand-in for the MultiSlider widget, written for this project: a slider with two thumbs (start
 * and end) over 0..max, drawn on a track; dragging a thumb calls back the listener with the
 * thumb's index and new value.
 */
package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Unlike the library's widget, the range here always starts at 0, there are only two thumbs and no
 * setMin or step, and Thumb has no setValue, so values change only by dragging or by setMax.
 */
public class MultiSlider extends View {

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    public static class Thumb {
        private int value;

        public int getValue() {
            return value;
        }
    }

    private final Thumb[] thumbs = {new Thumb(), new Thumb()};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int max = 100;
    private int dragged = -1;
    private OnThumbValueChangeListener listener;

    public MultiSlider(Context context) {
        this(context, null);
    }

    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        thumbs[1].value = max;
    }

    public Thumb getThumb(int pos) {
        return thumbs[pos];
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        boolean endAtMax = thumbs[1].value == this.max;
        this.max = Math.max(0, max);
        for (Thumb t : thumbs)
            t.value = Math.min(t.value, this.max);
        if (endAtMax)
            thumbs[1].value = this.max;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (32 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private float radius() {
        return 10 * density;
    }

    private float xOf(int value) {
        float left = getPaddingLeft() + radius();
        float right = getWidth() - getPaddingRight() - radius();
        return max == 0 ? left : left + (right - left) * value / max;
    }

    private int valueAt(float x) {
        float left = getPaddingLeft() + radius();
        float right = getWidth() - getPaddingRight() - radius();
        if (right <= left)
            return 0;
        float f = (x - left) / (right - left);
        return Math.round(Math.max(0f, Math.min(1f, f)) * max);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
        paint.setStrokeWidth(4 * density);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(xOf(0), cy, xOf(max), cy, paint);
        paint.setColor(0xff3f51b5);
        canvas.drawLine(xOf(thumbs[0].value), cy, xOf(thumbs[1].value), cy, paint);
        for (Thumb t : thumbs)
            canvas.drawCircle(xOf(t.value), cy, radius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float d0 = Math.abs(event.getX() - xOf(thumbs[0].value));
                float d1 = Math.abs(event.getX() - xOf(thumbs[1].value));
                dragged = d1 < d0 || (d1 == d0 && event.getX() > xOf(thumbs[1].value)) ? 1 : 0;
                getParent().requestDisallowInterceptTouchEvent(true);
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                moveThumb(event.getX());
                dragged = -1;
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragged = -1;
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void moveThumb(float x) {
        if (dragged < 0)
            return;
        int value = valueAt(x);
        if (dragged == 0)
            value = Math.min(value, thumbs[1].value);
        else
            value = Math.max(value, thumbs[0].value);
        Thumb thumb = thumbs[dragged];
        if (thumb.value == value)
            return;
        thumb.value = value;
        invalidate();
        if (listener != null)
            listener.onValueChanged(this, thumb, dragged, value);
    }
}
