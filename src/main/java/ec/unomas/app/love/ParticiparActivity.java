/*
 * Runs the screen where the session user creates or edits their dating profile and sends it to the
 * API. onCreate reads the session user and the intent's "action" extra. "edit" fills the form from
 * the app-wide currentLoveProfile; any other non-null value starts a new LoveProfile; the religion
 * list is fetched in both cases. Dialog callbacks write choices straight into loveProfile, _geo
 * and the tags list. Saving first uploads newly picked photos one request at a time, collecting
 * server filenames in pics, and only then posts the whole profile. Photos already on the server
 * are removed one by one through a separate delete request.
 */
package ec.unomas.app.love;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.LoveProfile;
import ec.unomas.app.models.Religion;
import ec.unomas.app.models.Tag;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds form state in fields that the dialog callbacks, the network listeners and both inner
 * adapters read and write directly.
 */
public class ParticiparActivity extends AppCompatActivity {

    /**
     * Session store, read once in onCreate for the user id, auth token and gender.
     */
    SessionManager session;
    private UNOMAS unomas;
    private LinearLayout linearLayout;
    /**
     * Local file paths of photos picked on this screen, in the order shown; each one is uploaded
     * when the user saves.
     */
    private ArrayList<String> images = new ArrayList<String>();
    /**
     * Server filenames returned by the upload endpoint, one per uploaded entry of images and in
     * the same order, so pics.size() counts the images already sent; save joins them into the
     * photos parameter.
     */
    private ArrayList<String> pics = new ArrayList<String>();
    /**
     * Position in images of the photo being uploaded; it advances with each successful upload, so
     * it equals pics.size() throughout the upload chain.
     */
    private int index = 0;
    /**
     * Latest progress dialog; showProgress replaces it on every call, so a dismiss only reaches
     * the most recent one.
     */
    private ProgressDialog progressDialog;

    @BindView(R.id.tipo_relacion_btn)
    Button _tipo_relacion_btn;
    @BindView(R.id.geo_btn)
    Button _geo_btn;
    @BindView(R.id.religion_btn)
    Button _religion_btn;
    @BindView(R.id.addBtn)
    ImageButton _addBtn;
    @BindView(R.id.tag_name)EditText _tag_name;
    @BindView(R.id.tags_list)
    ListView _tags_list;

    @BindView(R.id.about_me) EditText _aboutMeText;
    @BindView(R.id.desde) EditText _from_txt;
    @BindView(R.id.hasta) EditText _until_txt;
    @BindView(R.id.save_btn) Button _save_btn;
    @BindView(R.id.interested_in_btn)Button _interested_in_btn;

    private Handler handler = new Handler();
    /**
     * List the religion adapter displays; filterReligion rewrites it in place, because the adapter
     * holds this same list object.
     */
    private ArrayList<Religion> religions = new ArrayList<Religion>();
    /**
     * Full religion list from the last successful load, used to restore religions after filtering.
     */
    private ArrayList<Religion> religions_bkp = new ArrayList<Religion>();
    private ReligionListAdapter adapterReligion;
    private MaterialDialog religion_dialog;
    private String host;
    private String s3;
    /**
     * Value of the intent's "action" extra; "edit" and "create" select different behaviour, and it
     * must be non-null because equals is called on it.
     */
    private String _action;
    /**
     * Tags shown in the tag list and sent on save; onCreate may replace the list object in edit
     * mode, which is why fillTags always builds a new adapter.
     */
    private ArrayList<Tag> tags = new ArrayList<Tag>();
    /**
     * Profile being edited. In edit mode it is the same object as unomas.currentLoveProfile, so
     * setters called from the dialogs change that shared object before the server has accepted
     * anything.
     */
    private LoveProfile loveProfile;
    private User usuario = new User();
    /**
     * Location scope sent as the geo parameter, "ANY" or "MY"; it is kept outside loveProfile and
     * defaults to "ANY".
     */
    private String _geo;

    /**
     * Binds views first, builds a User from session values for the auth token and gender, then
     * picks the profile: the shared currentLoveProfile for "edit", a fresh one otherwise.
     * loveProfile has to be assigned before loadReligions runs, because its response may set a
     * religion on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_participar);
        ButterKnife.bind(this);
        unomas = ((UNOMAS) getApplication());
        session = new SessionManager(getBaseContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getProfile().setGender(user.get("gender"));

        linearLayout = (LinearLayout)findViewById(R.id.linearLayout);
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        _action = getIntent().getStringExtra("action");
        if(_action.equals("edit")) {
            setTitle(getResources().getString(R.string.edit_data));
            loveProfile = unomas.currentLoveProfile;
        } else {
            loveProfile = new LoveProfile();
            // A new profile defaults to type "ltr" and to the sought gender opposite the session
            // user's; any value other than "m" leads to "m", and a null gender from the session
            // would throw here. An edited profile keeps its stored type and gender, which the edit
            // branch below shows.
            loveProfile.setType("ltr");
            if(usuario.getProfile().getGender().equals("m")) {
                _interested_in_btn.setText(getResources().getString(R.string.womens));
                loveProfile.setGender("f");
            } else {
                _interested_in_btn.setText(getResources().getString(R.string.mens));
                loveProfile.setGender("m");
            }
        }
        // Each button opens a dialog whose selection writes back into loveProfile or _geo and
        // relabels the button.
        _tipo_relacion_btn.setOnClickListener(v -> showTipoRelacionBox());
        _interested_in_btn.setOnClickListener(v -> showInterestedInBox());
        _from_txt.setText("");
        _until_txt.setText("");
        _religion_btn.setOnClickListener(v -> showReligionBox());
        _geo_btn.setOnClickListener(v -> showGeoBox());
        _addBtn.setOnClickListener(v -> agregarTag());
        // The bio is copied into loveProfile here because save's request params read it from
        // loveProfile, not from the text field.
        _save_btn.setOnClickListener(v -> {
            loveProfile.setBio(_aboutMeText.getText().toString().trim());
            showProgress(getResources().getString(R.string.uploading_photos));
            // Images uploaded before a failed attempt keep their filenames in pics, so the upload
            // resumes with the first image not yet sent.
            index = pics.size();
            uploadImage();
        });
        // Create mode keeps this default; edit mode overwrites it from the stored profile below.
        _geo = "ANY";
        if(_action.equals("edit")) {
            if(loveProfile.getType().equals("jd")) {
                _tipo_relacion_btn.setText(getResources().getString(R.string.just_dating));
            } else if(loveProfile.getType().equals("str")) {
                _tipo_relacion_btn.setText(getResources().getString(R.string.short_term_relationship));
            } else if(loveProfile.getType().equals("ltr")) {
                _tipo_relacion_btn.setText(getResources().getString(R.string.long_term_relationship));
            }
            if(loveProfile.getGender().equals("m")) {
                _interested_in_btn.setText(getResources().getString(R.string.mens));
            } else {
                _interested_in_btn.setText(getResources().getString(R.string.womens));
            }
            // Zero is treated as unset: the field stays blank, and uploadImage writes 0 back when
            // a field is left empty.
            if(loveProfile.getFrom() > 0) {
                _from_txt.setText(String.valueOf(loveProfile.getFrom()));
            }
            if(loveProfile.getUntil() > 0) {
                _until_txt.setText(String.valueOf(loveProfile.getUntil()));
            }
            // Any geo value other than "ANY" is labelled as just my country; a null value would
            // throw on equals.
            _geo = unomas.currentLoveProfile.getGeo();
            if(_geo.equals("ANY")) {
                _geo_btn.setText(getResources().getString(R.string.any_country));
            } else {
                _geo_btn.setText(getResources().getString(R.string.just_my_country));
            }
            _religion_btn.setText(loveProfile.getReligion().getName());
            _aboutMeText.setText(loveProfile.getBio());
            // Stored tags are plain strings, so each is wrapped in a Tag before the list adapter
            // is built.
            tags = new ArrayList<>();
            for(String val:loveProfile.getTags()) {
                Tag tag = new Tag();
                tag.setValue(val);
                tags.add(tag);
            }
            fillTags();
            // Stored photos are shown from the S3 host by filename and are never added to images
            // or pics, so save does not upload them again; removing one goes through deleteImage
            // instead.
            for (String pic : unomas.currentLoveProfile.getPhotos()) {
                appendUrlPicture(pic);
            }
        }
        // Runs in both modes; in create mode its response also preselects the religion whose id is
        // "1".
        loadReligions();
        // Keeps the soft keyboard hidden when the screen opens, even though several text fields
        // are present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * The toolbar's home arrow closes the screen without saving; every other item goes to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the trimmed, upper-cased text as a new tag and clears the input. Blank input does
     * nothing, and duplicates are not checked, so the same tag can be added twice. Example: "  abc
     * " becomes "ABC".
     */
    private void agregarTag() {
        String tag_name = _tag_name.getText().toString().trim().toUpperCase();
        if(!tag_name.isEmpty()) {
            Tag tag = new Tag();
            tag.setValue(tag_name);
            tags.add(tag);
            _tag_name.setText("");
            fillTags();
        }
    }

    /**
     * Builds a new adapter over tags each time instead of notifying the old one, which also covers
     * the case where onCreate replaced the tags list object.
     */
    private void fillTags() {
        CustomListAdapter tagsAdapter = new CustomListAdapter(getBaseContext(), tags);
        _tags_list.setAdapter(tagsAdapter);
    }

    /**
     * Maps the chosen label back to a type code by comparing it with three string resources, so an
     * entry of relationship_types changes the type only when it equals one of those strings
     * exactly.
     */
    private void showTipoRelacionBox() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_relationship_type))
                .items(R.array.relationship_types)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        if(text.equals(getResources().getString(R.string.just_dating))) {
                            loveProfile.setType("jd");
                        }
                        else if(text.equals(getResources().getString(R.string.short_term_relationship)))
                        {
                            loveProfile.setType("str");
                        }
                        else if(text.equals(getResources().getString(R.string.long_term_relationship)))
                        {
                            loveProfile.setType("ltr");
                        }
                        // The label is updated even when the text matched none of the three
                        // strings; in that case the stored type stays as it was.
                        _tipo_relacion_btn.setText(text);
                    }
                })
                .show();
    }

    /**
     * Only the womens label maps to "f"; any other entry of the genders array sets "m".
     */
    private void showInterestedInBox() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_gender_type))
                .items(R.array.genders)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        if(text.equals(getResources().getString(R.string.womens)))
                        {
                            loveProfile.setGender("f");
                        } else {
                            loveProfile.setGender("m");
                        }
                        _interested_in_btn.setText(text.toString());
                    }
                }).show();
    }

    /**
     * Fetches the religion list with a GET to the religions endpoint and fills religions and
     * religions_bkp on success. A non-OK status or a connection error only shows a message and
     * leaves both lists as they were.
     */
    private void loadReligions()
    {
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        String url = host + "religions";
        Log.e("URL", url);
        StringRequest sr = new StringRequest(Request.Method.GET, url, response -> {
            try {
                JSONObject obj = new JSONObject(response);
                Iterator<?> keys = obj.keys();
                Map<String, Object> item = new HashMap<>();
                while( keys.hasNext() ){
                    String key = (String)keys.next();
                    String value = obj.getString(key);
                    item.put(key, value);
                }
                // Every top-level value is read as a string, so "religions" comes back as JSON
                // text and is parsed again below. A missing "status" key is handled as a failure.
                if("OK".equals(item.get("status"))) {
                    religions.clear();
                    // If the "religions" text is not a valid JSON array, the JSONException is
                    // reported as a connection error.
                    JSONArray _religions = new JSONArray((String)item.get("religions"));
                    for (int i = 0; i < _religions.length(); i++) {
                        JSONObject ha = _religions.getJSONObject(i);
                        Iterator<?> keys2 = ha.keys();
                        // Entry fields are read as strings too, so a numeric id such as 1 is
                        // stored as "1" and compared as text below.
                        Map<String, Object> item2 = new HashMap<>();
                        while (keys2.hasNext()) {
                            String key = (String) keys2.next();
                            String value = ha.getString(key);
                            item2.put(key, value);
                        }
                        Religion religion = new Religion();
                        religion.setId((String) item2.get("id"));
                        religion.setName((String) item2.get("name"));
                        // Only new profiles get a default religion; an edited profile keeps the
                        // one it already had.
                        if(_action.equals("create")) {
                            if (((String) item2.get("id")).equals("1")) {
                                loveProfile.setReligion(religion);
                                _religion_btn.setText(religion.getName());
                            }
                        }
                        religions.add(religion);
                    }
                    // The backup is refilled only after the whole array parsed, so filtering
                    // restores from a fully built list.
                    religions_bkp.clear();
                    religions_bkp.addAll(religions);
                } else {
                    ShowMessage.danger(((String) item.get("error")), findViewById(android.R.id.content));
                }
            } catch (JSONException e) {
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }
        }, error -> ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content)));
        // Add the request to the RequestQueue.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        // The retry policy set above allows no retries, so a failed request reaches the error
        // listener once and is not sent again.
        queue.add(sr);
    }

    /**
     * Builds a dialog that both filters the loaded religions and lets the user type a new one.
     * autoDismiss is off so the dialog stays open when the add button finds an empty name; each
     * button dismisses it explicitly.
     */
    private void showReligionBox() {
        religion_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_religion))
                .customView(R.layout.content_religion, true)
                .autoDismiss(false)
                .positiveText(R.string.add)
                .onPositive((dialog, which) -> {
                    EditText _name = (EditText) dialog.findViewById(R.id.name);
                    String religion_name= _name.getText().toString().toUpperCase().trim();
                    // toUpperCase runs before trim, so " abc " ends as "ABC"; blank input only
                    // marks the field as required and keeps the dialog open.
                    if(religion_name.isEmpty())
                    {
                        _name.setError(getResources().getString(R.string.error_field_required));
                    }
                    else
                    {
                        Religion religion = new Religion();
                        // A typed religion gets id "0"; save sends only the religion name, so this
                        // id never reaches the server.
                        religion.setId("0");
                        religion.setName(religion_name);
                        loveProfile.setReligion(religion);
                        _religion_btn.setText(religion_name);
                        dialog.dismiss();
                    }
                })
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .build();
        // Each keystroke in the name field also filters the list below it.
        EditText name = (EditText) religion_dialog.findViewById(R.id.name);
        name.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                filterReligion(s.toString());
            }

        });
        // Restores the full list before showing, so a filter left from a previous opening of the
        // dialog does not carry over.
        religions.clear();
        religions.addAll(religions_bkp);
        ListView list_religions = (ListView) religion_dialog.findViewById(R.id.list_religions);
        // The adapter wraps religions itself, not a copy; filterReligion depends on that to change
        // what is shown.
        adapterReligion = new ReligionListAdapter(getApplicationContext(), religions);
        list_religions.setAdapter(adapterReligion);
        religion_dialog.show();

    }
    /**
     * Rebuilds religions from religions_bkp, keeping entries whose lower-cased name contains the
     * lower-cased query, in their original order. Example: query "AN" keeps every religion with
     * "an" anywhere in its name; an empty query restores all of them. adapterReligion must exist,
     * which showReligionBox ensures before the text listener can fire.
     */
    public void filterReligion(String name) {
        name = name.toLowerCase();
        religions.clear();
        if(name.length() == 0)
        {
            religions.addAll(religions_bkp);
            // The adapter is refreshed directly, on each keystroke.
            runnable.run();
        }
        else
        {
            for (int i = 0; i < religions_bkp.size(); i++) {
                if (religions_bkp.get(i).getName().toLowerCase().contains(name)) {
                    religions.add(religions_bkp.get(i));
                }
            }
            runnable.run();
        }
    }
    /**
     * Refreshes the religion list view; it is called directly rather than posted to the handler,
     * so it runs on the calling thread.
     */
    private Runnable runnable = new Runnable()
    {
        public void run()
        {
            adapterReligion.notifyDataSetChanged();
        }
    };

    /**
     * An unrecognised label leaves _geo unchanged while still relabelling the button.
     */
    private void showGeoBox() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_location))
                .items(R.array.love_geo)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        if(text.equals(getResources().getString(R.string.any_country))) {
                            _geo = "ANY";
                        }
                        else if(text.equals(getResources().getString(R.string.just_my_country)))
                        {
                            _geo = "MY";
                        }
                        _geo_btn.setText(text);
                    }
                })
                .show();
    }

    /**
     * Bound through ButterKnife to the add-image view. Both options close the chooser before
     * starting PickerBuilder, and a picked image arrives as a Uri in appendPicture.
     */
    @OnClick(R.id.addImage)
    public void showAddFotoDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();
        ImageButton camera = (ImageButton) dialog.getCustomView().findViewById(R.id.camera);
        camera.setOnClickListener(view -> {
            dialog.dismiss();
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_CAMERA)
                    .setOnImageReceivedListener(imageUri -> appendPicture(imageUri))
                    .setImageName("love")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });
        ImageButton gallery = (ImageButton) dialog.getCustomView().findViewById(R.id.gallery);
        gallery.setOnClickListener(view -> {
            dialog.dismiss();
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_GALLERY)
                    .setOnImageReceivedListener(imageUri -> appendPicture(imageUri))
                    .setImageName("love")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });
        dialog.show();
    }

    /**
     * Adds a thumbnail for a newly picked local photo and records its file path in images for
     * upload at save time. The path is also the view's tag, which removePicture uses to find the
     * matching entry.
     */
    public void appendPicture(Uri imageUri) {
        ImageView image = new ImageView(this);
        Resources r = getResources();
        // Converts 60 dp and 5 dp to pixels for the current screen; at a density of 2.0 that is a
        // 120 px square with 10 px top and right margins, truncated to int.
        float _size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                    60,
                                                    r.getDisplayMetrics());
        float _margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                   5,
                                                   r.getDisplayMetrics());
        // The 60 passed here is replaced right away by the converted pixel sizes.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(60, 60);
        layoutParams.height = (int) _size;
        layoutParams.width  = (int) _size;
        layoutParams.topMargin = (int) _margin;
        layoutParams.rightMargin = (int) _margin;
        String imagePath = FilePath.getPath(this, imageUri);
        image.setTag(imagePath);
        image.setLayoutParams(layoutParams);
        // A long press asks before removing; returning false leaves the long click unconsumed.
        image.setOnLongClickListener(view -> {
            removePicture(view);
            return false;
        });
        // Shows a placeholder while loading and another drawable on error; RGB_565 with fit and
        // centerCrop keeps the bitmap at thumbnail size and two bytes per pixel.
        Picasso.get().load(imageUri)
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .error(R.drawable.placeholder)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerCrop()
                .into(image);
        linearLayout.addView(image);
        images.add(imagePath);
    }

    /**
     * After the user accepts, removes the thumbnail and the entry in images equal to its tag, so
     * that photo is not uploaded on save.
     */
    public void removePicture(View view) {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.remove_photo))
                .content(getResources().getString(R.string.confirm_delete_photo))
                .positiveText(getResources().getString(R.string.accept))
                .negativeText(getResources().getString(R.string.cancel))
                .onPositive((dialog, which) -> {
                    String imagePath = String.valueOf(view.getTag());
                    for(int i = 0; i < images.size(); i++) {
                        if(images.get(i).equals(imagePath)){
                            linearLayout.removeView(view);
                            images.remove(i);
                        }
                    }
                })
                .show();
    }


    /**
     * Adds a thumbnail for a photo already stored on the server, loaded from s3 + "/photos/" +
     * filename. The filename is the view tag, used by the full-screen viewer and by deleteImage to
     * find this view again.
     */
    public void appendUrlPicture(final String url) {
        ImageView image = new ImageView(this);
        Resources r = getResources();
        float _size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                     60,
                                                     r.getDisplayMetrics());
        float _margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                   5,
                                                   r.getDisplayMetrics());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(60, 60);
        layoutParams.height = (int) _size;
        layoutParams.width  = (int) _size;
        layoutParams.topMargin = (int) _margin;
        layoutParams.rightMargin = (int) _margin;
        image.setTag(url);
        image.setLayoutParams(layoutParams);
        // A tap opens a full-screen viewer holding just this one photo.
        image.setOnClickListener(view -> {
            String tag = (String)view.getTag();
            String file_name = s3 + "/photos/" + tag;
            String[] urls = new String[] {file_name};
            new ImageViewer.Builder<>(this, urls)
                    .setStartPosition(0)
                    .show();
        });
        // Returning true consumes the long press, so the tap handler does not also open the
        // viewer.
        image.setOnLongClickListener(view -> {
            String tag = (String)view.getTag();
            removeUrlPicture(tag);
            return true;
        });
        Picasso.get().load(s3 + "/photos/" + url)
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .error(R.drawable.placeholder)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerCrop()
                .into(image);
        linearLayout.addView(image);
    }

    /**
     * Deletion starts only after the user accepts; the thumbnail stays until the server answers
     * OK.
     */
    public void removeUrlPicture(String url) {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.remove_photo))
                .content(getResources().getString(R.string.confirm_delete_photo))
                .positiveText(getResources().getString(R.string.accept))
                .negativeText(getResources().getString(R.string.cancel))
                .onPositive((dialog, which) -> {
                    deleteImage(url);
                })
                .show();
    }

    /**
     * Shows an indeterminate dialog with a transparent window background that neither back nor an
     * outside touch can cancel, so every network path that follows must dismiss it.
     */
    public void showProgress(String title) {
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow()
                    .setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(title);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException ex) {

        }
    }

    /**
     * Uploads images one request at a time: each OK response stores the returned filename,
     * advances index and calls this method again, so requests never overlap. When pics has as many
     * entries as images, it reads the range fields and calls save. Example: three picked photos
     * with one sent before an earlier failure give index 1, two more uploads, then save.
     */
    public void uploadImage()
    {

        if(pics.size() < images.size()) {
            String uploadImageUrl = host + "uploads/image";
            RequestQueue queue = HelperUtil.getRequestQueue(ParticiparActivity.this);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, uploadImageUrl, response -> {
                try {
                    JSONObject obj = new JSONObject(response);
                    Iterator<?> keys = obj.keys();
                    Map<String, Object> item = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String value = obj.getString(key);
                        item.put(key, value);
                    }
                    if ("OK".equals(item.get("status"))) {
                        // pics and index grow together, so the next call's getParams picks the
                        // next unsent image.
                        pics.add((String) item.get("filename"));
                        index++;
                        uploadImage();
                    } else {
                        // Any failure ends the chain with the button enabled again; pics keeps the
                        // filenames that did succeed.
                        if(progressDialog != null)
                            progressDialog.dismiss();
                        _save_btn.setEnabled(true);
                        ShowMessage.danger(((String) item.get("error")), findViewById(android.R.id.content));
                    }
                } catch (JSONException e) {
                    if(progressDialog != null)
                        progressDialog.dismiss();
                    _save_btn.setEnabled(true);
                    ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                }
            }, error -> {
                if(progressDialog != null)
                    progressDialog.dismiss();
                _save_btn.setEnabled(true);
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }) {
                // Volley reads these params when it sends the request, so images.get(index) is
                // taken at that moment and index must not change while a request is in flight.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    File image = new File(images.get(index));
                    Uri file = Uri.fromFile(image);
                    params.put("token", usuario.getAuthToken());
                    // The image content goes into a form field as produced by
                    // Utils.getStringImage, together with its file name and content type.
                    params.put("image", Utils.getStringImage(file));
                    params.put("filename", image.getName());
                    params.put("content-type", Utils.getContentType(image));
                    params.put("type", "photo");
                    return params;
                }
            };
            // No retries: a failed upload reaches the error listener once and stops the chain.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
            queue.add(stringRequest);

        } else {
            if(progressDialog != null)
                progressDialog.dismiss();
            // An empty field stores 0, the value onCreate treats as unset; other text goes through
            // Integer.parseInt, so "25" becomes 25.
            if(_from_txt.getText().toString().trim().isEmpty()) {
                loveProfile.setFrom(0);
            }
            else {
                loveProfile.setFrom(Integer.parseInt(_from_txt.getText().toString().trim()));
            }
            if(_until_txt.getText().toString().trim().isEmpty())
            {
                loveProfile.setUntil(0);
            }
            else
            {
                loveProfile.setUntil(Integer.parseInt(_until_txt.getText().toString().trim()));
            }
            // save is reached only after every picked image has a filename in pics.
            save();
        }
    }

    /**
     * Asks the server to delete one stored photo by filename and, on OK, removes the thumbnail
     * whose tag equals that filename. A non-OK answer or a connection error only shows a toast and
     * leaves the thumbnail in place.
     */
    public void deleteImage(final String filename)
    {
        showProgress(getResources().getString(R.string.pulling_photo));
        String url = host + "love/images/destroy";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject obj = new JSONObject(response);
                Iterator<?> keys = obj.keys();
                Map<String, Object> item = new HashMap<>();
                while( keys.hasNext() ){
                    String key = (String)keys.next();
                    String value = obj.getString(key);
                    item.put(key, value);
                }
                if("OK".equals(item.get("status"))) {
                    // findViewWithTag compares tags with equals, and appendUrlPicture set each tag
                    // to the filename, so this finds the matching thumbnail.
                    ImageView photo = linearLayout.findViewWithTag(filename);
                    linearLayout.removeView(photo);
                }
                else
                {
                    Toast.makeText(getApplicationContext(), (String)item.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("photo", filename);
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(sr);
    }

    /**
     * Posts the full profile to love/participar. On OK it stores loveProfile as the app's current
     * profile, asks the love and matches screens to reload when they exist, and closes; any other
     * answer shows the error and leaves the screen open.
     */
    public void save() {
        // Disabled while the request runs so a second tap cannot post twice; both listeners enable
        // it again.
        _save_btn.setEnabled(false);
        showProgress(getResources().getString(R.string.saving));
        String url = host + "love/participar";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(getApplicationContext());

        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            if(progressDialog != null)
                progressDialog.dismiss();
            _save_btn.setEnabled(true);
            try {
                JSONObject obj = new JSONObject(response);
                Iterator<?> keys = obj.keys();
                Map<String, Object> item = new HashMap<>();
                while( keys.hasNext() ){
                    String key = (String)keys.next();
                    String value = obj.getString(key);
                    item.put(key, value);
                }
                if("OK".equals(item.get("status"))) {
                    // Replaces the app-wide profile with this screen's object, which in edit mode
                    // is already that same object.
                    unomas.currentLoveProfile = loveProfile;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                    if(unomas.findLoveFragment != null) {
                        unomas.findLoveFragment.loadLoveProfile();
                    }
                    if(unomas.matchesFragment != null) {
                        unomas.matchesFragment.reload();
                    }
                    finish();
                }
                else
                {
                    Toast.makeText(getApplicationContext(), (String)item.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if(progressDialog != null)
                progressDialog.dismiss();
            _save_btn.setEnabled(true);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            // Builds the form fields from loveProfile, _geo, pics and tags at the moment Volley
            // sends the request.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                StringBuilder p = new StringBuilder();
                // Joins uploaded filenames with commas and drops the last comma: ["a.jpg",
                // "b.jpg"] gives "a.jpg,b.jpg", and an empty pics gives an empty string.
                for(String pic:pics) {
                    p.append(pic).append(",");
                }
                p = new StringBuilder(p.substring(0, p.length() - (pics.size() > 0 ? 1 : 0)));
                params.put("token", usuario.getAuthToken());
                params.put("photos", p.toString());
                // Only the religion name is sent; neither a listed religion's id nor the "0" of a
                // typed one is included.
                params.put("religion", loveProfile.getReligion().getName());
                params.put("bio", loveProfile.getBio());
                params.put("type", loveProfile.getType());
                params.put("geo", _geo);
                params.put("gender", loveProfile.getGender());
                params.put("from", String.valueOf(loveProfile.getFrom()));
                params.put("until", String.valueOf(loveProfile.getUntil()));
                // The builder starts with one space and its last character is cut off below: tags
                // A and B give " A,B", and no tags give "" because only the space is removed.
                StringBuilder ta = new StringBuilder(" ");
                for(Tag tag:tags) {
                    ta.append(tag.getValue()).append(",");
                }
                ta = new StringBuilder(ta.substring(0, ta.length() - 1));
                params.put("tags", ta.toString());
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(sr);
    }

    /**
     * Lists religions in the selection dialog; a tap on a row sets that religion on loveProfile,
     * relabels the button and closes religion_dialog.
     */
    private class ReligionListAdapter extends BaseAdapter {
        private ArrayList<Religion> listData;
        private LayoutInflater layoutInflater;

        private ReligionListAdapter(Context context, ArrayList<Religion> listData) {
            layoutInflater = LayoutInflater.from(context);
            this.listData = listData;
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_black, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rows are recycled, so the holder is rebound to the current position each time; the
            // click listener reads the religion from the holder at tap time and therefore picks
            // the row's current item.
            holder.religion = listData.get(position);
            holder.name.setText(listData.get(position).getName());
            convertView.setOnClickListener(view -> {
                ViewHolder h = (ViewHolder)view.getTag();
                loveProfile.setReligion(h.religion);
                _religion_btn.setText(h.religion.getName());
                religion_dialog.dismiss();
            });
            return convertView;
        }

        class ViewHolder {
            Religion religion;
            TextView name;
        }
    }

    /**
     * Lists tags with a remove button per row; removal edits the outer tags list and rebuilds the
     * adapter through fillTags.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<Tag> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context context, ArrayList<Tag> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_tags,
                        null);
                holder = new ViewHolder();
                holder.valueView = (TextView) convertView.findViewById(R.id.value);
                holder.quitarBtn = (ImageButton)convertView.findViewById(R.id.quitarBtn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tag = listData.get(position);
            holder.valueView.setText(listData.get(position).getValue());
            // The button carries its Tag, so the listener removes the row's current tag even after
            // the view has been recycled.
            holder.quitarBtn.setTag(holder.tag);
            holder.quitarBtn.setOnClickListener(view -> {
                Tag tag = (Tag)view.getTag();
                tags.remove(tag);
                fillTags();
            });
            return convertView;
        }

        class ViewHolder {
            TextView valueView;
            ImageButton quitarBtn;
            Tag tag;
        }
    }
}
