/*
 * Builds the information tab of a business profile. It fills its views from a Business already
 * held by the hosting BusinessProfileActivity, or fetches one by id or by account name. It then
 * sends further requests for follow state, item categories, items per category, events, gallery
 * and posts. Every network call is a Volley POST that carries the session token and is tagged with
 * this fragment so onDestroy can cancel it, and each reply is flattened into string maps before
 * model objects are built. fillBusiness is the hinge: it stores the Business in the biz field,
 * reveals the fixed cards and starts the secondary loads, whose callbacks reveal their own card
 * only when their list is not empty. Five inner RecyclerView adapters render items, events,
 * gallery photos, posts and team members, and open popups, viewers or other screens on tap.
 */
package ec.unomas.app.profiles.biz;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.SliderActivity;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.EventPopupFragment;
import ec.unomas.app.dialogs.ItemPopupFragment;
import ec.unomas.app.models.AssetCategory;
import ec.unomas.app.models.BizEvent;
import ec.unomas.app.models.BizGallery;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Item;
import ec.unomas.app.models.Photo;
import ec.unomas.app.models.Post;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.Quote;
import ec.unomas.app.models.Unidad;
import ec.unomas.app.models.User;
import ec.unomas.app.newsfeed.PostActivity;
import ec.unomas.app.profiles.BusinessProfileActivity;
import ec.unomas.app.profiles.ListEventsActivity;
import ec.unomas.app.profiles.ListGalleryActivity;
import ec.unomas.app.profiles.ListItemsActivity;
import ec.unomas.app.profiles.ListNovedadesActivity;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has to be hosted by BusinessProfileActivity, because onCreateView, fillBusiness and the follow
 * callback cast getActivity() to that class. They read its biz field and call its fillData and
 * toggleFollow. The inner adapters are non-static classes, so they read s3, activity, fm and biz
 * straight from the enclosing fragment instance instead of receiving them.
 */
public class BizInformationFragment extends Fragment {
    /**
     * Picture of the about section; it is made visible only when the business has a non-empty
     * about image, which Picasso then loads from s3 followed by /images/ and the file name.
     */
    private ImageView _image;
    private FragmentActivity activity;
    /**
     * Prefix for every stored picture, read from a string resource; image addresses are formed by
     * appending a folder segment such as /images/, /photos/ or /avatars/ and then the file name.
     */
    private String s3;
    /**
     * Starts as an empty Business so listeners created in onCreateView always have an object to
     * read. loadBusiness writes parsed fields into this same object, and fillBusiness then
     * reassigns the field to whatever it receives. Listeners that read the field at click time
     * therefore always see the business stored last.
     */
    private Business biz = new Business();
    /**
     * Only the id and the auth token are filled, from the stored session; the token is put into
     * the form body of every request this fragment sends.
     */
    private User usuario = new User();
    /**
     * Loading indicator shown from creation until fillBusiness runs; nothing else hides it, so it
     * stays on while no business has been filled in.
     */
    private View mProgressView;
    /**
     * API base address from a string resource. Endpoint paths such as business/load/ are appended
     * directly with no separator, so the resource has to end with one for the addresses to be well
     * formed.
     */
    private String host;
    /**
     * Application object, cast from getApplication(); the item list links write the current
     * business into its currentBiz field just before they open ListItemsActivity.
     */
    private UNOMAS unomas;
    /**
     * Card holding the item and follower counters, revealed by fillBusiness once they are set.
     */
    private CardView stats_card;
    private CardView about_us_card;
    /**
     * One button per social network. fillBusiness hides a button whose link is empty or the text
     * null. Otherwise it stores the Business in the button's tag, and the click listener reads it
     * back from there.
     */
    private FloatingActionButton facebook_btn;
    private FloatingActionButton twitter_btn;
    private FloatingActionButton youtube_btn;
    private FloatingActionButton instagram_btn;
    private FloatingActionButton whatsapp_btn;
    /**
     * Flag of the business country; fillBusiness picks the drawable from the country code and
     * hides this view for any code its list does not cover.
     */
    private ImageView country;
    /**
     * Child fragment manager of this fragment, used to show the event and item popups so they are
     * attached to this fragment rather than to the activity.
     */
    private FragmentManager fm;
    private TextView about_us;
    private TextView address_txt;
    private TextView country_city_txt;
    private TextView email_txt;
    private TextView phone_txt;
    /**
     * Shows the public share link of the business, built from its id; a tap shares it through a
     * chooser and a long press copies it.
     */
    private TextView share_txt;
    /**
     * Shows the business website or, when none is set, an address built from the account name; a
     * tap opens it in a browser and a long press copies it.
     */
    private TextView website_txt;
    /**
     * Opens the products list; unlike the other list links it is a layout rather than a text view.
     */
    private RelativeLayout shopping_cart_btn;
    /**
     * One horizontal row per section. Each row gets its own layout manager in onCreateView and
     * receives an adapter only when its fill step has entries for it.
     */
    private RecyclerView novedadesRecyclerView;
    private RecyclerView eventosRecyclerView;
    private RecyclerView galleryRecyclerView;
    private RecyclerView ourTeamRecyclerView;
    private RecyclerView ourServicesRecyclerView;
    private RecyclerView dishesRecyclerView;
    private RecyclerView roomsRecyclerView;
    private RecyclerView vehiclesRecyclerView;
    private RecyclerView coursesRecyclerView;
    private RecyclerView casasRecyclerView;
    private RecyclerView departamentosRecyclerView;
    /**
     * See-more links for posts, events and gallery. Each fill method hides its link and shows it
     * again only when more than four entries arrived.
     */
    private TextView ver_novedades;
    private TextView ver_eventos;
    private TextView ver_gallery;
    /**
     * Item section cards, hidden at creation and revealed by fillItems when a reply puts at least
     * one item into the matching row.
     */
    private CardView card_view_products;
    private CardView card_view_services;
    private CardView card_view_menu;
    private CardView card_view_rooms;
    private CardView card_view_vehicles;
    private CardView card_view_courses;
    private CardView card_view_casas;
    private CardView card_view_departamentos;
    /**
     * Cards for posts, events, gallery, team and social links. All are hidden at creation and
     * revealed only by their own fill step.
     */
    private CardView card_novedades;
    private CardView card_eventos;
    private CardView card_gallery;
    private CardView card_team;
    private CardView card_social;
    /**
     * Header of the about card; fillBusiness switches its text to the about-me string when the
     * business type code is freelance.
     */
    private TextView about_us_txt;
    /**
     * Counters filled with the item and follower numbers of the business.
     */
    private TextView items_txt;
    private TextView followers_txt;
    /**
     * Wrapper of the contact rows (address, place, email, phone, share link, website), hidden
     * until fillBusiness has set their texts.
     */
    private LinearLayout info_wrapper;

    /**
     * Reads the stored login; only its _id and auth_token entries are used, both copied into
     * usuario.
     */
    SessionManager session;

    /**
     * Inflates the layout, loads the session user, binds every view, hides all sections behind the
     * progress indicator, wires the fixed listeners and then starts loading. The data source is
     * chosen last because fillBusiness can run synchronously from here and needs every view and
     * field assigned. The inflated view is returned in every case, including when no business
     * source is found.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_biz_information, container, false);

        activity = getActivity();
        // The cast assumes the application class is UNOMAS; that object's currentBiz field is how
        // the list links pass the business on.
        unomas = (UNOMAS) activity.getApplication();

        session = new SessionManager(activity.getApplicationContext());
        // Session details arrive as a string map keyed by _id and auth_token.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        // Both base strings are read once here, so every address built later uses the values
        // current at creation.
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        // Child manager, so the popups shown from the adapters are owned by this fragment.
        fm = getChildFragmentManager();

        // Each lookup is cast to the widget type the layout is expected to declare; a wrong id or
        // type fails here at creation rather than later inside a callback.
        mProgressView = view.findViewById(R.id.loading_progress);
        about_us_txt = (TextView) view.findViewById(R.id.about_us_txt);
        ver_novedades = (TextView) view.findViewById(R.id.ver_novedades);
        ver_eventos = (TextView) view.findViewById(R.id.ver_eventos);
        ver_gallery = (TextView) view.findViewById(R.id.ver_gallery);
        shopping_cart_btn = (RelativeLayout) view.findViewById(R.id.shopping_cart_btn);
        // The services link has the id ver_services but is held in the local ver_items; its
        // listener opens the list with type services.
        TextView ver_items = (TextView) view.findViewById(R.id.ver_services);
        TextView ver_menu = (TextView) view.findViewById(R.id.ver_menu);
        TextView ver_rooms = (TextView) view.findViewById(R.id.ver_rooms);
        TextView ver_vehicles = (TextView) view.findViewById(R.id.ver_vehicles);
        TextView ver_courses = (TextView) view.findViewById(R.id.ver_courses);
        TextView ver_casas = (TextView) view.findViewById(R.id.ver_casas);
        TextView ver_departamentos = (TextView) view.findViewById(R.id.ver_departamentos);
        stats_card = (CardView) view.findViewById(R.id.stats_card);
        about_us_card = (CardView) view.findViewById(R.id.about_us_card);
        card_view_services = (CardView) view.findViewById(R.id.card_view_services);
        card_view_products = (CardView) view.findViewById(R.id.card_view_products);
        card_view_menu = (CardView) view.findViewById(R.id.card_view_menu);
        card_view_rooms = (CardView) view.findViewById(R.id.card_view_rooms);
        card_view_vehicles = (CardView) view.findViewById(R.id.card_view_vehicles);
        card_view_courses = (CardView) view.findViewById(R.id.card_view_courses);
        card_view_casas = (CardView) view.findViewById(R.id.card_view_casas);
        card_view_departamentos = (CardView) view.findViewById(R.id.card_view_departamentos);
        card_novedades = (CardView) view.findViewById(R.id.card_novedades);
        card_eventos = (CardView) view.findViewById(R.id.card_eventos);
        card_gallery = (CardView) view.findViewById(R.id.card_gallery);
        card_team = (CardView) view.findViewById(R.id.card_team);
        card_social = (CardView) view.findViewById(R.id.card_social);
        items_txt = (TextView) view.findViewById(R.id.items_txt);
        followers_txt = (TextView) view.findViewById(R.id.followers_txt);
        info_wrapper = (LinearLayout) view.findViewById(R.id.info_wrapper);
        facebook_btn = (FloatingActionButton) view.findViewById(R.id.facebook_btn);
        twitter_btn = (FloatingActionButton) view.findViewById(R.id.twitter_btn);
        youtube_btn = (FloatingActionButton) view.findViewById(R.id.youtube_btn);
        instagram_btn = (FloatingActionButton) view.findViewById(R.id.instagram_btn);
        whatsapp_btn = (FloatingActionButton) view.findViewById(R.id.whatsapp_btn);
        about_us = (TextView) view.findViewById(R.id.about_us);
        _image = (ImageView) view.findViewById(R.id.image_view);
        address_txt = (TextView) view.findViewById(R.id.address_txt);
        country_city_txt = (TextView) view.findViewById(R.id.country_city_txt);
        email_txt = (TextView) view.findViewById(R.id.email_txt);
        phone_txt = (TextView) view.findViewById(R.id.phone_txt);
        share_txt = (TextView) view.findViewById(R.id.share_txt);
        website_txt = (TextView) view.findViewById(R.id.website_txt);
        country = (ImageView) view.findViewById(R.id.country);

        // Start state: only the progress indicator is visible. fillBusiness reveals the stats,
        // about, info and social cards, and each list callback reveals its own card, so a section
        // with no data never appears at all.
        mProgressView.setVisibility(View.VISIBLE);
        info_wrapper.setVisibility(View.GONE);
        stats_card.setVisibility(View.GONE);
        about_us_card.setVisibility(View.GONE);
        card_view_services.setVisibility(View.GONE);
        card_view_products.setVisibility(View.GONE);
        card_view_menu.setVisibility(View.GONE);
        card_view_rooms.setVisibility(View.GONE);
        card_view_vehicles.setVisibility(View.GONE);
        card_view_courses.setVisibility(View.GONE);
        card_view_casas.setVisibility(View.GONE);
        card_view_departamentos.setVisibility(View.GONE);
        card_novedades.setVisibility(View.GONE);
        card_eventos.setVisibility(View.GONE);
        card_gallery.setVisibility(View.GONE);
        card_team.setVisibility(View.GONE);
        card_social.setVisibility(View.GONE);

        // Opens the full posts list; no extra is attached, so this intent carries no business id.
        ver_novedades.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity.getApplicationContext(), ListNovedadesActivity.class);
                startActivity(intent);
            }
        });

        // Opens the full events list, likewise without extras.
        ver_eventos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity.getApplicationContext(), ListEventsActivity.class);
                startActivity(intent);
            }
        });

        // Opens the full gallery list, likewise without extras.
        ver_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity.getApplicationContext(), ListGalleryActivity.class);
                startActivity(intent);
            }
        });

        // The business is handed over through the application object, not the intent, so
        // currentBiz has to be written before startActivity. The intent only carries the type
        // extra, here products.
        shopping_cart_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unomas.currentBiz = biz;
                Intent intent = new Intent(activity.getApplicationContext(), ListItemsActivity.class);
                intent.putExtra("type", "products");
                startActivity(intent);
            }
        });

        // Same hand-over as the cart button, with type services.
        ver_items.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unomas.currentBiz = biz;
                Intent intent = new Intent(activity.getApplicationContext(), ListItemsActivity.class);
                intent.putExtra("type", "services");
                startActivity(intent);
            }
        });

        // Same hand-over with type menu. Every list link copies the biz field at click time, so it
        // passes whichever Business fillBusiness stored last, or the empty initial one if loading
        // has not finished.
        ver_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unomas.currentBiz = biz;
                Intent intent = new Intent(activity.getApplicationContext(), ListItemsActivity.class);
                intent.putExtra("type", "menu");
                startActivity(intent);
            }
        });

        // Same hand-over with type rooms.
        ver_rooms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unomas.currentBiz = biz;
                Intent intent = new Intent(activity.getApplicationContext(), ListItemsActivity.class);
                intent.putExtra("type", "rooms");
                startActivity(intent);
            }
        });

        // Same hand-over with type vehicles.
        ver_vehicles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unomas.currentBiz = biz;
                Intent intent = new Intent(activity.getApplicationContext(), ListItemsActivity.class);
                intent.putExtra("type", "vehicles");
                startActivity(intent);
            }
        });

        // Same hand-over with type courses.
        ver_courses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unomas.currentBiz = biz;
                Intent intent = new Intent(activity.getApplicationContext(), ListItemsActivity.class);
                intent.putExtra("type", "courses");
                startActivity(intent);
            }
        });

        // Same hand-over with type casas.
        ver_casas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unomas.currentBiz = biz;
                Intent intent = new Intent(activity.getApplicationContext(), ListItemsActivity.class);
                intent.putExtra("type", "casas");
                startActivity(intent);
            }
        });

        // Same hand-over with type departamentos.
        ver_departamentos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unomas.currentBiz = biz;
                Intent intent = new Intent(activity.getApplicationContext(), ListItemsActivity.class);
                intent.putExtra("type", "departamentos");
                startActivity(intent);
            }
        });

        card_view_services.setVisibility(View.GONE);
        card_view_products.setVisibility(View.GONE);
        card_view_menu.setVisibility(View.GONE);
        card_view_rooms.setVisibility(View.GONE);
        card_view_vehicles.setVisibility(View.GONE);
        card_view_courses.setVisibility(View.GONE);
        card_view_casas.setVisibility(View.GONE);
        card_view_departamentos.setVisibility(View.GONE);

        // RECYCLER VIEWS
        novedadesRecyclerView = (RecyclerView) view.findViewById(R.id.novedades_recycler_view);
        // Every row gets its own LinearLayoutManager because a RecyclerView refuses a layout
        // manager that is already attached to another one; every row is set to scroll
        // horizontally.
        LinearLayoutManager novedadesLayoutManager = new LinearLayoutManager(activity);
        novedadesLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        novedadesRecyclerView.setLayoutManager(novedadesLayoutManager);

        eventosRecyclerView = (RecyclerView) view.findViewById(R.id.eventos_recycler_view);
        LinearLayoutManager eventosLayoutManager = new LinearLayoutManager(activity);
        eventosLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        eventosRecyclerView.setLayoutManager(eventosLayoutManager);

        galleryRecyclerView = (RecyclerView) view.findViewById(R.id.gallery_recycler_view);
        LinearLayoutManager galleryLayoutManager = new LinearLayoutManager(activity);
        galleryLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        galleryRecyclerView.setLayoutManager(galleryLayoutManager);

        ourTeamRecyclerView = (RecyclerView) view.findViewById(R.id.our_team_recycler_view);
        LinearLayoutManager ourTeamLayoutManager = new LinearLayoutManager(activity);
        ourTeamLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        ourTeamRecyclerView.setLayoutManager(ourTeamLayoutManager);

        ourServicesRecyclerView = (RecyclerView) view.findViewById(R.id.our_services_recycler_view);
        LinearLayoutManager ourServicesLayoutManager = new LinearLayoutManager(activity);
        ourServicesLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        ourServicesRecyclerView.setLayoutManager(ourServicesLayoutManager);

        dishesRecyclerView = (RecyclerView) view.findViewById(R.id.menu_recycler_view);
        LinearLayoutManager dishesLayoutManager = new LinearLayoutManager(activity);
        dishesLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        dishesRecyclerView.setLayoutManager(dishesLayoutManager);

        roomsRecyclerView = (RecyclerView) view.findViewById(R.id.rooms_recycler_view);
        LinearLayoutManager roomsLayoutManager = new LinearLayoutManager(activity);
        roomsLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        roomsRecyclerView.setLayoutManager(roomsLayoutManager);

        vehiclesRecyclerView = (RecyclerView) view.findViewById(R.id.vehicles_recycler_view);
        LinearLayoutManager vehiclesLayoutManager = new LinearLayoutManager(activity);
        vehiclesLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        vehiclesRecyclerView.setLayoutManager(vehiclesLayoutManager);

        coursesRecyclerView = (RecyclerView) view.findViewById(R.id.courses_recycler_view);
        LinearLayoutManager coursesLayoutManager = new LinearLayoutManager(activity);
        coursesLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        coursesRecyclerView.setLayoutManager(coursesLayoutManager);

        casasRecyclerView = (RecyclerView) view.findViewById(R.id.casas_recycler_view);
        LinearLayoutManager casasLayoutManager = new LinearLayoutManager(activity);
        casasLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        casasRecyclerView.setLayoutManager(casasLayoutManager);

        departamentosRecyclerView = (RecyclerView) view.findViewById(R.id.departamentos_recycler_view);
        LinearLayoutManager departamentosLayoutManager = new LinearLayoutManager(activity);
        departamentosLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        departamentosRecyclerView.setLayoutManager(departamentosLayoutManager);

        // Opens an email composer through a mailto address with ACTION_SENDTO, which reaches only
        // apps that handle mailto. When none is installed, startActivity throws
        // ActivityNotFoundException and a toast is shown instead.
        email_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is read from biz at click time, so a tap before loading completes
                // uses the empty initial Business.
                String uri = "mailto:" + biz.getEmail();
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(uri));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed. Like the email handler, a missing dialer ends in the not-found toast.
        phone_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + biz.getPhone()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Source order: a Business already held by the activity is used directly. Otherwise a
        // biz_id extra starts the profile and follow requests together. Otherwise a biz_account
        // extra is first resolved to an id by getBizId. With none of the three, nothing is
        // requested and the progress indicator stays visible. The first path does not call
        // loadFollow.
        if (((BusinessProfileActivity) activity).biz != null) {
            fillBusiness(((BusinessProfileActivity) activity).biz);
        } else {
            if (activity.getIntent().hasExtra("biz_id")) {
                String biz_id = activity.getIntent().getStringExtra("biz_id");
                loadBusiness(biz_id);
                loadFollow(biz_id);
            } else if (activity.getIntent().hasExtra("biz_account")) {
                String biz_account = activity.getIntent().getStringExtra("biz_account");
                getBizId(biz_account);
            }
        }

        return view;
    }

    /**
     * Cancellation matches requests by the tag each one sets with setTag(this), so a request added
     * to this fragment later needs the same tag to be cancelled here.
     */
    @Override
    public void onDestroy() {
        // This screen's pending requests are cancelled, so no reply reaches the closed fragment.
        HelperUtil.getRequestQueue(getContext()).cancelAll(this);
        super.onDestroy();
    }

    /**
     * Resolves an account name to a business id. It POSTs to business/load/ followed by the
     * account, reads the id inside the returned biz object, and starts loadBusiness and loadFollow
     * with that id. A non-OK status shows the server's error text; bad JSON or a network failure
     * shows the generic connection error.
     */
    private void getBizId(final String account) {
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        // The account name goes straight into the path; the id found in the reply is what the
        // other endpoints need.
        String URL = host + "business/load/" + account;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject response_obj = new JSONObject(response);
                            // Each top-level value is read with getString, which turns numbers and
                            // booleans into text and nested objects or arrays into their JSON
                            // text. A JSON null becomes the four-letter text null. Nested parts
                            // are parsed again later from that text with new JSONObject or new
                            // JSONArray. Every loader in this class follows the same pattern.
                            Iterator<String> keys = response_obj.keys();
                            Map<String, String> params = new HashMap<String, String>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String value = response_obj.getString(key);
                                params.put(key, value);
                            }

                            // A response without a "status" key is handled as a failure.
                            if ("OK".equals(params.get("status"))) {
                                // The biz value is JSON text produced by the flattening above, so
                                // it is parsed again to reach its id.
                                JSONObject biz_obj = new JSONObject(params.get("biz"));
                                Iterator<String> biz_keys = biz_obj.keys();
                                Map<String, String> biz_params = new HashMap<String, String>();
                                while (biz_keys.hasNext()) {
                                    String key = biz_keys.next();
                                    String value = biz_obj.getString(key);
                                    biz_params.put(key, value);
                                }

                                // Profile and follow state are requested side by side; their
                                // replies can arrive in either order, and each handles its own
                                // views.
                                loadBusiness(biz_params.get("id"));
                                loadFollow(biz_params.get("id"));
                            } else {
                                // On a non-OK status the toast shows whatever the server sent
                                // under error.
                                Toast.makeText(activity, params.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON reaches the user only as the generic connection
                            // error; the stack trace goes to the log.
                            e.printStackTrace();
                            Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Volley reports failed connections and non-success HTTP codes here; both show
                    // the same connection error, and nothing is tried again.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }) {
            // The token travels as a form field in the POST body, which Volley builds from the map
            // returned here.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };

        // Zero initial timeout, zero retries and no backoff: Volley makes a single attempt, so the
        // POST is never sent twice. All requests in this class use this policy.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
        // The tag is what onDestroy cancels by.
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);

    }

    /**
     * Asks whether the session user follows this business and forwards the answer to the
     * activity's toggleFollow. The reply is read only on an OK status. Any other status is ignored
     * silently, while bad JSON or a network error shows the connection error.
     */
    public void loadFollow(String biz_id) {
        String URL = host + "followers/follow";

        Log.e("URL", URL);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject response_obj = new JSONObject(response);
                            Iterator<String> keys = response_obj.keys();
                            Map<String, String> params = new HashMap<String, String>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String value = response_obj.getString(key);
                                params.put(key, value);
                            }

                            if ("OK".equals(params.get("status"))) {
                                // Boolean.parseBoolean is true only for the text true in any
                                // letter case. For example, true gives a followed state, while 1,
                                // yes or a missing value all give not followed.
                                if (Boolean.parseBoolean(params.get("following"))) {
                                    ((BusinessProfileActivity) activity).toggleFollow(true);
                                } else {
                                    ((BusinessProfileActivity) activity).toggleFollow(false);
                                }
                            }
                        } catch (JSONException e) {
                            // Only a parsing failure reaches the user here; no stack trace is
                            // printed on this path.
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }) {

            // ref_id carries the business id and type is fixed to biz; the token identifies the
            // session user.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", biz_id);
                params.put("type", "biz");
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }


    /**
     * Fetches the full profile from business/profile/ plus the id and copies it into the biz
     * field. Country, province, city and business type are read as nested objects, along with
     * contact and social fields, numbers and flags, and the employee list. fillBusiness runs only
     * after every field has been parsed. A non-OK status shows the server's error text, and a
     * parsing or network failure shows the connection error.
     */
    public void loadBusiness(String biz_id) {
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        String URL = host + "business/profile/" + biz_id;
        Log.e("URL", URL);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject response_obj = new JSONObject(response);
                            Iterator<String> keys = response_obj.keys();
                            Map<String, String> params = new HashMap<String, String>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String value = response_obj.getString(key);
                                params.put(key, value);
                            }

                            // Only an OK status leads to parsing; anything else, including a
                            // missing status, goes to the error toast.
                            if ("OK".equals(params.get("status"))) {
                                JSONObject biz_obj = new JSONObject(params.get("biz"));
                                Iterator<String> biz_keys = biz_obj.keys();
                                Map<String, String> biz_params = new HashMap<String, String>();
                                while (biz_keys.hasNext()) {
                                    String key = biz_keys.next();
                                    String value = biz_obj.getString(key);
                                    biz_params.put(key, value);
                                }

                                // Fields are written into the existing biz object as they are
                                // parsed. A parsing exception part way through therefore leaves
                                // biz partly updated, and fillBusiness is not reached.
                                biz.setId(biz_params.get("id"));

                                // Country, province, city and business type arrive as JSON text
                                // after flattening and are each parsed again into their own string
                                // map.
                                JSONObject country_obj = new JSONObject(biz_params.get("country"));
                                Iterator<String> country_keys = country_obj.keys();
                                Map<String, String> country_params = new HashMap<String, String>();
                                while (country_keys.hasNext()) {
                                    String key = country_keys.next();
                                    String value = country_obj.getString(key);
                                    country_params.put(key, value);
                                }

                                // Fresh Country, Province, City and BusinessType objects are built
                                // on every load and replace the previous ones on biz.
                                Country country = new Country();
                                country.setId(country_params.get("id"));
                                country.setName(country_params.get("name"));
                                country.setCode(country_params.get("code"));
                                country.setExt(country_params.get("ext"));
                                biz.setCountry(country);

                                JSONObject province_obj = new JSONObject(biz_params.get("province"));
                                Iterator<String> province_keys = province_obj.keys();
                                Map<String, String> province_params = new HashMap<String, String>();
                                while (province_keys.hasNext()) {
                                    String key = province_keys.next();
                                    String value = province_obj.getString(key);
                                    province_params.put(key, value);
                                }

                                Province province = new Province();
                                province.setId(province_params.get("id"));
                                province.setName(province_params.get("name"));
                                biz.setProvince(province);

                                JSONObject city_obj = new JSONObject(biz_params.get("city"));
                                Iterator<String> city_keys = city_obj.keys();
                                Map<String, String> city_params = new HashMap<String, String>();
                                while (city_keys.hasNext()) {
                                    String key = city_keys.next();
                                    String value = city_obj.getString(key);
                                    city_params.put(key, value);
                                }

                                City city = new City();
                                city.setId(city_params.get("id"));
                                city.setName(city_params.get("name"));
                                biz.setCity(city);

                                JSONObject biz_type_obj = new JSONObject(biz_params.get("business_type"));
                                Iterator<String> biz_type_keys = biz_type_obj.keys();
                                Map<String, String> biz_type_params = new HashMap<String, String>();
                                while (biz_type_keys.hasNext()) {
                                    String key = biz_type_keys.next();
                                    String value = biz_type_obj.getString(key);
                                    biz_type_params.put(key, value);
                                }

                                // The type code read here drives the freelance cases later: the
                                // about-me label, the about dialog title and the skipped events
                                // request.
                                BusinessType businessType = new BusinessType();
                                businessType.setId(biz_type_params.get("id"));
                                businessType.setCode(biz_type_params.get("code"));
                                businessType.setName(biz_type_params.get("name"));
                                // The price is converted from its text form; for example 12.50
                                // becomes 12.5.
                                businessType.setPrice(Double.parseDouble(biz_type_params.get("price")));
                                biz.setBusinessType(businessType);

                                // Logo and image are stored as the file names the server sends,
                                // without any prefix.
                                biz.setLogo(biz_params.get("logo"));
                                biz.setImage(biz_params.get("image"));

                                biz.setName(biz_params.get("name"));
                                biz.setActivity(biz_params.get("activity"));
                                biz.setDescription(biz_params.get("description"));
                                biz.setRuc(biz_params.get("ruc"));
                                biz.setAccount(biz_params.get("account"));
                                biz.setAddress(biz_params.get("address"));
                                biz.setEmail(biz_params.get("email"));
                                biz.setPhone(biz_params.get("phone"));
                                biz.setWebsite(biz_params.get("website"));

                                biz.setFacebook(biz_params.get("facebook"));
                                biz.setTwitter(biz_params.get("twitter"));
                                biz.setYoutube(biz_params.get("youtube"));
                                biz.setGooglePlus(biz_params.get("google_plus"));
                                biz.setInstagram(biz_params.get("instagram"));
                                biz.setWhatsapp(biz_params.get("whatsapp"));

                                // Coordinates are converted from their text form to doubles.
                                biz.setLat(Double.parseDouble(biz_params.get("lat")));
                                biz.setLng(Double.parseDouble(biz_params.get("lng")));
                                biz.setMoneda(biz_params.get("moneda"));
                                biz.setCurrency(biz_params.get("currency"));
                                // These flags are true only for the exact text 1. For example, 1
                                // gives true, while 0, true or an empty value give false.
                                biz.setHomeDelivery(biz_params.get("home_delivery").equals("1"));

                                biz.setTakesCc(biz_params.get("takes_cc").equals("1"));
                                biz.setVerified(biz_params.get("verified").equals("1"));
                                // Rank is optional: when the key is missing it is left unset, and
                                // a value that does not parse as a number is logged and skipped
                                // without failing the load.
                                if(biz_params.get("rank")!=null) {
                                    try {
                                        biz.setRank(Double.parseDouble(biz_params.get("rank")));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                biz.setFollowers((int) Utils.toDouble(biz_params.get("followers")));
                                biz.setItems(Integer.parseInt(biz_params.get("items")));
                                biz.setAboutUs(biz_params.get("about_us"));
                                biz.setAboutImage(biz_params.get("about_image"));
                                biz.setCostoLocal(Double.parseDouble(biz_params.get("costo_local")));
                                biz.setCostoInterprovincial(Double.parseDouble(biz_params.get("costo_interprovincial")));
                                // Unlike the 1-based flags above, is_winner is read with
                                // Boolean.parseBoolean, so only the text true gives true.
                                biz.setWinner(Boolean.parseBoolean(biz_params.get("is_winner")));

                                // Each element of the employees array becomes one Employee. Its
                                // keys are flattened the same way as the top level.
                                ArrayList<Employee> employees = new ArrayList<Employee>();
                                JSONArray employees_array = new JSONArray(biz_params.get("employees"));
                                for (int i = 0; i < employees_array.length(); i++) {
                                    JSONObject current_obj = employees_array.getJSONObject(i);
                                    Iterator<String> employee_keys = current_obj.keys();
                                    Map<String, String> employee_params = new HashMap<String, String>();

                                    while (employee_keys.hasNext()) {
                                        String key = employee_keys.next();
                                        String value = current_obj.getString(key);
                                        employee_params.put(key, value);
                                    }

                                    Employee employee = new Employee();

                                    // Each employee gets its own User with a Profile that holds
                                    // only the avatar, which the team row uses when the employee
                                    // has no photo of their own.
                                    User user = new User();
                                    user.setId(employee_params.get("user_id"));
                                    user.setFirstName(employee_params.get("first_name"));
                                    user.setLastName(employee_params.get("last_name"));
                                    Profile profile = new Profile();
                                    profile.setAvatar(employee_params.get("avatar"));
                                    user.setProfile(profile);
                                    employee.setUser(user);

                                    // cargo is the text shown in the team row; photo takes
                                    // priority over the avatar whenever it is not empty.
                                    employee.setCargo(employee_params.get("cargo"));
                                    employee.setPhoto(employee_params.get("photo"));
                                    employees.add(employee);
                                }
                                biz.setEmployees(employees);

                                // Reached only when every field above parsed without an exception.
                                fillBusiness(biz);
                            } else {
                                Toast.makeText(activity, params.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                // only the parameter names are logged, never the token
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };

        // Same single-attempt policy and tag as every other request here.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Shows a loaded business. It hands the Business to the activity's fillData, hides the loader,
     * stores it in biz, and fills counters, about text and contact rows. It then sets the flag and
     * social buttons, starts the category, event, gallery and post requests, and fills the team
     * row. It runs either synchronously from onCreateView or from the loadBusiness callback. Every
     * later step reads the biz field, so the assignment has to come before them.
     */
    private void fillBusiness(Business current_biz) {
        ((BusinessProfileActivity) activity).fillData(current_biz);
        // Loading is over at this point, whichever path supplied the data.
        mProgressView.setVisibility(View.GONE);
        stats_card.setVisibility(View.VISIBLE);
        // biz is assigned before the secondary loads because they build their addresses from
        // biz.getId().
        biz = current_biz;

        // Counters are shown as plain decimal text, for example 42.
        items_txt.setText(String.valueOf(biz.getItems()));
        followers_txt.setText(String.valueOf(biz.getFollowers()));

        // Freelance businesses get the about-me header; every other type keeps the layout's
        // default text.
        if (biz.getBusinessType().getCode().equals("freelance")) {
            about_us_txt.setText(getResources().getString(R.string.about_me));
        }

        // Text longer than 300 characters is cut to its first 300 and followed by three dots. Only
        // then does a tap open the full text in showAboutBox. For example, 450 characters give 303
        // shown characters and a tappable view. An empty about text falls back to the description,
        // and if that is empty as well, to the activity field.
        String about_us_text = biz.getAboutUs();
        if (about_us_text.length() > 300) {
            about_us_text = about_us_text.substring(0, 300) + "...";
            about_us.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAboutBox();
                }
            });
        } else if (about_us_text.isEmpty()) {
            about_us_text = biz.getDescription();
        }

        if (about_us_text.isEmpty()) {
            about_us_text = biz.getActivity();
        }
        // The about text may contain HTML markup, which Html.fromHtml turns into styled text.
        about_us.setText(Html.fromHtml(about_us_text));

        about_us_card.setVisibility(View.VISIBLE);
        info_wrapper.setVisibility(View.VISIBLE);

        // Picasso shows a waiting icon while loading and the generic placeholder if loading fails.
        if (!biz.getAboutImage().isEmpty()) {
            _image.setVisibility(View.VISIBLE);
            Picasso.get().load(s3 + "/images/" + biz.getAboutImage())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.placeholder)
                    .into(_image);
        }

        address_txt.setText(biz.getAddress());
        // Shown as the city name, a spaced dash, then the country name.
        country_city_txt.setText(biz.getCity().getName() + " - " + biz.getCountry().getName());
        email_txt.setText(biz.getEmail());
        phone_txt.setText(biz.getPhone());

        // The share address is built from the business id. The same expression is rebuilt inside
        // both listeners below, so a change to it has to be made in all three places.
        share_txt.setText("https://shop.example/biz/" + biz.getId());
        share_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sharedLink = "https://shop.example/biz/" + biz.getId();
                // A plain-text send intent with a fixed subject and the link as text, offered
                // through a chooser so the user picks the app.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "SHOP.EXAMPLE");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedLink);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_via)));
            }
        });

        // Returning true consumes the long press, so the tap listener does not also run and open
        // the share sheet.
        share_txt.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String sharedLink = "https://shop.example/biz/" + biz.getId();
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", sharedLink);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // Without a website, the shown address is built from the account name as a subdomain;
        // otherwise the website text is shown as stored.
        if (biz.getWebsite().isEmpty()) {
            website_txt.setText("https://" + biz.getAccount() + ".shop.example");
        } else {
            website_txt.setText(biz.getWebsite());
        }

        website_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String bizUrl = "";
                if (biz.getWebsite().isEmpty()) {
                    bizUrl = "https://" + biz.getAccount() + ".shop.example";
                } else if (biz.getWebsite().contains("http")) {
                    bizUrl = biz.getWebsite();
                } else {
                    bizUrl = "http://" + biz.getWebsite();
                }

                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(bizUrl));
                startActivity(browserIntent);
            }
        });

        website_txt.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String sharedLink = "";

                if (biz.getWebsite().isEmpty()) {
                    sharedLink = "https://" + biz.getAccount() + ".shop.example";
                } else {
                    sharedLink = biz.getWebsite();
                }

                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", sharedLink);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();

                return true;
            }
        });


        // Maps the country code to a flag drawable by exact, case-sensitive comparison. Every
        // listed branch adds the same listener, which toasts the country name. A code missing from
        // the list leaves the view hidden.
        if (biz.getCountry().getCode().equals("EC")) {
            country.setImageDrawable(getResources().getDrawable(R.drawable.flag_ecuador));
            country.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(activity.getApplicationContext(), biz.getCountry().getName(), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (biz.getCountry().getCode().equals("CO")) {
            country.setImageDrawable(getResources().getDrawable(R.drawable.flag_colombia));
            country.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(activity.getApplicationContext(), biz.getCountry().getName(), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (biz.getCountry().getCode().equals("PE")) {
            country.setImageDrawable(getResources().getDrawable(R.drawable.flag_peru));
            country.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(activity.getApplicationContext(), biz.getCountry().getName(), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (biz.getCountry().getCode().equals("AR")) {
            country.setImageDrawable(getResources().getDrawable(R.drawable.flag_argentina));
            country.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(activity.getApplicationContext(), biz.getCountry().getName(), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (biz.getCountry().getCode().equals("CH")) {
            country.setImageDrawable(getResources().getDrawable(R.drawable.flag_chile));
            country.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(activity.getApplicationContext(), biz.getCountry().getName(), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (biz.getCountry().getCode().equals("US")) {
            country.setImageDrawable(getResources().getDrawable(R.drawable.flag_usa));
            country.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(activity.getApplicationContext(), biz.getCountry().getName(), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (biz.getCountry().getCode().equals("BR")) {
            country.setImageDrawable(getResources().getDrawable(R.drawable.flag_brasil));
            country.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(activity.getApplicationContext(), biz.getCountry().getName(), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (biz.getCountry().getCode().equals("BO")) {
            country.setImageDrawable(getResources().getDrawable(R.drawable.flag_bolivia));
            country.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(activity.getApplicationContext(), biz.getCountry().getName(), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (biz.getCountry().getCode().equals("PA")) {
            country.setImageDrawable(getResources().getDrawable(R.drawable.flag_panama));
            country.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(activity.getApplicationContext(), biz.getCountry().getName(), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (biz.getCountry().getCode().equals("ES")) {
            country.setImageDrawable(getResources().getDrawable(R.drawable.flag_espana));
            country.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(activity.getApplicationContext(), biz.getCountry().getName(), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (biz.getCountry().getCode().equals("UR")) {
            country.setImageDrawable(getResources().getDrawable(R.drawable.flag_uruguay));
            country.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(activity.getApplicationContext(), biz.getCountry().getName(), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (biz.getCountry().getCode().equals("PY")) {
            country.setImageDrawable(getResources().getDrawable(R.drawable.flag_paraguay));
            country.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(activity.getApplicationContext(), biz.getCountry().getName(), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (biz.getCountry().getCode().equals("MX")) {
            country.setImageDrawable(getResources().getDrawable(R.drawable.flag_mexico));
            country.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(activity.getApplicationContext(), biz.getCountry().getName(), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (biz.getCountry().getCode().equals("VE")) {
            country.setImageDrawable(getResources().getDrawable(R.drawable.flag_venezuela));
            country.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(activity.getApplicationContext(), biz.getCountry().getName(), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Unknown codes hide the flag entirely instead of showing a default image.
            country.setVisibility(View.GONE);
        }

        // The card is shown when any of the five links is given; empty or the text "null" counts
        // as missing, as in the per-button checks below.
        if (Utils.isEmptyField(biz.getFacebook()) && Utils.isEmptyField(biz.getTwitter()) && Utils.isEmptyField(biz.getYoutube()) && Utils.isEmptyField(biz.getInstagram()) && Utils.isEmptyField(biz.getWhatsapp())) {
            card_social.setVisibility(View.GONE);
        } else {
            card_social.setVisibility(View.VISIBLE);
        }

        // A link counts as missing when it is empty or the text null, the form a JSON null takes
        // after the getString flattening. Missing links hide their button; present ones get the
        // Business as tag and a click listener.
        if (biz.getFacebook().equals("") || biz.getFacebook().equals("null")) {
            facebook_btn.setVisibility(View.GONE);
        } else {
            facebook_btn.setTag(biz);
            facebook_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener reads the Business back from the tag; inside it, the local name
                    // biz shadows the fragment field.
                    Business biz = (Business) v.getTag();

                    String facebookUrl = biz.getFacebook();

                    // A value that starts with the network's base address, in either the https or
                    // http form with www, is opened as it is. Anything else is taken as a handle
                    // and appended to the https base address, so a handle such as mybiz opens that
                    // page.
                    if (!facebookUrl.startsWith("https://www.facebook.com/") && !facebookUrl.startsWith("http://www.facebook.com/")) {
                        facebookUrl = "https://www.facebook.com/" + biz.getFacebook();
                    }
                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                    startActivity(facebookIntent);
                }
            });
        }


        // Same rule as the Facebook button with the Twitter base address.
        if (biz.getTwitter().equals("") || biz.getTwitter().equals("null")) {
            twitter_btn.setVisibility(View.GONE);
        } else {
            twitter_btn.setTag(biz);
            twitter_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Business biz = (Business) v.getTag();

                    String twitterUrl = biz.getTwitter();

                    if (!twitterUrl.startsWith("https://www.twitter.com/") && !twitterUrl.startsWith("http://www.twitter.com/")) {
                        twitterUrl = "https://www.twitter.com/" + biz.getTwitter();
                    }
                    Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));
                    startActivity(twitterIntent);
                }
            });
        }

        // Same rule with the YouTube base address.
        if (biz.getYoutube().equals("") || biz.getYoutube().equals("null")) {
            youtube_btn.setVisibility(View.GONE);
        } else {


            youtube_btn.setTag(biz);
            youtube_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Business biz = (Business) v.getTag();

                    String youtubeUrl = biz.getYoutube();

                    if (!youtubeUrl.startsWith("https://www.youtube.com/") && !youtubeUrl.startsWith("http://www.youtube.com/")) {
                        youtubeUrl = "https://www.youtube.com/" + biz.getYoutube();
                    }
                    Intent youtubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUrl));
                    startActivity(youtubeIntent);
                }
            });
        }

        // Same rule with the Instagram base address.
        if (biz.getInstagram().equals("") || biz.getInstagram().equals("null")) {
            instagram_btn.setVisibility(View.GONE);
        } else {
            instagram_btn.setTag(biz);
            instagram_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Business biz = (Business) v.getTag();

                    String instagramUrl = biz.getInstagram();

                    if (!instagramUrl.startsWith("https://www.instagram.com/") && !instagramUrl.startsWith("http://www.instagram.com/")) {
                        instagramUrl = "https://www.instagram.com/" + biz.getInstagram();
                    }
                    Intent instagramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(instagramUrl));
                    startActivity(instagramIntent);
                }
            });

        }

        if (biz.getWhatsapp().equals("") || biz.getWhatsapp().equals("null")) {
            whatsapp_btn.setVisibility(View.GONE);
        } else {

            // The button is kept only when Utils.whatsappInstalledOrNot reports the com.whatsapp
            // package. Without it the button is hidden even though a number is stored.
            if (Utils.whatsappInstalledOrNot(activity, "com.whatsapp")) {
                whatsapp_btn.setTag(biz);
                whatsapp_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Business biz = (Business) v.getTag();
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The stored number is put into the send address as is, with an empty
                            // prefilled text.
                            intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + biz.getWhatsapp() + "&text="));
                            startActivity(intent);
                        } catch (Exception ex) {
                            // Any exception from the first startActivity falls back to the dialer
                            // with the same number.
                            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + biz.getWhatsapp()));
                            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(callIntent);
                        }
                    }
                });
            } else {
                whatsapp_btn.setVisibility(View.GONE);
            }
        }

        // The four requests run concurrently and their replies arrive in no fixed order. Each
        // reveals only its own card, so the order of these calls does not decide the order on
        // screen.
        loadCategories();
        loadEvents();
        loadGallery();
        loadNovedades();

        // The team row is filled synchronously from the employees already on the Business; no
        // request is needed for it.
        fillTeamList(biz.getEmployees());
    }

    /**
     * Shows the full about text in a light-themed dialog with a close button. The title is the
     * about-me string for freelance businesses and the about-us string otherwise. Only the
     * truncated case in fillBusiness opens it.
     */
    private void showAboutBox() {
        String title = getResources().getString(R.string.about_us);

        if (biz.getBusinessType().getCode().equals("freelance")) {
            title = getResources().getString(R.string.about_me);
        }


        new MaterialDialog.Builder(activity)
                .theme(Theme.LIGHT)
                .title(title)
                .content(Html.fromHtml(biz.getAboutUs()))
                .negativeText(getResources().getString(R.string.close))
                .show();
    }

    /**
     * Fetches the asset categories of the current business and passes their ids and names to
     * fillCategories. Its address needs biz.getId(), so it is only called after fillBusiness has
     * stored the business.
     */
    public void loadCategories() {
        String URL = host + "business/" + biz.getId() + "/asset_categories";
        Log.e("URL", URL);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject response_obj = new JSONObject(response);
                            Iterator<String> keys = response_obj.keys();
                            Map<String, String> params = new HashMap<String, String>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String value = response_obj.getString(key);
                                params.put(key, value);
                            }

                            if ("OK".equals(params.get("status"))) {
                                // Each array element yields one category with just its id and
                                // name.
                                ArrayList<AssetCategory> categoryList = new ArrayList<AssetCategory>();
                                JSONArray add_obj = new JSONArray(params.get("asset_categories"));
                                for (int i = 0; i < add_obj.length(); i++) {
                                    JSONObject current_add_obj = add_obj.getJSONObject(i);
                                    Iterator<String> current_add_keys = current_add_obj.keys();
                                    Map<String, String> current_add_params = new HashMap<String, String>();
                                    while (current_add_keys.hasNext()) {
                                        String key = current_add_keys.next();
                                        String value = current_add_obj.getString(key);
                                        current_add_params.put(key, value);
                                    }

                                    AssetCategory assetCategory = new AssetCategory();
                                    assetCategory.setId(current_add_params.get("id"));
                                    assetCategory.setName(current_add_params.get("name"));
                                    categoryList.add(assetCategory);
                                }

                                fillCategories(categoryList);
                            } else {
                                Toast.makeText(activity.getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Sends one loadItems request per category. For example, three categories start three
     * requests, and each reply calls fillItems separately with only that category's items. An
     * empty category list sends nothing.
     */
    public void fillCategories(ArrayList<AssetCategory> categoryList) {
        for (AssetCategory assetCategory : categoryList) {
            loadItems(assetCategory.getId());
        }
    }

    /**
     * Fetches the first page of items of one category of the current business and passes them to
     * fillItems. The category id is captured by getParams, and the endpoint path is the same for
     * every category.
     */
    public void loadItems(final String category_id) {
        String URL = host + "business/" + biz.getId() + "/items";

        Log.e("URL", URL);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject response_obj = new JSONObject(response);
                            Iterator<String> keys = response_obj.keys();
                            Map<String, String> params = new HashMap<String, String>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String value = response_obj.getString(key);
                                params.put(key, value);
                            }

                            if ("OK".equals(params.get("status"))) {
                                ArrayList<Item> itemsList = new ArrayList<Item>();
                                JSONArray add_obj = new JSONArray(params.get("items"));
                                for (int i = 0; i < add_obj.length(); i++) {
                                    JSONObject current_add_obj = add_obj.getJSONObject(i);
                                    Iterator<String> current_add_keys = current_add_obj.keys();
                                    Map<String, String> current_add_params = new HashMap<String, String>();
                                    while (current_add_keys.hasNext()) {
                                        String key = current_add_keys.next();
                                        String value = current_add_obj.getString(key);
                                        current_add_params.put(key, value);
                                    }


                                    Item item = new Item();
                                    item.setId(current_add_params.get("id"));

                                    // Each item carries its category as a nested object, parsed
                                    // again to get the id and name that fillItems sorts by.
                                    JSONObject category_obj = new JSONObject(current_add_params.get("category"));
                                    Iterator<String> category_keys = category_obj.keys();
                                    Map<String, String> category_params = new HashMap<String, String>();
                                    while (category_keys.hasNext()) {
                                        String key = category_keys.next();
                                        String value = category_obj.getString(key);
                                        category_params.put(key, value);
                                    }

                                    AssetCategory category = new AssetCategory();
                                    category.setId(category_params.get("id"));
                                    category.setName(category_params.get("name"));
                                    item.setCategory(category);

                                    // Only the product type name is kept; fillItems compares it
                                    // with SERVICIO to choose between the service rows and the
                                    // other rows.
                                    JSONObject product_type_obj = new JSONObject(current_add_params.get("product_type"));
                                    Iterator<String> product_type_keys = product_type_obj.keys();
                                    Map<String, String> product_type_params = new HashMap<String, String>();
                                    while (product_type_keys.hasNext()) {
                                        String key = product_type_keys.next();
                                        String value = product_type_obj.getString(key);
                                        product_type_params.put(key, value);
                                    }

                                    item.setProductType(product_type_params.get("name"));

                                    // The unit is kept as its own object with id and name.
                                    JSONObject unidad_obj = new JSONObject(current_add_params.get("unidad"));
                                    Iterator<String> unidad_keys = unidad_obj.keys();
                                    Map<String, String> unidad_params = new HashMap<String, String>();
                                    while (unidad_keys.hasNext()) {
                                        String key = unidad_keys.next();
                                        String value = unidad_obj.getString(key);
                                        unidad_params.put(key, value);
                                    }

                                    Unidad unidad = new Unidad();
                                    unidad.setId(unidad_params.get("id"));
                                    unidad.setName(unidad_params.get("name"));
                                    item.setUnidad(unidad);

                                    item.setCode(current_add_params.get("code"));
                                    item.setName(current_add_params.get("name"));
                                    item.setDescription(current_add_params.get("description"));
                                    item.setPdf(current_add_params.get("pdf"));
                                    // Cost, sale price and discount are converted from their text
                                    // form; tax is kept as text.
                                    item.setCosto(Double.parseDouble(current_add_params.get("costo")));
                                    item.setPrecioVenta(Double.parseDouble(current_add_params.get("precio_venta")));
                                    item.setDescuento(Double.parseDouble(current_add_params.get("descuento")));
                                    item.setTax(current_add_params.get("tax"));

                                    // Each image element is read with getString and parsed again.
                                    // An element that is an object gives its JSON text, and an
                                    // element that is JSON text gives the same text, so both forms
                                    // parse.
                                    JSONArray images_array = new JSONArray(current_add_params.get("images"));
                                    List<Image> images = new ArrayList<>();
                                    for (int j = 0; j < images_array.length(); j++) {
                                        JSONObject current_image_obj = new JSONObject(images_array.getString(j));
                                        Iterator<String> image_keys = current_image_obj.keys();
                                        Map<String, String> image_params = new HashMap<String, String>();

                                        while (image_keys.hasNext()) {
                                            String key = image_keys.next();
                                            String value = current_image_obj.getString(key);
                                            image_params.put(key, value);
                                        }

                                        Image image = new Image();
                                        // The image id is stored with setPub_id.
                                        image.setPub_id(image_params.get("id"));
                                        image.setFilename(image_params.get("filename"));
                                        images.add(image);
                                    }
                                    item.setImages(images);

                                    itemsList.add(item);
                                }

                                fillItems(itemsList);
                            } else {
                                Toast.makeText(activity.getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                // The first page only: ten items, skipping none, with an empty search, for the
                // category named by cat.
                params.put("limit", "10");
                params.put("skip", "0");
                params.put("search", "");
                params.put("cat", category_id);
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Sorts one reply's items into section rows and attaches adapters to the rows that received
     * any. An item whose product type is SERVICIO goes to rooms, vehicles or courses by category
     * name and otherwise to services. Any other item goes to menu, casas or departamentos by
     * category name and otherwise to no row. Names are compared exactly and case-sensitively, so a
     * service in a category named Cursos goes to services, not courses.
     */
    public void fillItems(ArrayList<Item> items) {
        // The products card appears as soon as a reply has any item, whichever rows those items
        // land in.
        if (items.size() > 0) {
            card_view_products.setVisibility(View.VISIBLE);
        }
        ArrayList<Item> ourServices = new ArrayList<Item>();
        ArrayList<Item> ourDishes = new ArrayList<Item>();
        ArrayList<Item> rooms = new ArrayList<Item>();
        ArrayList<Item> vehicles = new ArrayList<Item>();
        ArrayList<Item> courses = new ArrayList<Item>();
        ArrayList<Item> casas = new ArrayList<Item>();
        ArrayList<Item> departamentos = new ArrayList<Item>();

        for (Item item : items) {
            if (item.getProductType().equals("SERVICIO")) {
                // Several spellings of each category name are accepted for the same row; for
                // example, ROOMS and HABITACIONES both go to rooms.
                if (item.getCategory().getName().equals("HABITACIONES") || item.getCategory().getName().equals("ROOMS") || item.getCategory().getName().equals("QUARTOS")) {
                    rooms.add(item);
                } else if (item.getCategory().getName().equals("VEHÍCULOS") || item.getCategory().getName().equals("VEHICLES") || item.getCategory().getName().equals("VEICULOS")) {
                    vehicles.add(item);
                } else if (item.getCategory().getName().equals("CURSOS") || item.getCategory().getName().equals("COURSES")) {
                    courses.add(item);
                } else {
                    ourServices.add(item);
                }
            } else {
                // A non-service item in a category other than the listed ones is placed in no row.
                if (item.getCategory().getName().equals("MENÚ") || item.getCategory().getName().equals("MENU") || item.getCategory().getName().equals("PLATOS")) {
                    ourDishes.add(item);
                } else if (item.getCategory().getName().equals("CASAS") || item.getCategory().getName().equals("HOUSES")) {
                    casas.add(item);
                } else if (item.getCategory().getName().equals("DEPARTAMENTOS") || item.getCategory().getName().equals("DEPARTMENTS")) {
                    departamentos.add(item);
                }
            }
        }

        // A row is revealed and given a new adapter only when this reply put items into it.
        // setAdapter replaces any adapter the row already had, and a row shown by an earlier reply
        // is never hidden again.
        if (ourServices.size() > 0) {
            card_view_services.setVisibility(View.VISIBLE);
            ItemListAdapter ourServicesAdapter = new ItemListAdapter(activity, ourServices);
            ourServicesRecyclerView.setAdapter(ourServicesAdapter);
        }

        if (ourDishes.size() > 0) {
            card_view_menu.setVisibility(View.VISIBLE);
            ItemListAdapter dishesAdapter = new ItemListAdapter(activity, ourDishes);
            dishesRecyclerView.setAdapter(dishesAdapter);
        }

        if (rooms.size() > 0) {
            card_view_rooms.setVisibility(View.VISIBLE);
            ItemListAdapter roomsAdapter = new ItemListAdapter(activity, rooms);
            roomsRecyclerView.setAdapter(roomsAdapter);
        }

        if (vehicles.size() > 0) {
            card_view_vehicles.setVisibility(View.VISIBLE);
            ItemListAdapter vehiclesAdapter = new ItemListAdapter(activity, vehicles);
            vehiclesRecyclerView.setAdapter(vehiclesAdapter);
        }

        if (courses.size() > 0) {
            card_view_courses.setVisibility(View.VISIBLE);
            ItemListAdapter coursesAdapter = new ItemListAdapter(activity, courses);
            coursesRecyclerView.setAdapter(coursesAdapter);
        }

        if (casas.size() > 0) {
            card_view_casas.setVisibility(View.VISIBLE);
            ItemListAdapter casasAdapter = new ItemListAdapter(activity, casas);
            casasRecyclerView.setAdapter(casasAdapter);
        }

        if (departamentos.size() > 0) {
            card_view_departamentos.setVisibility(View.VISIBLE);
            ItemListAdapter departamentosAdapter = new ItemListAdapter(activity, departamentos);
            departamentosRecyclerView.setAdapter(departamentosAdapter);
        }
    }

    /**
     * Fetches up to twenty events of the current business and passes them to fillEvents. Freelance
     * businesses send no request at all, so their events card stays hidden.
     */
    public void loadEvents() {
        if (!biz.getBusinessType().getCode().equals("freelance")) {
            String URL = host + "business/" + biz.getId() + "/events";

            Log.e("URL", URL);

            RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject response_obj = new JSONObject(response);
                                Iterator<String> keys = response_obj.keys();
                                Map<String, String> params = new HashMap<String, String>();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    String value = response_obj.getString(key);
                                    params.put(key, value);
                                }

                                if ("OK".equals(params.get("status"))) {
                                    ArrayList<BizEvent> eventList = new ArrayList<BizEvent>();
                                    JSONArray add_obj = new JSONArray(params.get("events"));
                                    for (int i = 0; i < add_obj.length(); i++) {
                                        JSONObject current_add_obj = add_obj.getJSONObject(i);
                                        Iterator<String> current_add_keys = current_add_obj.keys();
                                        Map<String, String> current_add_params = new HashMap<String, String>();
                                        while (current_add_keys.hasNext()) {
                                            String key = current_add_keys.next();
                                            String value = current_add_obj.getString(key);
                                            current_add_params.put(key, value);
                                        }

                                        BizEvent bizEvent = new BizEvent();
                                        bizEvent.setId(current_add_params.get("id"));
                                        bizEvent.setTitle(current_add_params.get("title"));
                                        bizEvent.setDescription(current_add_params.get("description"));
                                        bizEvent.setPhoto(current_add_params.get("photo"));
                                        // The date is kept as the text the server sends.
                                        bizEvent.setFecha(current_add_params.get("fecha"));

                                        eventList.add(bizEvent);
                                    }

                                    fillEvents(eventList);
                                } else {
                                    Toast.makeText(activity.getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    // Events ask for twenty entries, while items, gallery and posts ask for ten.
                    params.put("limit", "20");
                    params.put("skip", "0");
                    params.put("search", "");
                    return params;
                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
            stringRequest.setTag(this);
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Shows the events row when the list is not empty. The see-more link is hidden and shown again
     * only for more than four entries, so five events show the link and four do not. An empty list
     * changes nothing.
     */
    public void fillEvents(ArrayList<BizEvent> eventList) {
        if (eventList.size() > 0) {
            ver_eventos.setVisibility(View.GONE);
            card_eventos.setVisibility(View.VISIBLE);
            EventListAdapter eventosAdapter = new EventListAdapter(activity, eventList);
            eventosRecyclerView.setAdapter(eventosAdapter);

            if (eventList.size() > 4) {
                ver_eventos.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fetches the first ten gallery photos of the current business and passes them to fillGallery;
     * each entry keeps only its id and file name.
     */
    public void loadGallery() {
        String URL = host + "business/" + biz.getId() + "/gallery";

        Log.e("URL", URL);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject response_obj = new JSONObject(response);
                            Iterator<String> keys = response_obj.keys();
                            Map<String, String> params = new HashMap<String, String>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String value = response_obj.getString(key);
                                params.put(key, value);
                            }

                            if ("OK".equals(params.get("status"))) {
                                ArrayList<BizGallery> galleryList = new ArrayList<BizGallery>();
                                JSONArray add_obj = new JSONArray(params.get("gallery"));
                                for (int i = 0; i < add_obj.length(); i++) {
                                    JSONObject current_add_obj = add_obj.getJSONObject(i);
                                    Iterator<String> current_add_keys = current_add_obj.keys();
                                    Map<String, String> current_add_params = new HashMap<String, String>();
                                    while (current_add_keys.hasNext()) {
                                        String key = current_add_keys.next();
                                        String value = current_add_obj.getString(key);
                                        current_add_params.put(key, value);
                                    }

                                    BizGallery bizGallery = new BizGallery();
                                    bizGallery.setId(current_add_params.get("id"));
                                    bizGallery.setFilename(current_add_params.get("filename"));
                                    galleryList.add(bizGallery);
                                }

                                fillGallery(galleryList);
                            } else {
                                Toast.makeText(activity.getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("limit", "10");
                params.put("skip", "0");
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Same rule as events: a non-empty list reveals the card, and the see-more link shows only for
     * more than four photos.
     */
    public void fillGallery(ArrayList<BizGallery> galleryList) {
        if (galleryList.size() > 0) {
            ver_gallery.setVisibility(View.GONE);
            card_gallery.setVisibility(View.VISIBLE);
            GalleryListAdapter galleryAdapter = new GalleryListAdapter(activity, galleryList);
            galleryRecyclerView.setAdapter(galleryAdapter);

            if (galleryList.size() > 4) {
                ver_gallery.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fetches the first ten posts of the current business. It reads the fields every post has,
     * plus the fields its type needs, and passes the list to fillPostsList.
     */
    public void loadNovedades() {
        String URL = host + "business/" + biz.getId() + "/posts";

        Log.e("URL", URL);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject response_obj = new JSONObject(response);
                            Iterator<String> keys = response_obj.keys();
                            Map<String, String> params = new HashMap<String, String>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String value = response_obj.getString(key);
                                params.put(key, value);
                            }

                            if ("OK".equals(params.get("status"))) {
                                ArrayList<Post> postList = new ArrayList<Post>();
                                JSONArray add_obj = new JSONArray(params.get("posts"));
                                for (int i = 0; i < add_obj.length(); i++) {
                                    JSONObject current_add_obj = add_obj.getJSONObject(i);
                                    Iterator<String> current_add_keys = current_add_obj.keys();
                                    Map<String, String> current_add_params = new HashMap<String, String>();
                                    while (current_add_keys.hasNext()) {
                                        String key = current_add_keys.next();
                                        String value = current_add_obj.getString(key);
                                        current_add_params.put(key, value);
                                    }

                                    Post post = new Post();
                                    post.setId(current_add_params.get("id"));
                                    post.setType(current_add_params.get("type"));
                                    post.setTitle(current_add_params.get("title"));
                                    post.setSlug(current_add_params.get("slug"));
                                    // The server's content field becomes the post description.
                                    post.setDescription(current_add_params.get("content"));

                                    // Extra fields per type. image keeps one photo; slider keeps
                                    // the file name of every slide. quote keeps text and author;
                                    // youtube keeps its id; vimeo keeps id and preview image;
                                    // audio keeps its audio field. Any other type keeps only the
                                    // common fields.
                                    if (post.getType().equals("image")) {
                                        post.setPhoto(current_add_params.get("image"));
                                    } else if (post.getType().equals("slider")) {
                                        JSONArray slides_array = new JSONArray(current_add_params.get("slides"));
                                        ArrayList<Photo> photos = new ArrayList<>();

                                        for (int j = 0; j < slides_array.length(); j++) {
                                            // Slides are read as text and parsed again, the same
                                            // way item images are.
                                            JSONObject current_slide_obj = new JSONObject(slides_array.getString(j));
                                            Iterator<String> slide_keys = current_slide_obj.keys();
                                            Map<String, String> slide_params = new HashMap<String, String>();

                                            while (slide_keys.hasNext()) {
                                                String key = slide_keys.next();
                                                String value = current_slide_obj.getString(key);
                                                slide_params.put(key, value);
                                            }

                                            Photo photo = new Photo();
                                            photo.setFilename(slide_params.get("filename"));
                                            photos.add(photo);
                                        }
                                        post.setPhotos(photos);
                                    } else if (post.getType().equals("quote")) {
                                        Quote quote = new Quote();
                                        quote.setText(current_add_params.get("quote_text"));
                                        quote.setAuthor(current_add_params.get("quote_author"));
                                        post.setQuote(quote);
                                    } else if (post.getType().equals("youtube")) {
                                        post.setYoutubeId(current_add_params.get("youtube_id"));
                                    } else if (post.getType().equals("vimeo")) {
                                        post.setVimeoId(current_add_params.get("vimeo_id"));
                                        post.setVimeoImage(current_add_params.get("vimeo_image"));
                                    } else if (post.getType().equals("audio")) {
                                        post.setAudio(current_add_params.get("audio"));
                                    }

                                    // The creation time is kept as the text the server sends.
                                    post.setCreatedAt(current_add_params.get("created_at"));

                                    postList.add(post);
                                }

                                fillPostsList(postList);
                            } else {
                                Toast.makeText(activity.getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("limit", "10");
                params.put("skip", "0");
                params.put("search", "");
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Same reveal rule as events and gallery: a non-empty list shows the posts card, and the
     * see-more link appears only for more than four posts.
     */
    public void fillPostsList(ArrayList<Post> postList) {

        if (postList.size() > 0) {
            ver_novedades.setVisibility(View.GONE);
            card_novedades.setVisibility(View.VISIBLE);
            PostListAdapter postListAdapter = new PostListAdapter(activity, postList);
            novedadesRecyclerView.setAdapter(postListAdapter);

            if (postList.size() > 4) {
                ver_novedades.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reveals the team card and attaches the adapter only when the business has at least one
     * employee.
     */
    public void fillTeamList(ArrayList<Employee> teamList) {
        if (teamList.size() > 0) {
            card_team.setVisibility(View.VISIBLE);
            TeamListAdapter teamListAdapter = new TeamListAdapter(activity, teamList);
            ourTeamRecyclerView.setAdapter(teamListAdapter);
        }
    }

    /**
     * Gallery row adapter; each cell shows one photo from s3 plus /photos/, and a tap opens it
     * full-screen.
     */
    public class GalleryListAdapter extends RecyclerView.Adapter<GalleryListAdapter.GalleryViewHolder> {
        private Context mContext;
        private ArrayList<BizGallery> mListData;

        public class GalleryViewHolder extends RecyclerView.ViewHolder {
            private Context mContext;

            /**
             * ButterKnife fills this field in the holder constructor; it has to stay non-private
             * for ButterKnife to assign it.
             */
            @BindView(R.id.image)
            RoundedImageView mPictureImageView;

            public GalleryViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                mContext = itemView.getContext();
            }

            /**
             * Loads the photo with a waiting icon and an error placeholder. The entry is stored in
             * the view tag, which each bind overwrites, so a recycled cell always opens the entry
             * it currently shows.
             */
            public void bind(BizGallery bizGallery) {
                String image_url = s3 + "/photos/" + bizGallery.getFilename();

                Picasso.get().load(image_url)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.placeholder)
                        .into(mPictureImageView);

                mPictureImageView.setTag(bizGallery);

                mPictureImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BizGallery bizGallery = (BizGallery) v.getTag();

                        // The viewer receives a one-element array starting at position 0, so it
                        // shows only the tapped photo, not the whole gallery.
                        String[] list = {s3 + "/photos/" + bizGallery.getFilename()};

                        new ImageViewer.Builder<>(activity, list)
                                .setStartPosition(0)
                                .show();
                    }
                });
            }
        }

        /**
         * The adapter keeps the caller's list itself, and getItemCount reads its size.
         */
        public GalleryListAdapter(Context context, ArrayList<BizGallery> list) {
            mContext = context;
            mListData = list;
        }

        @Override
        public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_picture, parent, false);
            return new GalleryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(GalleryViewHolder holder, int position) {
            holder.bind(mListData.get(position));
        }

        @Override
        public int getItemCount() {
            return mListData.size();
        }
    }

    /**
     * Event row adapter; each cell shows the title and photo of an event, and a tap opens the
     * event popup.
     */
    public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.EventViewHolder> {
        private Context mContext;
        private ArrayList<BizEvent> mListData;

        public class EventViewHolder extends RecyclerView.ViewHolder {
            private Context mContext;

            @BindView(R.id.title)
            TextView mTitle;

            @BindView(R.id.photo)
            RoundedImageView mEventImageView;

            public EventViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                mContext = itemView.getContext();
            }

            /**
             * Titles use the smooth color resource, and photos come from s3 plus /photos/.
             */
            public void bind(BizEvent bizEvent) {
                mTitle.setText(bizEvent.getTitle());
                mTitle.setTextColor(getResources().getColor(R.color.smooth));
                String image_url = s3 + "/photos/" + bizEvent.getPhoto();

                Picasso.get().load(image_url)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.placeholder)
                        .into(mEventImageView);

                mEventImageView.setTag(bizEvent);

                mEventImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BizEvent bizEvent = (BizEvent) v.getTag();

                        // The popup gets the event id, the business id and show_loc set to true,
                        // and is shown through the child fragment manager under the tag
                        // event_popup.
                        EventPopupFragment frag = new EventPopupFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("id", bizEvent.getId());
                        bundle.putString("biz_id", biz.getId());
                        bundle.putBoolean("show_loc", true);
                        frag.setArguments(bundle);
                        frag.show(fm, "event_popup");
                    }
                });
            }
        }

        public EventListAdapter(Context context, ArrayList<BizEvent> list) {
            mContext = context;
            mListData = list;
        }

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_events, parent, false);
            return new EventViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EventViewHolder holder, int position) {
            holder.bind(mListData.get(position));
        }

        @Override
        public int getItemCount() {
            return mListData.size();
        }
    }

    /**
     * Item row adapter shared by every item section row. It uses the events cell layout, which
     * therefore has to keep the title and photo ids for both adapters.
     */
    public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder> {
        private Context mContext;
        private ArrayList<Item> mListData;

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            private Context mContext;

            @BindView(R.id.title)
            TextView mTitle;

            @BindView(R.id.photo)
            RoundedImageView mItemImageView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                mContext = itemView.getContext();
            }

            public void bind(Item item) {
                mTitle.setText(item.getName());
                mTitle.setTextColor(getResources().getColor(R.color.smooth));
                String image_url = "";

                // Only the first image of an item is shown. The else branch loads the placeholder
                // explicitly so a recycled cell does not keep the previous item's picture.
                if (item.getImages().size() > 0) {
                    image_url = s3 + "/photos/" + item.getImages().get(0).getFilename();

                    Picasso.get().load(image_url)
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.placeholder)
                            .into(mItemImageView);
                }else {
                    Picasso.get().load(R.drawable.placeholder).into(mItemImageView);
                }

                mItemImageView.setTag(item);

                mItemImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Item item = (Item) v.getTag();

                        // The popup gets the item id, the business id and show_loc set to true,
                        // and is shown under the tag item_popup.
                        ItemPopupFragment frag = new ItemPopupFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("id", item.getId());
                        bundle.putString("biz_id", biz.getId());
                        bundle.putBoolean("show_loc", true);
                        frag.setArguments(bundle);
                        frag.show(fm, "item_popup");
                    }
                });
            }
        }

        public ItemListAdapter(Context context, ArrayList<Item> list) {
            mContext = context;
            mListData = list;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_events, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            holder.bind(mListData.get(position));
        }

        @Override
        public int getItemCount() {
            return mListData.size();
        }
    }

    /**
     * Posts row adapter; each cell shows a thumbnail chosen by post type and the title, and a tap
     * opens PostActivity.
     */
    public class PostListAdapter extends RecyclerView.Adapter<PostListAdapter.PostViewHolder> {
        private Context mContext;
        private ArrayList<Post> mListData;

        public class PostViewHolder extends RecyclerView.ViewHolder {
            private Context mContext;

            @BindView(R.id.title)
            TextView mTitle;

            @BindView(R.id.photo)
            RoundedImageView mPhotoImageView;

            public PostViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                mContext = itemView.getContext();
            }

            public void bind(Post post) {
                String image_url = "";

                // image posts use their photo, or the placeholder when it is empty. slider posts
                // use their first slide, or the placeholder when there is none.
                if (post.getType().equals("image")) {
                    image_url = s3 + "/photos/" + post.getPhoto();
                    if (!post.getPhoto().equals("")) {
                        Picasso.get().load(image_url)
                                .placeholder(R.drawable.ic_timelapse_white_48dp)
                                .error(R.drawable.placeholder)
                                .into(mPhotoImageView);
                    } else {
                        Picasso.get().load(R.drawable.placeholder).into(mPhotoImageView);
                    }
                } else if (post.getType().equals("slider")) {
                    if (post.getPhotos().size() > 0) {
                        image_url = s3 + "/photos/" + post.getPhotos().get(0).getFilename();
                        Picasso.get().load(image_url)
                                .placeholder(R.drawable.ic_timelapse_white_48dp)
                                .error(R.drawable.placeholder)
                                .into(mPhotoImageView);
                    } else {
                        Picasso.get().load(R.drawable.placeholder).into(mPhotoImageView);
                    }
                } else if (post.getType().equals("youtube")) {
                    // YouTube posts use the standard high-quality thumbnail built from the video
                    // id.
                    image_url = "https://img.youtube.com/vi/" + post.getYoutubeId() + "/hqdefault.jpg";
                    Picasso.get().load(image_url)
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.placeholder)
                            .into(mPhotoImageView);
                } else if (post.getType().equals("vimeo")) {
                    // Vimeo posts load the preview image address stored with the post.
                    image_url = post.getVimeoImage();
                    Picasso.get().load(image_url)
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.placeholder)
                            .into(mPhotoImageView);
                } else if (post.getType().equals("audio")) {
                    // Audio and quote posts show fixed drawables instead of a remote image.
                    Picasso.get().load(R.drawable.soundcloud)
                            .into(mPhotoImageView);
                } else if (post.getType().equals("quote")) {
                    Picasso.get().load(R.drawable.quote)
                            .into(mPhotoImageView);
                }

                mTitle.setText(post.getTitle());
                mTitle.setTextColor(getResources().getColor(R.color.smooth));

                mPhotoImageView.setTag(post);
                mPhotoImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // PostActivity receives the business id and the post id as extras.
                        Post post = (Post) v.getTag();
                        Intent intent = new Intent(activity.getApplicationContext(), PostActivity.class);
                        intent.putExtra("biz_id", biz.getId());
                        intent.putExtra("post_id", post.getId());
                        startActivity(intent);
                    }
                });
            }
        }

        public PostListAdapter(Context context, ArrayList<Post> list) {
            mContext = context;
            mListData = list;
        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_posts, parent, false);
            return new PostViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PostViewHolder holder, int position) {
            holder.bind(mListData.get(position));
        }

        @Override
        public int getItemCount() {
            return mListData.size();
        }
    }

    /**
     * Team row adapter. Each cell shows an employee picture and cargo, and a tap opens
     * SliderActivity with every member of the list.
     */
    public class TeamListAdapter extends RecyclerView.Adapter<TeamListAdapter.TeamViewHolder> {
        private Context mContext;
        private ArrayList<Employee> mListData;

        public class TeamViewHolder extends RecyclerView.ViewHolder {
            private Context mContext;

            @BindView(R.id.photo)
            RoundedImageView mPhotoImageView;

            @BindView(R.id.cargo)
            TextView mCargo;

            public TeamViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                mContext = itemView.getContext();
            }

            /**
             * Picture choice, in order: the employee photo under /photos/, then the profile avatar
             * under /avatars/, then the placeholder drawable. The avatar is checked for null as
             * well as for empty text.
             */
            public void bind(Employee employee) {
                String image_url = "";

                if (!employee.getPhoto().equals("")) {
                    image_url = s3 + "/photos/" + employee.getPhoto();
                } else if (employee.getUser().getProfile().getAvatar() != null && !employee.getUser().getProfile().getAvatar().equals("")) {
                    image_url = s3 + "/avatars/" + employee.getUser().getProfile().getAvatar();
                }

                if (!image_url.equals("")) {
                    Picasso.get().load(image_url)
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.placeholder)
                            .into(mPhotoImageView);
                } else {
                    Picasso.get().load(R.drawable.placeholder)
                            .into(mPhotoImageView);
                }

                mCargo.setText(employee.getCargo());
                mCargo.setTextColor(getResources().getColor(R.color.smooth));

                mPhotoImageView.setTag(employee);

                mPhotoImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds comma-joined strings of all pictures and full names in list
                        // order. A member without any picture leaves an empty slot, so positions
                        // stay aligned. For example, three members where the second has no picture
                        // give a first picture, an empty slot and a third picture, matched with
                        // all three names. The tapped member's own name and picture are sent
                        // separately.
                        Employee employee = (Employee) v.getTag();
                        Intent intent = new Intent(activity.getApplicationContext(), SliderActivity.class);
                        intent.putExtra("type", "employees");

                        String photos = "";
                        String names = "";
                        String mainPhoto = "";

                        for (Employee iter : mListData) {
                            String current_photo = "";

                            if (!iter.getPhoto().equals("")) {
                                current_photo = s3 + "/photos/" + iter.getPhoto();
                            } else if (iter.getUser().getProfile().getAvatar() != null && !iter.getUser().getProfile().getAvatar().equals("")) {
                                current_photo = s3 + "/avatars/" + iter.getUser().getProfile().getAvatar();
                            }

                            photos += current_photo + ",";
                            names += iter.getUser().getFullname() + ",";
                        }

                        if (!employee.getPhoto().equals("")) {
                            mainPhoto = s3 + "/photos/" + employee.getPhoto();
                        } else if (employee.getUser().getProfile().getAvatar() != null && !employee.getUser().getProfile().getAvatar().equals("")) {
                            mainPhoto = s3 + "/avatars/" + employee.getUser().getProfile().getAvatar();
                        }

                        // Every loop pass adds a trailing comma, and the list holds at least the
                        // tapped member, so both strings end with a comma and dropping one
                        // character is always possible.
                        photos = photos.substring(0, photos.length() - 1);
                        names = names.substring(0, names.length() - 1);

                        intent.putExtra("photos", photos);
                        intent.putExtra("names", names);
                        intent.putExtra("main_name", employee.getUser().getFullname());
                        intent.putExtra("main_photo", mainPhoto);

                        startActivity(intent);
                    }
                });
            }
        }

        public TeamListAdapter(Context context, ArrayList<Employee> list) {
            mContext = context;
            mListData = list;
        }

        @Override
        public TeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_employees_view, parent, false);
            return new TeamViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TeamViewHolder holder, int position) {
            holder.bind(mListData.get(position));
        }

        @Override
        public int getItemCount() {
            return mListData.size();
        }
    }
}
