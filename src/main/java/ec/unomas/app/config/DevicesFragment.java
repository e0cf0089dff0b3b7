/*
 * Shows the signed-in user's devices in a paged pull-to-refresh list, opens a directions screen
 * with a device's coordinates on tap, and deletes another device after a password prompt on long
 * press. onCreate loads the session's auth token and device id; the token goes with every request
 * and the device id decides which row counts as the current device. ItemInteractionListener posts
 * to the devices endpoint in pages, fillList turns each page into Dispositivo objects, and the
 * results go into mItemList, which the adapter receives in onViewCreated, followed by a notify on
 * the header adapter. Long press leads through confirmDeleteDevice to deleteDevice, which reloads
 * page one on success. Every request is tagged with the fragment so onDestroy can cancel them
 * together.
 */
package ec.unomas.app.config;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;

import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Dispositivo;
import ec.unomas.app.models.User;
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

public class DevicesFragment extends RecyclerFragment<Dispositivo> {

    SessionManager session;
    /**
     * Rows shown by the list; replaced on refresh, appended to on each further page, and narrowed
     * in place by search.
     */
    private List<Dispositivo> mItemList = new ArrayList<>();
    private String s3 = "";
    private String host;
    /**
     * Page size, sent to the server and compared with the page length to decide whether more pages
     * remain.
     */
    private int limit = 20;
    /**
     * Offset of the next page; reset to zero by requestRefresh and raised by limit after each
     * successful page, so it counts entries requested, not entries kept.
     */
    private int skip 	= 0;
    /**
     * Holds only the auth token and device id read from the session; the token is posted with
     * every request and the device id marks the current device's row.
     */
    private User usuario = new User();
    private UNOMAS unomas;
    /**
     * Kept in a field so the delete reply can close it; the dialog itself does not close on the
     * positive button.
     */
    private MaterialDialog confirmDeleteDeviceDialog;
    /**
     * Replaced by each showProgress call; the delete reply and onDestroy both dismiss whatever
     * dialog it holds at that time.
     */
    private ProgressDialog progressDialog;
    private FragmentManager fm;

    public static DevicesFragment newInstance() {
        DevicesFragment fragment = new DevicesFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();
        session = new SessionManager(getActivity().getApplicationContext());
        // Keys "auth_token" and "device_id" are read from the stored session map; a missing key
        // leaves the matching value null.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getProfile().setDeviceId(user.get("device_id"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        setHasOptionsMenu(true);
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
        // This screen's pending requests are cancelled, so no reply reaches the closed fragment.
        HelperUtil.getRequestQueue(getContext()).cancelAll(this);
        // A cancelled request never runs its callbacks, so a progress dialog shown by deleteDevice
        // would otherwise stay on screen past the fragment.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // The adapter gets mItemList here; every later change to that list is followed by
        // notifyDataSetChanged on the header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        // Swaps the pull distance curve of the refresh gesture for DragDistanceConverterEg.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    @SuppressWarnings("unchecked")
    public RecyclerListAdapter createAdapter() {
        // Registers ItemViewHolder as the row type for Dispositivo items, so each Dispositivo in
        // the list is drawn with list_devices.
        return new RecyclerListAdapter() {{
            addViewType(Dispositivo.class, (group) -> new ItemViewHolder(group));
        }};
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    public void reload()
    {
        // Runs the first-page fetch on a new listener; page position lives in the fragment's skip
        // field, so it is shared with the listener built by createInteraction.
        new ItemInteractionListener().requestRefresh();
    }

    public void search(String q)
    {
        // An empty query brings back the full list, because earlier searches removed rows from
        // mItemList itself.
        if(q.equals(""))
        {
            reload();
        }
        else
        {
            // Filters the loaded list in place; an empty query reloads it from the server
            for (int i  = mItemList.size()-1; i>=0; i--)
            {
                // Matching is a case-insensitive substring test on the device name. The loop runs
                // from the end so a removal never shifts an index still to be visited: with names
                // Phone, Tablet, Pad and query "p", index 1 (Tablet) goes and Phone and Pad stay
                // at 0 and 1.
                if (!mItemList.get(i).getName().toLowerCase().contains(q.toLowerCase())) {
                    mItemList.remove(i);
                }
            }
            getHeaderAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Converts one page of device objects from the server into Dispositivo models, keeping the
     * server's order.
     */
    private List<Dispositivo> fillList(JSONArray response)
    {
        List<Dispositivo> list = new ArrayList<>();
        // Only JSONException is caught. It skips the bad entry, and the devices after it are still
        // parsed.
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject item = response.getJSONObject(i);
                Iterator<String> keys = item.keys();
                Map<String,String> map_item = new HashMap<>();

                while (keys.hasNext()) {
                    String key = keys.next();
                    // Every field is read as a string, so numbers and booleans arrive as their
                    // text, and the typed setters below parse them back.
                    String value = item.getString(key);
                    map_item.put(key, value);
                }

                Dispositivo dispositivo = new Dispositivo();
                dispositivo.setId(map_item.get("id"));
                dispositivo.setName(map_item.get("device_name"));
                dispositivo.setPlatform(map_item.get("platform"));
                dispositivo.setDeviceId(map_item.get("device_id"));
                dispositivo.setExpire(map_item.get("expire"));
                dispositivo.setUpdated(map_item.get("updated"));
                dispositivo.setCreated(map_item.get("created"));
                // parseBoolean gives true only for the text "true" in any letter case; a missing
                // or other value gives false.
                dispositivo.setActive(Boolean.parseBoolean(map_item.get("is_active")));
                // A JSON null token is stored as an empty string rather than its text form, and an
                // empty token is what bind shows as inactive.
                dispositivo.setFirebaseToken(item.isNull("firebase_token") ? "" : map_item.get("firebase_token"));
                dispositivo.setLat(Utils.toDouble(map_item.get("lat")));
                dispositivo.setLng(Utils.toDouble(map_item.get("lng")));

                list.add(dispositivo);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public void showProgress(String message)
    {
        // The dialog has no cancel route, neither back nor an outside touch, so the user waits for
        // the request reply.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void confirmDeleteDevice(final Dispositivo dispositivo)
    {
        // autoDismiss(false) keeps the dialog open after a wrong password so the user can try
        // again; it closes on Cancel or when deleteDevice gets an OK reply.
        confirmDeleteDeviceDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.delete_device)
                .content(R.string.input_password)
                .autoDismiss(false)
                .cancelable(false)
                .negativeText(getResources().getString(R.string.cancel))
                .onNegative((MaterialDialog dialog, DialogAction which) -> {
                    dialog.dismiss();
                })
                .positiveText(R.string.delete)
                .inputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT)
                .input(R.string.prompt_password, R.string.empty, (dialog, input) -> {
                    // The emptiness check runs on the raw input and the password is trimmed only
                    // after it passes.
                    if (!input.toString().isEmpty()) {
                        String password = input.toString().trim();
                        deleteDevice(dispositivo, password);
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    public void deleteDevice(final Dispositivo dispositivo, String password)
    {
        showProgress(getResources().getString(R.string.deleting));
        // Posts to the destroy endpoint with form fields token, session_id and password;
        // session_id carries the record id of the device, not its device_id.
        String url = host+"devices/destroy";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());

        StringRequest setRequest = new StringRequest(Request.Method.POST, url,
                (response) -> {
                    progressDialog.dismiss();
                    try {
                        // The reply is flattened to a map of strings. A "status" of "OK" means the
                        // delete succeeded; a missing one is a failure.
                        JSONObject jsonResponse = new JSONObject(response);
                        Iterator<String> keys = jsonResponse.keys();
                        Map<String,String> map = new HashMap<>();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            String value = jsonResponse.getString(key);
                            map.put(key,value);
                        }

                        // Only an OK status closes the password dialog and refreshes the list; any
                        // other status leaves the dialog open and shows the server's "error" text.
                        if ("OK".equals(map.get("status"))) {
                            confirmDeleteDeviceDialog.dismiss();
                            reload();
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, (volleyError) -> {
            // Network errors only dismiss the progress dialog; the password dialog stays open for
            // another try.
            progressDialog.dismiss();
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("session_id", dispositivo.getId());
                params.put("password", password);
                return params;
            }};
        // Zero retries, so the delete is posted at most once per attempt.
        setRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        // Tagged with the fragment so onDestroy's cancelAll also covers this request.
        setRequest.setTag(this);
        requestQueue.add(setRequest);
    }

    /**
     * Binds one Dispositivo to a list_devices row and sets up its tap and long-press actions.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Dispositivo> {

        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_devices, parent, false));
            holder.item = itemView.findViewById(R.id.item);
            holder.image  = (RoundedImageView) itemView.findViewById(R.id.image);
            holder.name    = itemView.findViewById(R.id.name);
            holder.updated = itemView.findViewById(R.id.updated);
            holder.estado = itemView.findViewById(R.id.estado);
            holder.deviceId = itemView.findViewById(R.id.device_id);
        }

        @Override
        public void bind(Dispositivo dispositivo, int position) {
            holder.device = dispositivo;
            // Row title is platform then name, joined with " - ".
            holder.name.setText(dispositivo.getPlatform() + " - " + dispositivo.getName());
            holder.updated.setText(getResources().getString(R.string.last_login) + ": " + dispositivo.getUpdated());

            // An empty Firebase token means inactive with the danger label; any other token means
            // active with the success label.
            holder.estado.setText(dispositivo.getFirebaseToken().isEmpty()?getResources().getString(R.string.inactive):getResources().getString(R.string.active));
            if (dispositivo.getFirebaseToken().isEmpty()) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_danger));
            } else {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_success));
            }

            holder.deviceId.setText(getResources().getString(R.string.device_id) + ": " + dispositivo.getDeviceId());

            // Tap opens DirectionsActivity in "device" mode with the name, the time since the last
            // update, and the stored coordinates as extras.
            holder.item.setOnClickListener((v) -> {
                Intent intent = new Intent(getActivity().getApplicationContext(), DirectionsActivity.class);
                intent.putExtra("type", "device");
                intent.putExtra("_title", getResources().getString(R.string.device_location));
                intent.putExtra("title", dispositivo.getName());
                intent.putExtra("description", Utils.timeAgo(dispositivo.getUpdated()));
                intent.putExtra("lat", dispositivo.getLat());
                intent.putExtra("lng", dispositivo.getLng());
                startActivity(intent);
            });

            // The current device cannot be deleted from this list
            if (dispositivo.getDeviceId().equals(usuario.getProfile().getDeviceId())) {
                // Rows are recycled, so both branches set a long-press listener; a row that
                // earlier showed another device never keeps a stale delete action. Returning false
                // here leaves the long press unconsumed, while the delete branch returns true to
                // consume it.
                holder.item.setOnLongClickListener((v) -> {
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.current_device), Toast.LENGTH_SHORT).show();
                    return false;
                });
            } else {
                holder.item.setOnLongClickListener((v) -> {
                    confirmDeleteDevice(dispositivo);
                    return true;
                });
            }
        }

        /**
         * Caches the row's views found once in the constructor, plus the item bound last.
         */
        class ViewHolder {
            RelativeLayout item;
            ImageView image;
            TextView name;
            TextView updated;
            TextView deviceId;
            TextView estado;
            Dispositivo device;
        }
    }

    /**
     * Fetches device pages from the server and reports each result to the base InteractionListener
     * through its super methods, not through these overrides.
     */
    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // Resets the offset so the request asks for the first page.
            skip = 0;
            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
            String url = host+"devices";
            Log.e("URL", url);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    (response) -> {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            Iterator<String> keys = jsonResponse.keys();
                            Map<String,String> map = new HashMap<>();

                            while( keys.hasNext() ) {
                                String key = keys.next();
                                String value = jsonResponse.getString(key);
                                map.put(key,value);
                            }
                            // mItemList is cleared only after an OK reply, so a failed refresh
                            // keeps the rows already shown.
                            if ("OK".equals(map.get("status"))) {
                                // Advances the offset for the next call: after refresh skip is 20,
                                // so requestMore asks for entries 20 to 39, then 40 onward.
                                skip += limit;
                                JSONArray dataReceived = new JSONArray(map.get("devices"));
                                List<Dispositivo> mList = fillList(dataReceived);

                                mItemList.clear();
                                mItemList.addAll(mList);

                                getHeaderAdapter().notifyDataSetChanged();
                                // A page shorter than limit ends paging; a full page signals that
                                // more may exist. With 45 devices the pages are 20, 20 and 5, and
                                // only the third calls requestComplete; with exactly 40 a third
                                // request returns 0 entries and then completes.
                                if(dataReceived.length()<limit) {
                                    super.requestComplete();
                                }
                                else
                                {
                                    super.requestMore();
                                }
                            } else {
                                // A non-OK status counts as a failure and shows the server's
                                // "error" text.
                                super.requestFailure();
                                Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, (volleyError) -> {
                super.requestFailure();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Default timeout with zero retries, so a slow reply is not answered by a second
            // identical post.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            // Tagged with the outer fragment, not this listener, so it matches the cancelAll(this)
            // call in onDestroy.
            stringRequest.setTag(DevicesFragment.this);
            requestQueue.add(stringRequest);
        }

        @Override
        public void requestMore() {
            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
            String url = host+"devices";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    (response) -> {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            Iterator<String> keys = jsonResponse.keys();
                            Map<String,String> map = new HashMap<>();
                            while( keys.hasNext() ) {
                                String key = keys.next();
                                String value = jsonResponse.getString(key);
                                map.put(key,value);
                            }
                            if ("OK".equals(map.get("status"))) {
                                // Raised only on an OK reply, so after a failure the next call
                                // asks for the same page again.
                                skip += limit;
                                JSONArray dataReceived = new JSONArray(map.get("devices"));
                                List<Dispositivo> mList = fillList(dataReceived);

                                // Entries are added after those already shown; a page that
                                // overlaps earlier entries is not checked for repeats.
                                mItemList.addAll(mList);
                                getHeaderAdapter().notifyDataSetChanged();
                                // Same end test as refresh: fewer than limit entries means no
                                // further page is requested.
                                if(dataReceived.length()<limit)
                                {
                                    super.requestComplete();
                                }
                                else
                                {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, (volleyError) -> {
                super.requestFailure();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Same policy as refresh: default timeout and no automatic retry.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            stringRequest.setTag(DevicesFragment.this);
            requestQueue.add(stringRequest);
        }
    }
}
