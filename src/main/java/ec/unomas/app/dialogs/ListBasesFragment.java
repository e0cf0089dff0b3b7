/*
 * Lists the current business's bases in a searchable dialog: a tap asks the bases screen to locate
 * that base, and a long press confirms and deletes it on the server. onCreateView takes the
 * application object and session token, wires the search box and calls loadBases, which POSTs to
 * "bases" with the business id from unomas.currentBiz and gives the parsed bases to fillList.
 * fillList creates fresh lstCp and lstBkp lists with the adapter holding lstCp, so filter works by
 * refilling lstCp and notifying. After a successful delete, deleteBase updates the bases screen
 * when one is registered and calls loadBases again, which rebuilds both lists and the adapter.
 */
package ec.unomas.app.dialogs;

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
import ec.unomas.app.models.Base;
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

public class ListBasesFragment extends DialogFragment {

    /**
     * Application object; supplies currentBiz for every request and the optional basesActivity
     * that receives locate and remove calls.
     */
    private UNOMAS unomas;
    private String host;
    private Handler handler = new Handler();
    SessionManager session;
    private User usuario = new User();
    private ListView list_bases;
    private EditText search;
    /**
     * Null until the first fillList, which is why filter checks it before doing anything.
     */
    private ArrayList<Base> lstCp;
    /**
     * Every loaded base, unfiltered, so each search starts from the full set.
     */
    private ArrayList<Base> lstBkp;
    private ListBasesFragment.CustomListAdapter adapterNormal;
    /**
     * The dialog from the latest showProgress call; both callbacks of deleteBase dismiss it.
     */
    private ProgressDialog progressDialog;

    public ListBasesFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_bases, container, false);
        unomas = (UNOMAS) getActivity().getApplication();
        // Sesión
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);
        list_bases = (ListView) view.findViewById(R.id.list_bases);
        search = (EditText) view.findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                filter(String.valueOf(s));
            }
        });
        loadBases();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set here because the dialog exists only once the view has been created.
        getDialog().setTitle(getResources().getString(R.string.bases));
    }

    /**
     * No spinner is shown during this load; on failure a toast appears and fillList is not called,
     * so the list keeps its earlier contents, or stays empty on the first load.
     */
    public void loadBases() {
        String URL = host + "bases";
        Log.e("URL", URL);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(getActivity());
        // Returning when getActivity is null keeps a late reply from using a detached fragment's
        // resources.
        StringRequest request = new StringRequest(Request.Method.POST, URL, response -> {
            if (getActivity() == null) return;
            try {
                JSONObject obj;
                obj = new JSONObject(response);
                @SuppressWarnings("unchecked")
                Iterator<String> keys = obj.keys();
                Map<String, String> responseData = new HashMap<>();
                // Flattens the top-level values to strings; the "bases" array becomes JSON text
                // here and is parsed again below.
                while (keys.hasNext()) {
                    String keyValue = keys.next();
                    String valueKey = obj.getString(keyValue);
                    responseData.put(keyValue, valueKey);
                }
                if ("OK".equals(responseData.get("status"))) {
                    List<Base> bases = new ArrayList<>();
                    JSONArray json = new JSONArray(responseData.get("bases"));
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject jsonObject = json.getJSONObject(i);
                        @SuppressWarnings("unchecked")
                        Iterator<String> jsonKeys = jsonObject.keys();
                        Map<String, String> baseData = new HashMap<>();
                        while (jsonKeys.hasNext()) {
                            String keyValue = jsonKeys.next();
                            String valueKey = jsonObject.getString(keyValue);
                            baseData.put(keyValue, valueKey);
                        }
                        Base base = new Base();
                        base.setId(baseData.get("id"));
                        base.setName(baseData.get("name"));
                        // "lat" and "lng" arrive as text in the flattened map and are parsed to
                        // doubles, so "-0.18" gives -0.18.
                        base.setLat(Double.parseDouble(baseData.get("lat")));
                        base.setLng(Double.parseDouble(baseData.get("lng")));
                        bases.add(base);
                    }
                    fillList(bases);
                } else {
                    // On a non-OK status the server's "error" text is shown as it came.
                    Toast.makeText(getActivity(), responseData.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Log.e("JSONException", e.getMessage());
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (getActivity() == null) return;
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Creating Map String Params.
                Map<String, String> params = new HashMap<String, String>();
                // Adding All values to Params.
                params.put("token", usuario.getAuthToken());
                // getParams reads currentBiz when the request is sent, so it must be set on the
                // application object by then.
                params.put("biz_id", unomas.currentBiz.getId());
                return params;
            }
        };
        // Zero retries, so a failed request reaches the error listener after a single attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(request);
    }

    /**
     * Replaces both lists with new ones rather than appending, so a reload after a delete shows
     * every base again; the text in the search box is not applied again.
     */
    public void fillList(List<Base> bases) {
        lstCp = new ArrayList<>();
        lstBkp = new ArrayList<>();
        for (Base base : bases) {
            lstCp.add(base);
            lstBkp.add(base);
        }
        try {
            adapterNormal = new CustomListAdapter(getActivity(), lstCp);
            list_bases.setAdapter(adapterNormal);
        } catch (Exception error) {
        }
    }

    /**
     * Case-insensitive substring search: lowercases the query and each name and rebuilds lstCp
     * from lstBkp, so "NOR" keeps "North yard" and "Depot Norte"; an empty query restores every
     * loaded base.
     */
    public void filter(String charText) {
        // The lists only exist once the bases have loaded
        if (lstCp == null) {
            return;
        }
        charText = charText.toLowerCase();
        lstCp.clear();
        if (charText.length() == 0) {
            lstCp.addAll(lstBkp);
            runnable.run();
        } else {
            for (int i = 0; i < lstBkp.size(); i++) {
                if (lstBkp.get(i).getName().toLowerCase().contains(charText)) {
                    lstCp.add(lstBkp.get(i));
                }
            }
            runnable.run();
        }
    }

    /**
     * Redraws the rows from lstCp after each filter pass.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            adapterNormal.notifyDataSetChanged();
        }
    };

    /**
     * Confirmation step before deleting; only the positive button calls deleteBase, and cancel
     * just closes the prompt.
     */
    public void deletBaseDialog(Base base) {
        new MaterialDialog.Builder(getContext())
                .title(R.string.delete_base)
                .content(R.string.confirm_delete_base)
                .positiveText(R.string.delete)
                .onPositive((dialog, which) -> {
                    deleteBase(base);
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Builds a new modal spinner with a transparent window background; it cannot be cancelled by
     * back or by touching outside, so it stays until a request callback dismisses it. Each call
     * replaces the field with a new dialog.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Shows the wait spinner, then POSTs the token, the business id and the base id to
     * "bases/destroy".
     */
    public void deleteBase(Base base) {
        showProgress(getResources().getString(R.string.wait));
        String URL = host + "bases/destroy";
        Log.e("URL", URL);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, URL, response -> {
            try {
                // Dismissed before parsing, so the spinner closes whatever the reply holds.
                progressDialog.dismiss();
                JSONObject obj;
                obj = new JSONObject(response);
                @SuppressWarnings("unchecked")
                Iterator<String> keys = obj.keys();
                Map<String, String> responseData = new HashMap<>();
                while (keys.hasNext()) {
                    String keyValue = keys.next();
                    String valueKey = obj.getString(keyValue);
                    responseData.put(keyValue, valueKey);
                }
                if ("OK".equals(responseData.get("status"))) {
                    // The bases screen is updated before the detached check, so it drops the base
                    // even when this dialog has already gone.
                    if (unomas.basesActivity != null) unomas.basesActivity.removeBase(base);
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                    // Reloads the list from the server instead of removing the row locally.
                    loadBases();
                }
            } catch (JSONException e) {
                // A malformed reply closes the spinner and shows a connection error.
                progressDialog.dismiss();
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // The spinner is closed before the detached check, so it never stays open after a
            // failed request.
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Creating Map String Params.
                Map<String, String> params = new HashMap<String, String>();
                // Adding All values to Params.
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.currentBiz.getId());
                params.put("base_id", base.getId());
                return params;
            }
        };
        // Zero retries, so a failed request reaches the error listener after a single attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(request);
    }

    /**
     * Adapter over the lstCp object passed in; a later fillList builds a new adapter around the
     * new list.
     */
    private class CustomListAdapter extends BaseAdapter {
        private List<Base> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context context, List<Base> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return listData.size();
        }

        public Object getItem(int position) {
            return listData.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled: the holder is stored as the view's tag and holder.base is reset on
         * every bind, so both listeners read the base the row shows at that moment.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ListBasesFragment.CustomListAdapter.ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_bases, null);
                holder = new ListBasesFragment.CustomListAdapter.ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ListBasesFragment.CustomListAdapter.ViewHolder) convertView.getTag();
            }
            holder.base = listData.get(position);
            holder.name.setText(listData.get(position).getName());
            convertView.setOnClickListener(v -> {
                ListBasesFragment.CustomListAdapter.ViewHolder hold = (ListBasesFragment.CustomListAdapter.ViewHolder) v.getTag();
                // When no bases screen is registered the tap only closes the dialog.
                if (unomas.basesActivity != null) unomas.basesActivity.locateBase(hold.base);
                dismiss();
            });
            // Returning true consumes the long press so the click listener does not also fire.
            convertView.setOnLongClickListener(v -> {
                ListBasesFragment.CustomListAdapter.ViewHolder hold = (ListBasesFragment.CustomListAdapter.ViewHolder) v.getTag();
                deletBaseDialog(hold.base);
                return true;
            });
            return convertView;
        }

        class ViewHolder {
            Base base;
            TextView name;
        }
    }
}
