/*
 * Shows the routes of the current vehicle in a dialog, with a name search, tap-to-locate and
 * long-press delete. onCreateView reads the session token and API host, attaches the search
 * watcher and calls loadRutas. The server response is parsed into Ruta objects and passed to
 * fillList, which fills a full list, lstBkp, and a shown list, lstCp; lstCp is the adapter's own
 * data. filter rebuilds lstCp from lstBkp in place. A tap forwards the route to
 * unomas.rutasActivity and closes the dialog. A confirmed long press runs deleteRuta, which posts
 * the removal and then reloads the list.
 */
package ec.unomas.app.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Ruta;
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

public class ListRutasFragment extends DialogFragment {

    private Handler handler = new Handler();
    /**
     * Adapter over lstCp. It stays null until the first successful load reaches fillList.
     */
    private CustomListAdapter adapterNormal;
    /**
     * Every route from the last load. filter copies its matches from this list.
     */
    private ArrayList<Ruta> lstBkp;
    /**
     * Routes currently shown. This list is the same object the adapter holds, so filter changes it
     * in place and then only notifies the adapter.
     */
    private ArrayList<Ruta> lstCp;
    /**
     * Replaced by each showProgress call and dismissed by deleteRuta's callbacks.
     */
    private ProgressDialog progressDialog;
    private UNOMAS unomas;
    /**
     * API base that endpoints are appended to, for example host + "tracking/rutas".
     */
    private String host;
    /**
     * Only the auth token is filled in; it is sent as "token" with every request.
     */
    private User usuario = new User();
    SessionManager session;
    private ListView list_rutas;
    private EditText search;

    @Override
    public void onCreate(Bundle savedInstancestate) {
        super.onCreate(savedInstancestate);
        setStyle(STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_rutas, container, false);
        // The application object supplies currentCar, whose id is sent as vehicle_id, and
        // rutasActivity, which receives located and removed routes.
        unomas = (UNOMAS) getActivity().getApplication();
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);

        list_rutas = (ListView) view.findViewById(R.id.list_rutas);
        search = (EditText) view.findViewById(R.id.search);
        // Every keystroke filters at once. Text typed before the routes arrive is ignored, because
        // filter returns early while the lists are null.
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(String.valueOf(s));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Runs after host and token are set, because the request and its getParams read both.
        loadRutas();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog dialog = getDialog();
        dialog.setTitle(getResources().getString(R.string.bases));
    }

    /**
     * Posts the token and vehicle_id to tracking/rutas. When status is "OK", it parses the "rutas"
     * array into Ruta objects and hands them to fillList; otherwise it toasts the server's "error"
     * text.
     */
    public void loadRutas() {
        String url = host+"tracking/rutas";

        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                (response) -> {
                    // The response can arrive after the fragment has left its activity. In that
                    // case there is no context for toasts or the adapter, so the response is
                    // ignored.
                    if (getActivity() == null) return;
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        // Every top-level value is stored as a string, so "rutas" holds the
                        // array's JSON text and is parsed a second time below.
                        Iterator<String> iter = jsonObj.keys();
                        Map<String, String> resp = new HashMap<String, String>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            resp.put(key, jsonObj.getString(key));
                        }
                        // A response without "status" is handled as a failure.
                        if ("OK".equals(resp.get("status"))) {
                            List<Ruta> lst = new ArrayList<Ruta>();

                            JSONArray jsonArr = new JSONArray(resp.get("rutas"));
                            for(int i = 0; i < jsonArr.length(); i++) {
                                JSONObject jsonRuta = jsonArr.getJSONObject(i);
                                Iterator<String> iterRuta = jsonRuta.keys();
                                Map<String, String> map = new HashMap<String, String>();

                                while (iterRuta.hasNext()) {
                                    String key = iterRuta.next();
                                    map.put(key, jsonRuta.getString(key));
                                }
                                Ruta ruta = new Ruta();
                                ruta.setId(map.get("id"));
                                ruta.setName(map.get("name"));
                                ruta.setCode(map.get("code"));
                                // Numeric fields arrive as strings and are converted here, for
                                // example "250" to 250 and "-0.18" to -0.18.
                                ruta.setRadio(Integer.parseInt(map.get("radio")));
                                ruta.setLat(Double.parseDouble(map.get("lat")));
                                ruta.setLng(Double.parseDouble(map.get("lng")));
                                lst.add(ruta);
                            }

                            fillList(lst);
                        } else {
                            Toast.makeText(getActivity(), resp.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch(JSONException e){
                        // Malformed JSON gets the same message as a network failure.
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                (error) -> {
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                // Read when Volley sends the request, so currentCar must already be set by then.
                params.put("vehicle_id", unomas.currentCar.getId());
                return params;
            }
        };
        // The retry count is zero, so a failed POST is not sent again and goes straight to the
        // error callback.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0f));
        queue.add(postRequest);

    }

    /**
     * Copies into two separate lists holding the same Ruta objects, so clearing lstCp during
     * filtering never shrinks lstBkp. Each call replaces both lists and the adapter, so after a
     * reload every route is shown again whatever text is in the search box.
     */
    public void fillList(List<Ruta> list) {
        lstCp = new ArrayList<Ruta>();
        lstBkp = new ArrayList<Ruta>();

        for (Ruta ruta : list) {
            lstCp.add(ruta);
            lstBkp.add(ruta);
        }

        // Any exception while building or attaching the adapter is swallowed. The list view then
        // keeps whatever adapter it had before.
        try {
            adapterNormal = new CustomListAdapter(getActivity(), lstCp);
            list_rutas.setAdapter(adapterNormal);
        } catch (Exception ex) {

        }

    }

    /**
     * Shows one row per route name. It keeps a reference to the list it is given rather than a
     * copy.
     */
    private class CustomListAdapter extends BaseAdapter {
        private List<Ruta> listData;
        private LayoutInflater layoutInflater;

        /**
         * Stored as the row view's tag. It carries the row's current Ruta so the click listeners
         * can read it from the view.
         */
        private class ViewHolder {
            TextView name;
            Ruta ruta;
        }

        private CustomListAdapter(Context aContext, List<Ruta> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_bases, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Set on every bind, because a recycled row can now stand for a different position.
            holder.ruta = listData.get(position);
            holder.name.setText(listData.get(position).getName());

            // Reattached on every bind. The listener reads the route from the tag, not a captured
            // position, so it always acts on the row's current route.
            convertView.setOnClickListener((view) -> {
                ViewHolder tag = (ViewHolder) view.getTag();
                // Without a routes screen, the tap only closes the dialog.
                if (unomas.rutasActivity != null) {
                    unomas.rutasActivity.locateRuta(tag.ruta);
                }
                dismiss();
            });

            convertView.setOnLongClickListener((view) -> {
                ViewHolder tag = (ViewHolder) view.getTag();
                deleteRutaDialog(tag.ruta);
                // Returning true consumes the long press, so the click handling does not run.
                return true;
            });

            return convertView;
        }

    }


    /**
     * Run after every filter change; each keystroke refreshes the list at once.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Makes the list view redraw from lstCp after filter has refilled it.
            adapterNormal.notifyDataSetChanged();
        }
    };

    /**
     * Case-insensitive substring match on the route name; for example, "nor" matches "Ruta Norte".
     * Empty text restores every route.
     */
    public void filter(String txt) {
        // The list is not there until the routes have been loaded
        if (lstCp == null || lstBkp == null) {
            return;
        }
        // lstCp is cleared first so that only the current matches remain before the adapter is
        // notified.
        lstCp.clear();
        txt = txt.toLowerCase();
        if (txt.length() == 0) {
            lstCp.addAll(lstBkp);
            runnable.run();
        } else {
            for (int i = 0; i < lstBkp.size(); i++) {
                if (lstBkp.get(i).getName().toLowerCase().contains(txt)) {
                    lstCp.add(lstBkp.get(i));
                }
            }
            runnable.run();
        }
    }

    /**
     * Only the positive button starts deleteRuta. Cancel just closes the confirmation.
     */
    public void deleteRutaDialog(Ruta ruta) {
        new MaterialDialog.Builder(getContext())
                .title(R.string.delete_place)
                .content(R.string.confirm_delete_place)
                .positiveText(R.string.delete)
                .onPositive((dialog, which) -> deleteRuta(ruta))
                .negativeText(R.string.cancel)
                .show();
    }

    public void showProgress(String msg) {
        // The dialog cannot be cancelled, so it stays up until one of deleteRuta's callbacks
        // dismisses it.
        progressDialog = new ProgressDialog(getActivity(),R.style. ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Posts ruta_id together with the token and vehicle_id. When status is "OK", it removes the
     * route from the routes screen, toasts and reloads. Any other status only closes the progress
     * dialog.
     */
    public void deleteRuta(Ruta ruta) {
        showProgress(getResources().getString(R.string.wait));
        String url = host+"tracking/rutas/delete";

        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                (response) -> {
                    try {
                        // Dismissed before parsing, so the progress dialog closes on every outcome
                        // of the response.
                        progressDialog.dismiss();
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<String> iter = jsonObj.keys();
                        Map<String, String> resp = new HashMap<String, String>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            resp.put(key, jsonObj.getString(key));
                        }

                        if ("OK".equals(resp.get("status"))) {
                            if (unomas.rutasActivity != null) {
                                // Runs before the activity check, so the routes screen is updated
                                // even when this fragment has been detached.
                                unomas.rutasActivity.removeRuta(ruta);
                            }
                            if (getActivity() == null) return;
                            Toast.makeText(getActivity(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                            // The list is refreshed from the server rather than by removing the
                            // route locally from lstCp and lstBkp.
                            loadRutas();
                        }

                    } catch(JSONException e){
                        progressDialog.dismiss();
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                (error) -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("vehicle_id", unomas.currentCar.getId());
                params.put("ruta_id",ruta.getId());
                return params;
            }
        };
        // The retry count is zero here as well, so a failed delete is reported once and not
        // resent.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0f));
        queue.add(postRequest);

    }


}
