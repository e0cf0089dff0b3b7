/*
 * Shows a paged list of return entries for one investment, whose id comes from the hosting
 * activity's intent extra "inversion_id". ItemInteractionListener POSTs the token, page size,
 * offset and investment id to the "inversiones/rentabilidad" endpoint. fillList turns each
 * response into Rentabilidad objects, which go into mItemList, the same list the adapter displays.
 * The fields skip and limit are shared paging state: a refresh resets skip and replaces the list,
 * and load-more appends to it, with skip moving forward one page after each successful response.
 * Each row shows a user or business with a coloured source label, and tapping a row opens a dialog
 * with a QR code of that entry's hash.
 */
package ec.unomas.app.investments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.google.zxing.WriterException;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Rentabilidad;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.BusinessProfileActivity;
import ec.unomas.app.profiles.UserProfileActivity;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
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
 * The RecyclerFragment base supplies the adapters, the refresh layout and the InteractionListener
 * type; this subclass provides the layout manager, the row adapter and the listener that loads
 * pages.
 */
public class InvestmentFragment extends RecyclerFragment<Rentabilidad> {
    /**
     * Used only in onCreate to read the stored user details.
     */
    SessionManager session;
    private FragmentManager fm;
    private ProgressDialog progressDialog;
    private UNOMAS unomas;
    /**
     * This exact instance is handed to the origin adapter in onViewCreated. Both request callbacks
     * mutate it in place and then notify, so replacing it with a new list would leave the adapter
     * showing the old one.
     */
    private List<Rentabilidad> mItemList = new ArrayList<>();
    private String host;
    /**
     * Base URL prefix for avatar and logo images, read from resources in onCreate before any row
     * is bound.
     */
    private String s3 = "";
    /**
     * Page size sent to the server, and also the end-of-data test: a page with fewer rows than
     * this ends paging.
     */
    private int limit = 20;
    /**
     * Offset of the next page to request. For example, a refresh sends 0, and after its OK
     * response skip is 20, so the next load-more sends skip=20 and then moves it to 40.
     */
    private int skip = 0;
    /**
     * Holds only the auth token, which getParams reads for every request.
     */
    private User usuario = new User();
    /**
     * Read once from the activity's intent and sent with every page request.
     */
    private String inversion_id;

    public static InvestmentFragment newInstance() {
        return new InvestmentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the application object is UNOMAS. The fragment then stores itself in
        // investmentFragment until onDestroy.
        unomas = (UNOMAS) getActivity().getApplication();
        unomas.investmentFragment = this;

        // Taken from the host activity's intent, not from fragment arguments, so it follows
        // whatever the activity was started with.
        inversion_id = getActivity().getIntent().getStringExtra("inversion_id");
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        // Both values are resolved here, so they exist before any bind or request uses them.
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
    }

    /**
     * Rows are laid out in a single vertical list.
     */
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The identity check keeps an older instance being destroyed from clearing the slot when a
        // newer instance has already registered itself there.
        if (unomas.investmentFragment == this) {
            unomas.investmentFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // The list is bound to the origin adapter, but redraws go through the header adapter, here
        // and after every page arrives.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        // Swaps in a custom mapping from finger drag to pull-to-refresh distance.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    /**
     * The instance initializer registers ItemViewHolder for Rentabilidad items; the constructor
     * reference receives the parent ViewGroup.
     */
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                addViewType(Rentabilidad.class, ItemViewHolder::new);
            }
        };
    }

    /**
     * The base fragment drives refresh and load-more through the listener returned here.
     */
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * This uses a new listener, not the one from createInteraction, so the super callbacks in its
     * response handlers act on that new instance.
     */
    public void reload() {
        skip = 0;//Para empezar a cargar x items al inicio.
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Inflates list_rentabilidad once per holder and caches the child views in holder, so bind
     * only sets values.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Rentabilidad> {

        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_rentabilidad, parent, false));
            holder.item = itemView.findViewById(R.id.item);
            holder.name = itemView.findViewById(R.id.name);
            holder.usd = itemView.findViewById(R.id.usd);
            holder.image = itemView.findViewById(R.id.image);
            holder.source = itemView.findViewById(R.id.source);
            holder.created = itemView.findViewById(R.id.created);
        }

        @Override
        public void bind(Rentabilidad item, int position) {
            String name = "";

            if (item.getType().equals("user")) {
                name = item.getUser().getFullname();

                // A non-empty avatar is loaded from storage. Otherwise gender "m" gets the male
                // default and any other value gets the female one.
                if (item.getUser().getProfile().getAvatar() != null && !item.getUser().getProfile().getAvatar().equals("")) {
                    Picasso.get()
                            .load(s3 + "/avatars/" + item.getUser().getProfile().getAvatar())
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.ic_person_white_48dp)
                            .config(Bitmap.Config.RGB_565)
                            .fit()
                            .centerCrop()
                            .into(holder.image);
                } else if (item.getUser().getProfile().getGender().equals("m")) {
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.image);
                } else {
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.image);
                }

                // A user id of "0" gets a no-op listener instead of none, which replaces any
                // profile link a recycled holder still carries.
                if (item.getUser().getId().equals("0")) {
                    holder.image.setOnClickListener(v -> {
                    });
                } else {
                    holder.image.setOnClickListener(v -> {
                        Intent myIntent = new Intent(getActivity().getApplicationContext(), UserProfileActivity.class);
                        myIntent.putExtra("user_id", item.getUser().getId());
                        startActivity(myIntent);
                    });
                }
            } else {
                name = item.getBusiness().getName();

                // Business logos are always loaded from the companies path, with the same
                // placeholder and error drawables as avatars.
                Picasso.get()
                        .load(s3 + "/companies/" + item.getBusiness().getLogo())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.image);

                holder.image.setOnClickListener(v -> {
                    Intent myIntent = new Intent(getActivity(), BusinessProfileActivity.class);
                    myIntent.putExtra("biz_id", item.getBusiness().getId());
                    startActivity(myIntent);
                });
            }

            holder.name.setText(name);

            String source = "";
            // Text colour is reset to white first because only the Western Union and CreditCard
            // branches change it; without the reset, a recycled label would keep yellow or black
            // text.
            holder.source.setTextColor(getResources().getColor(R.color.white));

            // Sources are matched by exact, case-sensitive string. "Retiro" and "retiro" map to
            // the same label and colour. An unknown source shows its own text in upper case on the
            // info background.
            if (item.getSource().equals("drive")) {
                source = getResources().getString(R.string.drive);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_warning));
            } else if (item.getSource().equals("subs")) {
                source = getResources().getString(R.string.susc);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_info));
            } else if (item.getSource().equals("ticket")) {
                source = getResources().getString(R.string.ticket);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_primary));
            } else if (item.getSource().equals("order")) {
                source = getResources().getString(R.string.pedido);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_danger));
            } else if (item.getSource().equals("network")) {
                source = getResources().getString(R.string.network).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_turquoise));
            } else if (item.getSource().equals("bitcoin")) {
                source = getResources().getString(R.string.bitcoin).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_warning));
            } else if (item.getSource().equals("ethereum")) {
                source = getResources().getString(R.string.ethereum).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_primary));
            } else if (item.getSource().equals("Fidelidad")) {
                source = getResources().getString(R.string.fidelidad).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_warning));
            } else if (item.getSource().equals("Reconocimiento")) {
                source = getResources().getString(R.string.reconocimiento).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_info));
            } else if (item.getSource().equals("Constructor")) {
                source = getResources().getString(R.string.constructor).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_primary));
            } else if (item.getSource().equals("Ganancias")) {
                source = getResources().getString(R.string.ganancias).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_success));
            } else if (item.getSource().equals("Retiro")) {
                source = getResources().getString(R.string.retiro).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_dark_red));
            } else if (item.getSource().equals("devuelto")) {
                source = getResources().getString(R.string.devuelto).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_danger));
            } else if (item.getSource().equals("PayPal")) {
                source = getResources().getString(R.string.paypal).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_blue));
            } else if (item.getSource().equals("Comisión")) {
                source = getResources().getString(R.string.comision).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_dark));
            } else if (item.getSource().equals("Western Union")) {
                source = getResources().getString(R.string.western_union).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_western));
                holder.source.setTextColor(getResources().getColor(R.color.yellow));
            } else if (item.getSource().equals("CreditCard")) {
                source = getResources().getString(R.string.credit_card).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_bone));
                holder.source.setTextColor(getResources().getColor(R.color.black));
            } else if (item.getSource().equals("fondeo")) {
                source = getResources().getString(R.string.fondeo).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_success));
            } else if (item.getSource().equals("retiro")) {
                source = getResources().getString(R.string.retiro).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_dark_red));
            } else {
                source = item.getSource().toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_info));
            }

            // Upper-casing the final text also covers the drive, subs, ticket and order branches,
            // which do not upper-case their strings.
            holder.source.setText(source.toUpperCase());
            holder.created.setText(Utils.timeAgo(item.getCreated()));
            // The amount is shown as the server's string with no number formatting; for example,
            // "12.5" becomes "12.5 USDT".
            holder.usd.setText(item.getUsd() + " USDT");

            // Tapping anywhere on the row opens the QR dialog for this entry's hash.
            holder.item.setOnClickListener(v -> {
                showQRCodeBox(item);
            });
        }

        class ViewHolder {
            RelativeLayout item;
            TextView name;
            TextView created;
            TextView usd;
            RoundedImageView image;
            TextView source;
        }
    }

    /**
     * The two request methods share the same request and parsing code. requestRefresh resets skip
     * and replaces the list, while requestMore keeps skip and appends.
     */
    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            skip = 0;//Para empezar a cargar x items al inicio.
            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
            String URL = host + "inversiones/rentabilidad";
            // Logs the endpoint at error level on every refresh.
            Log.e("URL", URL);

            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                    response -> {
                        // If the fragment has left its activity before the response arrives, the
                        // response is dropped, since the handler needs the activity for toasts and
                        // resources.
                        if (getActivity() == null) return;
                        try {
                            JSONObject jsonRootObject = new JSONObject(response);
                            // Every top-level value is flattened to a string. The "transactions"
                            // array is kept as its JSON text and parsed again below.
                            Iterator<String> iter = jsonRootObject.keys();
                            Map<String, String> dataMap = new HashMap<>();

                            while (iter.hasNext()) {
                                String key = iter.next();
                                String val = jsonRootObject.getString(key);
                                dataMap.put(key, val);
                            }

                            String status = dataMap.get("status");
                            if ("OK".equals(status)) {

                                // The offset moves by a full page size whatever number of rows
                                // came back. For example, a refresh returning 20 rows leaves skip
                                // at 20.
                                skip += limit;

                                JSONArray json_data = new JSONArray(dataMap.get("transactions"));

                                List<Rentabilidad> newResults = fillList(json_data);

                                // Clearing before adding makes a refresh replace the list rather
                                // than extend it.
                                mItemList.clear();
                                mItemList.addAll(newResults);
                                getHeaderAdapter().notifyDataSetChanged();

                                // A short page means the end of data. A page of exactly 20 reports
                                // more, and if the next page is empty it then completes.
                                if (newResults.size() < limit) {
                                    // Inside the lambda, super refers to the base
                                    // InteractionListener, so these calls run the base versions,
                                    // not this class's overrides; no new request is fired from
                                    // here.
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                // On a non-OK status the toast shows the server's "error" value as
                                // given.
                                Toast.makeText(getActivity(), dataMap.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            // Unparseable JSON is reported with the generic connection-error text.
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> super.requestFailure()) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("inversion_id", inversion_id);

                    return params;
                }
            };

            // The default timeout with zero retries means Volley makes exactly one attempt. A
            // failed page is reported through requestFailure, never sent again automatically.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            requestQueue.add(stringRequest);
        }

        @Override
        public void requestMore() {
            // Relies on skip having been advanced by an earlier OK page. Without that, it would
            // fetch the first page again and append duplicates.
            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
            String URL = host + "inversiones/rentabilidad";

            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                    response -> {
                        if (getActivity() == null) return;
                        try {
                            JSONObject jsonRootObject = new JSONObject(response);
                            Iterator<String> iter = jsonRootObject.keys();
                            Map<String, String> dataMap = new HashMap<>();

                            while (iter.hasNext()) {
                                String key = iter.next();
                                String val = jsonRootObject.getString(key);
                                dataMap.put(key, val);
                            }

                            String status = dataMap.get("status");
                            if ("OK".equals(status)) {

                                skip += limit;

                                JSONArray json_data = new JSONArray(dataMap.get("transactions"));

                                List<Rentabilidad> newResults = fillList(json_data);

                                // Appends without clearing, so earlier pages stay on screen.
                                mItemList.addAll(newResults);
                                getHeaderAdapter().notifyDataSetChanged();

                                if (newResults.size() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                Toast.makeText(getActivity(), dataMap.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> super.requestFailure()) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("inversion_id", inversion_id);

                    return params;
                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Each element is a flat object whose values are read as strings; missing keys become null
     * through the map lookup. A JSONException stops the loop and returns the rows parsed so far,
     * so callers see a shorter page, which can end paging early.
     */
    private List<Rentabilidad> fillList(JSONArray json) {
        List<Rentabilidad> result = new ArrayList<>();

        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject json_obj = json.getJSONObject(i);
                Iterator<String> iter = json_obj.keys();
                Map<String, String> dataMap = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String val = json_obj.getString(key);
                    dataMap.put(key, val);
                }

                Rentabilidad mItem = new Rentabilidad();
                mItem.setId(dataMap.get("id"));
                mItem.setHash(dataMap.get("hash"));
                mItem.setType(dataMap.get("type"));
                mItem.setUsd(dataMap.get("usd"));
                mItem.setSource(dataMap.get("source"));
                mItem.setCreated(dataMap.get("created"));

                // "user" rows build a User with a Profile from user_id, first_name, last_name,
                // avatar and gender. Any other type builds a Business from biz_id, name and logo.
                if (mItem.getType().equals("user")) {
                    User user = new User();
                    user.setId(dataMap.get("user_id"));
                    user.setFirstName(dataMap.get("first_name"));
                    user.setLastName(dataMap.get("last_name"));

                    Profile profile = new Profile();
                    profile.setAvatar(dataMap.get("avatar"));
                    profile.setGender(dataMap.get("gender"));

                    user.setProfile(profile);
                    mItem.setUser(user);
                } else {
                    Business business = new Business();
                    business.setId(dataMap.get("biz_id"));
                    business.setName(dataMap.get("name"));
                    business.setLogo(dataMap.get("logo"));
                    mItem.setBusiness(business);
                }

                result.add(mItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Each call builds a new indeterminate dialog that cannot be cancelled, and overwrites the
     * progressDialog field.
     */
    public void showProgress(String text) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        // The transparent window background lets only the dialog's own content show.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.show();
    }

    /**
     * The QR image is sized from the screen. For example, on a 1080 by 1920 display the smaller
     * side is 1080, and 1080 * 3 / 4 gives an 810-pixel square.
     */
    private void showQRCodeBox(Rentabilidad item) {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.transaction_qr)
                .customView(R.layout.content_qr_code, true)
                .negativeText(R.string.close)
                .build();

        ImageView qr_code = (ImageView) dialog.findViewById(R.id.qr_code);
        TextView nota = (TextView) dialog.findViewById(R.id.nota);

        // The layout's note and hash text views are hidden, so only the code image is shown.
        nota.setVisibility(View.GONE);
        TextView hash = (TextView) dialog.findViewById(R.id.hash);
        hash.setVisibility(View.GONE);

        WindowManager manager = (WindowManager) getActivity().getSystemService(Activity.WINDOW_SERVICE);

        Display display = manager.getDefaultDisplay();
        Point point = new android.graphics.Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        int smallerDimension = width < height ? width : height;
        // Multiplying before dividing keeps integer precision; dividing first would drop more of
        // the fraction.
        smallerDimension = smallerDimension * 3 / 4;

        // Encodes the hash as plain text, with no extra data bundle.
        QRGEncoder qrgEncoder = new QRGEncoder(item.getHash(), null, QRGContents.Type.TEXT, smallerDimension);

        // Setting Bitmap to ImageView
        try {
            Bitmap bitmap = qrgEncoder.encodeAsBitmap();
            qr_code.setImageBitmap(bitmap);
        } catch (WriterException e) {
            Log.v("WriterException", e.toString());
        }

        dialog.show();
    }
}
