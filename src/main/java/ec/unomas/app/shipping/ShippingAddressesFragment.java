/*
 * Lists the signed-in user's shipping addresses in a paged, pull-to-refresh list and lets the user
 * edit or delete each one. The interaction listener posts the session token with limit and skip to
 * the addresses endpoint, fillList turns the JSON reply into ShippingAddress models, and the
 * results replace or extend mItemList before the header adapter is notified. Tapping a row stores
 * it on the application object and opens the edit screen. Long-pressing asks for confirmation,
 * posts a destroy request, and on success calls reload, which fetches again from offset zero.
 */
package ec.unomas.app.shipping;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.ShippingAddress;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShippingAddressesFragment extends RecyclerFragment<ShippingAddress> {
    /**
     * Cached in onCreate; the layout manager, dialogs, inflater, toasts and request queue all use
     * it, so it must be set before the view is created.
     */
    private FragmentActivity activity;
    private FragmentManager fm;
    /**
     * The single backing list for the rows: a refresh clears and refills it, and loading more
     * appends to it.
     */
    private List<ShippingAddress> mItemList = new ArrayList<>();
    /**
     * Application object; this fragment registers itself there and writes the tapped address to
     * it.
     */
    private UNOMAS unomas;

    private String host;
    private ProgressDialog progressDialog;
    /**
     * Page size, sent to the server as "limit" and used to decide whether a reply was the last
     * page.
     */
    private int limit = 20;
    /**
     * Offset of the next page. It is reset to 0 on refresh and grows by limit after each
     * successful reply, whatever the reply's length.
     */
    private int skip = 0;

    SessionManager session;
    /**
     * Only the auth token is filled in, from the session; it is sent as "token" with every
     * request.
     */
    private User usuario = new User();

    public static ShippingAddressesFragment newInstance() {
        ShippingAddressesFragment fragment = new ShippingAddressesFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        unomas = ((UNOMAS) getActivity().getApplication());
        // Lets code holding the application object reach this instance, for example to call
        // reload.
        unomas.shippingAddressesFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());

        // The token is copied once here, so a token changed later in the session is not seen until
        // the fragment is recreated.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        activity = getActivity();
        host = getString(R.string.api_url);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the reference only if it still points here, so a newer instance that registered
        // meanwhile is left in place.
        if (unomas.shippingAddressesFragment == this) unomas.shippingAddressesFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = activity.getSupportFragmentManager();

        // mItemList is handed to the adapter before any request runs; the response handlers change
        // this same list and then notify the header adapter.
        getOriginAdapter().setItemList(mItemList);

        // header
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Every ShippingAddress item is drawn with ItemViewHolder, whose constructor
                // inflates the row layout.
                addViewType(ShippingAddress.class, ItemViewHolder::new);
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Builds a fresh listener instead of reusing the one from createInteraction, so it runs a full
     * refresh from skip 0.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Parses each element on its own: a JSONException in one element drops only that address, and
     * the others are still returned in server order.
     */
    private List<ShippingAddress> fillList(JSONArray json) {
        List<ShippingAddress> items = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject jsonObj = json.getJSONObject(i);
                Iterator<String> iter = jsonObj.keys();
                Map<String, String> data = new HashMap<String, String>();
                while (iter.hasNext()) {
                    String key = iter.next();

                    // Every value is flattened to a string, so nested objects and arrays below are
                    // parsed again from their text.
                    data.put(key, jsonObj.getString(key));
                }
                ShippingAddress shippingAddress = new ShippingAddress();
                shippingAddress.setId(data.get("id"));
                shippingAddress.setAddress(data.get("address"));
                shippingAddress.setAddress2(data.get("address2"));
                shippingAddress.setReferencia(data.get("referencia"));
                shippingAddress.setPostalCode(data.get("postal_code"));

                // The location array holds longitude first and latitude second; for [-78.5, -0.2]
                // lat is -0.2 and lng is -78.5.
                JSONArray localizaciones = new JSONArray(data.get("location"));
                double latitude = localizaciones.getDouble(1);
                double longitude = localizaciones.getDouble(0);
                shippingAddress.setLat(latitude);
                shippingAddress.setLng(longitude);

                // Country, province and city are each rebuilt from their own nested object by the
                // same key-copying pattern.
                JSONObject jsonCountry = new JSONObject(data.get("country"));
                Iterator<String> iterCountry = jsonCountry.keys();
                Map<String, String> dataCountry = new HashMap<String, String>();
                while (iterCountry.hasNext()) {
                    String key = iterCountry.next();
                    dataCountry.put(key, jsonCountry.getString(key));
                }
                Country country = new Country();
                country.setId(dataCountry.get("id"));
                country.setCode(dataCountry.get("code"));
                country.setName(dataCountry.get("name"));
                shippingAddress.setCountry(country);

                JSONObject jsonProvince = new JSONObject(data.get("province"));
                Iterator<String> iterProvince = jsonProvince.keys();
                Map<String, String> dataProvince = new HashMap<String, String>();
                while (iterProvince.hasNext()) {
                    String key = iterProvince.next();
                    dataProvince.put(key, jsonProvince.getString(key));
                }
                Province province = new Province();
                province.setId(dataProvince.get("id"));
                province.setName(dataProvince.get("name"));
                shippingAddress.setProvince(province);

                JSONObject jsonCity = new JSONObject(data.get("city"));
                Iterator<String> iterCity = jsonCity.keys();
                Map<String, String> dataCity = new HashMap<String, String>();
                while (iterCity.hasNext()) {
                    String key = iterCity.next();
                    dataCity.put(key, jsonCity.getString(key));
                }
                City city = new City();
                city.setId(dataCity.get("id"));
                city.setName(dataCity.get("name"));
                shippingAddress.setCity(city);

                // Reached only if all nested parts parsed, so each returned address has its
                // country, province, city and coordinates set.
                items.add(shippingAddress);
            } catch (JSONException e) {
                // The element is skipped without telling the user; the caller's page-length check
                // still counts it.
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Makes a new dialog on each call and keeps it in progressDialog, which the delete callbacks
     * dismiss.
     */
    public void showProgress(String texto) {
        progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(texto);
        // The dialog cannot be closed by the user, so it stays up until a response or error
        // callback dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Shown on long-press; nothing is sent unless the positive button is pressed.
     */
    public void deleteShippingAddressDialog(ShippingAddress shippingAddress) {
        new MaterialDialog.Builder(activity)
                .title(R.string.delete_shipping_address)
                .content(R.string.confirm_delete_shipping_address)
                .positiveText(R.string.delete)
                .onPositive((dialog, which) -> {
                    deleteShippingAddress(shippingAddress);
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Posts the token and the address id to the destroy endpoint; on an "OK" status the whole list
     * is reloaded rather than the row being removed locally.
     */
    public void deleteShippingAddress(final ShippingAddress shippingAddress) {
        showProgress(getResources().getString(R.string.deleting));
        String url = host + "shipping_addresses/destroy";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Dismissed first, so the dialog closes whether the reply parses or not.
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonResponse = new JSONObject(response);

                        Iterator<String> iter = jsonResponse.keys();
                        Map<String, String> data = new HashMap<String, String>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            data.put(key, jsonResponse.getString(key));
                        }

                        // Any status other than "OK" is treated as a failure and shows the
                        // server's "error" text.
                        if ("OK".equals(data.get("status"))) {
                            reload();
                            Toast.makeText(activity, activity.getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, data.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply that is not a JSON object gets the same connection-error message
                        // as a network failure.
                        Toast.makeText(activity, activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, (VolleyError error) -> {
            progressDialog.dismiss();
            Toast.makeText(activity, activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            // Volley calls this to build the form body of the POST.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("shipping_address_id", shippingAddress.getId());

                return params;
            }
        };

        // Keeps the default timeout but allows zero retries, so each call sends the POST only
        // once.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
        queue.add(request);
    }

    /**
     * Row holder for one address; its views are looked up once in the constructor and refilled on
     * each bind.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<ShippingAddress> {
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            // Inflates with the parent but without attaching, as RecyclerView requires.
            super(LayoutInflater.from(activity).inflate(R.layout.list_shipping_addresses, parent, false));
            holder.item = itemView.findViewById(R.id.item);
            holder.city = itemView.findViewById(R.id.city);
            holder.address = itemView.findViewById(R.id.address);
            holder.address2 = itemView.findViewById(R.id.address2);
            holder.referencia = itemView.findViewById(R.id.referencia);
            holder.postal_code = itemView.findViewById(R.id.postal_code);
        }

        @Override
        public void bind(ShippingAddress shippingAddress, int position) {
            holder.shippingAddress = shippingAddress;

            holder.city.setText(shippingAddress.getCity().getName());
            holder.address.setText(shippingAddress.getAddress());
            holder.address2.setText(shippingAddress.getAddress2());
            holder.referencia.setText(shippingAddress.getReferencia());
            // The label is upper-cased in the device's default locale, giving for example "POSTAL
            // CODE: 170150".
            holder.postal_code.setText(getResources().getString(R.string.postal_code).toUpperCase() + ": " + shippingAddress.getPostalCode());

            // Listeners read the address from the view's tag at click time, so a recycled row
            // always acts on the item it last bound.
            holder.item.setTag(shippingAddress);
            holder.item.setOnClickListener(view -> {
                // The edit screen is started after the chosen address is stored on the application
                // object.
                unomas.currentShippingAddress = (ShippingAddress) view.getTag();
                startActivity(new Intent(activity, EditShippingAddressActivity.class));
            });
            holder.item.setOnLongClickListener(view -> {
                ShippingAddress shippingAddress1 = (ShippingAddress) view.getTag();
                deleteShippingAddressDialog(shippingAddress1);
                // Returning true consumes the long-press, so a normal click does not follow it.
                return true;
            });
        }

        class ViewHolder {
            RelativeLayout item;
            TextView city, address, address2, referencia, postal_code;
            ShippingAddress shippingAddress;
        }
    }

    /**
     * Drives the list's loading: requestRefresh fetches the first page and requestMore the next
     * ones, both from the same endpoint and with the same paging.
     */
    private class ItemInteractionListener extends RecyclerFragment<ShippingAddress>.InteractionListener {
        @Override
        public void requestRefresh() {
            // Reset before the request is built, so getParams sends skip 0.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            String url = host + "shipping_addresses";
            Log.e("URL", url);

            // The reply must be a JSON object with a "status" field and, when it is "OK", an
            // "addresses" array encoded as text.
            StringRequest request = new StringRequest(Request.Method.POST, url,
                    response -> {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);

                            Iterator<String> iter = jsonResponse.keys();
                            Map<String, String> data = new HashMap<String, String>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                data.put(key, jsonResponse.getString(key));
                            }

                            if ("OK".equals(data.get("status"))) {
                                // After a first page of 20, skip becomes 20, which the next
                                // requestMore sends as its offset.
                                skip += limit;
                                JSONArray addresses = new JSONArray(data.get("addresses"));

                                List<ShippingAddress> items = fillList(addresses);

                                // The list is cleared only after a successful reply, so a failed
                                // refresh leaves the old rows showing.
                                mItemList.clear();
                                mItemList.addAll(items);
                                getHeaderAdapter().notifyDataSetChanged();
                                // A short page means the server has no more addresses. A full page
                                // of exactly limit entries (a malformed one counts, though it is
                                // skipped) triggers another fetch, so a list of exactly 20 entries
                                // ends with one extra request that returns nothing.
                                if (addresses.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                // Reports failure to the base listener and shows the server's
                                // error text.
                                super.requestFailure();
                                Toast.makeText(activity, data.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(activity, activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> {
                // Network errors only report failure; unlike the other failure paths, they show no
                // toast.
                super.requestFailure();
            }) {
                // Reads skip when the body is built, so it sends the value current at send time.
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };

            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            queue.add(request);
        }

        @Override
        public void requestMore() {
            // Same request as requestRefresh but without resetting skip, and with no URL logging.
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            String url = host + "shipping_addresses";

            StringRequest request = new StringRequest(Request.Method.POST, url,
                    response -> {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);

                            Iterator<String> iter = jsonResponse.keys();
                            Map<String, String> data = new HashMap<String, String>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                data.put(key, jsonResponse.getString(key));
                            }

                            if ("OK".equals(data.get("status"))) {
                                skip += limit;
                                JSONArray addresses = new JSONArray(data.get("addresses"));

                                List<ShippingAddress> items = fillList(addresses);

                                // Appends, so earlier pages stay; for example, after pages of 20
                                // and 7 the list holds 27 rows and skip is 40.
                                mItemList.addAll(items);
                                getHeaderAdapter().notifyDataSetChanged();
                                // With the existing paging rule, a reply shorter than 20 ends
                                // loading, and a full one passes control to the base class's
                                // requestMore.
                                if (addresses.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                Toast.makeText(activity, data.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(activity, activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> {
                // Paging stops on a network error; skip is unchanged, so the same offset is asked
                // for on the next attempt.
                super.requestFailure();
            }) {
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };

            // Zero retries here as well, so each page is requested only once per call.
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            queue.add(request);
        }
    }
}
