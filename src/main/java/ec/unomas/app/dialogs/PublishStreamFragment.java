/*
 * Shows a publish dialog whose layout depends on the "type" argument: a text field alone, or a
 * description field with a preview of the local file at "path" as a photo, a playable audio clip
 * or a video. The user's name, avatar and audience code are read from SessionManager, and the
 * privacy picker writes a changed audience code back to the session. For audio, the first tap on
 * play builds the MediaPlayer; a Handler-driven runnable then derives elapsed time from uptime
 * fields that the toggle, seek and completion callbacks also read and write. The publish button
 * checks the stored location and, for text posts, a non-empty draft before closing the dialog;
 * onDestroyView cancels pending callbacks and releases the player.
 */
package ec.unomas.app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class PublishStreamFragment extends DialogFragment {

    private Activity activity;
    private UNOMAS unomas;
    SessionManager session;
    private String host, s3;
    private User usuario;
    private CircularImageView _avatar;
    private TextView _name;
    private EditText text;
    private EditText description;
    private Button _publishBtn;

    /**
     * Audience code read from the session: "f" shows the friends label, "p" the public label, and
     * anything else the followers label; showTargetBox stores "s" for that last case.
     */
    private String _target;
    private TextView target_txt;
    /**
     * Selects which preview branch onCreateView builds; the branches match "text", "photos",
     * "audio" and "video".
     */
    private String _type;
    /**
     * Local file path given to Picasso, MediaPlayer or VideoView, depending on the type.
     */
    private String _path;
    private ImageView photo;

    /**
     * True while audio should be playing; the progress runnable reposts itself only while this is
     * set, and releasing the seek bar resumes playback only if it is still set.
     */
    private boolean _playing = false;
    private Handler handler;
    /**
     * Created on the first play tap rather than in onCreateView, and released in onDestroyView.
     */
    private MediaPlayer mPlayer;
    private ImageView _audio_play1;
    private ImageView _audio_wave1;
    private TextView _audio_time1;
    /**
     * Uptime at which playback would have begun had it never paused, so uptime minus this gives
     * elapsed milliseconds; updatedTime holds that elapsed value and keeps it across pauses.
     */
    private long startHTime = 0L;
    private long updatedTime = 0L;
    /**
     * Seek percentage applied when the player becomes prepared; _duration is the clip length in
     * milliseconds and stays zero until then.
     */
    private int _progress;
    private int _duration;
    private SeekBar _audio_seekbar1;
    /**
     * Preformatted length label from the arguments, shown before the first play; an empty string
     * if absent.
     */
    private String audio_duration;

    private VideoView vidView;
    private ProgressBar progressBar;
    private ImageView repeat;

    /**
     * The User is created here so that onCreateView can fill its fields from the stored session
     * details.
     */
    public PublishStreamFragment() {
        usuario = new User();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_publish_text, container, false);

        unomas = (UNOMAS) getActivity().getApplication();
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.setFirstName(user.get("first_name"));
        usuario.setLastName(user.get("last_name"));
        usuario.getProfile().setAvatar(user.get("avatar"));
        usuario.getProfile().setGender(user.get("gender"));
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        activity = getActivity();

        // _target and _type are dereferenced without null checks, so the session must hold a
        // target and the caller must pass a "type" argument.
        _target = session.getTarget();
        _type = getArguments().getString("type");
        _path = getArguments().getString("path");
        audio_duration = getArguments().getString("duration","");

        ImageButton closeBtn = (ImageButton)view.findViewById(R.id.closeBtn);
        target_txt = (TextView)view.findViewById(R.id.target_txt);
        ImageView target_icon = (ImageView)view.findViewById(R.id.target_icon);

        if(_target.equals("f")){
            target_txt.setText(getResources().getString(R.string.friends));
        }else if(_target.equals("p")){
            target_txt.setText(getResources().getString(R.string.publico));
        }else{
            target_txt.setText(getResources().getString(R.string.followers));
        }
        _avatar = (CircularImageView)view.findViewById(R.id.avatar);
        _name = (TextView)view.findViewById(R.id.name);
        text = (EditText) view.findViewById(R.id.text);
        description = (EditText) view.findViewById(R.id.description);
        photo = (ImageView)view.findViewById(R.id.photo);
        repeat = (ImageView)view.findViewById(R.id.repeat);

        RelativeLayout audio_layout = (RelativeLayout)view.findViewById(R.id.audio_layout);
        RelativeLayout video_layout = (RelativeLayout)view.findViewById(R.id.video_layout);
        _audio_play1 = (ImageView)view.findViewById(R.id.audio_play1);
        _audio_wave1 = (ImageView)view.findViewById(R.id.audio_wave1);
        _audio_time1 = (TextView)view.findViewById(R.id.audio_time1);
        _audio_seekbar1 =  (SeekBar) view.findViewById(R.id.audio_seekbar1);
        vidView = (VideoView) view.findViewById(R.id.myVideo);
        progressBar = (ProgressBar)view.findViewById(R.id.loading_progress);


        // Each branch shows only the views for its media type; a type matching none of them keeps
        // the layout's default visibility.
        if(_type.equals("text")){
            text.setVisibility(View.VISIBLE);
            description.setVisibility(View.GONE);
            photo.setVisibility(View.GONE);
            audio_layout.setVisibility(View.GONE);
            video_layout.setVisibility(View.GONE);
            text.requestFocus();
        }else if(_type.equals("photos")){
            text.setVisibility(View.GONE);
            description.setVisibility(View.VISIBLE);
            photo.setVisibility(View.VISIBLE);
            audio_layout.setVisibility(View.GONE);
            video_layout.setVisibility(View.GONE);
            description.requestFocus();
            // RGB_565 uses half the memory per pixel of ARGB_8888; fit() waits until the ImageView
            // is measured, and centerInside keeps the whole photo visible.
            Picasso.get()
                    .load(new File(_path))
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.placeholder)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerInside()
                    .into(photo);
        }else if(_type.equals("audio")){
            text.setVisibility(View.GONE);
            description.setVisibility(View.VISIBLE);
            audio_layout.setVisibility(View.VISIBLE);
            video_layout.setVisibility(View.GONE);
            photo.setVisibility(View.GONE);

            // Resetting these fields ensures that the first tap takes the create-player branch of
            // togglePlay.
            handler = new Handler();
            mPlayer = null;
            _progress = 0;
            _duration = 0;

            // Derives elapsed time from the uptime clock rather than querying the player, and
            // shows it as mm:ss. For example, 75000 ms gives secs 75, then mins 1 and secs 15, so
            // the label reads 01:15.
            final Runnable progressUpdater = new Runnable() {
                @Override
                public void run() {
                    if(mPlayer != null){
                        updatedTime = SystemClock.uptimeMillis() - startHTime;
                        int secs = (int) (updatedTime / 1000);
                        int mins = secs / 60;
                        secs = secs % 60;
                        _audio_time1.setText(String.format("%02d",mins)+":"+String.format("%02d", secs));
                        // Percent of playback for the seek bar, in milliseconds: 30000 ms into a
                        // 120000 ms clip gives (30000 * 100) / 120000 = 25. An unknown duration
                        // leaves the bar at zero.
                        int progress = _duration > 0 ? (int) ((updatedTime * 100) / _duration) : 0;
                        _audio_seekbar1.setProgress(progress);
                        if(_playing){
                            // Reposts every 50 ms, so the loop stops on its own once _playing is
                            // false; pausing also removes it directly.
                            handler.postDelayed(this,50);
                        }
                    }else{
                        _audio_seekbar1.setProgress(0);
                    }
                }
            };

            // Handles three states: a paused or completed player is started, a playing one is
            // paused, and a missing player is created and prepared asynchronously, with playback
            // starting in its prepared listener.
            final Runnable togglePlay = () -> {
                if (mPlayer != null) {
                    if (!mPlayer.isPlaying()) {
                        mPlayer.start();
                        _playing = true;

                        // Backdating startHTime by the time already played lets the elapsed
                        // reading continue from the pause point. For example, after 40000 ms of
                        // play, resuming at uptime 100000 sets startHTime to 60000.
                        startHTime = SystemClock.uptimeMillis() - updatedTime;
                        handler.postDelayed(progressUpdater, 0);
                        _audio_play1.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));

                        _audio_wave1.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
                        // The sound_wave background is cast to AnimationDrawable and started
                        // explicitly, because an animation set as a background does not run by
                        // itself.
                        _audio_wave1.setBackgroundResource(R.drawable.sound_wave);
                        ((AnimationDrawable) _audio_wave1.getBackground()).start();
                    } else {
                        // Removing the callback before pausing freezes the label at the pause
                        // point.
                        handler.removeCallbacks(progressUpdater);
                        mPlayer.pause();
                        _playing = false;

                        _audio_play1.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));

                        _audio_wave1.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
                        _audio_wave1.setBackgroundResource(R.drawable.ic_empty_24dp);

                    }
                } else {
                    try {
                        mPlayer = new MediaPlayer();;
                        mPlayer.setDataSource(_path);
                        mPlayer.prepareAsync();
                        mPlayer.setOnPreparedListener(player -> {
                            // The duration is known only after preparation, so the updater's
                            // percentage stays at zero before this line runs.
                            _duration = mPlayer.getDuration();
                            if (_progress > 0) {
                                // Converts a percentage to a position with integer math. A 120000
                                // ms clip at 25 percent gives (120000 / 100) * 25 = 30000 ms;
                                // dividing first drops up to 99 ms.
                                int pos = ((_duration / 100) * _progress);
                                mPlayer.seekTo(pos);

                                // In this branch the player is positioned but not started, and the
                                // clock is backdated by the seek position.
                                startHTime = SystemClock.uptimeMillis() - pos;
                            } else {
                                mPlayer.start();
                                _playing = true;

                                startHTime = SystemClock.uptimeMillis();
                                _audio_play1.setBackgroundResource(R.drawable.ic_loading0_36dp);
                            }
                            // The icon update is wrapped so that an exception from it does not
                            // skip the wave animation and the updater below.
                            try{
                                _audio_play1.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                            }catch (Exception e4){

                            }

                            _audio_wave1.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
                            _audio_wave1.setBackgroundResource(R.drawable.sound_wave);
                            ((AnimationDrawable) _audio_wave1.getBackground()).start();
                            handler.postDelayed(progressUpdater, 0);
                        });
                        mPlayer.setOnBufferingUpdateListener((player, percent) -> {
                            // Shows the buffering percentage as the seek bar's secondary track, on
                            // the same percentage scale as the primary progress.
                            _audio_seekbar1.setSecondaryProgress(percent);
                        });

                        mPlayer.setOnCompletionListener(player -> {
                            // Shows the full length, for example 185000 ms as 03:05, and clears
                            // updatedTime so the next start is timed from zero. The player is
                            // kept, so the next tap restarts it through togglePlay's start branch.
                            _audio_seekbar1.setProgress(100);

                            int secs = _duration / 1000;
                            int mins = secs / 60;
                            secs = secs % 60;
                            final String text = String.format(Locale.getDefault(), "%02d", mins) + ":" + String.format(Locale.getDefault(), "%02d", secs);
                            _audio_time1.setText(text);
                            _audio_play1.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));

                            _audio_wave1.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
                            _audio_wave1.setBackgroundResource(R.drawable.ic_empty_24dp);

                            handler.removeCallbacks(progressUpdater);
                            _progress = 0;
                            _playing = false;
                            updatedTime = 0L;
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.removeCallbacks(progressUpdater);
                        mPlayer = null;
                    }

                    // This listener is attached only when the create branch runs, so the seek bar
                    // has no touch handling until the first play tap; the null check covers a
                    // failed setup.
                    _audio_seekbar1.setOnTouchListener((v, event) -> {
                        if (mPlayer == null) return false;
                        SeekBar seekBar = (SeekBar) v;
                        int position = ((_duration / 100) * seekBar.getProgress());
                        // Dragging pauses the player and previews the target time without seeking;
                        // _playing stays set, which is how the release step knows to resume.
                        // Returning false lets the SeekBar still handle the drag itself.
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            if (mPlayer.isPlaying()) {
                                mPlayer.pause();
                                handler.removeCallbacks(progressUpdater);
                            }
                            int secs = position / 1000;
                            int mins = secs / 60;
                            secs = secs % 60;
                            final String text = String.format("%02d",mins)+":"+String.format("%02d", secs);
                            _audio_time1.setText(text);
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            // On release the player seeks, and the elapsed clock is rebased to the
                            // new position so the updater continues from there.
                            mPlayer.seekTo(position);
                            startHTime = SystemClock.uptimeMillis() - position;
                            updatedTime = position;
                            if (_playing) {
                                mPlayer.start();
                                handler.postDelayed(progressUpdater, 0);
                            }
                        }
                        return false;
                    });
                }
            };

            _audio_play1.setOnClickListener(v -> {
                // Posting runs the toggle on the handler's looper after the click callback
                // returns.
                handler.post(togglePlay);
            });

            _audio_time1.setText(audio_duration);
        }else if(_type.equals("video")){
            text.setVisibility(View.GONE);
            description.setVisibility(View.VISIBLE);
            photo.setVisibility(View.GONE);
            audio_layout.setVisibility(View.GONE);
            video_layout.setVisibility(View.VISIBLE);

            // Playback starts at once. The prepared callback hides the loading spinner and the
            // replay button, and completion shows the replay button again.
            vidView.setVideoPath(_path);
            MediaController vidControl = new MediaController(getActivity());
            vidControl.setAnchorView(vidView);
            vidView.setMediaController(vidControl);
            vidView.start();

            vidView.setOnPreparedListener(player -> {
                repeat.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            });
            repeat.setOnClickListener(v->{
                repeat.setVisibility(View.GONE);
                vidView.start();
            });

            vidView.setOnCompletionListener(mediaPlayer -> {
                repeat.setVisibility(View.VISIBLE);
            });
        }

        // Show soft keyboard
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard whatever the type, including the audio and video
        // previews.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        _publishBtn = (Button)view.findViewById(R.id.publish_btn);

        // A stored avatar name is loaded from the s3 base URL under /avatars/; a null or empty
        // name falls back to a bundled default image.
        if(usuario.getProfile().getAvatar() != null && !usuario.getProfile().getAvatar().equals("")){
            Picasso.get()
                    .load(s3+"/avatars/"+usuario.getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.user_male_circle)
                    .into(_avatar);
        }else{
            int default_avatar;
            // Gender is read without a null check; any value other than "m" selects the female
            // default.
            if (usuario.getProfile().getGender().equals("m")) {
                default_avatar = R.mipmap.avatar_male;
            } else{
                default_avatar = R.mipmap.avatar_female;
            }

            Picasso.get()
                    .load(default_avatar)
                    .into(_avatar);
        }
        _name.setText(usuario.getFullname());

        closeBtn.setOnClickListener(v->{
            hideKeyboard();
            dismiss();
        });

        target_txt.setOnClickListener(v -> {
            showTargetBox();
        });

        target_icon.setOnClickListener(v -> {
            showTargetBox();
        });

        _publishBtn.setOnClickListener(v -> {
            // Equal latitude and longitude values are treated as having no location, and
            // publishing is blocked with a prompt to enable GPS.
            if(session.getLat() == session.getLng()){
                Toast.makeText(activity, getResources().getString(R.string.activate_gps), Toast.LENGTH_SHORT).show();
            }else{
                // Text posts need a non-empty trimmed draft before the dialog closes; photo, audio
                // and video posts close whatever the description holds.
                String draft = _type.equals("text") ? text.getText().toString().trim() : description.getText().toString().trim();
                if((_type.equals("text") && !draft.isEmpty()) || !_type.equals("text")){
                    hideKeyboard();
                    dismiss();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing every pending callback first stops the progress updater from running after the
        // player is released.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        _playing = false;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle(getResources().getString(R.string.publish));
    }

    /**
     * Compares the chosen label with the same string resources used in onCreateView; an item
     * matching neither the friends nor the public label maps to "s". The new code is shown in the
     * header and saved to the session.
     */
    private void showTargetBox(){
        new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.select_privacy))
                .items(R.array.privacy)
                .itemsCallback((dialog, itemView, position, text) -> {
                    if(text.equals(getResources().getString(R.string.friends))){
                        _target = "f";
                    }else if(text.equals(getResources().getString(R.string.publico))){
                        _target = "p";
                    }else{
                        _target = "s";
                    }
                    target_txt.setText(text);
                    session.updateTarget(_target);
                })
                .show();
    }

    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the text field's window token, which every view in the dialog window shares, so the
        // keyboard hides even when the description field holds focus.
        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
    }
}
