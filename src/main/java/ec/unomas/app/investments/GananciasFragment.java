/*
 * Lists transaction records fetched page by page from the backend's inversiones/ganancias endpoint
 * using Volley POST requests that carry the session token, limit and skip. requestRefresh resets
 * skip and replaces the shared mItemList, while requestMore appends to it. On success both advance
 * skip by limit and tell the base RecyclerFragment whether another page may exist. fillList turns
 * the JSON array into Ganancia objects, and ItemViewHolder binds each one to a row showing its
 * counterparty image, a coloured source label and its amounts. Tapping a row opens a dialog with
 * the record's hash as a QR code, and the fragment registers itself on the application object for
 * its lifetime.
 */
package ec.unomas.app.investments;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.google.zxing.WriterException;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Ganancia;
import ec.unomas.app.models.Profile;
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

public class GananciasFragment extends RecyclerFragment<Ganancia> {

    /**
     * Application object that holds a public reference to this fragment; it is set in onCreate and
     * cleared in onDestroy.
     */
    private UNOMAS unomas;
    private FragmentManager fm;
    SessionManager session;
    /**
     * Backing list handed to the adapter in onViewCreated. The request callbacks change it in
     * place and then notify, so this same instance must be kept rather than reassigned.
     */
    private List<Ganancia> mItemList = new ArrayList<>();
    /**
     * Image base URL read from resources. bind appends "/avatars/" or "/companies/" plus the file
     * name to it.
     */
    private String s3 = "";
    /**
     * limit is both the page size sent to the server and the threshold for detecting the last
     * page. skip is the offset of the next page and grows by limit after each successful response,
     * for example 0, then 20, then 40.
     */
    private int limit = 20, skip = 0;
    /**
     * Only the auth token is filled in; it is sent as the "token" parameter of every page request.
     */
    private User usuario = new User();
    private ProgressDialog progressDialog;
    public static GananciasFragment newInstance() {
        return new GananciasFragment();
    }
    /**
     * API base URL. "inversiones/ganancias" is appended without a separator, so the resource value
     * has to end with one.
     */
    private String host;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the app's Application class to be UNOMAS; getActivity() must be
        // non-null at this point in the lifecycle.
        unomas = (UNOMAS) getActivity().getApplication();
        unomas.gananciasFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());
        // The "auth_token" entry of the stored session becomes the token for all requests made by
        // this fragment.
        HashMap<String, String> u = session.getUserDetails();
        usuario.setAuthToken(u.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The reference is cleared only if it still points to this instance, so destroying an
        // older fragment cannot unregister a newer one that has replaced it.
        if (unomas.gananciasFragment == this) {
            unomas.gananciasFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();

        // The list is still empty here; both request callbacks fill it and then call
        // notifyDataSetChanged on the header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    /**
     * Inflates list_ganancias for each row and caches its child views once in the nested
     * ViewHolder, so bind only sets values and listeners.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Ganancia> {

        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_ganancias, parent, false));
            holder.item = itemView.findViewById(R.id.item);
            holder.name = itemView.findViewById(R.id.name);
            holder.umc = itemView.findViewById(R.id.umc);
            holder.usd = itemView.findViewById(R.id.usd);
            holder.image = itemView.findViewById(R.id.image);
            holder.source = itemView.findViewById(R.id.source);
            holder.created = itemView.findViewById(R.id.created);

        }

        @Override
        public void bind(Ganancia data, int positionInHolder) {
            String name = "";

            // Any type other than "user" is treated as a business, matching fillList, which builds
            // either a User or a Business from the same test.
            if (data.getType().equals("user")) {
                name = data.getUser().getFullname();
                // A non-empty avatar name is loaded from the image host. Otherwise a bundled image
                // is chosen by gender: "m" gives the male one and any other value the female one.
                if (data.getUser().getProfile().getAvatar() != null && !data.getUser().getProfile().getAvatar().equals("")) {
                    Picasso.get().load(s3 + "/avatars/" + data.getUser().getProfile().getAvatar()).
                            placeholder(R.drawable.ic_timelapse_white_48dp).
                            error(R.drawable.ic_person_white_48dp).
                            config(Bitmap.Config.RGB_565).
                            fit().
                            centerCrop().
                            into(holder.image);
                } else {
                    if (data.getUser().getProfile().getGender().equals("m")) {
                        Picasso.get().load(R.mipmap.avatar_male).into(holder.image);
                    } else {
                        Picasso.get().load(R.mipmap.avatar_female).into(holder.image);
                    }
                }
                // A user id of "0" still gets a listener, an empty one. Holders are recycled, so
                // without this the click handler of a previously bound row would stay attached.
                if (data.getUser().getId().equals("0")) {
                    holder.image.setOnClickListener(v -> {
                    });
                } else {
                    holder.image.setOnClickListener(v -> {
                        Intent userProfile = new Intent(getActivity().getApplicationContext(), UserProfileActivity.class);
                        userProfile.putExtra("user_id", data.getUser().getId());
                        startActivity(userProfile);
                    });
                }


            } else {
                name = data.getBusiness().getName();
                // The logo is loaded without an empty check; if the request fails, Picasso shows
                // the error drawable instead.
                Picasso.get().load(s3 + "/companies/" + data.getBusiness().getLogo()).
                        placeholder(R.drawable.ic_timelapse_white_48dp).
                        error(R.drawable.ic_person_white_48dp).
                        config(Bitmap.Config.RGB_565).
                        fit().
                        centerCrop().
                        into(holder.image);

                holder.image.setOnClickListener(v -> {
                    Intent userProfile = new Intent(getActivity(), BusinessProfileActivity.class);
                    userProfile.putExtra("biz_id", data.getBusiness().getId());
                    startActivity(userProfile);
                });
            }

            String source = "";

            holder.name.setText(name);
            // The text colour is reset to white on every bind because only two source branches
            // change it. A recycled row would otherwise keep a yellow or black colour.
            holder.source.setTextColor(getResources().getColor(R.color.white));

            // Sources are matched with equals, so case matters. "Retiro" and "retiro" are both
            // listed and produce the same label. Any unmatched value falls through to the final
            // branch.
            if (data.getSource().equals("drive")) {
                source = getResources().getString(R.string.drive);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_warning));
            } else if (data.getSource().equals("subs")) {
                source = getResources().getString(R.string.susc);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_info));
            } else if (data.getSource().equals("ticket")) {
                source = getResources().getString(R.string.ticket);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_primary));
            } else if (data.getSource().equals("order")) {
                source = getResources().getString(R.string.pedido);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_danger));
            } else if (data.getSource().equals("network")) {
                source = getResources().getString(R.string.network).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_turquoise));
            } else if (data.getSource().equals("bitcoin")) {
                source = getResources().getString(R.string.bitcoin).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_warning));
            } else if (data.getSource().equals("ethereum")) {
                source = getResources().getString(R.string.ethereum).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_primary));
            } else if (data.getSource().equals("Fidelidad")) {
                source = getResources().getString(R.string.fidelidad).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_warning));
            } else if (data.getSource().equals("Reconocimiento")) {
                source = getResources().getString(R.string.reconocimiento).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_info));
            } else if (data.getSource().equals("Constructor")) {
                source = getResources().getString(R.string.constructor).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_primary));
            }
            else if (data.getSource().equals("Ganancias")) {
                source = getResources().getString(R.string.ganancias).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_success));
            }
            else if (data.getSource().equals("Retiro")) {
                source = getResources().getString(R.string.retiro).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_dark_red));
            } else if (data.getSource().equals("devuelto")) {
                source = getResources().getString(R.string.devuelto).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_danger));
            } else if (data.getSource().equals("PayPal")) {
                source = getResources().getString(R.string.paypal).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_blue));
            } else if (data.getSource().equals("Comisión")) {
                source = getResources().getString(R.string.comision).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_dark));
            } else if (data.getSource().equals("Western Union")) {
                source = getResources().getString(R.string.western_union).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_western));
                holder.source.setTextColor(getResources().getColor(R.color.yellow));
            }  else if (data.getSource().equals("CreditCard")) {
                source = getResources().getString(R.string.credit_card).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_bone));
                holder.source.setTextColor(getResources().getColor(R.color.black));
            } else if (data.getSource().equals("fondeo")) {
                source = getResources().getString(R.string.fondeo).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_success));
            } else if (data.getSource().equals("retiro")) {
                source = getResources().getString(R.string.retiro).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_dark_red));
            } else {
                // An unknown source is shown as its raw text upper-cased on the info background,
                // for example "bonus" becomes "BONUS".
                source = data.getSource().toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_info));
            }

            holder.source.setText(source.toUpperCase());
            holder.created.setText(Utils.timeAgo(data.getCreated()));
            // Amounts are shown exactly as the server sent them, as strings with a unit suffix and
            // no numeric formatting.
            holder.umc.setText(data.getUmc() + " UMC");
            holder.usd.setText(data.getUsd() + " USD");

            // Tapping anywhere on the row opens the QR dialog for this record's hash.
            holder.item.setOnClickListener(v -> {
                showQRCodeBox(data);
            });
        }

        class ViewHolder {
            RelativeLayout item;
            TextView name;
            TextView umc;
            TextView usd;
            ImageView image;
            TextView source;
            TextView created;
        }
    }
    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // The instance initializer registers ItemViewHolder as the holder factory for
                // Ganancia items while the anonymous adapter is being constructed.
                addViewType(Ganancia.class, ItemViewHolder::new);
            }
        };
    }


    @Override
    protected RecyclerFragment<Ganancia>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Both overrides build the same POST request. They differ only in that requestRefresh resets
     * skip and clears the list before adding, while requestMore keeps both and appends.
     */
    private class ItemInteractionListener extends RecyclerFragment<Ganancia>.InteractionListener {

        @Override
        public void requestRefresh() {
            // Resetting skip here makes a refresh always fetch the first page, whatever has been
            // loaded before.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String URL_API = host + "inversiones/ganancias";
            Log.e("URL", URL_API);
            StringRequest request = new StringRequest(Request.Method.POST, URL_API, response -> {
                // The response can arrive after the fragment has been detached. Returning early
                // avoids touching resources or showing a Toast with no activity.
                if (getActivity() == null) return;
                try {
                    JSONObject res = new JSONObject(response);
                    // Every top-level field is flattened to a string. The nested "transactions"
                    // array therefore comes back as JSON text and is parsed again below.
                    Iterator<String> keys = res.keys();
                    Map<String, String> response_map = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = res.getString(key);
                        response_map.put(key, value);
                    }
                    if ("OK".equals(response_map.get("status"))) {
                        skip += limit;
                        JSONArray _ganancias = new JSONArray(response_map.get("transactions"));
                        List<Ganancia> ganancias = fillList(_ganancias);
                        // The list is cleared only after a successful parse, so a failed refresh
                        // leaves the rows already shown in place.
                        mItemList.clear();
                        mItemList.addAll(ganancias);
                        getHeaderAdapter().notifyDataSetChanged();
                        // Inside this lambda, super refers to the base InteractionListener, so
                        // these calls report state to RecyclerFragment rather than re-entering the
                        // overrides here. With limit 20, a reply of 7 rows ends paging. A reply of
                        // exactly 20 keeps paging, so a final full page is followed by one more
                        // request that returns fewer.
                        if (ganancias.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        // A status other than "OK" marks the request as failed and shows the
                        // server's "error" text; that text may be null if the field is absent.
                        super.requestFailure();
                        Toast.makeText(getActivity(), response_map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON, or a missing or invalid "transactions" field, is reported as
                    // a connection error.
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> super.requestFailure()) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // The policy has the default timeout, zero retries and a zero backoff multiplier, so a
            // failed request is never resent and goes straight to the error callback.
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
                    0));
            queue.add(request);
        }


        @Override
        public void requestMore() {
            // skip is not reset here. The request asks for the page at the offset left by the last
            // successful response.
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String URL_API = host + "inversiones/ganancias";
            StringRequest request = new StringRequest(Request.Method.POST, URL_API, response -> {
                if (getActivity() == null) return;
                try {
                    JSONObject res = new JSONObject(response);
                    Iterator<String> keys = res.keys();
                    Map<String, String> response_map = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = res.getString(key);
                        response_map.put(key, value);
                    }
                    if ("OK".equals(response_map.get("status"))) {
                        // skip is advanced before the rows are parsed, so even a reply whose array
                        // parses to fewer rows moves the offset by a full limit.
                        skip += limit;
                        JSONArray _ganancias = new JSONArray(response_map.get("transactions"));
                        List<Ganancia> ganancias = fillList(_ganancias);
                        // New rows are appended after the existing ones. No duplicate check is
                        // made against rows already in the list.
                        mItemList.addAll(ganancias);
                        getHeaderAdapter().notifyDataSetChanged();
                        if (ganancias.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), response_map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> super.requestFailure()) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // As in requestRefresh, the request is sent once with no retries.
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
                    0));
            queue.add(request);
        }
    }

    /**
     * Callable from outside the fragment. A new listener instance is created, but the list and
     * skip it works on are this fragment's fields, so the refresh affects the rows shown here.
     */
    public void reload() {
        skip = 0;
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Every field is read as a string, and a missing key gives null. A JSONException stops the
     * loop, and the entries parsed so far are returned, so an empty list results if the first
     * entry fails.
     */
    private List<Ganancia> fillList(JSONArray arr) {
        List<Ganancia> ganancias = new ArrayList<>();
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject temp = arr.getJSONObject(i);
                Iterator<?> keys = temp.keys();
                Map<String, String> response_map = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = temp.getString(key);
                    response_map.put(key, value);
                }
                Ganancia ganancia = new Ganancia();
                ganancia.setId(response_map.get("id"));
                ganancia.setHash(response_map.get("hash"));
                ganancia.setType(response_map.get("type"));
                ganancia.setUmc(response_map.get("umc"));
                ganancia.setUsd(response_map.get("usd"));
                ganancia.setSource(response_map.get("source"));
                ganancia.setCreated(response_map.get("created"));
                // The record's type decides which counterparty fields are read: user_id, names,
                // avatar and gender for "user", and otherwise biz_id, name and logo.
                if (ganancia.getType().equals("user")) {
                    User user = new User();
                    user.setId(response_map.get("user_id"));
                    user.setFirstName(response_map.get("first_name"));
                    user.setLastName(response_map.get("last_name"));
                    Profile profile = new Profile();
                    profile.setAvatar(response_map.get("avatar"));
                    profile.setGender(response_map.get("gender"));
                    user.setProfile(profile);
                    ganancia.setUser(user);
                } else {
                    Business business = new Business();
                    business.setId(response_map.get("biz_id"));
                    business.setName(response_map.get("name"));
                    business.setLogo(response_map.get("logo"));
                    ganancia.setBusiness(business);
                }
                ganancias.add(ganancia);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ganancias;
    }

    /**
     * Shows an indeterminate spinner with a transparent window background that cannot be dismissed
     * by the back key or by touching outside. The dialog is kept in progressDialog.
     */
    public void showProgress(String msg) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Builds a dialog from content_qr_code and hides its note and hash text views, so the dialog
     * shows only the QR image of the record's hash and a close button.
     */
    private void showQRCodeBox(Ganancia ganancia) {
        MaterialDialog showQRCode =
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.transaction_qr)
                        .customView(R.layout.content_qr_code, true)
                        .negativeText(R.string.close)
                        .build();

        ImageView qr_code = (ImageView) showQRCode.findViewById(R.id.qr_code);
        TextView nota = (TextView) showQRCode.findViewById(R.id.nota);
        TextView code = (TextView) showQRCode.findViewById(R.id.hash);
        nota.setVisibility(View.GONE);
        code.setVisibility(View.GONE);
        WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

        Display display = manager.getDefaultDisplay();

        Point point = new Point();
        display.getSize(point);

        // QR code takes three quarters of the smaller screen side
        int width = point.x;
        int height = point.y;
        int smallerDimension = width < height ? width : height;
        // Integer arithmetic: on a 1080 by 1920 screen the smaller side is 1080, and 1080 * 3 / 4
        // gives 810 pixels.
        smallerDimension = smallerDimension * 3 / 4;
        String qrCode = ganancia.getHash();
        // The hash is encoded as plain text at the computed square size; the second argument
        // passes no extra data.
        QRGEncoder qrgEncoder = new QRGEncoder(qrCode, null, QRGContents.Type.TEXT, smallerDimension);
        try {
            Bitmap qrBits = qrgEncoder.encodeAsBitmap();
            qr_code.setImageBitmap(qrBits);
        } catch (WriterException e) {
            Log.v("WriterException", e.toString());
        }
        showQRCode.show();
    }
}
