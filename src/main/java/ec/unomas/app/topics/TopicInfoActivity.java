/*
 * Shows a topic's header screen, with its name, member count and cover image, built from intent
 * extras, and lets the topic's owner change the cover photo or the name through POST requests.
 * onCreate reads the signed-in user from the session and the topic from the extras. fillInfo then
 * binds both header views and loads the image, and it runs again after each successful update.
 * Both update methods show a blocking progress dialog and flatten the JSON reply into a string
 * map. On status "OK" they change the local topic and pass it to whichever related screens the
 * application object currently holds.
 */
package ec.unomas.app.topics;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Topic;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.HeaderView;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicInfoActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Filled in by ButterKnife.bind in onCreate; these fields are null until then.
     */
    @BindView(R.id.toolbar) protected Toolbar toolbar;
    @BindView(R.id.image) protected ImageView portada;
    @BindView(R.id.toolbar_header_view) protected HeaderView toolbarHeaderView;
    @BindView(R.id.float_header_view) protected HeaderView floatHeaderView;
    @BindView(R.id.appbar) protected AppBarLayout appBarLayout;
    SessionManager session;

    /**
     * Records whether the toolbar header is hidden, so onOffsetChanged changes visibility only on
     * a transition; it starts false, so the first partly expanded offset hides the header.
     */
    private boolean isHideToolbarView = false;
    private CoordinatorLayout main_content;
    private FragmentManager fm;
    /**
     * Holds only the most recently shown dialog, which is the one the request callbacks dismiss.
     */
    private ProgressDialog progressDialog;
    private User usuario = new User();
    private String host;
    private Topic _topic;
    private String s3;
    private UNOMAS unomas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_info);

        unomas = (UNOMAS) getApplication();
        fm = getSupportFragmentManager();

        // Must follow setContentView so the bound views exist; the toolbar is used right below.
        ButterKnife.bind(this);
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setId(userDetails.get("_id"));
        usuario.setAuthToken(userDetails.get("auth_token"));

        s3   = getString(R.string.s3);
        host = getString(R.string.api_url);

        main_content = (CoordinatorLayout) findViewById(R.id.main_content);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The topic comes only from intent extras, defaulting to 0 members and not joined;
        // topic_image must be present because fillInfo calls equals on it.
        _topic = new Topic();
        _topic.setId(getIntent().getStringExtra("topic_id"));
        _topic.setUserId(getIntent().getStringExtra("topic_user_id"));
        _topic.setName(getIntent().getStringExtra("topic_name"));
        _topic.setPortada(getIntent().getStringExtra("topic_image"));
        _topic.setMembers(getIntent().getIntExtra("topic_members", 0));
        _topic.setJoined(getIntent().getBooleanExtra("topic_joined", false));
        fillInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only for the topic's owner, so other users get no picture or edit
        // actions.
        if (usuario.getId().equals(_topic.getUserId())) {
            getMenuInflater().inflate(R.menu.menu_topic_info, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Renaming is offered only while the owner is the sole member: with 1 member the edit item
        // stays visible, and with 2 or more it is hidden. The owner check also guarantees the menu
        // was inflated, so findItem finds the item.
        if (_topic.getMembers() > 1 && usuario.getId().equals(_topic.getUserId())) {
            MenuItem editMenu = menu.findItem(R.id.action_edit);
            editMenu.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation closes the screen; the picture and edit cases start their flow and still
        // return the superclass result.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_picture) {
            showAddPhotoBox();
        } else if (id == R.id.action_edit) {
            showEditNameDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // Fraction of the collapse range scrolled. With a range of 300, an offset of -300 gives
        // 1.0 and shows the compact toolbar header, while -150 gives 0.5 and hides it.
        int maxScroll   = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(offset) / (float) maxScroll;
        if (percentage == 1f && isHideToolbarView) {
            toolbarHeaderView.setVisibility(View.VISIBLE);
            isHideToolbarView = !isHideToolbarView;
        } else if (percentage < 1f && !isHideToolbarView) {
            toolbarHeaderView.setVisibility(View.GONE);
            isHideToolbarView = !isHideToolbarView;
        }
    }

    private void fillInfo() {
        appBarLayout.addOnOffsetChangedListener(this);

        // Exactly one member uses the singular label and any other count uses the plural: 1 gives
        // "1 " plus member, while 0 or 3 give the count plus members. Both headers get the same
        // text.
        if(_topic.getMembers() == 1) {
            toolbarHeaderView.bindTo(_topic.getName(), _topic.getMembers().toString() + " " + getResources().getString(R.string.member), false, false);
            floatHeaderView.bindTo(_topic.getName(), _topic.getMembers().toString() + " " + getResources().getString(R.string.member), false, false);
        } else {
            toolbarHeaderView.bindTo(_topic.getName(), _topic.getMembers().toString() + " " + getResources().getString(R.string.members), false, false);
            floatHeaderView.bindTo(_topic.getName(), _topic.getMembers().toString() + " " + getResources().getString(R.string.members), false, false);
        }

        // An empty image name skips loading. Otherwise the file is fetched from the s3 base under
        // /photos/, and the same placeholder is shown while loading and on error.
        if (!_topic.getPortada().equals("")) {
            Picasso.get()
                    .load(s3 + "/photos/" + _topic.getPortada())
                    .placeholder(R.mipmap.fp_pantone)
                    .error(R.mipmap.fp_pantone)
                    .into(portada);
        }
    }

    public void showProgress(String message) {
        // A new dialog is created on each call. Neither back nor an outside touch can cancel it,
        // so the screen stays blocked until a request callback dismisses it.
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void showAddPhotoBox() {
        // Picks one gallery image and hands its Uri to uploadPhoto through the listener.
        new PickerBuilder(this, PickerBuilder.SELECT_FROM_GALLERY)
        .setOnImageReceivedListener(imageUri -> uploadPhoto(imageUri))
        .setImageName("topic")
        .setImageFolderName("unomas")
        .setCropScreenColor(Color.BLUE)
        .start();
    }

    public void uploadPhoto(final Uri imageUri) {
        showProgress(getResources().getString(R.string.uploading));
        RequestQueue queue     = HelperUtil.getRequestQueue(this);
        // Paths are appended straight to the api_url string, with no separator added.
        String url             = host + "topics/update/portada";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
            (String response) -> {
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);

                    // Each top-level key is copied into a string map, so non-string values arrive
                    // as text. A reply that is not a JSON object ends in the catch below and shows
                    // the connection error.
                    Iterator<String> iter = json.keys();
                    Map<String, String> resp = new HashMap<String, String>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        resp.put(key, json.getString(key));
                    }

                    // Only status OK counts as success. The stored image name becomes the filename
                    // the server returns, not the local one that was sent.
                    if ("OK".equals(resp.get("status"))) {
                        _topic.setPortada(resp.get("filename"));

                        // The application object holds references to other screens, and each may
                        // be null when that screen is not alive. Each is checked before the topic
                        // is handed over or a reload is requested.
                        if (unomas.topicChatActivity != null) {
                            unomas.topicChatActivity._topic = _topic;
                            unomas.topicChatActivity.setToolbar();
                        }

                        if (unomas.publicTopicsFragment != null) unomas.publicTopicsFragment.reload();
                        if (unomas.topicsFragment != null) unomas.topicsFragment.loadMyTopics();

                        // Rebinding redraws the headers and loads the new image by its server
                        // name.
                        fillInfo();
                        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        Toast.makeText(getApplicationContext(), resp.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            },
            (VolleyError error) -> {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map = new HashMap<String, String>();
                    String path = FilePath.getPath(TopicInfoActivity.this, imageUri);
                    File image = new File(path);

                    map.put("token", usuario.getAuthToken());
                    map.put("image", Utils.getStringImage(imageUri));
                    map.put("filename", image.getName());
                    map.put("topic_id", _topic.getId());

                    return map;
                }
            };
        // With zero retries the upload is attempted once, and any failure goes straight to the
        // error listener, which dismisses the dialog.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0,0, 0));
        queue.add(postRequest);
    }

    private void showEditNameDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
            .title(R.string.edit_topic_name)
            .content(R.string.input_topic)
            .positiveText(R.string.save)
            .inputType(InputType.TYPE_CLASS_TEXT)
            .input(R.string.topic_name, R.string.empty, (dialog1, input) -> updateName(input.toString()))
            .build();
        // The input starts with the current name, and the callback passes the typed text untrimmed
        // to updateName.
        dialog.getInputEditText().setText(_topic.getName());
        dialog.show();
    }

    public void updateName(final String name) {
        showProgress(getResources().getString(R.string.updating));
        String url = host + "topics/update/name";

        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
            (String response) -> {
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);

                    Iterator<String> iter = json.keys();
                    Map<String, String> resp = new HashMap<String, String>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        resp.put(key, json.getString(key));
                    }

                    if ("OK".equals(resp.get("status"))) {
                        // The local name changes only after the server answers OK, so a failed
                        // update leaves the screen unchanged.
                        _topic.setName(name);

                        if (unomas.topicChatActivity != null) {
                            unomas.topicChatActivity._topic = _topic;
                            unomas.topicChatActivity.setToolbar();
                        }

                        if (unomas.publicTopicsFragment != null) unomas.publicTopicsFragment.reload();
                        if (unomas.topicsFragment != null) unomas.topicsFragment.loadMyTopics();

                        fillInfo();
                        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        Toast.makeText(getApplicationContext(), resp.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            },
            (VolleyError error) -> {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map = new HashMap<String, String>();

                    map.put("token", usuario.getAuthToken());
                    map.put("topic_id", _topic.getId());
                    map.put("name", name);

                    return map;
                }
            };
        // Uses the same single-attempt policy as the upload, so Volley never posts a rename twice.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0,0, 0));
        queue.add(postRequest);
    }
}
