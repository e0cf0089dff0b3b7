/*
 * Manages an action camera's live preview and its RTMP restreaming over a cellular network, driven
 * by the host activity's lifecycle. onCreate builds the network manager, handler and lifecycle
 * listener, and bindView then hooks that listener to the activity, so each resume runs network
 * detection and then the preview. Preview and server lookups run on worker threads and post their
 * results back through one shared handler, which reads and writes the same state flags.
 * startStreaming needs a started preview, resolves the server host through the cellular network,
 * then opens the RTMP stream with its sockets bound to that network. State changes reach the host
 * listener only while resumed.
 */
package com.soltania.avlib;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;

import androidx.fragment.app.FragmentActivity;

import com.soltania.avlib.core.MediaCodec264Encoder;
import com.soltania.avlib.core.NativeCalls;
import com.soltania.avlib.core.NetworksManager;
import com.soltania.avlib.core.RtmpWrapper;
import com.soltania.avlib.core.actioncam.player.IMediaPlayer;
import com.soltania.avlib.utils.ComponentLifecycle;
import com.soltania.avlib.utils.LifecycleWrapper;
import com.soltania.avlib.view.ActionCamStreamingView;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

public class ActionCameraStreamer {

    private ActionCamStreamingView streamingView;
    private Timer fpsTimer;
    private TimerTask fpsTimerTask;
    private String serverUrl;
    private boolean previewPreparing;
    /**
     * Set in onCreate and cleared in destroy; bindView passes it to the lifecycle wrapper, so
     * onCreate must run first.
     */
    private FragmentActivity activity;
    /**
     * Set as soon as the native stream is launched, not on a confirmed connection; connection
     * failures clear it from the status listener.
     */
    private boolean streamStarted;
    private IActionCamStreamerEvents streamListener;
    private boolean previewStarted;

    /**
     * Gates almost every listener notification, so events raised while paused are dropped rather
     * than queued.
     */
    protected boolean isResumed;
    private NetworksManager networksManager;
    private LifecycleWrapper lifecycleWrapper = new LifecycleWrapper();
    private ComponentLifecycle.ComponentListener lifecycleListener;
    private Handler handler;
    private IActionCamera camera;

    //========================================================

    public ActionCameraStreamer(IActionCamera camera) {
        this.camera = camera;

        // Create the encoder singleton up front
        MediaCodec264Encoder.getInstance();
    }

    private void stopPreview() {
        streamingView.stopPlayback();
    }

    //========================================================     PUBLIC METHODS

    public void bindView(ActionCamStreamingView view) {
        // Clears any leftover preparing flag so a newly bound view can start its own preview.
        previewPreparing = false;
        streamingView = view;


        // Uses activity and lifecycleListener from onCreate; with onCreate not yet called both are
        // still null.
        lifecycleWrapper.bindToLifecycle(activity, lifecycleListener);
    }

    public void enableAudio(boolean enable) {

        RtmpWrapper.enableAudio(enable);
    }

    public int getAudioBitrate() {
        return NativeCalls.getAudioBitrate();
    }

    public int getVideoBitrate() {
        return NativeCalls.getVideoBitrate();
    }

    public boolean isAudioEnabled() {
        // The native side reports the flag as an int, where 1 means enabled.
        return RtmpWrapper.isAudioEnabled() == 1;
    }

    public boolean isPreviewStarted() {
        return previewStarted;
    }

    public boolean isStreamingStarted() {
        return streamStarted;
    }

    public void onCreate(FragmentActivity activity, Bundle savedInstanceState) {
        this.networksManager = new NetworksManager(activity);
        this.activity = activity;
        streamStarted = false;

        // Creates the handler on the thread calling onCreate, so work posted later from worker and
        // timer threads runs on this thread.
        getHandler();
        RtmpWrapper.init(true);
        previewStarted = false;

        NativeCalls.iP(activity);

        // Routes the activity's destroy, pause and resume to this streamer; result and
        // configuration events are ignored.
        lifecycleListener = new ComponentLifecycle.ComponentListener() {

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {

            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {

            }

            @Override
            public void onDestroy() {

                ActionCameraStreamer.this.destroy();
            }

            @Override
            public void onPause() {

                pauseStreamer();
            }

            @Override
            public void onResume() {

                resumeStreamer();
            }
        };
    }

    public void setAudioBitrate(AudioBitrate audioBitrate) {

        // Bitrate changes are ignored while a stream is running; they only apply to the next
        // stream.
        if (!isStreamingStarted())
            RtmpWrapper.setCodecAudioBitrate(audioBitrate.get());
    }

    public void setNetworksDetectionTimeout(int milliseconds) {
        networksManager.setNetworksDetectionTimeout(milliseconds);
    }

    public void setServerUrl(String url) {
        if (!isStreamingStarted())
            serverUrl = url;
    }

    public void setStreamListener(IActionCamStreamerEvents listener) {
        streamListener = listener;
    }

    public void setVideoBitrate(VideoBitrate videoBitrate) {

        if (!isStreamingStarted())
            RtmpWrapper.setCodecVideoBitrate(videoBitrate.get());
    }

    public void startPreview() {
        // The preview only begins once networks are found, and only if the host is resumed, no
        // preview URL fetch is in progress and the view is not already playing.
        networksManager.findNetworks(new NetworksManager.INetworks() {

            @Override
            public void onNetworks(Network cellularNetwork, Network ethernetNetwork) {

                if (isResumed && !previewPreparing && !streamingView.isPlaying()) {

                    beginPreview();
                }
            }

            @Override
            public void onStarted() {

                if (streamListener != null && isResumed)
                    streamListener.onStreamStateChanged(ActionStreamerState.PROCESSING_NETWORKS);
            }

            @Override
            public void onTimeout() {

                if (streamListener != null && isResumed)
                    streamListener.onStreamStateChanged(ActionStreamerState.ERROR_NETWORKS);
            }
        });
    }

    public void startStreaming() {

        // Streaming needs a running preview, since the preview stream is what gets restreamed.
        if (!previewStarted) {

            if (streamListener != null && isResumed)
                streamListener.onStreamStateChanged(ActionStreamerState.ERROR_CAMERA_PREVIEW);

            return;
        }

        // The host lookup can block on DNS, so it runs off the handler's thread.
        new Thread(() -> resolveCellularServerUrl()).start();
    }

    public void stopStreaming() {


        // stopRtmpStream returns true in every case, so the encoder is released and STREAM_STOPPED
        // sent even when no stream was running.
        if (stopRtmpStream()) {

            MediaCodec264Encoder.getInstance().release();

            if (streamListener != null && isResumed)
                streamListener.onStreamStateChanged(ActionStreamerState.STREAM_STOPPED);
        }

        stopFpsTimer();
    }



    //========================================================     PRIVATE METHODS

    private boolean startRtmpStream(String url) {

        // A stream still being set up natively makes this a no-op that returns false, leaving the
        // earlier listeners in place.
        if (RtmpWrapper.isStreamerPreparing()){

            return false;
        }

        // Both callbacks stop the native stream and clear streamStarted at once, then post the
        // listener work to the handler so it runs on the handler's thread.
        RtmpWrapper.setStatusListener(new RtmpWrapper.StreamStatusListener() {

            private void handleConnectionFailure() {

                stopRtmpStream();

                if (streamListener != null)

                    if (isResumed)
                        streamListener.onStreamStateChanged(ActionStreamerState.ERROR_INTERNET_CONNECTION);

                stopFpsTimer();
            }

            private void handleConnectionLost() {

                stopRtmpStream();

                if (streamListener != null)

                    if (isResumed)
                        streamListener.onStreamStateChanged(ActionStreamerState.ERROR_INTERNET_CONNECTION);

                stopFpsTimer();
            }

            @Override
            public void onConnectionFail() {

                RtmpWrapper.stopStream();
                streamStarted = false;
                getHandler().post(() -> handleConnectionFailure());
            }

            @Override
            public void onConnectionLost() {

                RtmpWrapper.stopStream();
                streamStarted = false;
                getHandler().post(() -> handleConnectionLost());
            }
        });

        // The native side hands over each raw socket handle; the returned long is the network
        // handle from bindCellularSocket, or -1 without a cellular network.
        RtmpWrapper.setSocketListener(protectedSocket -> bindCellularSocket(protectedSocket));

        // The last argument is true only when the shared encoder's color format is YUV420
        // semi-planar.
        RtmpWrapper.startGoproStream(
                url,
                true,
                activity,
                MediaCodec264Encoder.getInstance().getColorFormat() == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

        streamStarted = true;
        startFpsTimer();



        if (streamListener != null && isResumed)
            streamListener.onStreamStateChanged(ActionStreamerState.STREAM_STARTED);

        return true;
    }

    private void resolveCellularServerUrl() {

        // Runs on the worker thread started by startStreaming and overwrites serverUrl, so later
        // starts reuse the already-resolved address.
        serverUrl = resolveHostUrl(networksManager.getCellularNetwork(), serverUrl);
        getHandler().post(() -> startStreamWithServerUrl());

    }

    private void destroy() {

        // The listener is cleared first so none of the teardown steps below can notify the host,
        // and pending posts are removed so no queued preview or stream work runs after teardown.
        streamListener = null;
        getHandler().removeCallbacksAndMessages(null);
        RtmpWrapper.destroy();
        networksManager.release();
        stopFpsTimer();
        stopRtmpStream();
        MediaCodec264Encoder.getInstance().release();
        streamingView.release(true);
        activity = null;
    }

    private void pauseStreamer() {

        networksManager.onPause();
        camera.onPause();

        // Cleared before stopping the preview so callbacks fired during the stop are not reported.
        isResumed = false;

        stopPreview();

        // The RTMP stream keeps running across a pause; only the FPS reports stop, and
        // resumeStreamer restarts them.
        if (streamStarted)
            stopFpsTimer();
    }

    private void resumeStreamer() {

        camera.onResume();
        networksManager.onResume();
        isResumed = true;



        if (streamStarted) {


            startFpsTimer();


        }

        // Both init callbacks are sent back to back; nothing runs between them.
        if (streamListener != null)
            streamListener.onInitStarted();


        if (streamListener != null)
            streamListener.onInitCompleted();


        // Each resume starts network detection again, which leads back to beginPreview.
        startPreview();

    }

    private void beginPreview() {
        // Set before the worker thread starts, so repeated network callbacks cannot launch a
        // second URL fetch.
        previewPreparing = true;

        if (streamListener != null && isResumed)
            streamListener.onStreamStateChanged(ActionStreamerState.PREVIEW_PREPARING);

        new Thread(() -> startCameraPreview()).start();
    }

    private void startFpsTimer() {
        // Cancels any earlier timer first, so at most one timer reports FPS at a time.
        stopFpsTimer();

        fpsTimer = new Timer();

        fpsTimerTask =  new TimerTask() {
            @Override
            public void run() {

                // TimerTask runs on the timer's own thread; posting moves the native FPS read and
                // the listener call onto the handler's thread.
                getHandler().post(()->{
                    int fps = RtmpWrapper.getCurrentVideoFps();

                    if (fps > 0 && streamListener != null && isResumed) {
                        streamListener.onStreamingFpsChanged(fps);
                    }
                });
            }
        };

        // First report after one second, then one every second; a reading of 0 or less is skipped.
        fpsTimer.schedule(fpsTimerTask, 1000, 1000);
    }

    private void stopFpsTimer() {

        if (fpsTimer != null) {

            fpsTimer.purge();
            fpsTimer.cancel();
            fpsTimer = null;
        }
    }

    private boolean stopRtmpStream() {

        // Calling it again after a stop does nothing, and it returns true either way.
        if (streamStarted) {

            RtmpWrapper.stopStream();
            streamStarted = false;
        }

        return true;
    }

    private long bindCellularSocket(int fileHandle) {

        // With no cellular network the method returns -1 without binding the socket.
        Network cellularNetwork = networksManager.getCellularNetwork();

        if (cellularNetwork != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                try {

                    // Wrap the raw socket handle in a FileDescriptor so it can be bound to the network
                    FileDescriptor fileDescriptor = FileDescriptor.class.newInstance();
                    Field descriptorField = fileDescriptor.getClass().getDeclaredField("descriptor");
                    descriptorField.setAccessible(true);

                    descriptorField.set(fileDescriptor, fileHandle);
                    cellularNetwork.bindSocket(fileDescriptor);

                } catch (Throwable throwable) {

                    // A failed bind is only printed; the network handle is still returned below.
                    throwable.printStackTrace();
                }

                return cellularNetwork.getNetworkHandle();

            } else {

                // Below API level N there is no getNetworkHandle, so the network's string form is
                // parsed as a number instead.
                return Long.valueOf(cellularNetwork.toString());
            }

        } else {

            return -1L;
        }
    }

    private void startStreamWithServerUrl() {
        startRtmpStream(serverUrl);
    }

    private void startPreviewOnUrl(String url) {

        openPreviewStream(url, new IStreamListener() {

            @Override
            public void onPreviewFail() {

                // A failed preview also stops any running RTMP stream, since the stream depends on
                // the preview.
                previewStarted = false;

                if (streamListener != null)

                    if (isResumed)
                        streamListener.onStreamStateChanged(ActionStreamerState.ERROR_CAMERA_PREVIEW);

                stopRtmpStream();
            }

            @Override
            public void onPreviewStarted() {

                previewStarted = true;

                if (streamListener != null) {

                    if (isResumed) {

                        streamListener.onStreamStateChanged(ActionStreamerState.PREVIEW_STARTED);

                        // Reports STREAM_STARTED again when a stream survived a pause, so the
                        // host's state catches up after resume.
                        if (streamStarted)
                            streamListener.onStreamStateChanged(ActionStreamerState.STREAM_STARTED);
                    }
                }
            }
        });
    }

    private void handlePreviewUrl(String url) {

        // A null URL means the camera gave no preview address; this is reported as a preview error
        // and any stream is stopped.
        if (url != null) {

            startPreviewOnUrl(url);
            // Cleared once playback is opened, not once it is prepared; from then on the view's
            // isPlaying check in startPreview is what blocks a second preview.
            previewPreparing = false;

        } else {

            previewStarted = false;
            stopRtmpStream();

            if (streamListener != null && isResumed)
                streamListener.onStreamStateChanged(ActionStreamerState.ERROR_CAMERA_PREVIEW);

            previewPreparing = false;
        }
    }

    private Handler getHandler() {

        // Created lazily but first called from onCreate, which fixes the thread it is tied to.
        if (handler == null)
            handler = new Handler();

        return handler;
    }

    private String resolveHostUrl(Network cellularNetwork, String url) {

        try {

            Uri uri = Uri.parse(url);
            String host = uri.getHost();

            // A host already in dotted IPv4 form is used as is, with no lookup.
            if (Patterns.IP_ADDRESS.matcher(host).matches()) {

                return url;

            } else {

                InetAddress address = cellularNetwork.getByName(host);
                String scheme = uri.getScheme() + "://";

                return url.replace(scheme + host, scheme + address.getHostAddress());
            }

        } catch (Exception e) {

            e.printStackTrace();
            return url;
        }
    }

    private void openPreviewStream(String url, IStreamListener streamListener) {

        streamingView.setVideoURI(Uri.parse(url));
        streamingView.setOnPreparedListener(mp -> onPreviewPrepared(streamListener, mp));
        streamingView.setOnErrorListener((mp, what, extra) -> onPreviewError(streamListener, mp, what, extra));


        // Playback is started here and again in onPreviewPrepared once the player is ready.
        streamingView.start();
    }

    private void onPreviewPrepared(IStreamListener streamListener, IMediaPlayer mp) {

        streamingView.start();

        if (streamListener != null)
            streamListener.onPreviewStarted();
    }

    /**
     * Every error, whatever its codes, becomes onPreviewFail; the method always returns true.
     */
    private static boolean onPreviewError(IStreamListener streamListener, IMediaPlayer mp, int what, int extra) {

        if (streamListener != null)
            streamListener.onPreviewFail();

        return true;
    }

    private void startCameraPreview() {

        // Runs on the worker thread started by beginPreview; the URL is handed back to the
        // handler's thread below.
        String url = camera.getPreviewUrl();

        // The URL is dropped if the host is paused when the result is handled. previewPreparing is
        // then cleared so a later network callback can start the preview again.
        getHandler().post(() -> {
            if (isResumed)
                handlePreviewUrl(url);
            else
                previewPreparing = false;
        });

    }

    //========================================================     INNER CLASSES

    public interface IStreamListener {

        /**
         * Called once the view's player has prepared and restarted playback.
         */
        void onPreviewStarted();

        /**
         * Called on any player error reported by the view.
         */
        void onPreviewFail();
    }
}
