/*
 * Gets an image from the camera or the gallery and copies it into a JPEG file owned by the app.
 * The builder only stores options; start() attaches a headless PickerFragment at once, the
 * fragment launches the intent in onCreate, copies the result into the file from newImageFile() in
 * onActivityResult, passes the file's Uri to the listener, and then removes itself. For the camera
 * it first inserts an empty media store entry as the capture target and deletes that entry once it
 * is done.
 */
package ec.unomas.app.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a photo with the camera (type 1) or picks one from the gallery (type 0), saves it as a
 * file of the app ("folder/name_time.jpg") and hands the file's Uri to the listener.
 */
public class PickerBuilder {

    public static final int SELECT_FROM_GALLERY = 0;
    public static final int SELECT_FROM_CAMERA = 1;

    public interface onImageReceivedListener {
        void onImageReceived(Uri imageUri);
    }

    /**
     * Must be a FragmentActivity, since start() casts it to reach the support fragment manager.
     */
    private final Activity activity;
    private final int type;
    private onImageReceivedListener listener;
    /**
     * Prefix of each file name; the current time in milliseconds is appended, as
     * image_<millis>.jpg.
     */
    private String imageName = "image";
    private String imageFolderName = "images";

    public PickerBuilder(Activity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    public PickerBuilder setOnImageReceivedListener(onImageReceivedListener listener) {
        this.listener = listener;
        return this;
    }

    public PickerBuilder setImageName(String imageName) {
        this.imageName = imageName;
        return this;
    }

    public PickerBuilder setImageFolderName(String imageFolderName) {
        this.imageFolderName = imageFolderName;
        return this;
    }

    /** The photo is kept as taken: there is no cropping screen to colour. */
    public PickerBuilder setCropScreenColor(int color) {
        // Returns the builder unchanged so the call can still sit in a chain.
        return this;
    }

    public void start() {
        PickerFragment fragment = new PickerFragment();
        // The builder is handed over through a field, not fragment arguments, so a fragment the
        // system recreates has none and removes itself in onCreate.
        fragment.builder = this;
        ((FragmentActivity) activity).getSupportFragmentManager()
                .beginTransaction().add(fragment, "picker_builder").commitNow();
    }

    private File newImageFile() {
        // Pictures directory in app-specific external storage; null means it is unavailable, and
        // internal files are used instead.
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        dir = new File(dir, imageFolderName);
        dir.mkdirs();
        return new File(dir, imageName + "_" + System.currentTimeMillis() + ".jpg");
    }

    /** Runs the camera or gallery intent for the builder and hands its result on. */
    public static class PickerFragment extends Fragment {
        /**
         * Matched in onActivityResult so results for other requests are ignored.
         */
        private static final int REQUEST = 4731;
        PickerBuilder builder;
        private Uri cameraUri;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A null builder means the fragment was recreated without start(); it removes itself
            // instead of launching anything.
            if (builder == null) {
                finish();
                return;
            }
            Intent intent;
            if (builder.type == SELECT_FROM_CAMERA) {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                try {
                    // The camera writes its full-size photo into this new media store entry; if
                    // insertion fails, the intent runs without EXTRA_OUTPUT and save() falls back
                    // to the thumbnail in the result extras.
                    cameraUri = requireContext().getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                } catch (RuntimeException e) {
                    cameraUri = null;
                }
                if (cameraUri != null) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                }
            } else {
                // GET_CONTENT limited to image types; the chosen item's Uri comes back as the
                // result data.
                intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
            try {
                startActivityForResult(intent, REQUEST);
            } catch (android.content.ActivityNotFoundException e) {
                // When no app handles the intent, a short message is shown and finish() removes
                // the fragment, deleting any media store entry inserted above.
                Toast.makeText(requireContext(), "No hay una aplicación para elegir la imagen", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST) {
                return;
            }
            // A cancel or any other result skips saving; finish() still runs to drop the fragment
            // and its camera entry.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    File file = save(data);
                    // A null file means nothing usable came back, and the listener is then not
                    // called at all.
                    if (file != null && builder.listener != null) {
                        builder.listener.onImageReceived(Uri.fromFile(file));
                    }
                } catch (IOException e) {
                    Toast.makeText(requireContext(), "No se pudo guardar la imagen", Toast.LENGTH_SHORT).show();
                    // the photo stays in the gallery, its only copy
                    cameraUri = null;
                }
            }
            finish();
        }

        private File save(Intent data) throws IOException {
            Context context = requireContext();
            File file = builder.newImageFile();
            // Camera results are read from the entry inserted in onCreate, gallery results from
            // the Uri in the returned intent.
            Uri source = builder.type == SELECT_FROM_CAMERA ? cameraUri : (data == null ? null : data.getData());
            if (source != null) {
                try (InputStream in = context.getContentResolver().openInputStream(source);
                     OutputStream out = new FileOutputStream(file)) {
                    if (in == null) {
                        return null;
                    }
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                // Returned only after try-with-resources has closed the output, so the file is
                // complete when the listener gets it.
                return file;
            }
            // Camera fallback: without EXTRA_OUTPUT the camera app may return a small bitmap under
            // the "data" extra, which is written as JPEG at quality 95.
            Bitmap thumbnail = data == null || data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
            if (thumbnail == null) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(file)) {
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            return file;
        }

        private void finish() {
            // Deleting the inserted entry removes the camera's copy from the shared media store;
            // the app's own file stays.
            if (cameraUri != null) {
                try {
                    requireContext().getContentResolver().delete(cameraUri, null, null);
                } catch (RuntimeException e) {
                    // the entry could not be removed
                }
                cameraUri = null;
            }
            // commitAllowingStateLoss lets the removal happen even after the activity has saved
            // its state, e.g. when the result arrives while it is stopped.
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
