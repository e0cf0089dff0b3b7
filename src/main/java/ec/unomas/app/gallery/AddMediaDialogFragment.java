/*
 * Shows a dialog that previews one picked photo or video from a local path and collects a
 * description for it. The caller passes "type" ("photos" or "video") and "path" as arguments;
 * onCreateView reads them, chooses which preview to show and forces the soft keyboard open for the
 * description. The save button hands type, trimmed description and path to the GalleryActivity
 * registered on the shared UNOMAS object, then dismisses, and onDismiss hides the keyboard again.
 */
package ec.unomas.app.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;

import com.squareup.picasso.Picasso;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.io.File;
import java.util.HashMap;

public class AddMediaDialogFragment extends DialogFragment {

    private Button _saveBtn;
    private EditText description;
    private UNOMAS unomas;
    private String _type,_path;
    private Activity activity;
    SessionManager session;
    private User usuario = new User();
    private ImageView photo,repeat;
    private VideoView vidView;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_add_media_dialog, container, false);

        unomas = (UNOMAS)  getActivity().getApplication();

        // Session scope
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        activity = getActivity();

        // The arguments must hold "type", because a null value would throw at the equals checks
        // below; a value other than "photos" or "video" takes neither branch and leaves the views
        // as the layout inflates them.
        _type = getArguments().getString("type");
        _path = getArguments().getString("path");

        description = (EditText) view.findViewById(R.id.description);
        photo = (ImageView) view.findViewById(R.id.photo);
        repeat = (ImageView) view.findViewById(R.id.repeat);
        RelativeLayout videoLayout = (RelativeLayout) view.findViewById(R.id.video_layout);
        vidView = (VideoView) view.findViewById(R.id.myVideo);
        progressBar = (ProgressBar) view.findViewById(R.id.loading_progress);

        if(_type.equals("photos")) {

            description.setVisibility(View.VISIBLE);
            photo.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.GONE);

            description.requestFocus();

            // RGB_565 uses two bytes per pixel instead of four, and fit() scales to the
            // ImageView's measured size, so the load waits until the view has been laid out.
            Picasso.get()
                    .load(new File(_path))
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.placeholder)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerInside()
                    .into(photo);

        }else if(_type.equals("video")) {

            description.setVisibility(View.VISIBLE);
            photo.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);

            vidView.setVideoPath(_path);

            //Creating MediaController
            MediaController mediaController= new MediaController(getActivity());
            mediaController.setAnchorView(vidView);

            //Setting MediaController, then starting the videoView
            vidView.setMediaController(mediaController);
            // start() can run before the file is prepared; VideoView begins playback once
            // preparation finishes, and the prepared listener then hides the spinner and the
            // repeat button.
            vidView.start();

            vidView.setOnPreparedListener((MediaPlayer mediaPlayer) -> {
                repeat.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            });

            // The repeat button only appears after playback completes; tapping it hides it again
            // and plays the video once more.
            repeat.setOnClickListener( (View v) -> {
                repeat.setVisibility(View.GONE);
                vidView.start();
            });

            vidView.setOnCompletionListener((MediaPlayer mediaPlayer) -> {
                repeat.setVisibility(View.VISIBLE);
            });

        }

        InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which onDismiss does
        // with the description field's window token.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

        _saveBtn = (Button) view.findViewById(R.id.save_btn);
        _saveBtn.setOnClickListener( (View v) -> {
            // When no GalleryActivity is registered, for example after it was destroyed, the
            // entered description is dropped and the dialog still closes.
            if (unomas.galleryActivity != null) unomas.galleryActivity.addMedia(_type, description.getText().toString().trim(),_path);
            dismiss();
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle(getResources().getString(R.string.add_media));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Hides the keyboard that was forced open for the description field.
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(description.getWindowToken(), 0);
        super.onDismiss(dialog);
    }

}
