/*
 * Hosts the current album's photo and video tabs and drives adding new media to that album. Photos
 * come from a PickerBuilder (camera or gallery), videos from a system chooser or, up to Lollipop,
 * CameraActivity; a picked video must have a readable path, a size value under 20 and a length
 * under four minutes. Either kind then opens AddMediaDialogFragment, whose save button calls back
 * into addMedia through the activity registered on the shared UNOMAS object in onCreate. addMedia
 * posts the file as a string field with the description and, on an "OK" status, puts the returned
 * item at the front of the album and reloads the tab fragments registered on UNOMAS.
 */
package ec.unomas.app.gallery;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.clans.fab.FloatingActionButton;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.camera.CameraActivity;
import ec.unomas.app.models.Photo;
import ec.unomas.app.models.User;
import ec.unomas.app.models.Video;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryActivity extends AppCompatActivity {

    private UNOMAS unomas;
    private ViewPager viewPager;
    private FragmentManager fm;
    /**
     * Request code that onActivityResult matches to route the video chooser's result to
     * videoSelected.
     */
    private static final int PICK_FILE_REQUEST = 11;
    private static final int PERMISSION_REQUESTS = 1;
    private ProgressDialog progressDialog;
    private String _filePath = "",s3,host;
    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * tasks posted by videoSelected run on that thread and may show toasts and dialogs.
     */
    private Handler handler = new Handler();

    SessionManager session;
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_photos);

        unomas = (UNOMAS) getApplication();
        // Registered so AddMediaDialogFragment can reach addMedia; onDestroy clears it only while
        // it still points at this instance, so a newer instance's registration survives an older
        // one being destroyed.
        unomas.galleryActivity = this;

        fm = getSupportFragmentManager();

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        // unomas.currentAlbum must be set before this activity starts: its name becomes the title
        // here and its id is part of the upload URL in addMedia.
        setTitle(unomas.currentAlbum.getName());

        viewPager = (ViewPager) findViewById(R.id.pager);
        setupViewPager(viewPager);

        changeTab("A");

        FloatingActionButton takePhoto = findViewById(R.id.add_photo);
        takePhoto.setOnClickListener((View v) -> {
            showSelectPhotosSourceBox();
        });

        FloatingActionButton takeVideo = findViewById(R.id.add_video);
        takeVideo.setOnClickListener((View v) -> {
            showSelectVideoSourceBox();
        });

        // Request runtime permissions.
        if (!allPermissionsGranted()) {
            getRuntimePermissions();
        }

    }

    /**
     * Maps a tab id to a pager position: "A" gives 0, the photos page, "B" gives 1, the videos
     * page, and any other id falls back to 0.
     */
    public void changeTab(String id) {
        int position = 0;
        if(id.equals("A")) {
            position = 0;
        } else if(id.equals("B")){
            position = 1;
        }
        viewPager.setCurrentItem(position);
    }

    /**
     * Keeps fragments and titles in two parallel lists filled together by addFragment, so index i
     * in both belongs to the same page, and getCount follows the fragment list.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        private ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        private void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Photos are added first and videos second, which is the order the positions in changeTab rely
     * on; both fragments receive an empty Bundle as arguments.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        Fragment fragment1 = new PhotosFragment();
        Bundle bundle1 = new Bundle();
        fragment1.setArguments(bundle1);
        adapter.addFragment(fragment1, getResources().getString(R.string.photos).toUpperCase());

        Fragment fragment2 = new VideosFragment();
        fragment2.setArguments(bundle1);
        adapter.addFragment(fragment2, getResources().getString(R.string.videos).toUpperCase());

        viewPager.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (unomas.galleryActivity == this) unomas.galleryActivity = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call builds a new dialog that cannot be cancelled by back or outside touch and stores
     * it in progressDialog, replacing the reference to any earlier one; the callbacks of addMedia
     * dismiss whichever dialog is stored.
     */
    public void showProgress(String message) {

        progressDialog = new ProgressDialog(this,R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.show();

    }

    /**
     * Both buttons first close this chooser, then start a PickerBuilder with the same image name,
     * folder and crop color, differing only in the source; either result goes to photoSelected.
     */
    public void showSelectPhotosSourceBox() {

        // Create the dialog
        final MaterialDialog optionsDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        ImageButton cameraBtn = (ImageButton)optionsDialog.getCustomView().findViewById(R.id.camera);
        cameraBtn.setOnClickListener( (View v) -> {
            optionsDialog.dismiss();
            // 1: pick from camera
            new PickerBuilder(GalleryActivity.this, PickerBuilder.SELECT_FROM_CAMERA)
                    .setOnImageReceivedListener(uri -> {
                        photoSelected(uri);
                    })
                    .setImageName("photo")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });

        ImageButton galleryBtn = (ImageButton)optionsDialog.getCustomView().findViewById(R.id.gallery);
        galleryBtn.setOnClickListener( (View v) -> {
            optionsDialog.dismiss();
            // 0: pick from gallery
            new PickerBuilder(GalleryActivity.this, PickerBuilder.SELECT_FROM_GALLERY)
                    .setOnImageReceivedListener(uri -> {
                        photoSelected(uri);
                    })
                    .setImageName("photo")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });
        optionsDialog.show();
    }

    /**
     * Passes the Uri's path rather than the Uri, so the dialog previews it and the upload later
     * reads it as a local File.
     */
    private void photoSelected(Uri uri) {
        AddMediaDialogFragment addMediaFragment = new AddMediaDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type","photos");
        bundle.putString("path",uri.getPath());
        addMediaFragment.setArguments(bundle);
        addMediaFragment.show(fm,"add_photo");
    }

    /**
     * Called from the dialog's save button. Shows the progress dialog, then queues one POST to the
     * current album's media/store URL on the shared request queue; the success listener and
     * onErrorResponse both take the progress dialog down.
     */
    public void addMedia(String type,String description,String path){

        showProgress(getResources().getString(R.string.sending));

        String ALBUMS_URL = getResources().getString(R.string.video_url) +  "albums/" + unomas.currentAlbum.getId() + "/media/store";

        Log.e("URL",ALBUMS_URL);

        RequestQueue queue = HelperUtil.getRequestQueue(this);

        StringRequest postRequest = new StringRequest(Request.Method.POST, ALBUMS_URL,
                response -> {
                    try {

                        // Dismissed before any parsing, so the dialog also closes when the JSON
                        // below cannot be parsed.
                        progressDialog.dismiss();

                        /** Your response **/
                        JSONObject reader = new JSONObject(response);

                        // Flattens the top-level JSON into strings; a nested object such as
                        // "video" or "photo" becomes its JSON text here and is parsed again below.
                        Iterator<String> iterator = reader.keys();
                        Map<String, String> map = new HashMap<>();
                        String nKey;
                        while (iterator.hasNext()) {
                            nKey = iterator.next();
                            map.put(nKey, reader.getString(nKey));
                        }

                        String status = map.get("status");

                        // Only "OK" updates the local album; any other status, or none, only closes
                        // the progress dialog.
                        if("OK".equals(status)){

                            // Type "video" reads the "video" object; any other type, "photos"
                            // included, reads "photo".
                            if (type.equals("video")) {

                                JSONObject objectReader = new JSONObject(map.get("video"));

                                Iterator<String> objectIterator = objectReader.keys();
                                Map<String, String> objectMap = new HashMap<>();
                                String objectKey;
                                while (objectIterator.hasNext()) {
                                    objectKey = objectIterator.next();
                                    objectMap.put(objectKey, objectReader.getString(objectKey));
                                }

                                Video video = new Video();
                                video.setFilename(objectMap.get("filename"));
                                video.setThumbnail(objectMap.get("thumbnail"));
                                video.setDuration(objectMap.get("duration"));
                                video.setDescription(objectMap.get("description"));
                                video.setValid(Boolean.parseBoolean(objectMap.get("valid")));
                                video.setCreated(objectMap.get("created"));

                                // Inserting at index 0 puts the new item first in the album's list
                                // before the videos tab reloads from it.
                                unomas.currentAlbum.getVideos().add(0,video);
                                if (unomas.videosFragment != null) unomas.videosFragment.reload();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.processing_video), Toast.LENGTH_SHORT).show();

                            } else {

                                JSONObject objectReader = new JSONObject(map.get("photo"));

                                Iterator<String> objectIterator = objectReader.keys();
                                Map<String, String> objectMap = new HashMap<>();
                                String objectKey;
                                while (objectIterator.hasNext()) {
                                    objectKey = objectIterator.next();
                                    objectMap.put(objectKey, objectReader.getString(objectKey));
                                }

                                Photo photo = new Photo();
                                photo.setFilename(objectMap.get("filename"));
                                photo.setDescription(objectMap.get("description"));
                                photo.setValid(Boolean.parseBoolean(objectMap.get("valid")));
                                photo.setCreated(objectMap.get("created"));

                                unomas.currentAlbum.getPhotos().add(0,photo);
                                if (unomas.photosFragment != null) unomas.photosFragment.reload();
                                // Only the photo branch also reloads the album list of
                                // myGalleryFragment, besides the photos tab.
                                if (unomas.myGalleryFragment != null) unomas.myGalleryFragment.loadAlbums();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();

                            }
                        }

                    } catch (JSONException e) {
                        // A response that is not valid JSON, or lacks the expected fields, shows
                        // the connection error; the progress dialog is already closed.
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                this::onErrorResponse) {

            /**
             * Passing the request body parameters
             * */
            @Override
            protected Map<String, String> getParams() {

                // Creating Hash Map for params
                Map<String, String> params = new HashMap<>();

                // Get user session data
                params.put("token",usuario.getAuthToken());

                // Volley calls getParams when it builds the form body, so the file is read and
                // encoded at that point on Volley's side, not when addMedia runs.
                params.put("type",type);
                params.put("description",description);

                // Photos send "image" and videos send "file" with "contentType", both with the
                // file name; any other type sends only token, type and description.
                if(type.equals("photos")) {
                    final File file = new File(path);
                    params.put("image", Utils.getStringImage(Uri.fromFile(file)));
                    params.put("filename", file.getName());
                } else if(type.equals("video")) {
                    try {
                        final File file = new File(path);
                        params.put("file", Utils.convertFileToBase64String(file));
                        params.put("filename", file.getName());
                        params.put("contentType", Utils.getContentType(file));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // getParams cannot declare IOException, so a failed read of the video
                        // leaves as an unchecked exception.
                        throw new RuntimeException(e);
                    }
                }

                // Only the keys are logged, the token stays out of the log
                Log.e("PARAMS",params.keySet().toString());
                return params;
            }
        };

        // Zero initial timeout, zero retries and zero backoff multiplier: a failed upload is
        // reported once through onErrorResponse and never sent again.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        queue.add(postRequest);
    }

    public void showSelectVideoSourceBox() {

        // Create the dialog
        final MaterialDialog optionsDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_video_from))
                .customView(R.layout.dialog_add_video, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        ImageButton cameraBtn = (ImageButton) optionsDialog.getCustomView().findViewById(R.id.camera);
        // Only API levels up to Lollipop open CameraActivity, and only that branch closes the
        // chooser; newer devices get a toast and the chooser stays open.
        cameraBtn.setOnClickListener((View v) -> {
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            if (currentapiVersion <= android.os.Build.VERSION_CODES.LOLLIPOP) {
                optionsDialog.dismiss();
                Intent intent = new Intent(this, CameraActivity.class);
                intent.putExtra("origen", "SearchFragment");
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.your_device_not_support_this_feature), Toast.LENGTH_SHORT).show();
            }

        });

        ImageButton galleryBtn = (ImageButton) optionsDialog.getCustomView().findViewById(R.id.gallery);
        galleryBtn.setOnClickListener((View v) -> {
            optionsDialog.dismiss();
            pickVideo();
        });
        optionsDialog.show();
    }

    private void pickVideo() {

        String[] mimeTypes = {"video/mp4"};

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // From KitKat on, the type is the first MIME type and the full list goes in
        // EXTRA_MIME_TYPES; older versions get the types joined with "|" and the trailing bar cut
        // off, which for the single entry here gives "video/mp4".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setType(mimeTypes[0]);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        } else {
            String mimeTypesStr = "";
            for (String mimeType : mimeTypes) {
                mimeTypesStr += mimeType + "|";
            }
            intent.setType(mimeTypesStr.substring(0,mimeTypesStr.length() - 1));
        }
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_video)), PICK_FILE_REQUEST);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a null Intent stops here; any result that carries data passes its Uri to
        // videoSelected whatever resultCode is.
        if (requestCode == PICK_FILE_REQUEST) {
            if (data == null) {
                return;
            }
            videoSelected(data.getData());
        }
    }

    public void videoSelected(final Uri uri) {

        // The checks run one second later on the main thread through handler, and each refusal
        // ends with a toast instead of the dialog.
        handler.postDelayed(() -> {


            try {
                String actualPath = FilePath.getPath(this, uri);
                // A path that FilePath.getPath returns as null or empty is refused as not valid.
                if (actualPath != null && !actualPath.equals("")) {

                    double size = FilePath.getSize(this,uri);

                    // Files whose FilePath.getSize value is 20 or more are refused as too big
                    // before any metadata is read.
                    if(size < 20) {

                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        String time;
                        try {
                            retriever.setDataSource(this, uri);
                            time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        } finally {
                            // Released once the duration is read, also when reading it throws.
                            retriever.release();
                        }

                        // extractMetadata can return null for a file without a duration; such a
                        // file is refused as not valid.
                        if (time == null) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.file_not_valid), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The duration is in milliseconds; a value that is not a number throws
                        // NumberFormatException, which the outer catch turns into the not-valid
                        // toast.
                        long timeInmillisec = Long.parseLong(time );

                        // Whole minutes of the video
                        if (timeInmillisec / 60000L <= 3L) {

                            AddMediaDialogFragment addMediaFragment = new AddMediaDialogFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("type", "video");
                            // The dialog gets the resolved file path, not the content Uri, so both
                            // preview and upload open it as a File.
                            bundle.putString("path", actualPath);
                            addMediaFragment.setArguments(bundle);
                            addMediaFragment.show(fm, "publish_stream");

                        }else{

                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.video_too_long), Toast.LENGTH_SHORT).show();

                        }
                    }else{
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.video_too_big), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.file_not_valid), Toast.LENGTH_SHORT).show();
                }
            } catch (Throwable th) {
                // A file that cannot be read is refused like any other invalid file.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.file_not_valid), Toast.LENGTH_SHORT).show();
            }

        }, 1000);

    }

    // --------------------------------------------- Permission Management --------------------------------------------- //

    private static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The permissions checked when the activity is created; getRuntimePermissions asks only for
     * those not yet granted.
     */
    private String[] getRequiredPermissions() {
        return new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

    }

    private boolean allPermissionsGranted() {
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects just the missing permissions and asks for all of them in one request with code
     * PERMISSION_REQUESTS; when the list is empty nothing is asked.
     */
    private void getRuntimePermissions() {
        List<String> allNeededPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                allNeededPermissions.add(permission);
            }
        }

        if (!allNeededPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this, allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
        }
    }

    /**
     * Error listener for the addMedia request: dismisses the progress dialog only when one exists
     * and is still showing, then shows the connection error.
     */
    private void onErrorResponse(VolleyError error) {

        if(progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

    }
}
