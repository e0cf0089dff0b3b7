/*
 * Shows a dialog that lists the cities of one province, fetched from the server, with a search box
 * that narrows the list, and passes the chosen city back to the activity that opened it.
 * onCreateView reads the caller name and ids from the arguments, shows the spinner and starts
 * CityTask. The task sends a GET for the province's cities and parses the reply in the background,
 * then onPostExecute fills the list or shows the error in a toast. The full result stays in lstBkp
 * while lstCp holds the rows on screen, and the adapter displays lstCp itself, so filtering edits
 * it in place. A row click calls setCity on the host activity chosen by name and dismisses the
 * dialog.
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
import ec.unomas.app.models.City;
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

/**
 * Must be created with arguments holding "activity" and "province_id"; onCreateView reads them
 * through getArguments() with no fallback.
 */
public class CityFragment extends DialogFragment {

    private String host;
    /**
     * Simple class name of the host activity; a value matched by none of the click handler's names
     * falls to the final branch, which casts to SingupActivity.
     */
    private String activity;
    private String country_id;
    /**
     * Appended to the cities endpoint path to choose which province's cities are fetched.
     */
    private String province_id;

    /**
     * Null until fillList runs, so typing before the first load ends refreshes nothing.
     */
    private CustomListAdapter adapterNormal;

    private EditText search;

    private View mProgressView;
    private ListView list_cities;
    private Handler handler = new Handler();
    /**
     * Set while the request runs and cleared in onPostExecute or onCancelled, so onDestroy only
     * cancels a task that is still live.
     */
    private CityTask cityTask = null;

    /**
     * Rows currently shown; the adapter holds this same list object, so filter edits it in place
     * and then notifies.
     */
    private ArrayList<City> lstCp;
    /**
     * Every city loaded from the server, left unfiltered; filter copies from it on each change.
     */
    private ArrayList<City> lstBkp;

    /**
     * Gets the session's id and token in onCreateView before the task starts.
     */
    private User usuario = new User();
    SessionManager session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate because a DialogFragment applies it when it later builds
        // its dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_city, container, false);

        activity = this.getArguments().getString("activity");
        country_id = this.getArguments().getString("country_id");
        province_id = this.getArguments().getString("province_id");

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> detalles = session.getUserDetails();

        usuario.setId(detalles.get("_id"));
        usuario.setAuthToken(detalles.get("auth_token"));

        mProgressView = view.findViewById(R.id.loading_progress);
        list_cities = (ListView) view.findViewById(R.id.list_cities);

        search = (EditText) view.findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int i, int i2, int i3) {
            }

            public void onTextChanged(CharSequence cs, int i, int i2, int i3) {
                // Each keystroke refilters from the full list with the whole current text, not
                // from the previous result.
                filter(String.valueOf(cs));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Both lists exist before the task starts, since fillList appends to them when the reply
        // arrives.
        lstCp = new ArrayList<>();
        lstBkp = new ArrayList<>();

        // The path "cities/" plus the province id is appended to this base with no separator, so
        // with province id "17" the request goes to the base followed by "cities/17".
        host = getString(R.string.api_url);

        // The spinner stays up until onPostExecute or onCancelled hides it.
        showProgress(true);

        cityTask = new CityTask();
        cityTask.execute((Void) null);

        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title is a fixed literal rather than a string resource, and is set here because
        // getDialog() has a dialog once the view exists.
        getDialog().setTitle("Selecciona tu ciudad");
    }

    @Override
    public void onDestroy() {
        // Cancelling here stops the request when the fragment is destroyed; AsyncTask then calls
        // onCancelled instead of onPostExecute.
        if (cityTask != null) {
            cityTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Swaps list and spinner: true hides the list and shows the spinner, false does the reverse.
     * From API 13 the visibility is set at once, the alpha fades over the system's short animation
     * time, and the end listener applies the same visibility again when the fade ends. Older
     * versions only toggle visibility. Any exception is swallowed, so a call after the views are
     * gone does nothing.
     */
    public void showProgress(final boolean show) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                list_cities.setVisibility(show ? View.GONE : View.VISIBLE);
                list_cities.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        list_cities.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                list_cities.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        }catch (Exception ex){

        }

    }

    /**
     * Case-insensitive substring match on city names. An empty string shows all cities again, and
     * the refresh happens at once.
     */
    public void filter(String s) {
        String text = s.toLowerCase();
        lstCp.clear();
        if (text.length() == 0) {
            lstCp.addAll(lstBkp);
            runnable.run();
        } else {
            for (int i = 0; i < lstBkp.size(); i++) {
                // Both sides are lower-cased, so "qui" matches "Quito".
                if (lstBkp.get(i).getName().toLowerCase().contains(text)) {
                    lstCp.add(lstBkp.get(i));
                }
            }
            runnable.run();
        }
    }

    /**
     * Notifies the adapter only once it exists; filter calls run() directly on the current thread
     * instead of posting it.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (adapterNormal != null) {
                adapterNormal.notifyDataSetChanged();
            }
        }
    };

    /**
     * Appends the loaded cities to both the shown and the full list, then builds the adapter over
     * lstCp; onPostExecute calls it only on success.
     */
    public void fillList(ArrayList<City> lista) {
        for (City city : lista) {
            lstCp.add(city);
            lstBkp.add(city);
        }

        try {
            // If the fragment is detached, getActivity() returns null and the exception is
            // ignored, leaving the list without an adapter.
            adapterNormal = new CustomListAdapter(getActivity().getApplicationContext(), lstCp);
            list_cities.setAdapter(adapterNormal);
        } catch (Exception ex) {

        }

    }

    /**
     * Shows the list it was given by reference, so edits made by filter appear after
     * notifyDataSetChanged.
     */
    public class CustomListAdapter extends BaseAdapter {
        private ArrayList<City> listData;
        private LayoutInflater layoutInflater;

        public CustomListAdapter(Context aContext, ArrayList<City> listData) {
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
            // Ids are positions, so a row's id changes whenever the filter changes the list.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is passed in; its holder is kept in the
            // tag so later binds reuse the found TextView.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_cities, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(listData.get(position).getName());
            // Set on every bind so a recycled row reports the city now at its position, not the
            // one it showed before.
            holder.city = listData.get(position);

            convertView.setOnClickListener(v -> {
                // The city is read from the clicked view's tag, which is the one bound last to
                // that row.
                ViewHolder holder1 = (ViewHolder) v.getTag();

                // The caller name picks the cast, which must match the real host activity; the
                // last branch handles every unmatched name by casting to SingupActivity, so that
                // name never needs to be passed.
                if (activity.equals("EditProfileActivity")) {
                    ((EditProfileActivity) getActivity()).setCity(holder1.city);
                } else if (activity.equals("NearBusinessesActivity")){
                    ((NearBusinessesActivity) getActivity()).setCity(holder1.city);
                } else if(activity.equals("ClientDataActivity")){
                    ((ClientDataActivity) getActivity()).setCity(holder1.city);
                } else if(activity.equals("SuscribeActivity")){
                    ((SuscribeActivity) getActivity()).setCity(holder1.city);
                } else if(activity.equals("AddShippingAddressActivity")){
                    ((AddShippingAddressActivity) getActivity()).setCity(holder1.city);
                } else if(activity.equals("EditShippingAddressActivity")){
                    ((EditShippingAddressActivity) getActivity()).setCity(holder1.city);
                } else if(activity.equals("WinnerJoinActivity")){
                    ((WinnerJoinActivity) getActivity()).setCity(holder1.city);
                } else if(activity.equals("PreRegistroActivity")){
                    ((PreRegistroActivity) getActivity()).setCity(holder1.city);
                } else if(activity.equals("EditBusinessActivity")){
                    ((EditBusinessActivity) getActivity()).setCity(holder1.city);
                } else if(activity.equals("EditEmployeeActivity")){
                    ((EditEmployeeActivity) getActivity()).setCity(holder1.city);
                } else if(activity.equals("AddEventActivity")){
                    ((AddEventActivity) getActivity()).setCity(holder1.city);
                } else if(activity.equals("EditEventActivity")){
                    ((EditEventActivity) getActivity()).setCity(holder1.city);
                } else if(activity.equals("AddTouristPlaceActivity")){
                    ((AddTouristPlaceActivity) getActivity()).setCity(holder1.city);
                } else if(activity.equals("EditTouristPlaceActivity")){
                    ((EditTouristPlaceActivity) getActivity()).setCity(holder1.city);
                }else {
                    ((SingupActivity) getActivity()).setCity(holder1.city);
                }
                // Dismisses after whichever setter ran, so the dialog closes on every click.
                dismiss();
            });

            return convertView;
        }

        class ViewHolder {
            TextView name;
            City city;
        }
    }

    /**
     * Runs the request off the main thread; lista and error are written in doInBackground and read
     * in onPostExecute on the main thread after it returns.
     */
    public class CityTask extends AsyncTask<Void, Void, Boolean> {
        private ArrayList<City> lista = new ArrayList<>();
        /**
         * Text for the failure toast: the server's "error" field when the status is not OK,
         * otherwise the connection error string.
         */
        private String error = "";

        CityTask() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpClient httpClient = null;
            try {

                httpClient = HttpClientBuilder.create().build();
                String post_url = host+"cities/"+province_id;

                // The full request URL is logged at error level under the tag "URL".
                Log.e("URL", post_url);

                HttpGet get = new HttpGet(post_url);

                // A GET carries no body here, so the content type header describes no payload; the
                // user's id and token are not sent with this request.
                get.setHeader("Accept", "application/json");
                get.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(get);

                int codigo_respuesta = response.getStatusLine().getStatusCode();

                // Any status other than 200 is reported as a connection error, whatever the body
                // holds.
                if(codigo_respuesta == 200){
                    String respuesta = EntityUtils.toString(response.getEntity());
                    JSONObject jsonObject = new JSONObject(respuesta);

                    // Every top-level value is stored as a string, so "cities" arrives as the
                    // array's JSON text and is parsed again below.
                    Iterator<String> keys = jsonObject.keys();
                    Map<String, Object> claves = new HashMap<>();
                    while( keys.hasNext() ) {
                        String key = keys.next();
                        claves.put(key, jsonObject.getString(key));
                    }

                    // A reply without "status" is handled as a failure.
                    if("OK".equals(claves.get("status"))){
                        // A reply such as {"status":"OK","cities":[{"id":"5","name":"Quito"}]}
                        // gives one City through the loop below.
                        JSONArray array = new JSONArray((String) claves.get("cities"));
                        for(int i = 0 ; i < array.length() ; i++){
                            JSONObject jsonObject1 = array.getJSONObject(i);

                            Iterator<String> keys1 = jsonObject1.keys();
                            Map<String, Object> claves1 = new HashMap<>();
                            while( keys1.hasNext() ) {
                                String key = keys1.next();
                                claves1.put(key, jsonObject1.getString(key));
                            }

                            // Only id and name are copied into the City; other keys of each entry
                            // are read but dropped, and a missing key leaves its field null.
                            City city = new City();
                            city.setId((String) claves1.get("id"));
                            city.setName((String) claves1.get("name"));

                            lista.add(city);
                        }

                        return true;
                    }else{
                        // The server's own message is kept so the toast shows it.
                        error = (String) claves.get("error");
                    }
                }else{
                    // A non-200 reply gets the generic connection message, since the body is not
                    // read.
                    error = getResources().getString(R.string.error_conexion);
                }

            }catch (UnsupportedEncodingException ex){
                // Each caught exception maps to the same connection message, and the method falls
                // through to return false.
                ex.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            }catch (ClientProtocolException ex){
                ex.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            }catch (IOException ex){
                ex.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            }catch (JSONException ex){
                ex.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } finally {
                // The client is closed whether the request succeeded or threw.
                HttpClientUtils.closeQuietly(httpClient);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so onDestroy does not cancel a task that has already finished.
            cityTask = null;
            showProgress(false);

            if (success) {
                fillList(lista);
            } else {
                // The toast shows the message set in doInBackground.
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancellation, so the list stays empty; only the
            // field and the spinner are reset.
            cityTask = null;
            showProgress(false);
        }
    }
}
