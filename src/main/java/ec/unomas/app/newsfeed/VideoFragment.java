/*
 * Lets the user attach one video to a post, recorded with the camera screen or picked from the
 * device as an MP4, and shows it in an inline player. A picked file reaches onActivityResult, then
 * videoSelected, which one second later checks its path and size and, once the file is accepted,
 * stores the path and swaps the placeholder for the player. Other code reads the result through
 * getMensaje and getVideo and reaches this instance through the application object, which
 * onDestroyView clears. The handler is shared by the delayed check and the teardown, so a check
 * still pending when the view goes away never runs.
 */
package ec.unomas.app.newsfeed;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.camera.CameraActivity;
import ec.unomas.app.utils.FilePath;

public class VideoFragment extends Fragment {

    private EditText _message_txt;
    private RelativeLayout video_layout;
    private RelativeLayout imageWrapper;
    private VideoView vidView;
    private Activity activity;
    private ProgressBar progressBar;
    private ImageView repeat;
    /**
     * Built when the fragment is constructed, so it posts to that thread's looper; videoSelected
     * and onDestroyView both use it.
     */
    private Handler handler = new Handler();
    private FragmentManager fm;
    /**
     * Empty until a file is accepted, then the path of the last accepted video.
     */
    private String selectedFilePath;

    private static final int PICK_FILE_REQUEST = 11;

    private UNOMAS unomas;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);

        activity = getActivity();
        unomas = (UNOMAS) activity.getApplication();
        // Registers this instance on the application object; onDestroyView undoes it only if it
        // still points here.
        unomas.videoFragment = this;
        fm = getParentFragmentManager();

        video_layout = (RelativeLayout) view.findViewById(R.id.video_layout);


        ImageView showVideoBoxBtn = (ImageView) view.findViewById(R.id.record_btn);
        showVideoBoxBtn.setOnClickListener(v -> showSelectVideoSourceBox());

        imageWrapper = (RelativeLayout) view.findViewById(R.id.imageWrapper);
        vidView = (VideoView) view.findViewById(R.id.myVideo);
        progressBar = (ProgressBar) view.findViewById(R.id.loading_progress);

        repeat = (ImageView) view.findViewById(R.id.repeat);

        // Starts with the player hidden and the placeholder shown; videoSelected reverses both
        // once a file is accepted.
        video_layout.setVisibility(View.GONE);
        imageWrapper.setVisibility(View.VISIBLE);

        _message_txt = (EditText) view.findViewById(R.id.message_txt);
        _message_txt.requestFocus();

        selectedFilePath = "";

        MediaController vidControl = new MediaController(getActivity());
        vidControl.setAnchorView(vidView);

        vidView.setMediaController(vidControl);

        vidView.start();

        // The loading spinner and replay icon stay until the player reports it is prepared.
        vidView.setOnPreparedListener(player -> {
            repeat.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        });

        repeat.setOnClickListener(v -> {
            repeat.setVisibility(View.GONE);
            vidView.start();
        });

        // When playback ends the replay icon comes back, and tapping it hides the icon again and
        // restarts from the start.
        vidView.setOnCompletionListener(player -> repeat.setVisibility(View.VISIBLE));

        return view;
    }

    /**
     * Returns the caption with surrounding whitespace removed, so a caption of only spaces comes
     * back empty.
     */
    public String getMensaje(){
        return _message_txt.getText().toString().trim();
    }

    /**
     * Returns an empty string when no video has been accepted, not null.
     */
    public String getVideo(){
        return selectedFilePath;
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacksAndMessages(null);
        // Clears the shared reference only if it still points here, so a newer fragment that
        // registered itself is not unset.
        if (unomas != null && unomas.videoFragment == this) {
            unomas.videoFragment = null;
        }
        super.onDestroyView();
    }

    /**
     * Builds a dialog with two sources; each button closes the dialog before acting, so a second
     * tap can't open a second screen.
     */
    public void showSelectVideoSourceBox(){
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.add_video_from))
                .customView(R.layout.dialog_add_video, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        ImageButton cameraBtn = (ImageButton) dialog.getCustomView().findViewById(R.id.camera);
        cameraBtn.setOnClickListener(v -> {
            dialog.dismiss();
            // Opens the camera screen with an "origen" extra naming this fragment; no result is
            // requested here.
            Intent intent = new Intent(activity,CameraActivity.class);
            intent.putExtra("origen","VideoFragment");
            startActivity(intent);
        });

        ImageButton galleryBtn = (ImageButton) dialog.getCustomView().findViewById(R.id.gallery);
        galleryBtn.setOnClickListener(v -> {
            dialog.dismiss();
            pickVideo();
        });

        dialog.show();
    }

    /**
     * Opens a file chooser limited to MP4; its answer comes back in onActivityResult under
     * PICK_FILE_REQUEST.
     */
    private void pickVideo(){
        String[] mimeTypes = {"video/mp4"};

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Older systems take one type string, so the types are joined with "|" and the trailing
        // "|" removed: {"video/mp4"} gives "video/mp4|", then "video/mp4".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String mimeTypesStr = "";
            for (String mimeType : mimeTypes) {
                mimeTypesStr += mimeType + "|";
            }
            intent.setType(mimeTypesStr.substring(0,mimeTypesStr.length() - 1));
        } else {
            intent.setType(mimeTypes[0]);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }

        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_video)), PICK_FILE_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_FILE_REQUEST) {
            // A null intent returns at once, so the earlier selection and the visible player stay
            // as they are.
            if (data == null) {
                return;
            }
            videoSelected(data.getData());
        }
    }

    /**
     * Runs the check one second later on the handler; it never runs if onDestroyView has already
     * removed it.
     */
    public void videoSelected(Uri uri){
        handler.postDelayed(() -> {
            try {
                // The path is stored only once the file is accepted, so a rejected file leaves
                // the previous selection in selectedFilePath.
                String path = FilePath.getPath(activity,uri);
                if(path!=null && !path.equals("")){
                    // The size must be below 20 in the unit FilePath.getSize reports, otherwise a
                    // "too big" message is shown.
                    if(FilePath.getSize(activity,uri)<20){
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            // Only opens the file as a check; a file it can't read throws and
                            // reaches the catch below, and the retriever is released either way.
                            retriever.setDataSource(activity, uri);
                        } finally {
                            retriever.release();
                        }

                        selectedFilePath = path;
                        vidView.setVideoPath(selectedFilePath);
                        video_layout.setVisibility(View.VISIBLE);
                        imageWrapper.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(activity.getApplicationContext(),getResources().getString(R.string.video_too_big),Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity.getApplicationContext(),getResources().getString(R.string.file_not_valid),Toast.LENGTH_SHORT).show();
                }
            } catch (Throwable t) {
                // Any failure, checked or not, is reported as an invalid file instead of
                // escaping the posted Runnable.
                Toast.makeText(activity.getApplicationContext(),getResources().getString(R.string.file_not_valid),Toast.LENGTH_SHORT).show();
            }
        }, 1000);
    }
}
