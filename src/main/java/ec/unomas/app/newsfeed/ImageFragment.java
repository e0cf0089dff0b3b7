package ec.unomas.app.newsfeed;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.utils.FilePath;

import java.io.File;
import java.util.ArrayList;

/**
 * The images page of a new post: a message and the images picked from the device, whose paths
 * PostNewsfeedActivity uploads. It registers itself on the application object.
 */
public class ImageFragment extends Fragment {

    private static final int PICK_IMAGES_REQUEST = 12;

    private EditText _message_txt;
    private LinearLayout images_layout;
    private final ArrayList<String> images = new ArrayList<>();
    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        activity = getActivity();
        UNOMAS unomas = (UNOMAS) activity.getApplication();
        unomas.imageFragment = this;

        _message_txt = view.findViewById(R.id.message_txt);
        images_layout = view.findViewById(R.id.images_layout);
        Button pick = view.findViewById(R.id.pick_btn);
        pick.setOnClickListener(v -> pickImages());
        showImages();
        return view;
    }

    public String getMensaje() {
        return _message_txt.getText().toString().trim();
    }

    public ArrayList<String> getImages() {
        return images;
    }

    private void pickImages() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_images)), PICK_IMAGES_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGES_REQUEST || data == null) return;
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) addImage(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            addImage(data.getData());
        }
        showImages();
    }

    private void addImage(Uri uri) {
        String path = FilePath.getPath(activity, uri);
        if (path != null && !path.equals("") && !images.contains(path)) images.add(path);
    }

    /**
     * One thumbnail per picked image; a tap on a thumbnail takes it out again.
     */
    private void showImages() {
        images_layout.removeAllViews();
        int size = (int) (96 * getResources().getDisplayMetrics().density);
        for (final String path : images) {
            ImageView image = new ImageView(activity);
            image.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(this).load(new File(path)).into(image);
            image.setOnClickListener(v -> {
                images.remove(path);
                showImages();
            });
            images_layout.addView(image);
        }
    }
}
