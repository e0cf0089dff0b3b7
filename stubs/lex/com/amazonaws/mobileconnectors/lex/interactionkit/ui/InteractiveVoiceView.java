/*
 * Stand-in for the Amazon Lex interaction kit, written for this project: a plain microphone button.
 * Tapping it shows it as listening, but the voice service cannot be had here, so it never answers
 * and the listener is never called.
 */
package com.amazonaws.mobileconnectors.lex.interactionkit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.amazonaws.mobileconnectors.lex.interactionkit.Response;

import java.util.Map;

public class InteractiveVoiceView extends View {

    public interface InteractiveVoiceListener {
        void dialogReadyForFulfillment(Map<String, String> slots, String intent);

        void onResponse(Response response);

        void onError(String responseText, Exception e);
    }

    private final InteractiveVoiceViewAdapter viewAdapter = new InteractiveVoiceViewAdapter();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private InteractiveVoiceListener listener;
    private int color = Color.DKGRAY;
    private boolean listening;

    public InteractiveVoiceView(Context context) {
        this(context, null);
    }

    public InteractiveVoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        // A tap only flips the drawn listening ring; no audio is recorded, and the settings kept
        // in viewAdapter are never read.
        setOnClickListener(v -> {
            listening = !listening;
            invalidate();
        });
    }

    public void setInteractiveVoiceListener(InteractiveVoiceListener listener) {
        this.listener = listener;
    }

    public InteractiveVoiceViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setColorVoiceAnimation(String color) {
        this.color = Color.parseColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (72 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy);
        if (listening) {
            paint.setColor(color);
            paint.setAlpha(80);
            canvas.drawCircle(cx, cy, r, paint);
        }
        paint.setColor(color);
        paint.setAlpha(255);
        canvas.drawCircle(cx, cy, r * 0.6f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(cx - r * 0.12f, cy - r * 0.35f, cx + r * 0.12f, cy + r * 0.1f, r * 0.12f, r * 0.12f, paint);
        canvas.drawRect(cx - r * 0.03f, cy + r * 0.1f, cx + r * 0.03f, cy + r * 0.3f, paint);
    }
}
