/*
 * Creates a tourist place under the current business. The user enters a name and description, and
 * picks a country, province and city that start from the session's values. The user then sets a
 * map location and attaches photos before saving. Saving validates the form, then uploads each
 * photo in turn through Volley and collects the server's filenames in pics. Only after the last
 * upload does SavePlaceTask post one JSON body that lists those filenames. The images list, the
 * thumbnails in linearLayout and the index counter must stay in step throughout this chain.
 */
package ec.unomas.app.biz.tour;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.CityFragment;
import ec.unomas.app.dialogs.CountryFragment;
import ec.unomas.app.dialogs.ProvinceFragment;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTouristPlaceActivity extends AppCompatActivity {

    private String host;
    private String s3Url;
    private User usuario;
    private FragmentManager fm;
    private UNOMAS unomas;
    /**
     * Non-null only while a save request is running; onPostExecute and onCancelled set it back to
     * null.
     */
    private SavePlaceTask savePlaceTask = null;

    /**
     * Region selection; changing a level clears the levels below it, and validate requires all
     * three before saving.
     */
    private Country currentCountry = null;
    private Province currentProvince = null;
    private City currentCity = null;

    /**
     * Stays null until setPlaceLocation runs, and validate refuses to save while it is null.
     */
    private LatLng placeLocation = null;

    /**
     * Local file paths of attached photos, in the same order as the thumbnails that follow the
     * first child of linearLayout.
     */
    private ArrayList<String> images;
    /**
     * Server filenames returned by successful uploads; its size counts how many photos are already
     * done.
     */
    private ArrayList<String> pics;
    /**
     * Position in images of the photo being uploaded; getParams reads it when the request body is
     * built.
     */
    private int index;

    /**
     * Holds only the most recently shown dialog, so each showProgress must be dismissed before the
     * next one opens.
     */
    private ProgressDialog progressDialog;

    @BindView(R.id.country_btn)
    Button _country_btn;

    @BindView(R.id.province_btn)
    Button _province_btn;

    @BindView(R.id.city_btn)
    Button _city_btn;

    @BindView(R.id.name)
    EditText _nameText;

    @BindView(R.id.description_txt)
    EditText _descriptionText;

    @BindView(R.id.place_location_btn)
    Button _place_location_btn;

    @BindView(R.id.save_btn)
    Button _save_btn;

    private LinearLayout linearLayout;

    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_tourist_place);

        // The lists and counter start empty here, before any photo can be added or any save can
        // run.
        this.usuario    = new User();
        this.images     = new ArrayList<>();
        this.pics       = new ArrayList<>();
        this.index      = 0;

        ButterKnife.bind(this);

        this.unomas     = ((UNOMAS) getApplication());
        // Publishes this instance on the application object; onDestroy clears it only if it still
        // points here.
        this.unomas.addTouristPlaceActivity = this;
        this.host       = getString(R.string.api_url);
        this.s3Url      = getString(R.string.s3);
        this.fm = getSupportFragmentManager();

        // Session class instance
        session = new SessionManager(getApplicationContext());

        // The session supplies the user id and token used in every request, plus a default
        // country, province and city.
        HashMap<String, String> user = session.getUserDetails();

        String userId = user.get("_id");
        String authToken = user.get("auth_token");
        this.usuario.setId(userId);
        this.usuario.setAuthToken(authToken);

        String countryId = user.get("country_id");
        String countryName = user.get("country_name");
        // These region objects are built straight from session strings, so the buttons show the
        // saved region before any dialog is used.
        this.currentCountry = new Country();
        this.currentCountry.setId(countryId);
        this.currentCountry.setName(countryName);

        String provinceId = user.get("province_id");
        String provinceName = user.get("province_name");
        this.currentProvince = new Province();
        this.currentProvince.setId(provinceId);
        this.currentProvince.setName(provinceName);

        String cityId = user.get("city_id");
        String cityName = user.get("city_name");
        this.currentCity = new City();
        this.currentCity.setId(cityId);
        this.currentCity.setName(cityName);

        this._country_btn.setText(this.currentCountry.getName());
        this._country_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CountryFragment countryFragment = new CountryFragment();
                Bundle args = new Bundle();
                // The dialog is told which screen opened it through the activity argument.
                args.putString("activity", "AddTouristPlaceActivity");

                countryFragment.setArguments(args);

                countryFragment.show(fm, "select_country");
            }
        });

        this._province_btn.setText(this.currentProvince.getName());
        this._province_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentCountry == null) {
                    ShowMessage.info(
                            getResources().getString(R.string.select_country_first),
                            findViewById(android.R.id.content)
                    );
                } else {
                    final ProvinceFragment provinceFragment = new ProvinceFragment();

                    Bundle args = new Bundle();
                    args.putString("activity", "AddTouristPlaceActivity");
                    // Each selection dialog is given the ids of the levels above it.
                    args.putString("country_id", currentCountry.getId());

                    provinceFragment.setArguments(args);

                    provinceFragment.show(fm, "select_province");
                }
            }
        });

        this._city_btn.setText(this.currentCity.getName());
        this._city_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentProvince == null) {
                    ShowMessage.info(
                            getResources().getString(R.string.select_province_first),
                            findViewById(android.R.id.content)
                    );
                } else {
                    final CityFragment cityFragment = new CityFragment();

                    Bundle args = new Bundle();
                    args.putString("activity", "AddTouristPlaceActivity");
                    args.putString("country_id", currentCountry.getId());
                    args.putString("province_id", currentProvince.getId());

                    cityFragment.setArguments(args);

                    cityFragment.show(fm, "select_city");
                }
            }
        });

        this._place_location_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The business coordinates are passed as a starting point; no result is read here,
                // and placeLocation is written only by setPlaceLocation.
                Intent intent = new Intent(getApplicationContext(), TouristPlaceLocationActivity.class);
                intent.putExtra("activity", "AddTouristPlaceActivity");
                intent.putExtra("lat", unomas.myBiz.getLat());
                intent.putExtra("lng", unomas.myBiz.getLng());
                startActivity(intent);
            }
        });

        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);

        this._save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePlace();
            }
        });

        // Keeps the keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onDestroy() {
        // The identity check stops a late-destroyed older instance from clearing a newer
        // instance's registration.
        if (this.unomas.addTouristPlaceActivity == this) {
            this.unomas.addTouristPlaceActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just closes the screen, discarding any input that has not been saved.
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setCountry(Country country) {
        // Picking the same country again does nothing, so the chosen province and city survive; a
        // different country resets both along with their button labels.
        if(!this.currentCountry.getId().equals(country.getId())) {
            this.currentCountry = country;
            this.currentProvince = null;
            this.currentCity = null;

            this._country_btn.setText(country.getName());
            this._province_btn.setText(getResources().getString(R.string.select_province));
            this._city_btn.setText(getResources().getString(R.string.select_city));
        }
    }

    public void setProvince(Province province) {
        // The province is cleared when another country is picked
        if(this.currentProvince == null || !this.currentProvince.getId().equals(province.getId())) {
            // Same rule as setCountry one level down: the city is reset only when the province
            // actually changes.
            this.currentProvince = province;
            this.currentCity = null;

            this._province_btn.setText(province.getName());
            this._city_btn.setText(getResources().getString(R.string.select_city));
        }
    }

    public void setCity(City city) {
        // No comparison is needed here because no lower level depends on the city.
        this.currentCity = city;

        this._city_btn.setText(city.getName());
    }

    public void setPlaceLocation(LatLng latLng) {
        this.placeLocation = latLng;

        // Coordinates are cut to 10 characters for display only; save sends the full values. For
        // example, -0.180653123 shows as -0.1806531. A shorter text such as -0.18 makes substring
        // throw, and the catch keeps it whole.
        String placeLatitude = String.valueOf(this.placeLocation.getLatitude());
        try { placeLatitude = placeLatitude.substring(0, 10);  } catch (Exception e) { }
        String placeLongitude = String.valueOf(this.placeLocation.getLongitude());
        try { placeLongitude = placeLongitude.substring(0, 10);  } catch (Exception e) { }

        this._place_location_btn.setText(
                getResources().getString(R.string.latitud) + ": " + placeLatitude + "    " +
                getResources().getString(R.string.longitud) + ": " + placeLongitude
        );
    }

    /**
     * Bound to the addImage view through the view binding rather than by a listener set in
     * onCreate.
     */
    @OnClick(R.id.addImage)
    public void showAddFotoDialog() {
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        ImageButton camera = dialog.getCustomView().findViewById(R.id.camera);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chooser closes before the picker starts; camera and gallery both deliver the
                // resulting image to appendPicture.
                dialog.dismiss();
                // 1 = camera
                new PickerBuilder(AddTouristPlaceActivity.this, PickerBuilder.SELECT_FROM_CAMERA)
                        .setOnImageReceivedListener(new PickerBuilder.onImageReceivedListener() {
                            @Override
                            public void onImageReceived(Uri imageUri) {
                                appendPicture(imageUri);
                            }
                        })
                        .setImageName("place")
                        .setImageFolderName("unomas")
                        .setCropScreenColor(Color.BLUE)
                        .start();
            }
        });

        ImageButton gallery  = dialog.getCustomView().findViewById(R.id.gallery);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // 0 = gallery
                new PickerBuilder(AddTouristPlaceActivity.this, PickerBuilder.SELECT_FROM_GALLERY)
                        .setOnImageReceivedListener(new PickerBuilder.onImageReceivedListener() {
                            @Override
                            public void onImageReceived(Uri imageUri) {
                                appendPicture(imageUri);
                            }
                        })
                        .setImageName("place")
                        .setImageFolderName("unomas")
                        .setCropScreenColor(Color.BLUE)
                        .start();
            }
        });

        dialog.show();
    }

    public void appendPicture(Uri imageUri) {
        ImageView imageView = new ImageView(this);

        Resources r = getResources();
        // Sizes are given in dp and converted to pixels; at density 2.0 the thumbnail is 120 by
        // 120 px, with 10 px top and right margins.
        float dp60 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics());
        float dp5 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());

        // The 60 by 60 passed here are raw pixels, and the converted values replace them just
        // below.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(60, 60);
        layoutParams.width = (int) dp60;
        layoutParams.height = (int) dp60;
        layoutParams.topMargin = (int) dp5;
        layoutParams.rightMargin = (int) dp5;

        /* Obtenemos el path */
        String path = FilePath.getPath(this, imageUri);
        // The file path is stored as the view tag so removePicture can find the matching entry in
        // images.
        imageView.setTag(path);

        imageView.setLayoutParams(layoutParams);
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                removePicture(view);
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        Picasso.get()
                .load(imageUri)
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .error(R.drawable.placeholder)
                .into(imageView);

        // The view and its path are appended together, so the child at position i+1 matches
        // images.get(i).
        linearLayout.addView(imageView);

        images.add(path);
    }

    public void removePicture(final View v) {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.remove_photo))
                .content(getResources().getString(R.string.confirm_delete_photo))
                .positiveText(getResources().getString(R.string.accept))
                .negativeText(getResources().getString(R.string.cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        String tag = String.valueOf(v.getTag());

                        // Walking backwards keeps the unvisited indices valid after each removal;
                        // if the same path was added twice, every copy and its view are removed.
                        for (int i=images.size()-1; i>=0; i--) {
                            if(images.get(i).equals(tag)) {
                                /* SUMAMOS 1 PORQUE EL TEXTO SIEMPRE ESTA EN EL INDICE CERO DEL LINEAR LAYOUT */
                                linearLayout.removeViewAt((i+1));
                                images.remove(i);
                            }
                        }
                    }
                })
                .show();
    }

    public boolean validate() {
        // Every check runs even after one fails, so all empty fields get their error marks at
        // once.
        boolean valid = true;

        final String name = _nameText.getText().toString().trim();
        final String description = _descriptionText.getText().toString().trim();

        // RESET ERRORS.
        _nameText.setError(null);
        _descriptionText.setError(null);

        if (name.isEmpty()) {
            _nameText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (description.isEmpty()) {
            _descriptionText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        // A missing location is reported as a danger message, unlike the region prompts below.
        if(this.placeLocation == null) {
            ShowMessage.danger(
                    getResources().getString(R.string.place_location_is_required),
                    findViewById(android.R.id.content)
            );
            valid = false;
        }

        // Only the first missing region level is reported, checked from country down to city.
        if(currentCountry == null) {
            ShowMessage.info(
                    getResources().getString(R.string.select_country),
                    findViewById(android.R.id.content)
            );
            valid = false;
        } else if(currentProvince == null) {
            ShowMessage.info(
                    getResources().getString(R.string.select_province),
                    findViewById(android.R.id.content)
            );
            valid = false;
        } else if(currentCity == null) {
            ShowMessage.info(
                    getResources().getString(R.string.select_city),
                    findViewById(android.R.id.content)
            );
            valid = false;
        }

        return valid;
    }

    public void showProgress(String message) {
        // A new dialog is created on each call; it cannot be cancelled by back or by touch, so
        // only code can dismiss it.
        progressDialog = new ProgressDialog(AddTouristPlaceActivity.this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void savePlace() {
        if (!validate()) {
            return;
        }

        // Filenames from an earlier failed attempt are dropped, so the next attempt uploads every
        // photo again from the first.
        this.pics.clear();

        if(images.size() > 0) {
            this.showProgress(getResources().getString(R.string.uploading_photos));
            // With three photos the chain runs at index 0, 1 and 2 while pics grows to three; the
            // fourth call to uploadImage goes on to save.
            this.index = 0;
            uploadImage();
        } else {
            save();
        }
    }

    public void uploadImage() {
        // pics grows by one per successful upload, so comparing sizes tells whether photos remain;
        // at this point index always equals pics.size().
        if(pics.size() < images.size()) {
            String URL = this.host + "uploads/image";

            RequestQueue requestQueue = HelperUtil.getRequestQueue(AddTouristPlaceActivity.this);

            StringRequest strReq = new StringRequest(Request.Method.POST, URL, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    // Creamos la respuesta en formato JSON y lo convertimos a un HashMap <String, String>
                    try {
                        // Each value is read as a string into a map, so status, filename and error
                        // are compared as text.
                        JSONObject json = new JSONObject(response);

                        Iterator<?> keys = json.keys();
                        Map<String,String> result = new HashMap<>();
                        while( keys.hasNext() ){
                            String key = (String)keys.next();
                            String value = json.getString(key);
                            result.put(key, value);
                        }

                        // A response with no status key is handled as an error.
                        if ("OK".equals(result.get("status"))) {
                            // Storing the filename and advancing index before recursing is what
                            // moves the chain on to the next photo.
                            pics.add(result.get("filename"));
                            index++;
                            uploadImage();
                        } else {
                            // On a rejected upload the chain stops and the dialog closes; photos
                            // already uploaded are not undone, and the next save starts over.
                            progressDialog.dismiss();
                            ShowMessage.danger(
                                result.get("error"),
                                findViewById(android.R.id.content)
                            );
                        }
                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        ShowMessage.danger(
                                getResources().getString(R.string.error_conexion),
                                findViewById(android.R.id.content)
                        );
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Transport failures end the chain the same way as a rejected upload.
                    progressDialog.dismiss();
                    ShowMessage.danger(
                            getResources().getString(R.string.error_conexion),
                            findViewById(android.R.id.content)
                    );
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // Volley calls getParams when it builds the body, so the body reads the image
                    // at the current index and converts the file with Utils.getStringImage.
                    File f = new File(images.get(index));
                    Uri uri = Uri.fromFile(f);
                    String imagen = Utils.getStringImage(uri);

                    // The auth token and the fixed type value place are sent with each image.
                    params.put("token", usuario.getAuthToken());
                    params.put("image", imagen);
                    params.put("filename", f.getName());
                    params.put("content-type", Utils.getContentType(f));
                    params.put("type", "place");

                    return params;
                }
            };

            // DISABLE DEFAULT RETRY POLICY
            strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));

            requestQueue.add(strReq);
        } else {
            // Reached once every photo is uploaded; the upload dialog closes before save opens its
            // own, because progressDialog keeps only the newest.
            progressDialog.dismiss();
            save();
        }
    }

    public void save() {
        this.showProgress(getResources().getString(R.string.saving));

        final String name = _nameText.getText().toString().trim();
        final String description = _descriptionText.getText().toString().trim();

        // Runs the network call off the main thread; the task reads pics, the region and the
        // location when it runs.
        this.savePlaceTask = new SavePlaceTask(name, description);
        savePlaceTask.execute((Void) null);
    }

    private void saved_successfully() {
        // Asks the places list fragment, if one exists, to reload so that the new place appears.
        if (this.unomas.touristPlacesFragment != null) this.unomas.touristPlacesFragment.reload();
    }

    private class SavePlaceTask extends AsyncTask<Void, Void, Boolean> {
        private String name;
        private String description;
        private String error;

        SavePlaceTask(String name, String description) {
            this.name = name.trim();
            this.description = description.trim();

            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if(!this.error.equals("")) {
                return false;
            }

            HttpClient client = null;
            try {
                // The server filenames from the upload chain go in as a JSON array, which is empty
                // when no photos were attached.
                JSONArray jsImgs = new JSONArray();
                for (String img : pics) {
                    jsImgs.put(img);
                }

                JSONObject json = new JSONObject();
                json.put("token", usuario.getAuthToken());
                json.put("country_id", currentCountry.getId());
                json.put("province_id", currentProvince.getId());
                json.put("city_id", currentCity.getId());
                json.put("name", name);
                json.put("description", description);
                json.put("images", jsImgs);
                // Coordinates are sent as strings at full precision, not the shortened button
                // text.
                json.put("lat", String.valueOf(placeLocation.getLatitude()));
                json.put("lng", String.valueOf(placeLocation.getLongitude()));

                client = HttpClientBuilder.create().build();
                // The place is stored under the current business id given in the path.
                String URL = host + "tourism/" + unomas.myBiz.getId() + "/store";
                Log.e("URL", URL);
                HttpPost post = new HttpPost(URL);
                // The body is encoded as UTF-8 so that accented names and descriptions arrive
                // intact.
                StringEntity entity = new StringEntity(json.toString(), "UTF-8");
                post.setEntity(entity);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                HttpResponse response = client.execute(post);

                // Success needs both HTTP 200 and a status field equal to OK; any other status
                // code gives the connection error without reading the body.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String resulta = EntityUtils.toString(response.getEntity());
                    JSONObject jObject = new JSONObject(resulta);

                    Iterator<?> keys = jObject.keys();
                    Map<String, String> result = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String value = jObject.getString(key);
                        result.put(key, value);
                    }

                    if ("OK".equals(result.get("status"))) {
                        return true;
                    } else {
                        // The server's own error text is shown to the user as received.
                        this.error = result.get("error");
                        return false;
                    }
                } else {
                    this.error = getResources().getString(R.string.conection_error);
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                // All four exception types map to the same generic connection message.
                e.printStackTrace();
                this.error = getResources().getString(R.string.error_conexion);
                return false;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                this.error = getResources().getString(R.string.error_conexion);
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                this.error = getResources().getString(R.string.error_conexion);
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                this.error = getResources().getString(R.string.error_conexion);
                return false;
            } finally {
                // Runs on every path, including the early returns inside the try, so the client is
                // closed after each request.
                HttpClientUtils.closeQuietly(client);
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            savePlaceTask = null;
            // Back on the main thread, the dialog opened by save is closed before the outcome is
            // shown.
            progressDialog.dismiss();

            if (success) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved),Toast.LENGTH_SHORT).show();
                // On success the list is refreshed and this screen closes; on failure the screen
                // stays open with the form intact so the user can retry.
                AddTouristPlaceActivity.this.saved_successfully();
                AddTouristPlaceActivity.this.finish();
            } else {
                ShowMessage.danger(
                        this.error,
                        findViewById(android.R.id.content)
                );
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task still clears the reference and closes the dialog, so the screen is
            // not left blocked.
            savePlaceTask = null;
            progressDialog.dismiss();
        }
    }
}
