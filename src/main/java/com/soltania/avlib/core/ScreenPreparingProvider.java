/*
 * Keeps the shared MediaCodec264Encoder fed with one still frame, a bitmap showing the title, at
 * the requested rate until stopped. start converts the bitmap to NV21 once, starts the encoder and
 * schedules encodeFrame. encodeFrame resubmits the same bytes and reschedules itself for as long
 * as the encoder reports that it is encoding.
 */
package com.soltania.avlib.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;

import com.soltania.avlib.utils.Graphics;

public class ScreenPreparingProvider {

    private Handler handler;
    private Runnable encodeRunnable;
    private int frameDelayMs;
    private byte[] frameBytes;

    public ScreenPreparingProvider() {
        handler = new Handler();
        encodeRunnable = () -> encodeFrame();
    }

    private void encodeFrame() {
        if (MediaCodec264Encoder.getInstance().isEncoding()) {
            MediaCodec264Encoder.getInstance().onEncode(
                    frameBytes,
                    MediaCodec264Encoder.getInstance().getPts());
            handler.postDelayed(encodeRunnable, frameDelayMs);
        }
    }

    public void start(String title,
                      int videoWidth,
                      int videoHeight,
                      int fps) {
        Bitmap bmp = Graphics.createBitmap(videoWidth, videoHeight, Color.BLACK, Color.WHITE, title);
        frameBytes = Graphics.getNV21(videoWidth, videoHeight, bmp);
        MediaCodec264Encoder.getInstance().init(videoWidth, videoHeight, fps);
        MediaCodec264Encoder.getInstance().startEncoder();
        // Integer division: 30 fps gives 33 ms, which is a little over 30 frames a second. fps
        // must be positive, because 0 would divide by zero.
        frameDelayMs = 1000/fps;
        handler.postDelayed(encodeRunnable, frameDelayMs);
    }

    public void stop() {
        handler.removeCallbacks(encodeRunnable);
        MediaCodec264Encoder.getInstance().release();
    }
}
