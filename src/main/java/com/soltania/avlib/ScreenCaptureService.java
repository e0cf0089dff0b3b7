/*
 * Runs an Android foreground service that captures the default display through MediaProjection
 * into a surface-fed H.264 MediaCodec encoder. Each encoded frame goes to NativeCalls for
 * streaming and to an Mp4FileRecorder, and a background thread reads microphone PCM into
 * RtmpWrapper. Commands arrive as intents in onStartCommand, and status replies go back through
 * the caller's Messenger. startRecording must build the encoder, and so its input surface, before
 * the virtual display is attached to that surface. stopRecording and releaseEncoders tear down the
 * shared encoder, surface, projection, audio thread and foreground notification, and clear the
 * recording flag.
 */
package com.soltania.avlib;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.soltania.avlib.core.MediaCodecAccEncoder;
import com.soltania.avlib.core.Mp4FileRecorder;
import com.soltania.avlib.core.NativeCalls;
import com.soltania.avlib.core.RtmpWrapper;
import com.soltania.avlib.core.ScreenPreparingProvider;
import com.soltania.avlib.utils.Permissions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Each start, stop or status command is an Intent carrying an int under CMD. Every status reply is
 * a Message whose what is MSG_STATUS_ID, whose arg2 is the command it answers and whose obj is a
 * ScreenStreamerEvent.
 */
public class ScreenCaptureService extends Service {

    /**
     * Command codes read from the CMD extra. Any other value, including the -1 default, falls
     * through the switch and does nothing.
     */
    public final static int CMD_PREPARING_MODE = 0x0085;
    public final static String CMD = "service_cmd";
    public final static int CMD_START_STREAM = 0x0099;
    public final static int CMD_STOP_STREAM = 0x0097;
    public final static int CMD_STATUS = 0x00B7;
    public final static int MSG_STATUS_ID = 0x009B;

    public final static String ARG_MESSENGER = "pro_messenger";
    public final static String ARG_NOTIFICATION = "pro_notification";
    public final static String ARG_PREPARING_MODE = "pro_preparing_mode";
    public final static String ARG_PREPARING_TEXT = "pro_preparing_text";
    public final static String ARG_PROJECTION_CODE = "pro_code";
    public final static String ARG_PROJECTION_INTENT = "pro_intent";
    public final static String ARG_PARENT_ACTIVITY_INTENT = "pro_parent_act_intent";
    public final static String ARG_SERVER_URL = "pro_server";
    public final static String ARG_RECORD_FILE = "pro_record_file";
    public final static String ARG_RECORD_WIDTH = "pro_width";
    public final static String ARG_RECORD_HEIGHT = "pro_height";

    public final static String DEF_NOTIFICATION_CHANNEL_ID = "stream_screen_notification_ch";
    /**
     * Sample rate in Hz for the mono 16-bit microphone capture.
     */
    public final static int ASAMPLERATE = 44100;

    private Messenger clientMessenger;
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private MediaCodec videoEncoder;
    private Surface inputSurface;
    private MediaCodec.Callback codecCallback;
    private boolean recording;
    private Notification notification;
    private ServiceBinder binder = new ServiceBinder();
    private Mp4FileRecorder fileRecorder;
    private long startTimeNanos;
    /**
     * Frames per second given to RtmpWrapper, to the encoder's frame and capture rates, to its
     * repeat interval and to the preparing provider.
     */
    private static int frameRate = 30;
    private Handler handler;
    /**
     * Milliseconds since startTimeNanos of the last encoder output of at least 4 bytes, whether
     * streamed or filtered out. It starts at 0, so the filler's check passes from the first run.
     */
    private int lastFrameTime;
    private boolean preparingMode;
    private String preparingText;
    private String recordFile;
    private Intent parentActivityIntent;
    private AudioRecord audioRecord;
    private Thread audioThread;
    private boolean audioRunning = false;
    private ScreenPreparingProvider preparingProvider;
    private static AcousticEchoCanceler echoCanceler = null;
    private static AutomaticGainControl gainControl = null;


    /**
     * Filler that keeps the stream fed while the encoder is silent. It posts ten zero bytes
     * stamped with the current elapsed time and then re-posts itself, so once started it fires
     * every 150 ms until clearDupPrevFrame removes it. For example, if the last real frame streams
     * at 1000 ms, fillers follow at about 1150, 1300 and 1450 ms until the next output callback
     * cancels them.
     */
    private Runnable dupFrameRunnable = new Runnable() {
        @Override
        public void run() {
            if (lastFrameTime >=0) {
                // Elapsed nanoseconds divided by 1,000,000 give milliseconds, for example
                // 2,500,000,000 ns gives 2500 ms.
                int presentationTimeMs = (int) ((System.nanoTime() - startTimeNanos) / 1000_000);
                NativeCalls.postVideoEncodedFrame(new byte[10], presentationTimeMs);
            }
            handler.postDelayed(this, 150L);
        }
    };

    /**
     * Returned by onBind so that a client bound in the same package can get this instance and call
     * setNotification or setPreparingMode directly.
     */
    public class ServiceBinder extends Binder {
        ScreenCaptureService getService() {
            return ScreenCaptureService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ScreenRecordService", "onDestroy");
        // Destruction, task removal and low memory all go through the same teardown, and each
        // sends the client STREAM_STOPPED.
        stopRecording();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d("ScreenRecordService", "onTaskRemoved");
        stopRecording();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d("ScreenRecordService", "onLowMemory");
        stopRecording();
    }

    /**
     * Runs once from onCreate. The single codecCallback built here is reused by every encoder that
     * prepareVideoEncoder creates later.
     */
    private void init() {
        fileRecorder = new Mp4FileRecorder();
        // Built on the thread that runs onCreate, so the filler runnable runs on that thread's
        // looper.
        handler = new Handler();
        RtmpWrapper.init(false);
        RtmpWrapper.setVideoEncoderFPS(frameRate);

        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        codecCallback = new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {
                Log.d("ScreenRecordService", "Input Buffer Avail");
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec mediaCodec, int i, MediaCodec.BufferInfo bufferInfo) {
                // Any pending filler is cancelled as soon as real output arrives. It is re-armed
                // only after a frame is actually streamed.
                clearDupPrevFrame();
                if (i>=0) {
                    ByteBuffer nalu = videoEncoder.getOutputBuffer(i);

                    // The file recorder gets a duplicate, which shares the bytes but keeps its own
                    // position and limit. The position and limit changes below therefore don't
                    // move the recorder's view, and the recorder runs before the buffer goes back
                    // to the codec.
                    fileRecorder.add264Frame(nalu.duplicate(), bufferInfo);

                    // Outputs shorter than 4 bytes skip streaming and the timestamp update but are
                    // still released below.
                    if (bufferInfo.size>=4) {
                        // Narrows the buffer to the valid bytes. For example, offset 0 and size
                        // 1200 give limit 1200 and a 1200-byte copy.
                        nalu.position(bufferInfo.offset);
                        nalu.limit(bufferInfo.offset + bufferInfo.size);

                        byte[] raw = new byte[nalu.remaining()];
                        nalu.get(raw, 0, raw.length);
                        final int presentationTimeMs = (int) ((System.nanoTime() - startTimeNanos) / 1000_000);
                        // in preparing mode only frames starting with an SPS NAL unit (0x67) are streamed
                        if (!preparingMode || raw[4] == 0x67) {
                            NativeCalls.postVideoEncodedFrame(raw, presentationTimeMs);
                            // Re-arms the filler for 150 ms after this frame, so gaps in encoder
                            // output are covered.
                            startDupPrevFrame();
                        }
                        // Updated even when preparing mode drops the frame.
                        lastFrameTime = presentationTimeMs;
                    }
                    // Hands the buffer back to the codec. render is false because the encoder has
                    // no output surface.
                    videoEncoder.releaseOutputBuffer(i, false);
                }
            }

            @Override
            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
            }

            @Override
            public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Dispatches on the CMD extra. Except for CMD_PREPARING_MODE, each command replaces
     * clientMessenger with the one in its intent. Exceptions thrown here, including one from a
     * missing messenger, are caught and printed, and the base class's default start mode is
     * returned.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!= null) {
            try {
                int cmd = intent.getIntExtra(CMD, -1);
                switch (cmd) {
                    case CMD_START_STREAM:
                        clientMessenger = intent.getParcelableExtra(ARG_MESSENGER);
                        // Audio permission is checked before anything starts. Without it the
                        // client gets ERROR_PERMISSIONS and no capture begins.
                        if (isPermissionsGranted()) {
                            // The projection result code and data intent come from the
                            // screen-capture consent flow and are passed to getMediaProjection in
                            // startRecording.
                            int screencode = intent.getIntExtra(ARG_PROJECTION_CODE, -1);
                            Intent screendata = intent.getParcelableExtra(ARG_PROJECTION_INTENT);
                            parentActivityIntent = intent.getParcelableExtra(ARG_PARENT_ACTIVITY_INTENT);
                            String server = intent.getStringExtra(ARG_SERVER_URL);
                            recordFile = intent.getStringExtra(ARG_RECORD_FILE);

                            // The -1 defaults are at most 0, so startRecording replaces them with
                            // the screen's own size.
                            int width = intent.getIntExtra(ARG_RECORD_WIDTH, -1);
                            int height = intent.getIntExtra(ARG_RECORD_HEIGHT, -1);
                            startRecording(server, width, height, screencode, screendata);
                        } else {
                            try {
                                clientMessenger.send(Message.obtain(null, MSG_STATUS_ID, 0, CMD_START_STREAM, ScreenStreamerEvent.ERROR_PERMISSIONS));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case CMD_STOP_STREAM:
                        clientMessenger = intent.getParcelableExtra(ARG_MESSENGER);
                        stopRecording();
                        break;
                    case CMD_PREPARING_MODE:
                        setPreparingMode(intent.getBooleanExtra(ARG_PREPARING_MODE, false),
                                intent.getStringExtra(ARG_PREPARING_TEXT));
                        break;
                    case CMD_STATUS:
                        clientMessenger = intent.getParcelableExtra(ARG_MESSENGER);
                        try {
                            // Reports only the current recording flag, as STREAM_STARTED or
                            // STREAM_STOPPED.
                            clientMessenger.send(Message.obtain(null, MSG_STATUS_ID, 0, CMD_STATUS, recording ? ScreenStreamerEvent.STREAM_STARTED : ScreenStreamerEvent.STREAM_STOPPED));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Only RECORD_AUDIO is checked. Screen-capture consent arrives separately as the projection
     * extras.
     */
    private boolean isPermissionsGranted() {
        return Permissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO);
    }

    private void postDisplayError() {
        try {
            clientMessenger.send(Message.obtain(null, MSG_STATUS_ID, 0, CMD_START_STREAM, ScreenStreamerEvent.ERROR_DISPLAY_NOT_FOUND));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears down any running session, then builds the stream, encoders, audio thread, notification
     * and projection in that order. If there is no default display, nothing is started and the
     * client gets ERROR_DISPLAY_NOT_FOUND.
     */
    private void startRecording(String server, int width, int height, int screencode, Intent screendata) {
        if (recording) {
            releaseEncoders();
        }
        // Every presentation timestamp is measured from here, so each new session starts at 0 ms.
        startTimeNanos = System.nanoTime();

        DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        Display mainDisplay = displayManager!=null?displayManager.getDisplay(Display.DEFAULT_DISPLAY):null;
        if (mainDisplay!=null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            width = width<=0?metrics.widthPixels:width;
            height = height<=0?metrics.heightPixels:height;
            // Forces landscape by making width the larger side. With a 1080x2340 portrait screen
            // and no requested size, width becomes 2340 and height 1080. With a requested 0x720,
            // width falls back to 1080, giving 1080x720.
            int tm = Math.max(width, height);
            height = Math.min(width, height);
            width = tm;
            int density = metrics.densityDpi;

            // On a failed or lost connection the session is stopped first. That sends
            // STREAM_STOPPED, and the ERROR_CONNECTION message follows it under CMD_STOP_STREAM.
            RtmpWrapper.setStatusListener(new RtmpWrapper.StreamStatusListener() {
                @Override
                public void onConnectionFail() {
                    ScreenCaptureService.this.stopRecording();
                    try {
                        clientMessenger.send(Message.obtain(null, MSG_STATUS_ID, 0, CMD_STOP_STREAM, ScreenStreamerEvent.ERROR_CONNECTION));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConnectionLost() {
                    ScreenCaptureService.this.stopRecording();
                    try {
                        clientMessenger.send(Message.obtain(null, MSG_STATUS_ID, 0, CMD_STOP_STREAM, ScreenStreamerEvent.ERROR_CONNECTION));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The AAC encoder is initialised before the stream starts and again below. The format
            // returned by the second call is the one the file recorder receives.
            MediaCodecAccEncoder.getInstance().init(RtmpWrapper.getAudioBitrate());
            RtmpWrapper.startScreenStream(server, this);
            // prepareVideoEncoder returns a format even when it fails, so success is judged by
            // whether videoEncoder is still set. Its catch block releases and nulls the encoder.
            MediaFormat videoEncoderFormat = prepareVideoEncoder(width, height);
            if (videoEncoder == null) {
                stopRecording();
                return;
            }
            MediaFormat audioEncoderFormat = MediaCodecAccEncoder.getInstance().init(RtmpWrapper.getAudioBitrate());
            // Encoded AAC output goes only to the MP4 file. Raw PCM reaches the stream through the
            // audio loop instead.
            MediaCodecAccEncoder.getInstance().setEncoderListener((byteBuffer, bufferInfo) -> writeAudioFrame(byteBuffer, bufferInfo));

            fileRecorder.setMediaInfo(videoEncoderFormat, audioEncoderFormat, recordFile);

            // The audio thread is started before the projection is obtained. If the projection is
            // null, stopRecording joins the thread again.
            audioThread = new Thread( () -> runAudioLoop()) ;
            audioRunning = true;
            audioThread.start();

            // Must be set before showNotification, which only enters the foreground while
            // recording is true.
            recording = true;
            showNotification();

            mediaProjection = projectionManager.getMediaProjection(screencode, screendata);
            if (mediaProjection == null) {
                stopRecording();
                return;
            }
            // Mirrors the default display onto the encoder's input surface at the landscape size
            // and screen density. From here the codec callback receives frames. No display
            // callback or handler is given.
            mediaProjection.createVirtualDisplay("Recording Display",
                    width,
                    height,
                    density,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    inputSurface, null, null);
            try {
                clientMessenger.send(Message.obtain(null, MSG_STATUS_ID, 0, CMD_START_STREAM, ScreenStreamerEvent.STREAM_STARTED));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Sends ERROR_DISPLAY_NOT_FOUND only; no encoder, stream or thread has been created at
            // this point.
            postDisplayError();
        }
    }

    /**
     * Body of the audio thread. It raises its own priority to the audio level, then blocks in
     * startAudio until the loop ends.
     */
    private void runAudioLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        startAudio();
    }

    /**
     * The file recorder is stopped first, then the encoders, stream, audio and notification are
     * released. The client is told STREAM_STOPPED even if nothing was recording.
     */
    private void stopRecording() {
        fileRecorder.stopRecording();

        releaseEncoders();
        hideNotification();

        try {
            clientMessenger.send(Message.obtain(null, MSG_STATUS_ID, 0, CMD_STOP_STREAM, ScreenStreamerEvent.STREAM_STOPPED));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once while an AudioRecord exists, and stopAudio nulls it so that a later session
     * can create a new one. The record buffer is the minimum size for 44100 Hz mono 16-bit.
     */
    private void startAudio() {
        if (audioRecord != null) {
            return;
        }

        int min = AudioRecord.getMinBufferSize(ASAMPLERATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, ASAMPLERATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, min);
        // Echo cancelling and gain control are attached to the recorder's audio session only when
        // the device reports them available. Their handles are static so that stopAudio can
        // release them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                if (echoCanceler!=null) {
                    echoCanceler.setEnabled(true);
                }
            }

            if (AutomaticGainControl.isAvailable()) {
                gainControl = AutomaticGainControl.create(audioRecord.getAudioSessionId());
                if (gainControl!=null) {
                    gainControl.setEnabled(true);
                }
            }
        }
        audioRecord.startRecording();
        // 2048 bytes hold 1024 16-bit mono samples, about 23 ms at 44100 Hz. The same array is
        // reused for every read.
        byte[] buffer = new byte[2048];
        // The loop ends when audioRunning is cleared, when the thread is interrupted, or when a
        // read returns zero or an error code.
        while (audioRunning && !Thread.interrupted() && audioRecord.read(buffer, 0, buffer.length) > 0) {
            RtmpWrapper.postAudioFrame(buffer);
        }
    }


    /**
     * The running flag is cleared and the thread interrupted and joined before the AudioRecord is
     * released, so the release waits for the loop to end. If the join itself is interrupted, the
     * audio thread is interrupted again and teardown continues without waiting.
     */
    private void stopAudio() {
        audioRunning = false;
        if (audioThread!=null) {
            audioThread.interrupt();
            try {
                audioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                audioThread.interrupt();
            }
            audioThread = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (echoCanceler!=null) {
                echoCanceler.setEnabled(false);
                echoCanceler.release();
                echoCanceler = null;
            }

            if (gainControl!=null) {
                gainControl.setEnabled(false);
                gainControl.release();
                gainControl = null;
            }
        }

        if (audioRecord!=null) {
            // The recorder is stopped, released and nulled so that startAudio's non-null guard
            // lets the next session build a new one.
            audioRecord.setRecordPositionUpdateListener(null);
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    private void writeAudioFrame(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        fileRecorder.addAacFrame(byteBuffer, bufferInfo);
    }

    /**
     * Schedules the first filler run 150 ms out. After that the runnable reschedules itself.
     */
    private void startDupPrevFrame() {
        handler.postDelayed(dupFrameRunnable, 150L);
    }

    private void clearDupPrevFrame() {
        handler.removeCallbacks(dupFrameRunnable);
    }

    /**
     * The filler is cancelled first so that no zero frames are posted after teardown. Every step
     * is null-guarded, so calling this with nothing running is harmless. Stopping audio blocks
     * until the audio thread has joined.
     */
    private void releaseEncoders() {
        clearDupPrevFrame();

        if (videoEncoder != null) {
            try {
                // If stop throws IllegalStateException, release still runs below before the
                // reference is dropped.
                videoEncoder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            videoEncoder.release();
            videoEncoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (mediaProjection != null) {
            // Stopping the projection ends the mirroring into the now-released surface.
            mediaProjection.stop();
            mediaProjection = null;
        }
        // Cleared before the stream stops, so a status query made from here on reports
        // STREAM_STOPPED.
        recording = false;
        RtmpWrapper.stopStream();
        stopAudio();
        Log.d("ScreenRecordService", "releaseEncoders");
        if (preparingProvider!=null) {
            preparingProvider.stop();
        }
    }

    /**
     * Builds the fallback notification used when no client notification was set. On API 26 and up
     * it is posted to DEF_NOTIFICATION_CHANNEL_ID. It requires parentActivityIntent, which is set
     * only by a start command.
     */
    private Notification createDefaultNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, DEF_NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText("Screen recording...");

        // Keeps the low 28 bits of the clock, so the request code is always in 0..268435455 and
        // never negative. For example, 0x123456789 gives 0x23456789.
        int requestCode = (int) (System.currentTimeMillis() & 0xfffffff);
        // Tapping the notification opens the parent activity in a new task, clearing any existing
        // one. FLAG_CANCEL_CURRENT replaces any matching pending intent.
        parentActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), requestCode, parentActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        return builder.build();
    }

    /**
     * stopForeground(true) removes the foreground notification. On API 26 and up, id 9876 is also
     * cancelled because showNotification may have posted it with notify.
     */
    private void hideNotification() {
        stopForeground(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(9876);
        }
    }

    /**
     * A notification is built lazily if none is set, but the foreground is entered only while
     * recording. The SDK check comes first in the condition, so the channel lookups run only on
     * API 26 and up.
     */
    private void showNotification() {
        if (notification == null) {
            notification = createDefaultNotification();
        }

        if (recording) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || notificationManager.getNotificationChannel(notification.getChannelId()) != null) {
                startForeground(9876, notification);
            } else {
                // Creates the missing channel under the notification's own channel id, with no
                // badge and no sound, before posting and entering the foreground.
                NotificationChannel channel = new NotificationChannel(notification.getChannelId(), "screen_recording", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setShowBadge(false);
                channel.setSound(null, null);

                notificationManager.createNotificationChannel(channel);
                notificationManager.notify(9876, notification);
                startForeground(9876, notification);
            }
        }
    }

    /**
     * Configures an AVC encoder that takes frames from a surface at RtmpWrapper's video bitrate
     * and 30 fps. The one-second I-frame interval gives a keyframe about every 30 frames. On any
     * failure, including no matching encoder, everything is released and the format is still
     * returned.
     */
    private MediaFormat prepareVideoEncoder(int width, int height) {
        MediaCodecInfo encoder = chooseVideoEncoder(null);

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, RtmpWrapper.getVideoBitrate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        // The encoder is asked to repeat the last frame after 1000000/30 us = 33 ms without new
        // surface content, so a static screen still produces output. The key takes a long.
        format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000_000L / frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1 );

        try {
            // createInputSurface must come after configure and before start. inputSurface is then
            // the target that startRecording's virtual display draws into.
            videoEncoder = MediaCodec.createByCodecName(encoder.getName());
            videoEncoder.configure(format, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = videoEncoder.createInputSurface();
            videoEncoder.setCallback(codecCallback);
            videoEncoder.start();

            // In preparing mode any previous provider is stopped and a new one is started with the
            // stored text at the encoder's size and frame rate.
            if (preparingMode) {
                if (preparingProvider!=null) {
                    preparingProvider.stop();
                }
                preparingProvider = new ScreenPreparingProvider();
                preparingProvider.start(preparingText, width, height, frameRate);
            }
        } catch (Exception e) {
            e.printStackTrace();
            releaseEncoders();
        }

        return format;
    }

    /**
     * Replaces the notification and re-shows it. Calling startForeground again with the same id
     * updates what is shown, but only while recording.
     */
    public void setNotification(Notification notification) {
        this.notification = notification;
        showNotification();
    }

    /**
     * The output callback reads the mode for every frame, so frame filtering changes at once.
     * Turning the mode off also stops the provider now, but turning it on starts a provider only
     * at the next prepareVideoEncoder.
     */
    public void setPreparingMode(boolean mode, String text) {
        preparingMode = mode;
        preparingText = text;
        if (!mode && preparingProvider!=null) {
            preparingProvider.stop();
        }

    }

    /**
     * Scans every codec for an encoder that supports AVC. One named codec is skipped on API 29 and
     * up on certain device models. A null name accepts any match; otherwise the codec name must
     * contain it. The break stops scanning a codec's types after its first AVC match. Returns the
     * first match in list order, or null.
     */
    private MediaCodecInfo chooseVideoEncoder(String name) {
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] codecInfos = mcl.getCodecInfos();
        List<MediaCodecInfo> matchedCodecs = new ArrayList<>();
        for(MediaCodecInfo lmci : codecInfos){
            if(!lmci.isEncoder() ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && lmci.getCanonicalName().equals("c2.qti.avc.encoder") &&
                    (Build.MODEL.contains("Pixel 3") || Build.MODEL.contains("Pixel 4"))))
            {
                continue;
            }
            String[] types = lmci.getSupportedTypes();
            for(int j = 0; j < types.length; j++){
                if(types[j].equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)){
                    if (name == null) {
                        matchedCodecs.add(lmci);
                    } else if (lmci.getName().contains(name))
                        matchedCodecs.add(lmci);
                    break;
                }
            }
        }

        return matchedCodecs.size()>0?matchedCodecs.get(0):null;

    }

}
