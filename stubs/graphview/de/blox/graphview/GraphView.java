/*
 * Stand-in for the GraphView library, written for this project: a view that asks its adapter for
 * a view per node, places them with the adapter's tree layout, draws the edges between them and
 * can be dragged to see a tree larger than the screen.
 */
package de.blox.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphView extends ViewGroup {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<Node, View> nodeViews = new HashMap<>();
    private final int touchSlop;
    private BaseGraphAdapter<?> adapter;
    private Map<Node, Rect> positions = new HashMap<>();
    private int contentWidth;
    private int contentHeight;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public GraphView(Context context) {
        this(context, null);
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        // The edge colour and width are fixed here, unlike the library, whose lineColor and
        // lineThickness attributes set them from XML.
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(3f);
        linePaint.setStyle(Paint.Style.STROKE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Zoom is not offered here; the tree is shown at its size and dragged. */
    public void setMaxZoom(float maxZoom, int duration) {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setAdapter(BaseGraphAdapter adapter) {
        this.adapter = adapter;
        adapter.attach(this);
        removeAllViews();
        nodeViews.clear();
        List<Node> nodes = adapter.getGraph().getNodes();
        for (int i = 0; i < nodes.size(); i++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(holder, nodes.get(i).getData(), i);
            nodeViews.put(nodes.get(i), holder.itemView);
            addView(holder.itemView);
        }
        scrollTo(0, 0);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        Map<Node, int[]> sizes = new HashMap<>();
        for (Map.Entry<Node, View> e : nodeViews.entrySet()) {
            View child = e.getValue();
            LayoutParams lp = child.getLayoutParams();
            int ws = lp != null && lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY) : unspecified;
            int hs = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : unspecified;
            child.measure(ws, hs);
            sizes.put(e.getKey(), new int[]{child.getMeasuredWidth(), child.getMeasuredHeight()});
        }
        positions = adapter != null && adapter.getAlgorithm() != null
                ? adapter.getAlgorithm().run(adapter.getGraph(), sizes)
                : new HashMap<Node, Rect>();
        contentWidth = 0;
        contentHeight = 0;
        for (Rect r : positions.values()) {
            contentWidth = Math.max(contentWidth, r.right);
            contentHeight = Math.max(contentHeight, r.bottom);
        }
        setMeasuredDimension(
                resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int dx = getPaddingLeft() + Math.max(0, (r - l - getPaddingLeft() - getPaddingRight() - contentWidth) / 2);
        int dy = getPaddingTop();
        for (Map.Entry<Node, View> e : nodeViews.entrySet()) {
            Rect p = positions.get(e.getKey());
            View child = e.getValue();
            if (p == null) {
                child.layout(0, 0, 0, 0);
                continue;
            }
            child.layout(p.left + dx, p.top + dy, p.right + dx, p.bottom + dy);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (adapter != null) {
            for (Edge edge : adapter.getGraph().getEdges()) {
                View a = nodeViews.get(edge.getSource());
                View b = nodeViews.get(edge.getDestination());
                if (a == null || b == null || a.getWidth() == 0 || b.getWidth() == 0)
                    continue;
                float ax = (a.getLeft() + a.getRight()) / 2f;
                float ay = (a.getTop() + a.getBottom()) / 2f;
                float bx = (b.getLeft() + b.getRight()) / 2f;
                float by = (b.getTop() + b.getBottom()) / 2f;
                if (Math.abs(by - ay) >= Math.abs(bx - ax)) {
                    float midY = by > ay ? (a.getBottom() + b.getTop()) / 2f : (a.getTop() + b.getBottom()) / 2f;
                    float startY = by > ay ? a.getBottom() : a.getTop();
                    float endY = by > ay ? b.getTop() : b.getBottom();
                    canvas.drawLine(ax, startY, ax, midY, linePaint);
                    canvas.drawLine(ax, midY, bx, midY, linePaint);
                    canvas.drawLine(bx, midY, bx, endY, linePaint);
                } else {
                    canvas.drawLine(ax, ay, bx, by, linePaint);
                }
            }
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop)
                    dragging = true;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                int maxX = Math.max(0, contentWidth + getPaddingLeft() + getPaddingRight() - getWidth());
                int maxY = Math.max(0, contentHeight + getPaddingTop() + getPaddingBottom() - getHeight());
                int x = (int) Math.max(0, Math.min(maxX, getScrollX() + lastX - ev.getX()));
                int y = (int) Math.max(0, Math.min(maxY, getScrollY() + lastY - ev.getY()));
                scrollTo(x, y);
                lastX = ev.getX();
                lastY = ev.getY();
                return true;
            default:
                dragging = false;
                return true;
        }
    }
}
