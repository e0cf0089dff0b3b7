/*
 * Shows one publication in a full-screen dialog and wires its actions: the author's profile, the
 * image slider, map directions, chat, the wishlist toggle, sharing and a PDF download.
 * onCreateView binds the views, reads the session user's id and token into usuario, and then calls
 * loadPublication. loadPublication POSTs to the API, builds a Publication from the nested JSON
 * reply and hands it to fillPublication, which fills the views and attaches the click listeners.
 * The loaded publication is kept in currentPub, and the application-wide unomas.currentPub is set
 * before the profile, slider or wishlist code runs. PDF downloads go through DownloadManager, and
 * a receiver opens each finished file until onDestroyView unregisters it.
 */
package ec.unomas.app.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.R;
import ec.unomas.app.SliderActivity;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.models.Category;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Publication;
import ec.unomas.app.models.Tag;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog fragment that must be created with an arguments bundle holding the publication id under
 * "id". It may also hold "show_loc", which defaults to true.
 */
public class PubPopupFragment extends DialogFragment {

    /**
     * Publication id taken from the "id" argument and appended to the request path in
     * loadPublication.
     */
    private String _pub_id;
    private FragmentManager fm;
    private UNOMAS unomas;
    private ProgressDialog progressDialog;
    /**
     * Source of the logged-in user's id and auth token, read once in onCreateView.
     */
    SessionManager session;
    private String host;
    private String baseUrl;

    private ScrollView scrollView;
    private View mProgressView;
    private LinearLayout _wrapper;
    private RelativeLayout _imageWrapper;
    private CircularImageView _avatar;
    private TextView _name,_profession,_header_text,_description,_price;
    private ImageView _image,_download,_location,_wishlist,_share,_comments;

    private Publication currentPub;
    /**
     * Handler on the main thread, used only to delay runnable so the header image is sized after
     * layout.
     */
    private Handler handler = new Handler();
    /**
     * When false, the location button is hidden even if the publication has coordinates.
     */
    private boolean _showLoc = true;
    /**
     * Holds only the session user's id and auth token. The token is sent with every request, and
     * the id decides whether the chat button is shown.
     */
    private User usuario = new User();
    /**
     * Tracks whether attachmentDownloadCompleteReceive is registered, so it is registered at most
     * once and unregistered only when it is registered.
     */
    private boolean downloadReceiverRegistered = false;
    /**
     * Runs 500 ms after fillPublication so that _wrapper has been measured. It first loads the
     * default image at the container size, then, if there is at least one image, loads the first
     * one over it with centerCrop. Any exception, for example one thrown after the view is gone,
     * is swallowed and the image stays as it was.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try{
                // Width comes from the measured wrapper, and height from the image wrapper's fixed
                // layout height, so the loaded bitmap matches the visible box.
                int width = _wrapper.getWidth();
                int height = _imageWrapper.getLayoutParams().height;

                Picasso.get()
                        .load(R.mipmap.default_image)
                        .resize(width,height)
                        .into(_image);


                if(currentPub.getImages().size() > 0){
                    Picasso.get()
                            .load(baseUrl+"/images/"+currentPub.getImages().get(0).getFilename())
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.mipmap.default_image)
                            .resize(width,height)
                            .centerCrop()
                            .into(_image);
                }

            }catch (Exception e){}
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to be called before the dialog is created, which is why it sits in onCreate
        // and not in onCreateView.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_publication_popup, container, false);

        // getArguments() must not be null here. A missing "id" gives a null id, and the request
        // path then ends in "null".
        _pub_id   = getArguments().getString("id");
        _showLoc = getArguments().getBoolean("show_loc",true);

        scrollView = rootView.findViewById(R.id.scrollView);
        mProgressView = rootView.findViewById(R.id.loading_progress);

        _avatar = rootView.findViewById(R.id.avatar);
        _name = rootView.findViewById(R.id.name);
        _profession = rootView.findViewById(R.id.profession);
        ImageButton closeBtn = rootView.findViewById(R.id.closeBtn);

        _header_text = rootView.findViewById(R.id.header_text);
        _description = rootView.findViewById(R.id.description);
        _price = rootView.findViewById(R.id.price);
        _wishlist = rootView.findViewById(R.id.wishlist);
        _share = rootView.findViewById(R.id.share);
        _comments = rootView.findViewById(R.id.comments);
        _download = rootView.findViewById(R.id.download);
        _location = rootView.findViewById(R.id.location);
        _image = rootView.findViewById(R.id.image);
        _wrapper = rootView.findViewById(R.id.wrapper);
        _imageWrapper = rootView.findViewById(R.id.imageWrapper);

        fm = getFragmentManager();
        unomas = ((UNOMAS)getActivity().getApplication());

        this.host   = this.getString(R.string.api_url);
        this.baseUrl = getString(R.string.s3);

        // Session manager
        session = new SessionManager(getActivity().getApplicationContext());
        // The session map is read by the keys "_id" and "auth_token". A missing key leaves that
        // usuario field null.
        HashMap<String ,String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        // The request starts only after every view is bound and usuario is filled, because its
        // callback writes into these views and getParams reads the token.
        loadPublication();

        closeBtn.setOnClickListener(view -> dismiss());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which is why the flag is checked first. The flag is reset so the receiver can be
        // registered again on a later tap.
        if (downloadReceiverRegistered) {
            getActivity().unregisterReceiver(attachmentDownloadCompleteReceive);
            downloadReceiverRegistered = false;
        }
        super.onDestroyView();
    }

    /**
     * Swaps the content scroll view for the loading indicator (true) or back (false). The String
     * overload below instead shows a modal ProgressDialog. Exceptions, such as those from
     * getResources() after the fragment is detached, are swallowed.
     */
    public void showProgress(final boolean show) {
        try{
            // On API 13 and above both views fade over the platform's short animation time. On
            // older versions the visibility is only toggled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                // Visibility is set both before the fade starts and in onAnimationEnd, so the
                // final state holds even if the animation is cut short.
                scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
                scrollView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        }catch(Exception e){}
    }

    /**
     * POSTs the session token to host + "publications/" + _pub_id. On status "OK" it builds a
     * Publication and passes it to fillPublication. Otherwise it shows the server's "error" text,
     * or the connection-error text on a network or JSON failure.
     */
    public void loadPublication(){
        showProgress(true);
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        String url = host + "publications/"+_pub_id;
        Log.e("URL",url);

        // showProgress(false) runs before the activity check, so the spinner is hidden even when
        // the reply arrives after the fragment is detached. Its own exceptions are swallowed.
        StringRequest postReq = new StringRequest(Request.Method.POST, url, response -> {
            showProgress(false);
            if (getActivity() == null) return;
            try {
                JSONObject json = new JSONObject(response);
                // Each top-level value is stored with getString. Nested objects and arrays
                // therefore become their JSON text and are parsed again below, and a JSON null
                // becomes the text "null".
                Iterator<String> keys= json.keys();

                //Primero, recorro los keys de response y los guardo en un Map
                Map<String,String> map = new HashMap<>();
                while(keys.hasNext()) {
                    String key = keys.next();
                    map.put(key,json.getString(key));
                }

                // A missing "status" key is handled as a failure.
                if("OK".equals(map.get("status"))){
                    // "pub" must be a JSON object. A missing key gives a null string, and the
                    // JSONObject constructor then fails before anything is shown.
                    JSONObject pubJson = new JSONObject(map.get("pub"));
                    Iterator<String> pubKeys= pubJson.keys();
                    Map<String,String> pubMap = new HashMap<>();
                    while(pubKeys.hasNext()) {
                        String key = pubKeys.next();
                        pubMap.put(key,pubJson.getString(key));
                    }

                    Publication publication = new Publication();
                    publication.setId(pubMap.get("_id"));

                    // The author is embedded under "user" in the publication and is flattened the
                    // same way, one string per key.
                    JSONObject userJson = new JSONObject(pubMap.get("user"));
                    Iterator<String> userKeys = userJson.keys();
                    Map<String,String> userMap = new HashMap<>();
                    while(userKeys.hasNext()) {
                        String key = userKeys.next();
                        userMap.put(key,userJson.getString(key));
                    }

                    User user = new User();
                    Profile profile = new Profile();

                    user.setFirstName(userMap.get("first_name"));
                    user.setLastName(userMap.get("last_name"));
                    user.setEmail(userMap.get("email"));

                    profile.setAvatar(userMap.get("avatar"));
                    profile.setGender(userMap.get("gender"));
                    profile.setPhone(userMap.get("phone"));
                    // rank is read with Utils.toDouble; a missing or non-numeric value
                    // leaves the Profile default in place. The other Double.parseDouble and
                    // Integer.parseInt calls below throw NumberFormatException on a missing or
                    // non-numeric field, and that exception is not caught here.
                    profile.setRank(Utils.toDouble(userMap.get("rank")));

                    Profession profession = new Profession();
                    profession.setName(userMap.get("profession"));
                    profile.setProfession(profession);

                    user.setProfile(profile);

                    publication.setUser(user);

                    publication.setUserId(pubMap.get("user_id"));
                    publication.setCountryId(pubMap.get("country_id"));
                    publication.setCityId(pubMap.get("city_id"));
                    publication.setCityName(pubMap.get("city_name"));
                    publication.setType(pubMap.get("type"));
                    Category category = new Category();
                    category.setId(pubMap.get("category_id"));
                    category.setType(pubMap.get("type"));
                    category.setName(pubMap.get("category_name"));
                    category.setSlug(pubMap.get("category_slug"));
                    publication.setCategory(category);
                    publication.setTitle(pubMap.get("title"));
                    publication.setSlug(pubMap.get("slug"));
                    publication.setDescription(pubMap.get("description"));
                    publication.setValue(Double.parseDouble(pubMap.get("value")));
                    publication.setMoneda(pubMap.get("moneda"));
                    publication.setPdf(pubMap.get("pdf"));
                    publication.setViews(Integer.parseInt(pubMap.get("views")));
                    publication.setDownloads(Integer.parseInt(pubMap.get("downloads")));
                    publication.setUsers(Integer.parseInt(pubMap.get("users")));
                    publication.setFabs(Integer.parseInt(pubMap.get("fabs")));
                    publication.setCreated(pubMap.get("created"));
                    publication.setIsActive(Boolean.parseBoolean(pubMap.get("is_active")));

                    // "location" must be a two-element numeric array. If it is shorter, getDouble
                    // throws JSONException and the connection-error toast is shown.
                    JSONArray location = new JSONArray(pubMap.get("location"));
                    // Reads index 1 as latitude and index 0 as longitude, so the array is expected
                    // in [lng, lat] order; swapping the indices would place the pin on the wrong
                    // axis. getDouble also reads integers.
                    if(location.getDouble(1) != location.getDouble(0)){
                        double lat = location.getDouble(1);
                        double lng = location.getDouble(0);
                        publication.setLat(lat);
                        publication.setLng(lng);
                    }

                    // Each tag keeps its position in the array as its index and the publication id
                    // as its owner.
                    JSONArray tagsJson = new JSONArray(pubMap.get("tags"));
                    List<Tag> tagsList = new ArrayList<>();
                    for(int i=0;i<tagsJson.length();i++) {
                        Tag tag = new Tag();
                        tag.setPub_id(pubMap.get("_id"));
                        tag.setValue(tagsJson.getString(i));
                        tag.setIndex(i);
                        tagsList.add(tag);
                    }
                    publication.setTags(tagsList);

                    // Each image entry is a bare filename. Later code uses only the first, under
                    // baseUrl + "/images/", for the header image and for the directions screen.
                    JSONArray imagesJson = new JSONArray(pubMap.get("images"));
                    List<Image> imgsList = new ArrayList<>();
                    for(int i=0;i<imagesJson.length();i++) {
                        Image img = new Image();
                        img.setPub_id(pubMap.get("_id"));
                        img.setFilename(imagesJson.getString(i));
                        imgsList.add(img);
                    }
                    publication.setImages(imgsList);

                    // Boolean.parseBoolean gives true only for "true" in any letter case. A
                    // missing "fab" field therefore shows the wishlist icon untinted.
                    publication.setFab(Boolean.parseBoolean(pubMap.get("fab")));

                    fillPublication(publication);

                }else{
                    // If the reply has no "error" key, the toast text is null.
                    Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                // Only JSONException is caught here. The NumberFormatException from the parse
                // calls above goes past this block.
                e.printStackTrace();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            showProgress(false);
            if (getActivity() == null) return;
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form parameters of the POST body. A null token is passed on as it
                // stands.
                Map<String, String> MyData = new HashMap<>();
                MyData.put("token", usuario.getAuthToken()); //Add the data you'd like to send to the server.
                return MyData;
            }
        };

        // Zero retries and a zero initial timeout with no backoff, so each request is sent once.
        postReq.setRetryPolicy(new DefaultRetryPolicy(0,
                0, 0.0f));

        // Add the request to the RequestQueue.
        queue.add(postReq);
    }

    /**
     * Stores pub in currentPub, fills the header, the author and the price, and wires the action
     * buttons. The header image is loaded later by runnable. Only IllegalStateException is caught,
     * which covers getResources() or startActivity being called after the fragment is detached.
     */
    private void fillPublication(final Publication pub){
        try {
            currentPub = pub;
            // An avatar that is non-null and non-empty is loaded from baseUrl + "/avatars/".
            // Otherwise a bundled image is chosen by gender, and any value other than "m" picks
            // the female avatar.
            if(pub.getUser().getProfile().getAvatar() != null && !pub.getUser().getProfile().getAvatar().equals("")){
                Picasso.get()
                        .load(baseUrl+"/avatars/"+pub.getUser().getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_black_48dp)
                        .error(R.drawable.user_male_circle)
                        .into(_avatar);
            }else{
                int avatar = pub.getUser().getProfile().getGender().equals("m") ? R.mipmap.avatar_male : R.mipmap.avatar_female;
                Picasso.get().load(avatar).into(_avatar);
            }

            // Each button carries pub as its view tag, and its listener reads the publication back
            // from the tag.
            _avatar.setTag(pub);
            _avatar.setOnClickListener(v -> {
                Publication tag = (Publication)v.getTag();
                // ViewProfileFragment is given no arguments, so unomas.currentPub has to be set
                // before it is shown.
                unomas.currentPub = tag;
                ViewProfileFragment addImgFragment = new ViewProfileFragment();
                addImgFragment.show(fm, "view_profile");
            });

            _name.setText(pub.getUser().getFullname());
            _profession.setText(pub.getUser().getProfile().getProfession().getName() );

            // Maps the type code to a localized prefix: "V" gives se_vende, "A" se_arrienda, "O"
            // se_ofrece and "N" se_necesita, and any other code gives an empty prefix. For
            // example, type "V" with title "casa" produces the se_vende text upper-cased, a space,
            // then "CASA".
            String strType = pub.getType().equals("V") ? getResources().getString(R.string.se_vende) :
                    (pub.getType().equals("A") ? getResources().getString(R.string.se_arrienda) :
                            (pub.getType().equals("O") ? getResources().getString(R.string.se_ofrece) :
                                    (pub.getType().equals("N") ? getResources().getString(R.string.se_necesita) : "")
                            ));
            _header_text.setText(strType.toUpperCase()+" "+pub.getTitle().toUpperCase());

            _description.setText(pub.getDescription());

            if(pub.getValue() > 0){
                _price.setVisibility(View.VISIBLE);
                // BigDecimal.valueOf(double) takes the double's decimal text, and rounding to two
                // places with HALF_UP gives the shown price. For example, 12.5 is shown as
                // "12.50" and 3.14159 as "3.14". Values of zero or less hide the price.
                BigDecimal bd1 = BigDecimal.valueOf(pub.getValue());
                String str = bd1.setScale(2, RoundingMode.HALF_UP).toString();

                _price.setText(str+" "+pub.getMoneda());
            }else{
                _price.setVisibility(View.GONE);
            }


            // The loader turns a JSON null into the text "null", so both that text and an empty
            // string mean there is no PDF. A null getPdf() would throw here.
            if(pub.getPdf().equals("") || pub.getPdf().equals("null")){ // No tiene PDF
                _download.setVisibility(View.GONE);
            }else{ // tiene PDF
                _download.setOnClickListener(v -> {

                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.downloading), Toast.LENGTH_SHORT).show();
                    // The file is fetched from baseUrl + "/files/" plus the PDF name, and the same
                    // name is used as the local file name and the notification title.
                    Uri uri = Uri.parse(baseUrl+"/files/"+pub.getPdf()); // Path where you want to download file.

                    // Makes sure the public Downloads folder exists before DownloadManager is told
                    // to write into it.
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                    // The receiver is registered on the first tap, before the download is queued,
                    // so the completion broadcast cannot be missed; onDestroyView unregisters it.
                    if (!downloadReceiverRegistered) {
                        getActivity().registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                        downloadReceiverRegistered = true;
                    }

                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI|DownloadManager.Request.NETWORK_MOBILE); // Tell on which network you want to download file.
                    // getMimeType can return null when the extension is not recognised.
                    // DownloadManager then decides the type itself.
                    request.setMimeType(getMimeType(uri.toString()));
                    request.setTitle(pub.getPdf()); // Title for notification.
                    request.setDescription(getResources().getString(R.string.downloading)); // Description for notification.
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); // Visibility of the download Notification
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, pub.getPdf()); // Storage directory path
                    DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request); // This will start downloading
                });

            }

            // The slider is opened only when there is at least one image. SliderActivity gets just
            // "type" = "pub", so it depends on unomas.currentPub, which is set first.
            if(currentPub.getImages().size() > 0){
                _image.setTag(pub);
                _image.setOnClickListener(v -> {
                    Publication tag = (Publication)v.getTag();
                    unomas.currentPub = tag;
                    Intent i = new Intent(getActivity().getApplicationContext(), SliderActivity.class);
                    i.putExtra("type","pub");
                    startActivity( i );
                });
            }

            // The button is shown only if the show_loc argument allowed it and the coordinates are
            // not equal, which matches the no-location test in the loader.
            if(_showLoc && pub.getLat()!= pub.getLng()){
                _location.setTag(pub);
                _location.setOnClickListener(v -> {

                    Publication tag = (Publication)v.getTag();
                    Intent i = new Intent(getActivity().getApplicationContext(), DirectionsActivity.class);

                    i.putExtra("type","pub");
                    i.putExtra("ref_id",tag.getId());

                    i.putExtra("_title", getResources().getString(R.string.action_location));
                    i.putExtra("title",tag.getTitle());
                    i.putExtra("description",tag.getDescription());

                    // DirectionsActivity receives the full URL of the first image, or an empty
                    // string when there are no images.
                    if(tag.getImages().size() > 0){
                        i.putExtra("image",baseUrl+"/images/"+tag.getImages().get(0).getFilename());
                    }else{
                        i.putExtra("image","");
                    }

                    i.putExtra("lat",tag.getLat());
                    i.putExtra("lng",tag.getLng());

                    startActivity( i );
                });
            }else{
                _location.setVisibility(View.GONE);
            }

            // solo pueden realizar comentarios aquellos usuarios que no sean los creadores de la publicación
            if(pub.getUserId().equals(usuario.getId())){
                _comments.setVisibility(View.GONE);
            }else{
                // Shown only when the publication's author is not the session user. The chat opens
                // with the publication id as ref_id and the author's id as usuario_id, and with
                // biz_id left empty.
                _comments.setTag(pub);
                _comments.setOnClickListener(v -> {

                    Publication tag = (Publication)v.getTag();
                    Intent i = new Intent(getActivity().getApplicationContext(), ChatActivity.class);

                    i.putExtra("type","pub");
                    i.putExtra("biz_id","");
                    i.putExtra("ref_id", tag.getId());
                    i.putExtra("usuario_id", tag.getUserId());

                    startActivity( i );

                });
            }

            // The tint shows whether the publication is already in the user's wishlist, as sent by
            // the server in "fab". addToWishlist later updates it from the server's reply.
            if(pub.getFab()){
                _wishlist.setColorFilter(Color.parseColor("#e708de"));
            }else{
                _wishlist.clearColorFilter();
            }
            _wishlist.setTag(pub);
            _wishlist.setOnClickListener(v -> {
                Publication tag = (Publication)v.getTag();
                // addToWishlist reads the id from unomas.currentPub when the request is built, so
                // it has to be set before the call.
                unomas.currentPub = tag;
                addToWishlist();
            });

            // Shares a plain-text link made from the publication id, with the title as the
            // subject, through the system chooser.
            _share.setTag(pub);
            _share.setOnClickListener(v -> {

                Publication tag = (Publication)v.getTag();
                String url = "https://share.example/pub/"+tag.getId();
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, tag.getTitle());
                share.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share_via)));

            });


            /**
             * Ejecuto el runnable con retraso para cargar la imagen con el tamaño del contenedor.
             */
            handler.postDelayed(runnable, 500);

        }catch (IllegalStateException e){
        }
    }

    /**
     * Shows a modal, non-cancelable spinner and keeps it in progressDialog. The addToWishlist
     * callbacks dismiss it, so each call needs a matching reply or error.
     */
    public void showProgress(String msg){
        progressDialog = new ProgressDialog(getActivity(),R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * POSTs the token, the id of unomas.currentPub and type "pub" to the wishlist store endpoint.
     * The server's boolean under "foo" sets the tint: tinted when it is "true" and cleared
     * otherwise.
     */
    public void addToWishlist(){
        showProgress(getResources().getString(R.string.wait));
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());

        String url = host+"wishlist/store";
        Log.e("URL",url);

        // The dialog is dismissed before the activity check, so it never stays on screen, even
        // when the fragment has already gone.
        StringRequest postReq = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            try {
                JSONObject jsonResponse = new JSONObject(response);
                Iterator<String> keys= jsonResponse.keys();

                //Primero, recorro los keys de response y los guardo en un Map
                Map<String,String> responseMap = new HashMap<>();
                while(keys.hasNext()) {
                    String key = keys.next();
                    responseMap.put(key,jsonResponse.getString(key));
                }

                if("OK".equals(responseMap.get("status"))){
                    // Boolean.parseBoolean treats a missing or non-"true" value as false, and the
                    // tint is then cleared.
                    boolean isAdd   = Boolean.parseBoolean(responseMap.get("foo"));
                    if(isAdd){
                        _wishlist.setColorFilter(Color.parseColor("#e708de"));
                    }else{
                        _wishlist.clearColorFilter();
                    }
                }else{
                    Toast.makeText(getActivity().getApplicationContext(), responseMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<>();
                MyData.put("token", usuario.getAuthToken()); //Add the data you'd like to send to the server.
                MyData.put("ref_id", unomas.currentPub.getId());
                MyData.put("type","pub");

                return MyData;
            }
        };

        // Add the request to the RequestQueue.
        postReq.setRetryPolicy(new DefaultRetryPolicy(0,
                0, 0.0f));

        // Each tap sends its own request. There is no check for one already in flight, so two fast
        // taps give two server toggles.
        queue.add(postReq);
    }

    /**
     * Reacts only to ACTION_DOWNLOAD_COMPLETE. The download id defaults to 0 when the extra is
     * missing, and openDownloadedAttachment then finds no row for it.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    /**
     * Takes the extension from the URL and looks up its MIME type, for example "application/pdf"
     * for a name ending in ".pdf". An unknown or missing extension yields null.
     */
    private String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Looks up the download by id and opens it only when its status is STATUS_SUCCESSFUL and it
     * has a local URI. An empty cursor, a failed download or a pending download is ignored.
     */
    private void openDownloadedAttachment(final Context context, final long attachmentId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(attachmentId);
        // The cursor is closed after the row is read, whether or not a row was found.
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            // getColumnIndex returns -1 for an unknown column. The standard DownloadManager
            // columns used here are always present in the query result.
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                // The MIME type recorded by DownloadManager is passed on, so the viewer is chosen
                // by that type and not by the file name.
                openDownloadedAttachment(context, downloadManager.getUriForDownloadedFile(attachmentId), downloadMimeType);
            }
        }
        cursor.close();
    }

    /**
     * Opens the file with any app that handles ACTION_VIEW for its type. A null URI does nothing.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if(attachmentUri!=null) {
            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // Grants the viewer read access to the content URI, which it could not open otherwise.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // When no installed app can show this type, ActivityNotFoundException is caught and
            // the unable_to_open_file message is shown instead.
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.unable_to_open_file), Toast.LENGTH_LONG).show();
            }
        }
    }
}
