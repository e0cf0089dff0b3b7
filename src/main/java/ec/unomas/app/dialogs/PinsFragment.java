/*
 * Shows the signed-in user's saved pins in a searchable dialog list, and hands a tapped pin to
 * unomas.searchFragment or deletes a long-pressed one after confirmation. loadPins posts the
 * session token to the API and parses the reply into Pin objects. fillList then puts them into two
 * lists: lstBkp keeps every loaded pin and lstCp is what the adapter displays. Each keystroke in
 * the search field calls filter, which rebuilds lstCp from lstBkp and redraws through runnable.
 * deletePin posts the pin id and, on an "OK" status, updates searchFragment and reloads the list
 * from the server.
 */
package ec.unomas.app.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Pin;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinsFragment extends DialogFragment {

    private Handler handler = new Handler();
    /**
     * The adapter holds this exact list object, so filter must edit it in place rather than
     * replace it; fillList is the only place that swaps in a new one, together with a new adapter.
     */
    private ArrayList<Pin> lstCp = new ArrayList<>();
    /**
     * Full set of pins from the last successful load; filter reads from it and never changes it.
     */
    private ArrayList<Pin> lstBkp = new ArrayList<>();
    /**
     * method decides what a tap does: "pinAsDestination" calls pinAsDestination, and any other
     * value calls locatePin.
     */
    private String host, s3, method;
    private UNOMAS unomas;
    private PinsFragment.PinsListAdapter adapterNormal;
    private User usuario = new User();
    /**
     * Replaced on each showProgress call; the deletePin callbacks dismiss whichever instance was
     * shown last.
     */
    private ProgressDialog progressDialog;
    private ListView list_pins;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pins, container, false);
        // The application object gives access to searchFragment, which receives tapped and deleted
        // pins.
        unomas = (UNOMAS) getActivity().getApplication();

        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The same token is sent as the "token" parameter by both loadPins and deletePin.
        usuario.setAuthToken(user.get("auth_token"));

        // The caller supplies the tap mode in the fragment arguments under "method".
        method = getArguments().getString("method");
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        list_pins = view.findViewById(R.id.list_pins);


        EditText searchfield = view.findViewById(R.id.search);
        // Only onTextChanged acts, so the list is refiltered on every character typed or removed.
        searchfield.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The request is asynchronous; the list stays empty until the response reaches fillList.
        loadPins();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getDialog is available once the view exists, so the title is set here rather than in
        // onCreateView.
        getDialog().setTitle(getResources().getString(R.string.pins));
    }

    public void loadPins() {
        String url = host + "pins";

        Log.e("URL", url);

        final RequestQueue queue = HelperUtil.getRequestQueue(getActivity());

        final StringRequest strRequest = new StringRequest(Request.Method.POST, url, (String response) -> {
            // The fragment may have been detached while the request was running; in that case
            // nothing is shown.
            if (getActivity() == null) return;
            try {
                JSONObject jsonObj = new JSONObject(response);

                // Every top-level value is read with getString, so the nested "pins" array arrives
                // as JSON text and is parsed again below.
                Iterator iterator = jsonObj.keys();
                Map mapJson = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    String value = jsonObj.getString(key);
                    mapJson.put(key, value);
                }
                // A response without a "status" key is handled as a failure.
                if ("OK".equals(mapJson.get("status"))) {
                    //RESPUESTA OK DE SERVIDOR

                    List<Pin> pins_list = new ArrayList<>();
                    JSONArray locations = new JSONArray((String) mapJson.get("pins"));

                    for (int i = 0; i < locations.length(); i++) {
                        JSONObject jObj = locations.getJSONObject(i);

                        // Fields are copied as strings, so a JSON null picture becomes the text
                        // "null", which getView treats like an empty picture.
                        Iterator it = jObj.keys();
                        Map mapJSON = new HashMap<>();
                        while (it.hasNext()) {
                            String key = (String) it.next();
                            String value = jObj.getString(key);
                            mapJSON.put(key, value);
                        }

                        Pin _pin = new Pin();
                        _pin.setId((String) mapJSON.get("_id"));
                        _pin.setUserId((String) mapJSON.get("user_id"));
                        _pin.setTitle((String) mapJSON.get("title"));
                        _pin.setDescription((String) mapJSON.get("description"));
                        _pin.setPicture((String) mapJSON.get("picture"));

                        // location is stored as [lng, lat]
                        JSONArray location = new JSONArray((String) mapJSON.get("location"));
                        // getDouble also reads a whole-number value such as 0 or 5.
                        Double lat = location.getDouble(1);
                        // For example, a location of [-78.5, -0.2] gives lat -0.2 and lng -78.5.
                        Double lng = location.getDouble(0);
                        _pin.setLat(lat);
                        _pin.setLng(lng);

                        pins_list.add(_pin);
                    }

                    // Any earlier search text is not reapplied: the new list always shows every
                    // loaded pin.
                    fillList(pins_list);

                    //END RESPUESTA OK DE SERVIDOR
                } else {
                    //RESPUESTA ERROR DE SERVIDOR
                    Toast.makeText(getActivity(), (String) mapJson.get("error"), Toast.LENGTH_SHORT).show();
                    //END RESPUESTA ERROR DE SERVIDOR
                }
            } catch (JSONException e) {
                Log.e("JSONException", e.getMessage());
                // Malformed JSON, or a missing or non-array "pins" value, ends here, and the list
                // keeps its previous contents.
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, (VolleyError error) -> {
            if (getActivity() == null) return;
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };

        // Zero timeout and zero retries mean no retry is attempted, so any failure goes straight
        // to the error listener.
        strRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(strRequest);
    }

    /**
     * Both lists receive the same Pin objects, but as separate lists, so clearing lstCp during a
     * search never empties lstBkp.
     */
    public void fillList(List<Pin> data) {
        lstCp = new ArrayList<>();
        lstBkp = new ArrayList<>();

        for (Pin obj : data) {
            lstCp.add(obj);
            lstBkp.add(obj);
        }
        try {
            // Any exception while building or attaching the adapter is dropped, leaving the
            // previous adapter in place.
            adapterNormal = new PinsFragment.PinsListAdapter(getActivity(), lstCp);
            list_pins.setAdapter(adapterNormal);
        } catch (Exception e) {
        }
    }

    /**
     * Matching is case-insensitive substring search on title or description, and order follows
     * lstBkp. For example, the query "Casa" keeps a pin titled "Mi casa" and drops one titled
     * "Parque". An empty query restores the full list.
     */
    public void filter(String text) {
        String query = text.toLowerCase();
        // The list the adapter shows is changed in place, and the redraw is asked for at once.
        lstCp.clear();
        if (query.length() == 0) {
            lstCp.addAll(lstBkp);
            runnable.run();
        } else {
            for (int i = 0; i < lstBkp.size(); ++i) {
                if (lstBkp.get(i).getTitle().toLowerCase().contains(query) || lstBkp.get(i).getDescription().toLowerCase().contains(query)) {
                    lstCp.add(lstBkp.get(i));
                }
            }
            runnable.run();
        }
    }

    /**
     * List Adapter
     */
    private class PinsListAdapter extends BaseAdapter {
        /**
         * listData is the lstCp object itself, so filter's changes appear after
         * notifyDataSetChanged.
         */
        private List<Pin> listData;
        private LayoutInflater layoutInflater;

        private PinsListAdapter(Context context, List<Pin> listData) {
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
            // Ids are list positions, so the same pin can get a different id after filtering.
            return position;
        }

        class ViewHolder {
            Pin pin;
            ImageView imageView;
            TextView titleView, descriptionView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PinsFragment.PinsListAdapter.ViewHolder holder;

            // A new row is inflated only when no recycled row is offered; a recycled row brings
            // its holder back through the view tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_pins, null);
                holder = new PinsFragment.PinsListAdapter.ViewHolder();

                holder.pin = listData.get(position);

                holder.imageView = (RoundedImageView) convertView.findViewById(R.id.avatar);
                holder.titleView = convertView.findViewById(R.id.name);
                holder.descriptionView = convertView.findViewById(R.id.description_txt);

                convertView.setTag(holder);
            } else {
                holder = (PinsFragment.PinsListAdapter.ViewHolder) convertView.getTag();
            }

            // The pin is bound again on every call because a recycled row still holds the pin it
            // showed before; the click listeners read it through the tag.
            holder.pin = listData.get(position);

            holder.titleView.setText(listData.get(position).getTitle());
            holder.descriptionView.setText(listData.get(position).getDescription());

            // An empty picture or the text "null" gets the default icon. Otherwise the URL is s3 +
            // "/images/" + picture, so "a.jpg" loads s3 + "/images/a.jpg".
            if (!holder.pin.getPicture().equals("") && !holder.pin.getPicture().equals("null")) {
                Picasso.get().load(s3 + "/images/" + holder.pin.getPicture())
                        .placeholder(R.drawable.ic_timelapse_black_48dp)
                        .error(R.drawable.ic_image_black_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.imageView);
            } else {
                Picasso.get().load(R.drawable.ic_image_black_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.imageView);
            }

            // Each call replaces the row's listener, so a recycled row never keeps a listener for
            // an old position.
            convertView.setOnClickListener(view -> {
                PinsFragment.PinsListAdapter.ViewHolder holder_temp = (PinsFragment.PinsListAdapter.ViewHolder) view.getTag();

                if (method.equals("pinAsDestination")) {
                    unomas.searchFragment.pinAsDestination(holder_temp.pin);
                } else {
                    unomas.searchFragment.locatePin(holder_temp.pin);
                }

                // The dialog closes after the pin is handed to searchFragment, whichever mode was
                // used.
                dismiss();
            });

            // Returning true consumes the long press, so the normal tap handler does not also run.
            convertView.setOnLongClickListener(view -> {
                PinsFragment.PinsListAdapter.ViewHolder holder_temp = (PinsFragment.PinsListAdapter.ViewHolder) view.getTag();
                deletePinDialog(holder_temp.pin);
                return true;
            });
            return convertView;
        }
    }

    /**
     * Deletion happens only if the positive button is pressed; cancel just closes the
     * confirmation.
     */
    public void deletePinDialog(Pin pin) {
        new MaterialDialog.Builder(getContext())
                .title(R.string.delete_pin)
                .content(R.string.confirm_delete_pin)
                .positiveText(R.string.delete)
                .onPositive((dialog, which) -> deletePin(pin))
                .negativeText(R.string.cancel)
                .show();
    }

    public void showProgress(String mensaje) {
        // The window background is made transparent so only the styled spinner and message are
        // visible.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(mensaje);
        // The dialog cannot be dismissed by the user, so it stays up until a deletePin callback
        // closes it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Deletion is confirmed only through the server reply; the list is refreshed by a full reload,
     * not by removing the item locally.
     */
    public void deletePin(Pin pin) {
        showProgress(getResources().getString(R.string.wait));

        String url = host + "pins/destroy";

        Log.e("URL", url);
        final RequestQueue queue = HelperUtil.getRequestQueue(getActivity());

        final StringRequest strRequest = new StringRequest(Request.Method.POST, url,
                (String response) -> {
                    try {
                        // Dismissed before parsing so the spinner also closes when the reply is
                        // malformed or not "OK"; those cases show no message.
                        progressDialog.dismiss();

                        JSONObject jsonObj = new JSONObject(response);

                        Iterator iterator = jsonObj.keys();
                        Map mapJson = new HashMap<>();
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            String value = jsonObj.getString(key);
                            mapJson.put(key, value);
                        }
                        if ("OK".equals(mapJson.get("status"))) {
                            // searchFragment is updated before the detach check, so it drops the
                            // pin even if the dialog is already gone.
                            unomas.searchFragment.removePin(pin);
                            if (getActivity() == null) return;
                            Toast.makeText(getActivity(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                            // Reloading replaces both lists and the adapter, which also clears any
                            // active search.
                            loadPins();
                        }
                    } catch (JSONException e) {
                        progressDialog.dismiss();
                    }
                }, (VolleyError error) -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("pin_id", pin.getId());
                return params;
            }
        };

        // Zero retries, so a failed delete reaches the error listener right away and is not sent
        // again.
        strRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(strRequest);
    }

    /**
     * Asks the adapter to redraw after filter edits lstCp; the null check covers typing before the
     * first load has created the adapter.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            if (adapterNormal != null) adapterNormal.notifyDataSetChanged();
        }
    };
}
