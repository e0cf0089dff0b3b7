/*
 * Stand-in for the view pager dots indicator library, written for this project: draws one dot per
 * page of the ViewPager it is given, the current page's dot filled; tapping a dot turns to that
 * page.
 */
package com.tbuonomo.viewpagerdotsindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class DotsIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private ViewPager viewPager;
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Only the dot colours change when a page is selected; the library's selected dot also
            // widens and narrows as the pages scroll, which this stub does not do.
            invalidate();
        }
    };
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    public DotsIndicator(Context context) {
        this(context, null);
    }

    public DotsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
            if (viewPager.getAdapter() != null) {
                try {
                    viewPager.getAdapter().unregisterDataSetObserver(observer);
                } catch (IllegalStateException ignored) {
                    // it was not registered
                }
            }
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
            if (pager.getAdapter() != null)
                pager.getAdapter().registerDataSetObserver(observer);
        }
        requestLayout();
        invalidate();
    }

    private int count() {
        return viewPager != null && viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : 0;
    }

    private float step() {
        return 16 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (count() * step()) + getPaddingLeft() + getPaddingRight();
        int height = (int) (16 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private float startX() {
        return (getWidth() - count() * step()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = count();
        if (count == 0)
            return;
        int current = viewPager.getCurrentItem();
        float cy = getHeight() / 2f;
        float x = startX() + step() / 2f;
        for (int i = 0; i < count; i++) {
            // Colours, radius and spacing are fixed here and any dots attributes set in XML are
            // ignored, unlike the library, which reads dotsColor, dotsSize and dotsSpacing.
            paint.setColor(i == current ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(x, cy, 4 * density, paint);
            x += step();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (count() == 0)
            return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int index = (int) ((event.getX() - startX()) / step());
            if (index >= 0 && index < count())
                viewPager.setCurrentItem(index);
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
