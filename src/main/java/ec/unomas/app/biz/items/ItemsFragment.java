/*
 * Lists a business's items in a paged, pull-to-refresh list and lets the user change them through
 * server calls. onCreate registers the fragment on the application object, reads the auth token
 * and group name from the session, and takes the API and photo base URLs from string resources.
 * ItemInteractionListener posts the page request, fillList turns the JSON into Item objects, and
 * mItemList is replaced on refresh or appended on load-more while skip advances by limit. Row
 * actions (photo upload, activate or deactivate, delete, WNR discount) show a modal progress
 * dialog, post their requests, and on an OK status call reload so the list is fetched again from
 * the first page. ItemViewHolder computes the shown prices and, for images newer than seven
 * seconds, polls the image URL until it answers.
 */
package ec.unomas.app.biz.items;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.SliderActivity;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.AssetCategory;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Item;
import ec.unomas.app.models.Unidad;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are Item objects; the adapter, layout manager and paging listener come from the create
 * overrides below. List and action requests go through the queue from HelperUtil, while the image
 * check in ItemViewHolder opens its own HttpURLConnection on a separate thread.
 */
public class ItemsFragment extends RecyclerFragment<Item> {

    /**
     * Set in onCreate from getActivity(); most dialogs, toasts, request queues and Glide calls
     * here read this field, so none of them may run before onCreate.
     */
    private FragmentActivity activity;

    SessionManager session;
    /**
     * Only the auth token and the group name are filled in, both from the session in onCreate; the
     * token goes into every request body and the group name decides whether a row shows the WNR
     * price.
     */
    private User usuario = new User();
    /**
     * API base from the api_url string; each endpoint here is this value plus a path such as
     * business/ followed by the business id and /items.
     */
    private String host;
    private FragmentManager fm;
    private UNOMAS unomas;
    /**
     * Base for photo URLs, replaced in onCreate by the s3 string; a row's image URL is this value
     * followed by /photos/ and the filename, so filename a.jpg ends in /photos/a.jpg.
     */
    private String s3 = "";

    /**
     * Created in onCreate, which runs on the main thread, so runnables posted to it from the
     * image-check threads run where the views may be touched.
     */
    private Handler mHandler;
    /**
     * Holds the dialog from the most recent showProgress call; response and error callbacks
     * dismiss whatever this field holds when they run.
     */
    private ProgressDialog progressDialog;
    /**
     * Rows for the list: a refresh clears and refills it, load-more appends to it, and both then
     * notify the header adapter.
     */
    private List<Item> mItemList = new ArrayList<>();

    public static ItemsFragment newInstance() {
        return new ItemsFragment();
    }

    /**
     * Category filter sent as cat with each list request; getParams reads it when the body is
     * built, so a change takes effect on the next list request.
     */
    public String _cat = "";
    /**
     * Search text sent as search with each list request, read at the same moment as the category
     * filter.
     */
    public String _search = "";

    /**
     * Page size sent as limit; a page with fewer than limit elements marks the list complete.
     */
    private int limit = 20;
    /**
     * Offset sent as skip: reset to 0 by refresh and raised by limit after each OK page, so
     * offsets 0, 20, 40 are asked for in turn.
     */
    private int skip = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is cast to UNOMAS and this fragment registered on it; onDestroy
        // clears the registration only if it still points here, so a newer instance that
        // registered later is left in place.
        unomas = (UNOMAS) getActivity().getApplication();
        unomas.itemsFragment = this;

        // session manager
        session = new SessionManager(getActivity().getApplicationContext());
        // Session values are read once here; a token changed in the session later is not seen
        // until the fragment is created again.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getGroup().setName(user.get("group_name"));

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        mHandler = new Handler();
        activity = getActivity();
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // Uses the activity field, which is already set because a fragment's onCreate runs before
        // its view is created.
        return new LinearLayoutManager(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (unomas.itemsFragment == this) unomas.itemsFragment = null;
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = activity.getSupportFragmentManager();
        // The origin adapter is given mItemList before any request answers; the listener callbacks
        // then change mItemList and call notifyDataSetChanged on the header adapter to redraw.
        this.getOriginAdapter().setItemList(mItemList);
        this.getHeaderAdapter().notifyDataSetChanged();
        this.getRecyclerRefreshLayout()
                .setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {{
            // Double-brace initialiser: an anonymous RecyclerListAdapter subclass whose instance
            // block maps Item rows to an ItemViewHolder built with the parent ViewGroup.
            addViewType(Item.class, group -> new ItemViewHolder(group));
        }};
    }

    @Override
    protected RecyclerFragment.InteractionListener createInteraction() {
        // Paging callbacks from RecyclerFragment go to this listener; reload builds a separate
        // instance, and both work on the same skip and mItemList because those are fragment
        // fields.
        return new ItemInteractionListener();
    }

    /**
     * Both requests post to the same items endpoint with the same parameters; refresh resets skip
     * first and replaces mItemList, while load-more keeps skip and appends.
     */
    private class ItemInteractionListener extends RecyclerFragment<Item>.InteractionListener {
        @Override
        public void requestRefresh() {
            // Reset before the request is queued so getParams sends skip=0 and the first page
            // comes back.
            skip = 0;

            RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
            // The business id comes from unomas.myBiz, so it must be set on the application object
            // before any list request.
            String url = host + "business/" + unomas.myBiz.getId() + "/items";
            Log.e("URL", url);
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            // A detached fragment gets no list update; returning here also avoids
                            // getResources, which needs an attached context.
                            if (getActivity() == null) {
                                return;
                            }
                            // response
                            try {
                                // getString turns every top-level value into text, so items
                                // arrives as JSON text and is parsed again below, and a numeric
                                // value such as 1 becomes the text 1.
                                JSONObject json = new JSONObject(response);
                                Iterator iterator = json.keys();
                                Map<String, String> dataMap = new HashMap<String, String>();
                                while(iterator.hasNext()) {
                                    String key = (String)iterator.next();
                                    String value = json.getString(key);
                                    dataMap.put(key, value);
                                }

                                // Any status other than the text OK, including a missing status,
                                // goes to requestFailure and a toast of the server's error text.
                                if ("OK".equals(dataMap.get("status"))){
                                    // After a refresh skip is 0, becomes 20 here, and the next
                                    // requestMore sends skip=20.
                                    skip = skip + limit;
                                    JSONArray itemsList = new JSONArray(dataMap.get("items"));
                                    List<Item> _list = fillList(itemsList);
                                    // Clear then addAll: a refresh replaces the rows instead of
                                    // adding to them.
                                    mItemList.clear();
                                    mItemList.addAll(_list);
                                    getHeaderAdapter().notifyDataSetChanged();

                                    // Decided from the raw array length, not from the parsed list,
                                    // so an element dropped by fillList still counts toward the
                                    // page. With limit 20, a page of 20 calls the base requestMore
                                    // and a page of 7 calls requestComplete.
                                    if(itemsList.length() < limit) {
                                        ItemInteractionListener.super.requestComplete();
                                    } else {
                                        ItemInteractionListener.super.requestMore();
                                    }
                                } else {
                                    ItemInteractionListener.super.requestFailure();
                                    Toast.makeText(activity, dataMap.get("error"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // A body that is not valid JSON, or an items value that is not a
                                // JSON array, ends here as a failure with the connection error
                                // text.
                                e.printStackTrace();
                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and HTTP errors only tell the base listener the request
                            // failed; no toast is shown for them.
                            ItemInteractionListener.super.requestFailure();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams()
                {
                    // Volley calls getParams when it builds the POST body, so limit, skip, _search
                    // and _cat are read at that time, not when the request object is created.
                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    params.put("cat", _cat);
                    params.put("all", "1");

                    return params;
                }
            };

            // DEFAULT_TIMEOUT_MS with 0 retries: the page request is sent once and a timeout goes
            // straight to onErrorResponse.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            requestQueue.add(postRequest);
        }

        @Override
        public void requestMore() {

            // skip is left as the previous OK page set it, so this asks for the page after the
            // rows already shown.
            RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
            String url = host + "business/" + unomas.myBiz.getId() + "/items";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            if (getActivity() == null) {
                                return;
                            }
                            // response
                            try {
                                JSONObject json = new JSONObject(response);
                                Iterator iterator = json.keys();
                                Map<String, String> dataMap = new HashMap<String, String>();
                                while(iterator.hasNext()) {
                                    String key = (String)iterator.next();
                                    String value = json.getString(key);
                                    dataMap.put(key, value);
                                }

                                if ("OK".equals(dataMap.get("status"))){
                                    // Same advance as refresh: skip 20 becomes 40 after the second
                                    // page.
                                    skip = skip + limit;
                                    JSONArray itemsList = new JSONArray(dataMap.get("items"));
                                    List<Item> _list = fillList(itemsList);
                                    // Appends without clearing, so rows from earlier pages stay
                                    // above the new ones.
                                    mItemList.addAll(_list);
                                    getHeaderAdapter().notifyDataSetChanged();

                                    // A final page of exactly 20 elements calls requestMore once
                                    // more; the following empty page then has length 0, which is
                                    // under 20, and completes.
                                    if(itemsList.length() < limit) {
                                        ItemInteractionListener.super.requestComplete();
                                    } else {
                                        ItemInteractionListener.super.requestMore();
                                    }
                                } else {
                                    ItemInteractionListener.super.requestFailure();
                                    Toast.makeText(activity, dataMap.get("error"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ItemInteractionListener.super.requestFailure();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    params.put("cat", _cat);
                    params.put("all", "1");

                    return params;
                }
            };

            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            requestQueue.add(postRequest);
        }
    }

    public void reload() {
        // A new listener is built only to run requestRefresh, so skip resets to 0 and the list is
        // replaced by the first page. Each write action below calls this after an OK status.
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Builds one Item per array element. An element whose JSON or nested category, product_type,
     * unidad or images cannot be parsed throws JSONException inside the loop and is left out, so
     * the returned list can be shorter than the array.
     */
    private List<Item> fillList(JSONArray itemsList) {
        List<Item> _list = new ArrayList<>();

            // Extract data from json and store into ArrayList as class objects
            for (int i = 0; i < itemsList.length(); i++) {
            try {
                Item item = new Item();
                JSONObject json_data = itemsList.getJSONObject(i);

                // Values are flattened to text as for the top-level response, so category,
                // product_type, unidad and images come back as JSON text and are parsed again
                // below.
                Iterator iterator = json_data.keys();
                Map<String, String> dataMap = new HashMap<String, String>();
                while(iterator.hasNext()) {
                    String key = (String)iterator.next();
                    String value = json_data.getString(key);
                    dataMap.put(key, value);
                }

                item.setId(dataMap.get("id"));

                JSONObject category_json = new JSONObject(dataMap.get("category"));
                Iterator category_iterator = category_json.keys();
                Map<String, String> category_map = new HashMap<String, String>();
                while(category_iterator.hasNext()) {
                    String key = (String)category_iterator.next();
                    String value = category_json.getString(key);
                    category_map.put(key, value);
                }

                AssetCategory category = new AssetCategory();
                category.setId(category_map.get("id"));
                category.setName(category_map.get("name"));
                item.setCategory(category);

                JSONObject productType_json = new JSONObject(dataMap.get("product_type"));
                Iterator productType_iterator = productType_json.keys();
                Map<String, String> productType_map = new HashMap<String, String>();
                while(productType_iterator.hasNext()) {
                    String key = (String)productType_iterator.next();
                    String value = productType_json.getString(key);
                    productType_map.put(key, value);
                }

                // Only the product type's name is kept; its other fields are read into the map and
                // dropped.
                item.setProductType(productType_map.get("name"));

                JSONObject unidad_json = new JSONObject(dataMap.get("unidad"));
                Iterator unidad_iterator = unidad_json.keys();
                Map<String, String> unidad_map = new HashMap<String, String>();
                while(unidad_iterator.hasNext()) {
                    String key = (String)unidad_iterator.next();
                    String value = unidad_json.getString(key);
                    unidad_map.put(key, value);
                }

                Unidad unidad = new Unidad();
                unidad.setId(unidad_map.get("id"));
                unidad.setName(unidad_map.get("name"));
                item.setUnidad(unidad);

                item.setCode(dataMap.get("code"));
                item.setName(dataMap.get("name"));
                item.setDescription(dataMap.get("description"));
                item.setPdf(dataMap.get("pdf"));
                // The numeric fields are parsed from their text form; a JSON number 12.5 arrives
                // here as the text 12.5.
                item.setCosto(Double.parseDouble(dataMap.get("costo")));
                item.setPrecioVenta(Double.parseDouble(dataMap.get("precio_venta")));
                item.setPuntos(Double.parseDouble(dataMap.get("puntos")));
                item.setDescuento(Double.parseDouble(dataMap.get("descuento")));
                item.setIva(Double.parseDouble(dataMap.get("iva")));
                // parseBoolean is true only for the text true in any case, so a JSON true sets the
                // flag and a JSON 1 does not.
                item.setWnrDiscount(Boolean.parseBoolean(dataMap.get("wnr_discount")));
                item.setTax(dataMap.get("tax"));
                // Here the opposite holds: only the text 1 means active, so a JSON 1 sets the flag
                // and a JSON true leaves the item inactive.
                item.setActive(dataMap.get("is_active").equals("1") ? true : false);
                item.setViews(Integer.parseInt(dataMap.get("views")));
                // Kept as text; ItemViewHolder parses it with the pattern yyyy-MM-dd HH:mm:ss to
                // decide whether the image is old enough to load.
                item.setCreatedAt(dataMap.get("created_at"));

                JSONArray imagesList = new JSONArray(dataMap.get("images"));
                List<Image> imagesArray = new ArrayList<>();
                for (int ii = 0; ii < imagesList.length(); ii++) {
                    // Each image element is read as text and parsed as an object; only id and
                    // filename are kept, and ItemViewHolder uses just the first image.
                    JSONObject image_json = new JSONObject(imagesList.getString(ii));
                    Iterator image_iterator = image_json.keys();
                    Map<String, String> image_map = new HashMap<String, String>();
                    while(image_iterator.hasNext()) {
                        String key = (String)image_iterator.next();
                        String value = image_json.getString(key);
                        image_map.put(key, value);
                    }

                    Image image = new Image();
                    image.setPub_id(image_map.get("id"));
                    image.setFilename(image_map.get("filename"));
                    imagesArray.add(image);
                }

                item.setImages(imagesArray);

                // Added only after every field above is set, so a failing element never puts a
                // half-filled Item in the list.
                _list.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            }

        return _list;
    }

    /**
     * Each call builds a new dialog and overwrites progressDialog. Back and outside touches cannot
     * cancel it, so only the request callbacks that call dismiss close it.
     */
    public void showProgress(String message){
        progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Both buttons dismiss the chooser first and start a PickerBuilder for camera or gallery; the
     * chosen image's Uri goes with the same item to appendPicture.
     */
    public void showAddFotoDialog(Item item) {
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        View view = dialog.getCustomView();
        ImageButton camera = (ImageButton) view.findViewById(R.id.camera);
        camera.setOnClickListener((View v) -> {
            dialog.dismiss();

            new PickerBuilder(activity, PickerBuilder.SELECT_FROM_CAMERA) // Camera selection
                    .setOnImageReceivedListener(imageUri -> appendPicture(item, imageUri))
                    .setImageName("item") // Name of the image
                    .setImageFolderName("unomas") // App folder name
                    .setCropScreenColor(Color.BLUE) // Background color of the screen
                    .start();
        });

        ImageButton gallery = (ImageButton) view.findViewById(R.id.gallery);
        gallery.setOnClickListener((View v) -> {
            dialog.dismiss();

            new PickerBuilder(activity, PickerBuilder.SELECT_FROM_GALLERY) // Gallery selection
                    .setOnImageReceivedListener(imageUri -> appendPicture(item, imageUri))
                    .setImageName("item") // Name of the image
                    .setImageFolderName("unomas") // App folder name
                    .setCropScreenColor(Color.BLUE) // Background color of the screen
                    .start();
        });

        dialog.show();
    }

    /**
     * First step of a two-request chain: the image is posted to uploads/image, and on an OK status
     * the filename returned by the server is passed to updateItemPhoto, which links it to the
     * item.
     */
    private void appendPicture(Item item, Uri imageUri) {
        showProgress(getResources().getString(R.string.uploading_photo));

        String s = host + "uploads/image";
        Log.e("URL", s);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest postRequest = new StringRequest(Request.Method.POST, s,
                response -> {
                    // Dismissed before the detachment check so the modal dialog closes even if the
                    // fragment has left its activity.
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }

                    // response
                    try {
                        JSONObject json = new JSONObject(response);
                        Iterator iterator = json.keys();
                        Map<String, String> dataMap = new HashMap<String, String>();
                        while(iterator.hasNext()) {
                            String key = (String)iterator.next();
                            String value = json.getString(key);
                            dataMap.put(key, value);
                        }

                        if ("OK".equals(dataMap.get("status"))){
                            // The filename comes from the upload response, not from the local file
                            // name sent with the request.
                            updateItemPhoto(item, dataMap.get("filename"));
                        } else {
                            Toast.makeText(activity.getApplicationContext(), dataMap.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<String, String>();

                // The local path is resolved and the image string built inside getParams, so this
                // happens when Volley builds the body, not when appendPicture is called; filename
                // and content-type come from the same File.
                String imgPath = FilePath.getPath(activity, imageUri);
                File myFile = new File(imgPath);
                Uri file = Uri.fromFile(myFile);

                // the POST parameters:
                params.put("token", usuario.getAuthToken());
                params.put("image", Utils.getStringImage(file));
                params.put("filename", myFile.getName());
                params.put("content-type", Utils.getContentType(myFile));
                params.put("type", "photo");

                return params;
            }
        };

        // A timeout of 0 and 0 retries: the upload is sent once.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(postRequest);
    }

    /**
     * Second step after appendPicture: posts the uploaded filename as photo for product_id, and on
     * OK the list is reloaded so the row shows the new image.
     */
    private void updateItemPhoto(Item item, String filename) {
        showProgress(getResources().getString(R.string.updating));

        String s = host + "business/" + unomas.myBiz.getId() + "/items/update/photo";
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest postRequest = new StringRequest(Request.Method.POST, s,
                response -> {
                    // Dismissed first, as in the upload callback, so the dialog never stays open
                    // once an answer arrives.
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }

                    try {
                        // response
                        JSONObject json = new JSONObject(response);
                        Iterator iterator = json.keys();
                        Map<String, String> dataMap = new HashMap<String, String>();
                        while(iterator.hasNext()) {
                            String key = (String)iterator.next();
                            String value = json.getString(key);
                            dataMap.put(key, value);
                        }

                        if ("OK".equals(dataMap.get("status"))){
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();

                            // The list is reloaded from the server so that the items get the new
                            // filename.
                            reload();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), dataMap.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();

                // the POST parameters:
                params.put("token", usuario.getAuthToken());
                params.put("product_id", item.getId());
                params.put("photo", filename);

                // the auth token stays out of the log
                Map<String, String> logged = new HashMap<String, String>(params);
                logged.remove("token");
                Log.e("PARAMS", logged.toString());

                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(postRequest);
    }

    /**
     * The dialog text follows the item's current state: an active item is offered deactivation, an
     * inactive one activation, and showHideItem runs only on the positive button.
     */
    private void confirmShowHideItemDialog(Item item) {
        String title;
        String content;
        if (item.getActive()) {
            title = getResources().getString(R.string.deactivate);
            content = getResources().getString(R.string.confirm_deactivate_item);
        } else {
            title = getResources().getString(R.string.activate);
            content = getResources().getString(R.string.confirm_activate_item);
        }
        new MaterialDialog.Builder(activity)
                .title(title)
                .content(content)
                .positiveText(getResources().getString(R.string.confirm))
                .negativeText(getResources().getString(R.string.cancel))
                .onPositive((dialog, which) -> showHideItem(item))
                .show();
    }

    /**
     * Sends the opposite of the current flag as active, so an active item sends the text false.
     * The toast on OK reflects the active value the server returns, not the value sent.
     */
    private void showHideItem(Item item) {
        if (item.getActive())
            showProgress(getResources().getString(R.string.deactivating));
        else
            showProgress(getResources().getString(R.string.activating));

        String s = host + "business/" + unomas.myBiz.getId() + "/items/toggle";
        Log.e("URL", s);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest postRequest = new StringRequest(Request.Method.POST, s,
                response -> {
                    // response
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }

                    try {
                        JSONObject json = new JSONObject(response);
                        Iterator iterator = json.keys();
                        Map<String, String> dataMap = new HashMap<String, String>();
                        while(iterator.hasNext()) {
                            String key = (String)iterator.next();
                            String value = json.getString(key);
                            dataMap.put(key, value);
                        }

                        if ("OK".equals(dataMap.get("status"))){
                            // reload only queues the list request, so the toast below still shows
                            // straight away.
                            reload();

                            // Only the text true, in any case, picks the activated text; any other
                            // value, including a missing key, picks the deactivated text.
                            String status = (Boolean.parseBoolean(dataMap.get("active")) ?
                                    getResources().getString(R.string.activated).toUpperCase() :
                                    getResources().getString(R.string.deactivated).toUpperCase());
                            Toast.makeText(activity.getApplicationContext(), status, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), dataMap.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();

                // the POST parameters:
                params.put("token", usuario.getAuthToken());
                params.put("product_id", item.getId());
                params.put("active", String.valueOf(!item.getActive()));

                // the auth token stays out of the log
                Map<String, String> logged = new HashMap<String, String>(params);
                logged.remove("token");
                Log.e("PARAMS", logged.toString());

                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(postRequest);
    }

    /**
     * The choice is matched by comparing the chosen text with the same resource strings, so the
     * three labels must stay distinct for each to reach its own branch.
     */
    public void showItemMenuDialog(Item item) {
        ArrayList<String> options = new ArrayList<String>();
        options.add(getResources().getString(R.string.edit));
        options.add(getResources().getString(R.string.delete));
        options.add(getResources().getString(R.string.tags));

        new MaterialDialog.Builder(getContext())
                .title(getResources().getString(R.string.select_an_option))
                .items(options)
                .itemsCallback((dialog, itemView, which, text) -> {
                    if (text.equals(getResources().getString(R.string.edit))) {
                        // Edit passes the item through unomas.currentItem rather than the intent,
                        // while tags passes only item_id as an extra.
                        unomas.currentItem = item;
                        Intent edit = new Intent(activity.getApplicationContext(), EditItemActivity.class);
                        startActivity(edit);
                    } else if (text.equals(getResources().getString(R.string.delete))) {
                        confirmDeleteItem(item);
                    } else if (text.equals(getResources().getString(R.string.tags))) {
                        Intent tags = new Intent(activity.getApplicationContext(), ItemsTagsActivity.class);
                        tags.putExtra("item_id", item.getId());
                        startActivity(tags);
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * deleteItem runs only after the positive button; cancel sends nothing.
     */
    public void confirmDeleteItem(Item item) {
        new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.delete_item))
                .content(getResources().getString(R.string.confirm_delete_item))
                .positiveText(getResources().getString(R.string.accept))
                .negativeText(getResources().getString(R.string.cancel))
                .onPositive((dialog, which) -> deleteItem(item))
                .show();
    }

    /**
     * Posts product_id to items/destroy and, on OK, reloads from the first page so the removed row
     * disappears.
     */
    public void deleteItem(Item item) {
        showProgress(getResources().getString(R.string.deleting));

        String s = host + "business/" + unomas.myBiz.getId() + "/items/destroy";
        Log.e("URL", s);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest postRequest = new StringRequest(Request.Method.POST, s,
                response -> {
                    // response
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }

                    try {
                        JSONObject json = new JSONObject(response);
                        Iterator iterator = json.keys();
                        Map<String, String> dataMap = new HashMap<String, String>();
                        while(iterator.hasNext()) {
                            String key = (String)iterator.next();
                            String value = json.getString(key);
                            dataMap.put(key, value);
                        }

                        if ("OK".equals(dataMap.get("status"))){
                            reload();
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), dataMap.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();

                // the POST parameters:
                params.put("token", usuario.getAuthToken());
                params.put("product_id", item.getId());

                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(postRequest);
    }

    /**
     * One instance per card; bind runs many times on the same instance as rows are recycled, so
     * each view whose state differs between branches is set on every path, and polls stops work
     * started by an earlier bind.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Item> {

        /**
         * Plain holder for the card's views and the bound item; filled once in the constructor and
         * reused by every bind.
         */
        class ViewHolder {
            private Item item;
            private TextView code;
            private TextView name;
            private ImageView image;
            private ImageButton image_btn;
            private TextView description;
            private FloatingActionButton wnr_btn;
            private FloatingActionButton check_btn;
            private TextView wnr_price;
            private TextView desc_price;
            private TextView price;
            protected TextView puntos;
            private ImageView toggle;
            private TextView views_count;
            private ImageView menu_more;
            private ProgressBar loading;
        }

        private final ViewHolder holder = new ViewHolder();
        /**
         * Image-check runnable from the latest bind that took the polling path; the delayed
         * retries read this field at the moment they run.
         */
        private Runnable validatingURL;
        /**
         * Created in the constructor on the current thread's looper; used only to space the checks
         * one second apart.
         */
        private Handler handler;
        /**
         * URL of the first image for the latest bind; the check thread reads this field each time
         * it runs.
         */
        private String img_url;
        /**
         * Bind counter: each bind increments it and each check captures it, so work from an
         * earlier bind sees a different value and stops.
         */
        private int polls;

        ItemViewHolder(ViewGroup parent) {
            // Inflated with the parent for layout parameters but not attached, leaving attachment
            // to the RecyclerView.
            super(LayoutInflater.from(activity)
                    .inflate(R.layout.card_item, parent, false));

            // getting UI Elements from the Layout
            this.holder.name = itemView.findViewById(R.id.name);
            this.holder.code = itemView.findViewById(R.id.code);
            this.holder.image = itemView.findViewById(R.id.image);
            this.holder.image_btn = itemView.findViewById(R.id.image_btn);
            this.holder.description = itemView.findViewById(R.id.description);
            this.holder.wnr_btn = itemView.findViewById(R.id.wnr_btn);
            this.holder.check_btn = itemView.findViewById(R.id.check_btn);
            this.holder.wnr_price = itemView.findViewById(R.id.wnr_price);
            this.holder.desc_price = itemView.findViewById(R.id.desc_price);
            this.holder.price = itemView.findViewById(R.id.price);
            this.holder.puntos = itemView.findViewById(R.id.puntos);
            this.holder.toggle = itemView.findViewById(R.id.toggle);
            this.holder.views_count = itemView.findViewById(R.id.views_count);
            this.holder.menu_more = itemView.findViewById(R.id.menu_more);
            this.holder.loading = itemView.findViewById(R.id.loading_progress);

            handler = new Handler();
            validatingURL = null;
            img_url = "";
        }

        @Override
        public void bind(Item item, int position) {
            this.holder.item = item;
            polls++;
            // Hidden at the start of each bind so a recycled card does not keep the spinner of an
            // earlier poll; only the polling branch shows it again.
            this.holder.loading.setVisibility(View.GONE);

            this.holder.code.setText(item.getCode());
            this.holder.name.setText(item.getName());
            this.holder.name.setTag(item);
            // The item is read back from the tag at click time, and the tag was set from this bind
            // just above.
            this.holder.name.setOnClickListener(v -> {
                unomas.currentItem = (Item)v.getTag();

                // asignar el producto a currentitem.
                Intent intent = new Intent(activity.getApplicationContext(),
                        SliderActivity.class);
                intent.putExtra("type", "item");

                startActivity(intent);
            });
            this.holder.description.setText(item.getDescription());
            // Shown only for positive points, formatted with grouping and two decimals in the
            // default locale; 1234.5 gives 1,234.50 PTS where commas group thousands.
            if (item.getPuntos() > 0) {
                this.holder.puntos.setVisibility(View.VISIBLE);
                this.holder.puntos.setText(String.format("%,.2f", item.getPuntos()) + " PTS");
            } else
                this.holder.puntos.setVisibility(View.GONE);

            // A price of 0 or below hides the price and both discounted prices.
            if (item.getPrecioVenta() > 0) {
                this.holder.wnr_btn.setVisibility(View.VISIBLE);
                this.holder.price.setVisibility(View.VISIBLE);
                // Rounds half up to two decimals from the double's decimal text, before the currency
                // suffix is appended.
                String price = BigDecimal.valueOf(item.getPrecioVenta()).setScale(2, RoundingMode.HALF_UP)
                        + " " + unomas.myBiz.getCurrency();
                this.holder.price.setText(price);

                // The WNR price applies only when the user's group name is WINNERS or SUPER
                // ADMINISTRADOR and the item has the WNR flag; all other cases fall to the general
                // discount branch.
                if ((usuario.getGroup().getName().equals("WINNERS") ||
                        usuario.getGroup().getName().equals("SUPER ADMINISTRADOR")) &&
                    item.getWnrDiscount()) {
                    // The list price is struck through and the computed WNR price shown beside it.
                    this.holder.price.setPaintFlags(this.holder.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    // For GRAVA IVA the tax is taken out, the discount applied, and the tax put
                    // back: price 112, iva 12, descuento 10 gives wnr = 112 / 1.12 = 100, p = 100
                    // - 10 = 90, value = 90 + 10.8 = 100.8, shown as 100.80 and the currency.
                    double wnr = item.getPrecioVenta();
                    if (item.getTax().equals("GRAVA IVA"))
                        wnr = item.getPrecioVenta() / ((item.getIva() / 100) + 1);

                    double p = (wnr - ((item.getDescuento() * wnr) / 100));
                    double value = 0;
                    if (item.getTax().equals("GRAVA IVA"))
                        value += (p * (item.getIva() / 100));
                    value += p;

                    // BigDecimal.valueOf goes through Double.toString, so 2.675 rounds to 2.68,
                    // where the double's binary value alone would round down to 2.67.
                    price = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP)
                            + " " + unomas.myBiz.getCurrency();
                    this.holder.wnr_price.setText(price);
                    this.holder.wnr_btn.setVisibility(View.GONE);
                    // desc_price is hidden so only the WNR price shows as the discounted figure.
                    this.holder.desc_price.setVisibility(View.GONE);
                    this.holder.wnr_price.setVisibility(View.VISIBLE);
                } else {
                    // Outside the WNR case a positive descuento shows a discounted price, while a
                    // discount of 0 or less shows the plain price.
                    if (item.getDescuento() > 0) {
                        this.holder.price.setPaintFlags(this.holder.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                        // Without GRAVA IVA the discount comes straight off the price: 50 with
                        // descuento 20 gives p = 40 and value 40, shown as 40.00.
                        double d = item.getPrecioVenta();
                        if (item.getTax().equals("GRAVA IVA"))
                            d = item.getPrecioVenta() / ((item.getIva() / 100) + 1);

                        double p = (d - ((item.getDescuento() * d) / 100));
                        double value = 0;
                        if (item.getTax().equals("GRAVA IVA"))
                            value += p * (item.getIva() / 100);
                        value += p;

                        price = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP)
                                + " " + unomas.myBiz.getCurrency();
                        this.holder.desc_price.setText(price);
                        this.holder.wnr_price.setVisibility(View.GONE);
                        this.holder.desc_price.setVisibility(View.VISIBLE);
                    } else {
                        // Cleared here because a recycled card may carry the strike-through from
                        // an earlier discounted item; the branches above only add the flag.
                        this.holder.price.setPaintFlags(this.holder.price.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        this.holder.desc_price.setVisibility(View.GONE);
                        this.holder.wnr_price.setVisibility(View.GONE);
                    }
                }
            } else {
                this.holder.desc_price.setVisibility(View.GONE);
                this.holder.wnr_price.setVisibility(View.GONE);
                this.holder.price.setVisibility(View.GONE);
                this.holder.wnr_btn.setVisibility(View.GONE);
            }

            this.holder.views_count.setText(String.valueOf(item.getViews()));

            // Only the first image counts; an item with no images, or whose first image has an
            // empty filename, gets the add-photo button instead.
            String filename = (item.getImages().size() > 0) ? item.getImages().get(0).getFilename() : "";
            if (!filename.equals("")) {
                this.holder.image_btn.setVisibility(View.GONE);
                img_url = s3 + "/photos/" + filename;

                // Starts at 5 so that a created_at that fails to parse leaves diff under 7 and the
                // row takes the polling path.
                long diff = 5;
                try {
                    // created_at is read in the device's default time zone and diff is the age in
                    // whole seconds; an item created 3 seconds ago polls, one created 60 seconds
                    // ago loads at once.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    df.setTimeZone(TimeZone.getDefault());

                    Date d = df.parse(item.getCreatedAt());
                    diff = (new Date().getTime() - d.getTime()) / 1000;
                } catch (ParseException e) { }

                // imagen solo se muestra si tiene más de 7 segundos de creada.
                if (diff >= 7) {
                    // Old enough: Glide loads the URL directly, with the timelapse icon while
                    // loading and the placeholder on error, and a tap opens the slider for this
                    // item.
                    Glide.with(activity).load(this.img_url)
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.placeholder)
                            .centerCrop().into(this.holder.image);
                    this.holder.image.setOnClickListener(v -> {
                        unomas.currentItem = item;

                        // asignar el item a currentItem
                        Intent intent = new Intent(activity.getApplicationContext(),
                                SliderActivity.class);
                        intent.putExtra("type", "item");

                        startActivity(intent);
                    });
                } else {
                    // mientras imagen se genera en el server default
                    Glide.with(activity).load(R.drawable.placeholder)
                            .centerCrop().into(this.holder.image);
                    // Replaces any click listener left from an earlier bind, so the placeholder
                    // does not open the slider while the image is pending.
                    this.holder.image.setOnClickListener(v -> { });
                    // Each run starts a new thread that sends a HEAD request. Any status of 400 or
                    // above, or any exception, schedules another run one second later. Polling
                    // stops once the URL answers below 400, the row is bound again or the
                    // fragment's view is gone.
                    final int poll = polls;
                    // The delayed retries call validatingURL.run(), reading the field then; while
                    // poll equals polls no later bind has run, so the field still holds this
                    // runnable.
                    validatingURL = () -> {
                        if (poll != polls || ItemsFragment.this.getView() == null) return;
                        // otro hilo para hacer request
                        new Thread(() -> {
                            HttpURLConnection huc = null;
                            try {
                                // Reads img_url when the request runs, not when the runnable was
                                // built. If the row is bound again in the meantime, the result
                                // is ignored.
                                URL url = new URL(img_url);
                                huc = (HttpURLConnection) url.openConnection();
                                huc.setRequestMethod("HEAD");
                                if (huc.getResponseCode() >= 400) {
                                    // Re-posts the runnable through the row's handler while this
                                    // polling is current. Only the background thread sends the
                                    // request; the handler just spaces the attempts one second apart.
                                    handler.postDelayed(() -> { if (poll == polls) validatingURL.run(); }, 1000);
                                } else {
                                    // Success is handed to the fragment's main-thread handler, and
                                    // the poll and view checks are repeated there because a new
                                    // bind or the loss of the view may have happened while the
                                    // request ran.
                                    mHandler.post(() -> {
                                        if (poll != polls || ItemsFragment.this.getView() == null) return;
                                        this.holder.loading.setVisibility(View.GONE);
                                        // This path loads without centerCrop and shows the
                                        // placeholder while loading, unlike the direct load above.
                                        Glide.with(activity).load(img_url)
                                                .placeholder(R.drawable.placeholder)
                                                .error(R.drawable.placeholder)
                                                .into(this.holder.image);
                                        this.holder.image.setOnClickListener(v -> {
                                            unomas.currentItem = item;

                                            // asignar el item a currentItem
                                            Intent intent = new Intent(activity.getApplicationContext(),
                                                    SliderActivity.class);
                                            intent.putExtra("type", "item");

                                            startActivity(intent);
                                        });
                                    });
                                }
                            } catch (Exception e) {
                                handler.postDelayed(() -> { if (poll == polls) validatingURL.run(); }, 1000);
                            }
                        }).start();
                    };

                    // The spinner shows while polling and is hidden again when the URL answers or
                    // the card is bound again.
                    this.holder.loading.setVisibility(View.VISIBLE);
                    // Posted rather than run directly, so the first check starts after bind
                    // returns.
                    handler.post(validatingURL);
                }
            } else {
                this.holder.image_btn.setVisibility(View.VISIBLE);
                // Opens the camera or gallery chooser for this row's item.
                this.holder.image_btn.setOnClickListener(v -> showAddFotoDialog(item));
                Glide.with(activity.getApplicationContext()).load(R.drawable.placeholder).into(this.holder.image);
                // Empty listener clears any slider opener left from a recycled card.
                this.holder.image.setOnClickListener(v -> { });
            }

            // Active items get the on icon with a white tint, inactive ones the off icon with a
            // different tint; tapping either asks to flip the state.
            if (item.getActive()) {
                Picasso.get().load(R.drawable.baseline_toggle_on_white_24).into(this.holder.toggle);
                this.holder.toggle.setColorFilter(Color.parseColor("#FFFFFF"));
            } else {
                Picasso.get().load(R.drawable.baseline_toggle_off_white_24).into(this.holder.toggle);
                this.holder.toggle.setColorFilter(Color.parseColor("#FF3300"));
            }

            this.holder.toggle.setOnClickListener(v -> confirmShowHideItemDialog(item));
            this.holder.menu_more.setTag(item);
            this.holder.menu_more.setOnClickListener(v -> {
                Item i = (Item) v.getTag();
                showItemMenuDialog(i);
            });

            // Set from the WNR flag alone, after the price branches, so the wnr_btn visibility set
            // above is replaced: flagged items show check_btn, others wnr_btn.
            if (item.getWnrDiscount()) {
                this.holder.wnr_btn.setVisibility(View.GONE);
                this.holder.check_btn.setVisibility(View.VISIBLE);
            } else {
                this.holder.wnr_btn.setVisibility(View.VISIBLE);
                this.holder.check_btn.setVisibility(View.GONE);
            }

            this.holder.wnr_btn.setTag(item);
            // Both buttons read the item from their tag and go to toggleWnrDiscount, which picks
            // apply or remove from the item's current flag.
            this.holder.wnr_btn.setOnClickListener(v -> {
                Item i = (Item) v.getTag();
                toggleWnrDiscount(i);
            });

            this.holder.check_btn.setTag(item);
            this.holder.check_btn.setOnClickListener(v -> {
                Item i = (Item) v.getTag();
                toggleWnrDiscount(i);
            });
        }
    }

    /**
     * Confirms before any request: a flagged item is offered removal, an unflagged one
     * application.
     */
    private void toggleWnrDiscount(Item item) {
        if (item.getWnrDiscount()) {
            new MaterialDialog.Builder(activity)
                    .title(getResources().getString(R.string.remove_wnr_discount))
                    .content(getResources().getString(R.string.confirm_you_want_to_remove_wnr_discount))
                    .positiveText(getResources().getString(R.string.remove))
                    .negativeText(getResources().getString(R.string.cancel))
                    .onPositive((dialog, which) -> removeWnrDiscount(item))
                    .show();
        } else {
            new MaterialDialog.Builder(activity)
                    .title(getResources().getString(R.string.apply_wnr_discount))
                    .content(getResources().getString(R.string.confirm_you_want_to_apply_wnr_discount))
                    .positiveText(getResources().getString(R.string.apply))
                    .negativeText(getResources().getString(R.string.cancel))
                    .onPositive((dialog, which) -> applyWnrDiscount(item))
                    .show();
        }
    }

    /**
     * Posts product_id to items/wnr/apply and, on OK, reloads so the row's flag, buttons and WNR
     * price follow the server.
     */
    private void applyWnrDiscount(Item item) {
        showProgress(getResources().getString(R.string.applying));

        String s = host + "business/" + unomas.myBiz.getId() + "/items/wnr/apply";
        Log.e("URL", s);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest postRequest = new StringRequest(Request.Method.POST, s,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed before the detachment check so the modal dialog closes even
                        // when no toast can be shown.
                        progressDialog.dismiss();
                        if (getActivity() == null) {
                            return;
                        }

                        // response
                        try {
                            JSONObject json = new JSONObject(response);
                            Iterator iterator = json.keys();
                            Map<String, String> dataMap = new HashMap<String, String>();
                            while(iterator.hasNext()) {
                                String key = (String)iterator.next();
                                String value = json.getString(key);
                                dataMap.put(key, value);
                            }

                            if ("OK".equals(dataMap.get("status"))){
                                reload();
                                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.wnr_discount_applyed), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity.getApplicationContext(), dataMap.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        if (getActivity() == null) {
                            return;
                        }
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();

                // the POST parameters:
                params.put("token", usuario.getAuthToken());
                params.put("product_id", item.getId());

                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(postRequest);
    }

    /**
     * Mirror of applyWnrDiscount against items/wnr/remove; the same parameters are sent, and an OK
     * status also reloads the list.
     */
    private void removeWnrDiscount(Item item) {
        showProgress(getResources().getString(R.string.applying));

        String s = host + "business/" + unomas.myBiz.getId() + "/items/wnr/remove";
        Log.e("URL", s);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest postRequest = new StringRequest(Request.Method.POST, s,
                response -> {
                    // response
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }

                    try {
                        JSONObject json = new JSONObject(response);
                        Iterator iterator = json.keys();
                        Map<String, String> dataMap = new HashMap<String, String>();
                        while(iterator.hasNext()) {
                            String key = (String)iterator.next();
                            String value = json.getString(key);
                            dataMap.put(key, value);
                        }

                        if ("OK".equals(dataMap.get("status"))){
                            reload();
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.wnr_discount_removed), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), dataMap.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();

                // the POST parameters:
                params.put("token", usuario.getAuthToken());
                params.put("product_id", item.getId());

                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(postRequest);
    }

}
