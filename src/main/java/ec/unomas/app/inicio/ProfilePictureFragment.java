/*
 * Lets the signed-in user replace their avatar: it shows a default picture chosen by gender, opens
 * a camera or gallery picker, and hands the chosen image to uploadAvatar. uploadAvatar posts the
 * image as form parameters with a Volley StringRequest and shows a blocking progress dialog until
 * a reply arrives. On an OK reply it stores the returned filename in the session. It then polls
 * the public avatar URL with HEAD requests on background threads, scheduled through one
 * main-thread Handler, until the server serves the file. Only then does it refresh the profile
 * list, the main activity's avatar and this fragment's image.
 */
package ec.unomas.app.inicio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePictureFragment extends Fragment {

    SessionManager session;
    private FragmentManager fm;
    private UNOMAS unomas;
    private Activity activity;
    /**
     * Filled from the session in onCreateView with id, auth token and gender; the token is later
     * sent as the "token" parameter of the upload.
     */
    private User usuario = new User();
    private String    s3;
    private String  host;
    /**
     * Created in onCreateView on the main thread, so every Runnable posted to it runs there;
     * background poll threads use it both to reschedule checks and to reach the views.
     */
    private Handler mHandler;
    /**
     * Replaced on each OK upload. A failed check re-posts whatever this field holds at that
     * moment, so a newer upload's Runnable takes over an older polling chain.
     */
    private Runnable validatingURL;
    /**
     * Set by showProgress and dismissed by both the success and error callbacks of the upload
     * request.
     */
    private ProgressDialog progressDialog;
    private CircularImageView avatar;

    public static ProfilePictureFragment newInstance() {
        return new ProfilePictureFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_profile_picture, container, false);

        // The application object carries the shared profileFragment and mainActivity references
        // that are refreshed once the new avatar is served.
        unomas = (UNOMAS) getActivity().getApplication();
        fm = getActivity().getSupportFragmentManager();
        activity = getActivity();
        session = new SessionManager(activity.getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getProfile().setGender(user.get("gender"));

        // Both strings are joined by plain concatenation, so any separating slash before
        // "uploads/image" has to be part of api_url.
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        mHandler = new Handler();

        avatar  = (CircularImageView)rootView.findViewById(R.id.avatar);

        // Any gender value other than "m" falls through to the female default picture.
        if(usuario.getProfile().getGender().equals("m")){
            Picasso.get()
                .load(R.mipmap.avatar_male)
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .into(avatar);
        }else{
            Picasso.get()
                .load(R.mipmap.avatar_female)
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .into(avatar);
        }

        ImageButton bCamera = rootView.findViewById(R.id.camera);
        // The picker calls uploadAvatar with the Uri of the cropped image; the camera and gallery
        // setups differ only in their source constant.
        bCamera.setOnClickListener(view -> {

            // 1 = camera
            new PickerBuilder(activity, PickerBuilder.SELECT_FROM_CAMERA)
                .setOnImageReceivedListener(this::uploadAvatar)
                .setImageName("profile")
                .setImageFolderName("unomas")
                .setCropScreenColor(Color.BLUE)
                .start();
        });

        ImageButton bGallery = rootView.findViewById(R.id.gallery);
        bGallery.setOnClickListener(view -> {

            // 0 = gallery
            new PickerBuilder(activity, PickerBuilder.SELECT_FROM_GALLERY)
                .setOnImageReceivedListener(this::uploadAvatar)
                .setImageName("profile")
                .setImageFolderName("unomas")
                .setCropScreenColor(Color.BLUE)
                .start();
        });

        return rootView;
    }

    /**
     * Builds a new non-cancelable dialog on each call, so neither back nor an outside touch can
     * close it while the upload runs. Any exception while building or showing it is caught and
     * ignored, and the upload continues without a dialog.
     */
    public void showProgress(String message) {
        try {

            progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);

            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        catch(Exception e){
        }
    }

    public void uploadAvatar(Uri uri){

        // Volley reads this path later, from getParams, when it builds the request body after
        // rq.add, not at this point.
        final String filePath = FilePath.getPath(activity, uri);

        showProgress(getResources().getString(R.string.uploading));

        RequestQueue rq = HelperUtil.getRequestQueue(activity);
        String url = host + "uploads/image";

        StringRequest sr = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        // A reply that is not a JSON object throws JSONException and ends in the
                        // connection-error toast below.
                        JSONObject jObj = new JSONObject(response);
                        Map<String, String> map = new HashMap<String, String>();

                        // Each top-level value is copied as a string; a key the server leaves out
                        // gives null on lookup.
                        for(Iterator<String> i = jObj.keys(); i.hasNext(); ) {
                            String s = i.next();
                            map.put(s, jObj.getString(s));
                        }
                        String status = map.get("status");
                        // A reply without "status" is handled as a failure.
                        if ("OK".equals(status)) {
                            String filename = map.get("filename");
                            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.updated), Toast.LENGTH_SHORT).show();
                            // The session takes the new filename as soon as the server accepts the
                            // upload, before the file is confirmed reachable.
                            session.updateAvatarSession(filename);
                            // A spinner image stands in for the avatar until polling sees the file
                            // served.
                            Picasso.get()
                                    .load(R.drawable.ic_timelapse_white_48dp)
                                    .into(avatar);

                            // For example, filename "abc.jpg" gives s3 + "/avatars/abc.jpg", the
                            // address that is polled and then loaded.
                            final String finalURL = s3 + "/avatars/" + filename;

                            // Polls the uploaded avatar URL until the server serves it
                            validatingURL = (new Runnable() {
                                @Override
                                public void run() {
                                    // Once the fragment's view is destroyed, getView returns null
                                    // and the chain ends without posting again.
                                    if (getView() == null) return;
                                    (new Thread(() -> {
                                        try {
                                            URL u = new URL(finalURL);
                                            HttpURLConnection huc = (HttpURLConnection) u.openConnection();
                                            // HEAD returns only the status code, with no image
                                            // body downloaded on each check.
                                            huc.setRequestMethod("HEAD");
                                            if (huc.getResponseCode() >= 400) {
                                                // A status of 400 or above means the file is not
                                                // served yet, so the same Runnable is queued again
                                                // after one second. Polling has no attempt limit and
                                                // stops on a success response or when the view is gone.
                                                mHandler.postDelayed(validatingURL, 1000); //Every 1s will re-check the item on server
                                            } else {
                                                // The refresh is sent back through the main-thread
                                                // Handler because views may only be touched there.
                                                mHandler.post(() -> {
                                                    if (unomas.profileFragment != null) {
                                                        unomas.profileFragment.loadList();
                                                    }
                                                    if (unomas.mainActivity != null) {
                                                        unomas.mainActivity.updateAvatar();
                                                    }
                                                    Picasso.get()
                                                            .load(finalURL)
                                                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                                                            .into(avatar);
                                                });
                                            }
                                        } catch (Exception e) {
                                            // Connection failures also re-queue the check, so an
                                            // unreachable host keeps polling every second until
                                            // the view is gone.
                                            mHandler.postDelayed(validatingURL, 1000);
                                        }
                                    })).start();
                                }
                            });

                            // The first check runs right away; only failed checks wait the
                            // one-second delay.
                            mHandler.post(validatingURL);
                        } else {
                            Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ){
            @Override
            protected Map<String, String> getParams() {
                // The whole image is sent as a string form field from Utils.getStringImage,
                // together with its file name, content type and the fixed type "avatar".
                HashMap<String, String> params = new HashMap<>();
                File image = new File(filePath);
                Uri imageUri = Uri.fromFile(image);
                params.put("token", usuario.getAuthToken());
                params.put("image", Utils.getStringImage(imageUri));
                params.put("filename", image.getName());
                params.put("content-type", Utils.getContentType(image));
                params.put("type","avatar");
                return params;
            }
        };
        // Zero retries and zero backoff mean a failed upload is reported once through the error
        // callback and never posted a second time.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        rq.add(sr);
    }
}
