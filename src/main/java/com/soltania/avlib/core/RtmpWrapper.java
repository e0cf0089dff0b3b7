/*
 * Static facade over NativeCalls for a streaming engine. It passes configuration, start and stop
 * commands, and raw video and audio frames straight through, turning booleans into 1 or 0. It also
 * keeps two process-wide listeners. createSocket asks the socket listener for a socket handle, and
 * onStatus turns status codes into connection events. Setting a listener replaces the previous
 * one, and destroy clears only the status listener.
 */
package com.soltania.avlib.core;

import android.content.Context;

import com.soltania.avlib.utils.L;

import java.nio.ByteBuffer;

public class RtmpWrapper implements Runnable {

    private static StreamStatusListener statusListener;
    private static ISocketIniListener socketListener;

    /**
     * Returns -1 when no socket listener is set; otherwise it returns whatever the listener gives
     * for the port.
     */
    public static long createSocket(int port) {
        L.LOG("Create socket");
        if (socketListener != null) return socketListener.getSocket(port);
        return -1;
    }

    public static void setSocketListener(ISocketIniListener listener) {
        socketListener = listener;
    }

    public static void setStatusListener(StreamStatusListener listener) {
        statusListener = listener;
    }

    public static void stopStream() {
        NativeCalls.stopStream();
    }

    public static void destroy() {
        RtmpWrapper.statusListener = null;
        NativeCalls.destroy();
    }

    public static void init(boolean useCodec) {
        NativeCalls.init(useCodec);
    }

    public static void startCameraStream(String url, boolean useWOWZ, Context context,
                                         boolean twitch) {
        // Appending an empty string always hands a non-null String on, so a null url becomes the
        // text null.
        NativeCalls.startCameraStream(url + "", useWOWZ ? 1 : 0, context, twitch ? 1 : 0);
    }

    public static void startGoproStream(String url,
                                        boolean useWZOWZ, Context context, boolean twitch) {
        NativeCalls.startGoproStream(url + "", useWZOWZ ? 1 : 0, context, twitch ? 1 : 0);
    }

    public static void startScreenStream(String url, Context context) {
        NativeCalls.startScreenStream(url + "", context);
    }

    public static void setCodecAudioBitrate(int value) {
        NativeCalls.setAudioBitrate(value);
    }

    public static void setCodecVideoBitrate(int value) {
        NativeCalls.setVideoBitrate(value);
    }

    public static void setStreamVideoWidthHeight(int width, int height) {
        NativeCalls.setStreamConfig(width, height);
    }

    public static void enableAudio(boolean enable) {
        NativeCalls.enableAudio(enable ? 1 : 0);
    }

    public static void setVideoEncoderFPS(int value) {
        NativeCalls.setVideoEncoderFps(value);
    }

    public static int getVideoBitrate() {
        return NativeCalls.getVideoBitrate();
    }

    public static int getCurrentVideoFps() {
        return NativeCalls.getCurrentVideoFps();
    }

    public static int getAudioBitrate() {
        return NativeCalls.getAudioBitrate();
    }

    /**
     * Returns the raw int, unlike enableAudio, which takes a boolean and converts it.
     */
    public static int isAudioEnabled() {
        return NativeCalls.isAudioEnabled();
    }

    public static int getStreamerStatus() {
        return NativeCalls.getStreamerStatus();
    }

    /**
     * The status is read once, so both comparisons see the same value. 0 counts as stopped, 1 and
     * 2 count as preparing, and any other value counts as neither.
     */
    public static boolean isStreamerPreparing() {
        int status = NativeCalls.getStreamerStatus();
        return status == 2 || status == 1;
    }

    public static boolean isStreamerStopped() {
        return NativeCalls.getStreamerStatus() == 0;
    }

    public static void postVideoFramePlanes(byte[] y, byte[] u, byte[] v, long timestampUs, int planeW, boolean vflip) {
        NativeCalls.postVideoFramePlanes(y, u, v, timestampUs, planeW, vflip ? 1 : 0);
    }

    public static void postVideoFrame(byte[] nv21, long timestampUs, int planeW, boolean vflip) {
        NativeCalls.postVideoFrame(nv21, timestampUs, planeW, vflip ? 1 : 0);
    }

    public static void postAudioFrame(byte[] audio20ms) {
        NativeCalls.postAudioFrame(audio20ms);
    }

    /**
     * Codes other than 1 and 2 are ignored, as is any code that arrives after destroy has cleared
     * the listener.
     */
    public static void onStatus(int i) {
        if (statusListener == null) {
            return;
        }

        if (i == 1) { //connection lost
            statusListener.onConnectionLost();
        } else if (i == 2) {  //connection failed
            statusListener.onConnectionFail();
        }
    }

    /**
     * Unlike postVideoFramePlanes, which takes arrays and only the plane width, this passes the
     * buffers together with each plane's row stride.
     */
    public static void onGetYuvPlanesFrame(ByteBuffer Y, int strideY,
                                           ByteBuffer U, int strideU,
                                           ByteBuffer V, int strideV,
                                           long ts, int w, boolean vflip) {
        NativeCalls.postVideoFrameByteBuffers(Y,
                strideY, U, strideU, V, strideV, ts, w, vflip ? 1 : 0);
    }

    @Override
    public void run() {
    }

    public interface StreamStatusListener {
        void onConnectionLost();

        void onConnectionFail();
    }

    public interface ISocketIniListener {
        long getSocket(int port);
    }
}
