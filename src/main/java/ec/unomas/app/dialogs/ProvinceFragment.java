/*
 * Shows a searchable list of the provinces of one country, fetched from a JSON API, and hands the
 * tapped province to the activity that opened the dialog. onCreateView reads the "activity" and
 * "country_id" arguments and shows a spinner. It then starts ProvinceTask, which downloads the
 * provinces off the main thread. On success fillList puts the same Province objects into lstBkp,
 * the full set, and lstCp, the list the adapter shows. Each keystroke runs filter, which rebuilds
 * lstCp from lstBkp in place and refreshes the adapter. A tap on a row calls setProvince on the
 * host activity and dismisses the dialog.
 */
package ec.unomas.app.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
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

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.app.ClientDataActivity;
import ec.unomas.app.EditProfileActivity;
import ec.unomas.app.WinnerJoinActivity;
import ec.unomas.app.network.PreRegistroActivity;
import ec.unomas.app.biz.negocio.EditBusinessActivity;
import ec.unomas.app.biz.employees.EditEmployeeActivity;
import ec.unomas.app.biz.events.AddEventActivity;
import ec.unomas.app.biz.events.EditEventActivity;
import ec.unomas.app.biz.tour.AddTouristPlaceActivity;
import ec.unomas.app.biz.tour.EditTouristPlaceActivity;
import ec.unomas.app.R;
import ec.unomas.app.SingupActivity;
import ec.unomas.app.SuscribeActivity;
import ec.unomas.app.ecommerce.NearBusinessesActivity;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.User;
import ec.unomas.app.shipping.AddShippingAddressActivity;
import ec.unomas.app.shipping.EditShippingAddressActivity;
import ec.unomas.app.utils.SessionManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProvinceFragment extends DialogFragment {
    /**
     * Key that the row click handler compares by equals to pick which activity class to cast the
     * host to, so it must not be null when a row is tapped.
     */
    private String activity;
    /**
     * Full fetched list; filter never changes it, so every search can rebuild from it.
     */
    private ArrayList<Province> lstBkp;
    /**
     * The same list object the adapter holds, so filter clears and refills it in place rather than
     * replacing it, and notifyDataSetChanged then sees the new contents.
     */
    private ArrayList<Province> lstCp;
    private CustomListAdapter adapterNormal;
    private Handler handler = new Handler();
    private EditText search;

    /**
     * The running fetch, or null once it has finished or been cancelled; onDestroyView uses it to
     * decide whether to cancel.
     */
    private ProvinceTask provinceTask = null;
    private String host, country_id;
    private User usuario = new User();
    private ListView list_provinces;
    private View mProgressView;
    SessionManager session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before the dialog is built, so the theme applies to it.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_province, container, false);

        // The caller must supply arguments holding both keys; country_id becomes the last segment
        // of the request path.
        activity = getArguments().getString("activity");
        country_id = getArguments().getString("country_id");

        //Login de usuario
        session = new SessionManager(getActivity().getApplicationContext());
        // Copies the stored id and auth token from the session into usuario.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        mProgressView = view.findViewById(R.id.loading_progress);
        list_provinces = view.findViewById(R.id.list_provinces);
        search = view.findViewById(R.id.search);

        // Every edit passes the whole current text to filter, not just the changed characters.
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Created empty before the task starts, so typing before results arrive filters an empty
        // backup.
        lstCp = new ArrayList<>();
        lstBkp = new ArrayList<>();

        // The request URL is host + "provinces/" + country_id, so host must end with a slash; with
        // "api/" and country "7" the path is "api/provinces/7".
        host = getString(R.string.api_url);

        // The spinner shown here is hidden again by both onPostExecute and onCancelled.
        showProgress(true);
        provinceTask = new ProvinceTask();
        provinceTask.execute((Void) null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Done here because the dialog exists once the view is created.
        getDialog().setTitle("Selecciona tu provincia");
    }

    @Override
    public void onDestroyView() {
        // A request still running is cancelled, so a late failure touches no closed dialog.
        if (provinceTask != null) provinceTask.cancel(true);
        super.onDestroyView();
    }

    /**
     * Swaps the spinner and the list. On newer versions it sets visibility at once, fades alpha,
     * and sets visibility again when the fade ends. On older versions it only toggles visibility.
     * Any exception is swallowed, so a call after the views are gone does nothing.
     */
    public void showProgress(final boolean show) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                list_provinces.setVisibility(show ? View.GONE : View.VISIBLE);
                list_provinces.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        list_provinces.setVisibility(show ? View.GONE : View.VISIBLE);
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
                list_provinces.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        } catch (Exception ex) { }
    }

    /**
     * Fetches the provinces in doInBackground and reports on the main thread. lista is filled only
     * in the background and read only in onPostExecute.
     */
    public class ProvinceTask extends AsyncTask<Void, Void, Boolean> {
        private ArrayList<Province> lista = new ArrayList<>();
        /**
         * Text for the failure toast: either the server's "error" field or the connection error
         * string.
         */
        private String error = "";

        ProvinceTask() { }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpClient httpClient = null;
            try {
                // A new client is built for each run, and the finally block closes it on every
                // path, including returns from inside the switch.
                httpClient = HttpClientBuilder.create().build();
                String url = host + "provinces/" + country_id;

                Log.e("URL", url);

                HttpGet request = new HttpGet(url);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(request);

                // Only status 200 is parsed; any other status skips the block and ends with the
                // connection error.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String respuesta = EntityUtils.toString(response.getEntity());

                    // Every top-level field is turned into a string by getString. For
                    // {"status":"OK","provinces":[...]}, res holds "OK" and the array as JSON
                    // text, which is parsed again below.
                    JSONObject root = new JSONObject(respuesta);
                    @SuppressWarnings("unchecked")
                    Iterator<String> iter = root.keys();
                    Map<String, String> res = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = root.getString(key);
                        res.put(key, value);
                    }

                    // A reply without "status" is handled as a failure.
                    switch (String.valueOf(res.get("status"))) {
                        case "OK":
                            // Re-parses the provinces text that was stringified above; a missing
                            // key gives null here, which throws JSONException and lands in the
                            // connection-error path.
                            JSONArray provinces = new JSONArray(res.get("provinces"));

                            for (int i = 0; i < provinces.length(); i++) {
                                // Each element's fields are also stringified, but only "id" and
                                // "name" are used; an absent key leaves that property null.
                                JSONObject branchJO = provinces.getJSONObject(i);
                                Iterator<String> iteratorBranch = branchJO.keys();
                                Map<String, String> map = new HashMap<>();

                                while (iteratorBranch.hasNext()) {
                                    String key = iteratorBranch.next();
                                    String value = branchJO.getString(key);
                                    map.put(key, value);
                                }

                                Province province = new Province();
                                province.setId(map.get("id"));
                                province.setName(map.get("name"));
                                lista.add(province);
                            }
                            return true;
                        default:
                            // Any status other than "OK" takes the server's "error" field, which
                            // is null if the reply has none.
                            error = res.get("error");
                            return false;
                    }
                }
                error = getResources().getString(R.string.error_conexion);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (IOException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (JSONException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } finally {
                // Runs after the returns in the switch too, so the client is closed whether the
                // parse succeeds or fails.
                HttpClientUtils.closeQuietly(httpClient);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first, so a later onDestroyView does not try to cancel a task that has
            // already finished.
            provinceTask = null;
            // The list is made visible before fillList sets its adapter.
            showProgress(false);

            // Never runs after the dialog closed, since onDestroyView cancels the task.
            if (success) fillList(lista);
            else Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onCancelled() {
            provinceTask = null;
            showProgress(false);
        }
    }

    /**
     * Case-insensitive substring match on the province name: "LO" becomes "lo" and matches "Alto".
     * Empty text restores the full list. lstCp is cleared first, so each call starts from lstBkp,
     * not from the previous result.
     */
    public void filter(String text) {
        String newText = text.toLowerCase();
        lstCp.clear();
        if (newText.length() == 0) {
            lstCp.addAll(lstBkp);
            // Runs directly on the calling thread, which is the UI thread for the TextWatcher, not
            // through handler.
            runnable.run();
        } else {
            for (int i = 0; i < lstBkp.size(); i++) {
                if (lstBkp.get(i).getName().toLowerCase().contains(newText)) {
                    lstCp.add(lstBkp.get(i));
                }
            }
            runnable.run();
        }
    }

    /**
     * Appends to both lists without clearing them, so both hold the same Province objects. The
     * adapter is built over lstCp itself, which is why later in-place changes show after a
     * refresh.
     */
    public void fillList(ArrayList<Province> lst) {
        for (Province province: lst) {
            lstCp.add(province);
            lstBkp.add(province);
        }

        try {
            // Exceptions are swallowed, for example if the fragment is no longer attached when the
            // results arrive.
            adapterNormal = new CustomListAdapter(getActivity().getApplicationContext(), lstCp);
            list_provinces.setAdapter(adapterNormal);
        } catch (Exception ignored){}
    }

    //Filtar por nombre
    private Runnable runnable = new Runnable() {
        public void run() {
            try {
                adapterNormal.notifyDataSetChanged();
            } catch (Exception ignored){}
        }
    };

    /**
     * Renders whatever list it was given by reference, here lstCp, so getCount follows each filter
     * change once notifyDataSetChanged is called.
     */
    public class CustomListAdapter extends BaseAdapter{
        private LayoutInflater layoutInflater;
        private ArrayList<Province> listData;

        public CustomListAdapter(Context context, ArrayList<Province> listData) {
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
            // The id is just the row's position, so it changes whenever filter reorders or drops
            // entries.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates a row only when none is recycled, and keeps the holder in the view tag for
            // reuse.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_cities, null);
                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(listData.get(position).getName());
            // Set on every bind, so a recycled row always carries the province it now shows.
            holder.province = listData.get(position);
            // Reads the holder from the tapped view's tag, so it gets the current province rather
            // than one captured when the row was first made.
            convertView.setOnClickListener(v -> {
                ViewHolder holder1 = (ViewHolder) v.getTag();

                // The "activity" argument picks which host to cast to; any other value falls through
                // to SingupActivity.
                if (activity.equals("EditProfileActivity")) {
                    ((EditProfileActivity) getActivity()).setProvince(holder1.province);
                } else if (activity.equals("NearBusinessesActivity")) {
                    ((NearBusinessesActivity) getActivity()).setProvince(holder1.province);
                } else if (activity.equals("ClientDataActivity")) {
                    ((ClientDataActivity) getActivity()).setProvince(holder1.province);
                } else if (activity.equals("SuscribeActivity")) {
                    ((SuscribeActivity) getActivity()).setProvince(holder1.province);
                } else if (activity.equals("AddShippingAddressActivity")) {
                    ((AddShippingAddressActivity) getActivity()).setProvince(holder1.province);
                } else if (activity.equals("EditShippingAddressActivity")) {
                    ((EditShippingAddressActivity) getActivity()).setProvince(holder1.province);
                } else if (activity.equals("WinnerJoinActivity")) {
                    ((WinnerJoinActivity) getActivity()).setProvince(holder1.province);
                } else if (activity.equals("PreRegistroActivity")) {
                    ((PreRegistroActivity) getActivity()).setProvince(holder1.province);
                } else if (activity.equals("EditBusinessActivity")) {
                    ((EditBusinessActivity) getActivity()).setProvince(holder1.province);
                } else if (activity.equals("EditEmployeeActivity")) {
                    ((EditEmployeeActivity) getActivity()).setProvince(holder1.province);
                } else if (activity.equals("AddEventActivity")) {
                    ((AddEventActivity) getActivity()).setProvince(holder1.province);
                } else if (activity.equals("EditEventActivity")) {
                    ((EditEventActivity) getActivity()).setProvince(holder1.province);
                } else if (activity.equals("AddTouristPlaceActivity")) {
                    ((AddTouristPlaceActivity) getActivity()).setProvince(holder1.province);
                } else if (activity.equals("EditTouristPlaceActivity")) {
                    ((EditTouristPlaceActivity) getActivity()).setProvince(holder1.province);
                } else {
                    ((SingupActivity) getActivity()).setProvince(holder1.province);
                }

                // Closes the dialog once the host has the province, which in turn runs
                // onDestroyView.
                dismiss();
            });

            return convertView;
        }

        class ViewHolder {
            TextView name;
            Province province;
        }
    }
}
