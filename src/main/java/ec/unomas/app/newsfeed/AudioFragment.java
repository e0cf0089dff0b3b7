/*
 * The audio page of a new post: it takes a text message and records from the microphone into an
 * AAC file in the cache directory. The same button starts and stops recording. While recording, a
 * handler updates the shown length once a second, and the last value shown is what getDuration
 * returns. The fragment registers itself on the application object so the posting screen can read
 * the message, file path and length.
 */
package ec.unomas.app.newsfeed;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;

import java.io.File;
import java.util.Locale;

/**
 * The audio page of a new post: a message and a recording made with the microphone, whose file
 * and length PostNewsfeedActivity sends. It registers itself on the application object.
 */
public class AudioFragment extends Fragment {

    /**
     * Request code that ties the permission answer back to a recording attempt.
     */
    private static final int RECORD_PERMISSION = 21;

    private EditText _message_txt;
    private TextView duration_txt;
    private Button record_btn;
    private Activity activity;
    private MediaRecorder recorder;
    /**
     * Path of the last finished recording. It stays empty until a recording has started
     * successfully, and is emptied again when stopping fails.
     */
    private String audioPath = "";
    /**
     * Length as "mm:ss", taken from the last tick, so it can fall up to a second short of the
     * actual recording.
     */
    private String duration = "00:00";
    private long startedAt;
    private final Handler handler = new Handler();
    /**
     * Reposts itself every second until stopRecording removes it. Example: 75,000 ms since start
     * shows "01:15".
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            duration = format(SystemClock.elapsedRealtime() - startedAt);
            duration_txt.setText(duration);
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio, container, false);
        activity = getActivity();
        UNOMAS unomas = (UNOMAS) activity.getApplication();
        unomas.audioFragment = this;

        _message_txt = view.findViewById(R.id.message_txt);
        duration_txt = view.findViewById(R.id.duracion);
        record_btn = view.findViewById(R.id.record_btn);
        duration_txt.setText(duration);
        record_btn.setOnClickListener(v -> {
            // A null recorder means nothing is being recorded, so the button's action depends only
            // on that field.
            if (recorder == null) startRecording();
            else stopRecording();
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving the view stops an active recording so the microphone is released and the timer
        // stops.
        if (recorder != null) stopRecording();
    }

    public String getMensaje() {
        return _message_txt.getText().toString().trim();
    }

    public String getAudioPath() {
        return audioPath;
    }

    public String getDuration() {
        return duration;
    }

    private void startRecording() {
        // Without the microphone permission, this press only asks for it;
        // onRequestPermissionsResult starts recording once it is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_PERMISSION);
            return;
        }
        // A timestamped name gives each recording a new file in the cache directory.
        File file = new File(activity.getCacheDir(), "audio_" + System.currentTimeMillis() + ".m4a");
        try {
            // The calls are ordered source, format, encoder, file, prepare, start, as
            // MediaRecorder requires.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // On failure the recorder is released and set back to null, so the next press tries to
            // start again rather than stop.
            if (recorder != null) recorder.release();
            recorder = null;
            Toast.makeText(activity, getString(R.string.error_recording), Toast.LENGTH_SHORT).show();
            return;
        }
        // Path, start time, button text and timer change only after start succeeded.
        audioPath = file.getAbsolutePath();
        startedAt = SystemClock.elapsedRealtime();
        record_btn.setText(R.string.stop);
        handler.post(tick);
    }

    private void stopRecording() {
        // Removing the tick first freezes duration at its last shown value.
        handler.removeCallbacks(tick);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any sound was taken: nothing was recorded.
            audioPath = "";
        }
        // Released in both cases, and set to null so the button starts a new recording next time.
        recorder.release();
        recorder = null;
        record_btn.setText(R.string.record);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Recording starts only for this fragment's request code, and only when the first
        // permission asked for was granted.
        if (requestCode == RECORD_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        }
    }

    /**
     * Formats elapsed milliseconds as zero-padded minutes and seconds, with US locale digits.
     * Minutes are not capped at 59, e.g. 3,725,000 ms gives "62:05".
     */
    private static String format(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
