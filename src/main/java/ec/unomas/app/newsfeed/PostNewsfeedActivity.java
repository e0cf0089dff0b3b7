/*
 * Lets the user whose token is in the session compose and send a newsfeed post of one of five
 * kinds, one per pager page. onCreate builds the pager and keeps it in step with the bubble bar.
 * The Send menu item calls prepareData for the visible page, which reads that page's fragment
 * through the application object and calls postNewsfeed. Images first go through uploadPictures,
 * which uploads them one by one and then posts the collected file names. Each network step shows a
 * blocking progress dialog that its response or error handler dismisses.
 */
package ec.unomas.app.newsfeed;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.gauravk.bubblenavigation.BubbleNavigationConstraintView;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PostNewsfeedActivity extends AppCompatActivity {
    private String host;
    private String s3;
    /**
     * Carries only the auth token, which every request sends as token.
     */
    private User usuario = new User();
    /**
     * Holds the most recent dialog; each showProgress call replaces it, and the handlers dismiss
     * whichever one is current.
     */
    private ProgressDialog progressDialog;
    private ViewPager viewPager;

    /**
     * Shared application object: the page fragments register themselves on it, prepareData reads
     * their input from it, and a successful post refreshes its newsFeedFragment.
     */
    private UNOMAS unomas;

    SessionManager session;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_post_newsfeed);

        ButterKnife.bind(this);

        unomas = (UNOMAS) getApplication();

        session = new SessionManager(getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();

        usuario = new User();
        usuario.setAuthToken(user.get("auth_token"));

        s3 = getString(R.string.s3);
        // host is prefixed directly to uploads/image and newsfeed/store, so it needs a trailing
        // slash.
        host = getString(R.string.api_url);

        usuario.setAuthToken(user.get("auth_token"));

        BubbleNavigationConstraintView bubbleNavigation = findViewById(R.id.menu);

        viewPager = findViewById(R.id.pager);

        // Together with the navigation listener set at the end of onCreate, this keeps the bubble
        // bar and the pager on the same index in both directions.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                bubbleNavigation.setCurrentActiveItem(position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });

        // The order of these calls fixes the page indices (0 text, 1 image, 2 audio, 3 video, 4
        // location) that prepareData branches on, so reordering here needs the same change there.
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPagerAdapter.addFragment(new TextFragment());
        viewPagerAdapter.addFragment(new ImageFragment());
        viewPagerAdapter.addFragment(new AudioFragment());
        viewPagerAdapter.addFragment(new VideoFragment());
        viewPagerAdapter.addFragment(new LocationFragment());

        viewPager.setAdapter(viewPagerAdapter);

        bubbleNavigation.setNavigationChangeListener((view, position) -> {
            viewPager.setCurrentItem(position);
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_send) {
            // Send acts on whichever page is visible, then falls through to the superclass result
            // instead of returning true.
            prepareData(viewPager.getCurrentItem());
        }

        return super.onOptionsItemSelected(item);
    }

    public void showProgress(String message) {
        // The dialog ignores back presses and outside touches, so only a response or error handler
        // closes it. Exceptions while building or showing it are dropped, and the caller goes on
        // with its request.
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    private void prepareData(int position) {
        // Text
        if (position == 0) {
            String mensaje = unomas.textFragment.getMensaje();
            String color = unomas.textFragment.getColor();

            // getMensaje returns trimmed text, so a message of only spaces counts as empty and
            // shows a prompt instead of posting.
            if (mensaje.isEmpty()) {
                ShowMessage.info(getResources().getString(R.string.input_message), findViewById(android.R.id.content));
            } else {
                postNewsfeed("text", mensaje, color, "", "", "", "", 0, 0);
            }
        }
        // Image
        else if (position == 1) {
            String images_message = unomas.imageFragment.getMensaje();

            ArrayList<String> images = unomas.imageFragment.getImages();
            // With no images selected a prompt is shown. Otherwise the chain starts at index 0
            // with an empty name list, and the post is sent only after the last upload.
            if (images.size() == 0) {
                ShowMessage.info(getResources().getString(R.string.select_images), findViewById(android.R.id.content));
            } else {
                uploadPictures(0, images, "images", images_message, "");
            }

        }
        // Audio
        else if (position == 2) {
            String audio_message = unomas.audioFragment.getMensaje();
            String audioPath = unomas.audioFragment.getAudioPath();
            String audioDuration = unomas.audioFragment.getDuration();

            // Audio and video are posted without a check here; an unreadable file makes the
            // request fail while its body is built.
            postNewsfeed("audio", audio_message, "", "", audioPath, audioDuration, "", 0, 0);
        }
        // Video
        else if (position == 3) {
            String video_message = unomas.videoFragment.getMensaje();
            String videoPath = unomas.videoFragment.getVideo();
            postNewsfeed("video", video_message, "", "", "", "", videoPath, 0, 0);
        }
        // Location
        else if (position == 4) {
            String location_message = unomas.locationFragment.getMensaje();
            double lat = unomas.locationFragment.getLat();
            double lng = unomas.locationFragment.getLng();

            // Equal latitude and longitude, for instance both 0.0, are taken to mean no location
            // was picked.
            if (lat == lng) {
                ShowMessage.info(getResources().getString(R.string.select_location), findViewById(android.R.id.content));
            } else {
                postNewsfeed("location", location_message, "", "", "", "", "", lat, lng);
            }
        }
    }

    /**
     * Uploads images one per request. Each success calls this method again with position + 1 and
     * the returned filename appended. For three images named a, b and c by the server, imagesList
     * goes from empty to "a," to "a,b," to "a,b,c", and at position 3 the else branch posts it. A
     * non-OK status or a network error stops the chain with a toast, and nothing is posted.
     */
    public void uploadPictures(final int position, final ArrayList<String> images, final String type, final String message, final String imagesList) {
        if (position < images.size()) {

            showProgress(getResources().getString(R.string.uploading));

            String url = host + "uploads/image";

            RequestQueue rQueue = HelperUtil.getRequestQueue(this);

            StringRequest strRequest = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    // Dismissed before parsing, so the next step's showProgress puts up a fresh
                    // dialog.
                    progressDialog.dismiss();

                    JSONObject obj = new JSONObject(response);

                    // convert JSONObject to Hashmap
                    Iterator<String> keysItr = obj.keys();

                    // Every value is turned into text with getString, so status, filename and
                    // error are read as strings whatever JSON type they held.
                    Map<String, String> result = new HashMap<>();
                    while(keysItr.hasNext()) {
                        String key = keysItr.next();
                        String value = obj.getString(key);
                        result.put(key, value);
                    }

                    // "OK".equals also covers a missing status key, which counts as a failure.
                    if ("OK".equals(result.get("status"))) {
                        String list = imagesList + result.get("filename");

                        if (position + 1 != images.size()) {
                            list += ",";
                        }

                        uploadPictures(position + 1, images, type, message, list);
                    } else {
                        Toast.makeText(this.getApplicationContext(), result.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT)
                            .show();
                }
            }, error -> {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley calls getParams when it builds the request body, so the file is read
                    // and encoded then, not when the request is queued. The type sent here is
                    // always photo, whatever kind the post is.
                    Map<String, String> map = new HashMap<>();

                    File file = new File(images.get(position));
                    Uri uri = Uri.fromFile(file);

                    map.put("token", usuario.getAuthToken());
                    map.put("image", Utils.getStringImage(uri));
                    map.put("filename", file.getName());
                    map.put("content-type", Utils.getContentType(file));
                    map.put("type", "photo");

                    return map;
                }
            };
            // Zero retries and zero backoff: a failed attempt goes straight to the error listener
            // instead of being sent again.
            strRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0F));
            rQueue.add(strRequest);

        } else {
            // All images uploaded: publish the post with the collected file names
            postNewsfeed(type, message, "", imagesList, "", "", "", 0, 0);
        }
    }

    /**
     * Sends one post to newsfeed/store with the fields its type uses; callers pass empty strings
     * or 0 for the rest. On OK it refreshes the feed when newsFeedFragment is set, shows a toast
     * and closes the activity. On a non-OK status or an unparsable reply it shows the error and
     * stays open, so the input is still there for another try.
     */
    private void postNewsfeed(final String type, final String text, final String color, final String imagesList, final String audioPath, final String audioDuration, final String videoPath, final double lat, final double lng) {
        showProgress(getResources().getString(R.string.sending));

        String URL = host + "newsfeed/store";

        Log.e("URL", URL);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);

        StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    // Dismissed first, so no outcome below leaves the dialog on screen.
                    progressDialog.dismiss();

                    try {
                        JSONObject obj = new JSONObject(response);

                        // convert JSONObject to Hashmap
                        Iterator<String> keysItr = obj.keys();

                        Map<String, String> result = new HashMap<>();
                        while(keysItr.hasNext()) {
                            String key = keysItr.next();
                            String value = obj.getString(key);
                            result.put(key, value);
                        }

                        if ("OK".equals(result.get("status"))) {

                            // newsFeedFragment is null when no feed screen has registered one;
                            // then only the toast and finish happen.
                            if (unomas.newsFeedFragment != null) {
                                unomas.newsFeedFragment.compileNewsfeed(true);
                            }

                            Toast.makeText(this.getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();

                            finish();
                        } else {
                            ShowMessage.danger(result.get("error"), findViewById(android.R.id.content));
                        }
                    } catch (JSONException e) {
                        ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                    }
                }, error -> onErrorResponse(error)) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // tipo is always user, while type carries the kind of post.
                params.put("tipo", "user");
                params.put("type", type);
                params.put("text", text);
                params.put("color", color);

                // Only the matching branch adds fields, so a text post sends just token, tipo,
                // type, text, color and rotation.
                if (type.equals("images")) {
                    params.put("images", imagesList);
                } else if (type.equals("audio")) {
                    // If the audio or video file cannot be read, the request fails and the error
                    // listener reports it.
                    try {
                        File audio = new File(audioPath);

                        byte[] byteArray = FileUtils.readFileToByteArray(audio);
                        // Base64.DEFAULT breaks the output into lines. The whole file is held in
                        // memory twice, once raw and once encoded.
                        byte[] base64 = Base64.encode(byteArray, Base64.DEFAULT);

                        // Base64 output is plain ASCII, so decoding it with the platform charset
                        // gives the same text on any device.
                        params.put("audio", new String(base64));
                        params.put("filename", audio.getName());
                        params.put("duration", audioDuration);
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new AuthFailureError(getString(R.string.file_not_valid));
                    }
                } else if (type.equals("video")) {
                    try {
                        File video = new File(videoPath);

                        // Video uses the keys file and contentType, not the audio branch's audio
                        // and duration.
                        params.put("file", Utils.convertFileToBase64String(video));
                        params.put("filename", video.getName());
                        params.put("contentType", Utils.getContentType(video));
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new AuthFailureError(getString(R.string.file_not_valid));
                    }
                } else if (type.equals("location")) {
                    // String.valueOf writes the doubles in Java's default form, for example -0.18
                    // becomes "-0.18".
                    params.put("lat", String.valueOf(lat));
                    params.put("lng", String.valueOf(lng));
                }

                @SuppressWarnings("deprecation")
                int rotation = getWindowManager().getDefaultDisplay().getRotation();

                Log.e("rotation", String.valueOf(rotation));

                params.put("rotation", String.valueOf(rotation));

                // Log without the auth token
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("token");
                Log.e("PARAMS", loggedParams.toString());

                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0F));
        requestQueue.add(postRequest);
    }

    /**
     * Used only by postNewsfeed; the upload chain has its own error handler that shows a toast
     * instead.
     */
    private void onErrorResponse(VolleyError error) {
        progressDialog.dismiss();
        ShowMessage.danger(error.getMessage(), findViewById(android.R.id.content));
    }

    /**
     * Serves the fragments that onCreate built, in the order they were added, so getItem(position)
     * is the page at that index.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();

        private ViewPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        private void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }

    }
}
