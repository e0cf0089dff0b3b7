/*
 * Previews a video before publishing. The file path comes from the "path" argument and plays in a
 * VideoView with a MediaController, under the current user's avatar and name read from the
 * session. A spinner shows until the player is prepared, and a repeat button appears when playback
 * ends and restarts it when tapped. The audience label reflects the session's target code, "g" for
 * global or "c" for own country; tapping the label or its icon opens a picker that updates both
 * the label and the stored target. The close and publish buttons both dismiss the dialog.
 */
package ec.unomas.app.dialogs;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;

public class VideoAnuncioFragment extends DialogFragment {

    private UNOMAS unomas;
    private String s3;

    SessionManager session;
    /**
     * Filled from the session with id, token, first and last name, avatar and gender.
     */
    private User usuario = new User();

    private CircularImageView _avatar;
    private TextView _name;
    private VideoView vidView;
    private ImageView repeat;
    private ProgressBar progressBar;
    private String _path;
    private Button _publishBtn;

    /**
     * Kept so showTargetBox can build its MaterialDialog from the activity.
     */
    private Activity activity;
    /**
     * Audience code read from and written back to the session; "g" and "c" are the only codes with
     * a label mapping.
     */
    private String _target;
    private TextView target_txt;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_video_anuncio, container, false);

        unomas = (UNOMAS) getActivity().getApplication();

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.setFirstName(user.get("first_name"));
        usuario.setLastName(user.get("last_name"));
        usuario.getProfile().setAvatar(user.get("avatar"));
        usuario.getProfile().setGender(user.get("gender"));

        s3 = getString(R.string.s3);

        activity = getActivity();

        _target = session.getTarget();

        //Video path is passed in from bundle
        _path = getArguments().getString("path");

        ImageButton closeBtn = (ImageButton) view.findViewById(R.id.closeBtn);

        target_txt = (TextView) view.findViewById(R.id.target_txt);
        ImageView target_icon = (ImageView) view.findViewById(R.id.target_icon);

        // Any target other than "g" or "c" leaves the label with its layout text.
        if(_target.equals("g")){
            target_txt.setText(getResources().getString(R.string.global));
        }else if(_target.equals("c")){
            target_txt.setText(getResources().getString(R.string.on_my_country));
        }

        _avatar = (CircularImageView) view.findViewById(R.id.avatar);
        _name = (TextView) view.findViewById(R.id.name);

        vidView = (VideoView) view.findViewById(R.id.myVideo);
        repeat = (ImageView) view.findViewById(R.id.repeat);
        progressBar = (ProgressBar) view.findViewById(R.id.loading_progress);

        // The player is set up and started before the listeners below are attached.
        vidView.setVideoPath(_path);
        MediaController vidControl = new MediaController(getActivity());
        vidControl.setAnchorView(vidView);
        vidView.setMediaController(vidControl);
        vidView.start();

        //handler to hide progressbar
        vidView.setOnPreparedListener((mediaPlayer) -> {
            //it prepared, so hide repeat button
            repeat.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        });

        //handler to show repeat button
        repeat.setOnClickListener((View v)-> {
                //button clicked, hide it and repeat video
                repeat.setVisibility(View.GONE);
                vidView.start();
        });

        //listener to detect completion of playback
        vidView.setOnCompletionListener((MediaPlayer mediaPlayer)-> {
            //complete. Turn the repeat button back on
            repeat.setVisibility(View.VISIBLE);
        });

        _publishBtn = (Button) view.findViewById(R.id.publish_btn);


        // A non-empty avatar name is loaded from the "/avatars/" folder under the s3 URL;
        // otherwise a bundled image is chosen by gender, male only for "m", so a null gender
        // throws.
        if (usuario.getProfile().getAvatar() != null && !usuario.getProfile().getAvatar().equals("")) {
            Picasso.get().load(s3 + "/avatars/" + usuario.getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.user_male_circle)
                    .into(_avatar);

        } else {

            int profile_image;

            if (usuario.getProfile().getGender().equals("m")) {
                profile_image = R.mipmap.avatar_male;
            } else {
                profile_image = R.mipmap.avatar_female;
            }

            Picasso.get().load(profile_image).into(_avatar);

        }

        // The name comes from the first and last names copied from the session.
        _name.setText(usuario.getFullname());

        closeBtn.setOnClickListener((View v)-> {
            dismiss();
        });

        target_txt.setOnClickListener((View v)-> {
            showTargetBox();
        });

        target_icon.setOnClickListener((View v)-> {
            showTargetBox();
        });



        // Publish only dismisses the dialog; no request is made from this class.
        _publishBtn.setOnClickListener((View v)-> {
            dismiss();
        });




        return view;
    }

    //sets the dialog title
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title is set here, once the dialog exists.
        getDialog().setTitle(getResources().getString(R.string.publish));
    }


    /**
     * Lists the privacy options from R.array.privacy; the chosen text is mapped back to a target
     * code by comparing it with the localized strings.
     */
    private void showTargetBox(){
        new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.select_privacy))
                .items(R.array.privacy)
                .itemsCallback((MaterialDialog dialog, View view, int which, CharSequence text)-> {

                    // For example, picking the text equal to R.string.global sets "g"; text that
                    // matches neither string keeps the previous code, but the label still shows
                    // the new text.
                    if(text.equals(getResources().getString(R.string.global))){
                        _target = "g";
                    }else if(text.equals(getResources().getString(R.string.on_my_country))){
                        _target = "c";
                    }

                    target_txt.setText(text);
                    // The code is saved to the session, so later dialogs open with the same
                    // audience.
                    session.updateTarget(_target);

                })
                .show();
    }

}
