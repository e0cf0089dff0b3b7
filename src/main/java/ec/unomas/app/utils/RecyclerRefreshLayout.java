package ec.unomas.app.utils;

import android.content.Context;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh layout whose pull follows a DragDistanceConverter: the distance the finger
 * travels is converted before the layout moves its spinner.
 */
public class RecyclerRefreshLayout extends SwipeRefreshLayout {

    /** Rate at which SwipeRefreshLayout turns finger travel into spinner travel. */
    private static final float DRAG_RATE = .5f;

    public interface DragDistanceConverter {
        /**
         * @param scrollDistance how far the finger has pulled down
         * @param refreshDistance the spinner travel at which a release refreshes
         * @return how far the spinner moves
         */
        float convert(float scrollDistance, float refreshDistance);
    }

    private DragDistanceConverter mDragDistanceConverter;
    private float mDownY;

    public RecyclerRefreshLayout(Context context) {
        super(context);
    }

    public void setDragDistanceConverter(DragDistanceConverter converter) {
        mDragDistanceConverter = converter;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragDistanceConverter == null) {
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        }
        float pulled = ev.getY() - mDownY;
        if (pulled <= 0) {
            return super.onTouchEvent(ev);
        }
        float converted = mDragDistanceConverter.convert(pulled, getProgressViewEndOffset()) / DRAG_RATE;
        MotionEvent event = MotionEvent.obtain(ev);
        event.offsetLocation(0, converted - pulled);
        boolean handled = super.onTouchEvent(event);
        event.recycle();
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
    }
}
