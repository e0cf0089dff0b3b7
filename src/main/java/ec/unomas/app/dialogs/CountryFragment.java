/*
 * Shows a searchable list of countries and passes the one tapped to the host activity. While a
 * spinner shows, a background task fetches the list from the API. Its result fills two lists:
 * lstBkp keeps every country, and lstCp is the visible subset that the adapter reads by reference.
 * Typing in the search box rebuilds lstCp in place and refreshes the adapter. Tapping a row calls
 * setCountry on the host activity named by the "activity" argument, then closes the dialog.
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
import ec.unomas.app.models.Country;
import ec.unomas.app.shipping.AddShippingAddressActivity;
import ec.unomas.app.shipping.EditShippingAddressActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryFragment extends DialogFragment {
    /**
     * The visible, filtered countries; the adapter holds this same list object, so it must be
     * changed in place and never replaced.
     */
    private ArrayList<Country> lstCp;
    /**
     * The full list as loaded, used to rebuild lstCp on every search.
     */
    private ArrayList<Country> lstBkp;
    private ListView list_countries;
    private EditText search;
    private View mProgressView;
    private String host;
    /**
     * Simple class name of the host activity, taken from the arguments; it selects which
     * activity's setCountry receives the tap.
     */
    private String activity;
    private Handler handler = new Handler();
    /**
     * The task in flight, cleared to null when it finishes or is cancelled.
     */
    private CountryTask countryTask = null;
    private CustomListAdapter adapterNormal;

    /**
     * Refreshes the adapter after filtering. It is run at once from the text watcher.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            if (adapterNormal != null)
                adapterNormal.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_country, container, false);

        // The fragment requires an "activity" argument; the click handler compares it with class
        // names.
        activity = getArguments().getString("activity");

        mProgressView = view.findViewById(R.id.loading_progress);
        list_countries = (ListView) view.findViewById(R.id.list_countries);

        search = (EditText) view.findViewById(R.id.search);
        // Every change to the text filters again at once, with no delay.
        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                filter(String.valueOf(s));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Both lists exist before the task starts, so fillList always has targets.
        lstCp = new ArrayList<Country>();
        lstBkp = new ArrayList<Country>();

        host = getString(R.string.api_url);

        // The spinner stays until onPostExecute or onCancelled hides it.
        showProgress(true);
        countryTask = new CountryTask();
        countryTask.execute((Void) null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set the dialog title
        String title = getResources().getString(R.string.select_your_country);
        getDialog().setTitle(title);
    }

    /**
     * Swaps the list and the spinner with a short fade; show true hides the list and shows the
     * spinner.
     */
    public void showProgress(final boolean show){
        // Any exception thrown while switching views is swallowed, so callers continue without the
        // swap.
        try{
            // Fades are used on API 13 and above; older devices just switch visibility.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                // Visibility is set both before the fade and when it ends, so the final state
                // holds even after the alpha change.
                list_countries.setVisibility(show ? View.GONE : View.VISIBLE);
                list_countries.animate().setDuration(shortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        list_countries.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                list_countries.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        }catch (Exception e){}
    }

    /**
     * Rebuilds lstCp from lstBkp with a case-insensitive substring match on the name, then
     * refreshes the adapter.
     */
    public void filter(final String arg) {
        String searchTxt = arg;
        searchTxt = searchTxt.toLowerCase();
        // For input "EC", the search text becomes "ec", which keeps "Ecuador" and "Greece" and
        // drops "Peru".
        lstCp.clear();

        // An empty search restores every country.
        if (searchTxt.length() == 0) {
            lstCp.addAll(lstBkp);
            // The refresh runs on the calling thread and does nothing before fillList has created
            // the adapter.
            runnable.run();
        } else {
            for (int i = 0; i < lstBkp.size(); i++) {
                if (lstBkp.get(i).getName().toLowerCase().contains(searchTxt)) {
                    lstCp.add(lstBkp.get(i));
                }
            }
            runnable.run();
        }
    }

    /**
     * Appends the loaded countries to both lists and binds a new adapter to lstCp.
     */
    public void fillList(ArrayList<Country> paises){
        for (Country pais: paises) {
            lstCp.add(pais);
            lstBkp.add(pais);
        }

        try{
            // If the fragment is detached, getActivity() returns null and the exception is
            // swallowed, so no adapter is set.
            adapterNormal = new CustomListAdapter(getActivity().getApplicationContext(),lstCp);
            list_countries.setAdapter(adapterNormal);
        }catch (Exception e){}
    }

    /**
     * Row adapter over the list it was given; it reads that list live, so edits made by filter
     * show after notifyDataSetChanged.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<Country> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context aContext,  ArrayList<Country> listData) {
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
            // Ids are row positions, so they change whenever the filter changes.
            return position;
        }

        /**
         * Reuses row views through a ViewHolder kept in the view tag, and binds the code, the name
         * and the Country for the click.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_countries, null);
                holder = new ViewHolder();
                holder.code = (TextView) convertView.findViewById(R.id.country_code);
                holder.name = (TextView) convertView.findViewById(R.id.country_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The Country is bound again on each call, so a recycled row reports the country it
            // currently shows.
            holder.country = listData.get(position);
            holder.code.setText(listData.get(position).getCode());
            holder.name.setText(listData.get(position).getName());

            // The handler reads the holder from the tapped view, not from the position captured
            // here.
            convertView.setOnClickListener(view -> {
                ViewHolder holder1 = (ViewHolder) view.getTag();
                // The argument must equal one of these class names exactly, and the current
                // activity must be of that type for the cast.
                if(activity.equals("SingupActivity")){
                    ((SingupActivity) getActivity()).setCountry(holder1.country);
                }else if(activity.equals("EditProfileActivity")){
                    ((EditProfileActivity) getActivity()).setCountry(holder1.country);
                }else if(activity.equals("ClientDataActivity")){
                    ((ClientDataActivity) getActivity()).setCountry(holder1.country);
                }else if(activity.equals("SuscribeActivity")){
                    ((SuscribeActivity) getActivity()).setCountry(holder1.country);
                }else if(activity.equals("NearBusinessesActivity")){
                    ((NearBusinessesActivity) getActivity()).setCountry(holder1.country);
                }else if(activity.equals("AddShippingAddressActivity")){
                    ((AddShippingAddressActivity) getActivity()).setCountry(holder1.country);
                }else if(activity.equals("EditShippingAddressActivity")){
                    ((EditShippingAddressActivity) getActivity()).setCountry(holder1.country);
                }else if(activity.equals("WinnerJoinActivity")){
                    ((WinnerJoinActivity) getActivity()).setCountry(holder1.country);
                }else if(activity.equals("PreRegistroActivity")){
                    ((PreRegistroActivity) getActivity()).setCountry(holder1.country);
                }else if(activity.equals("EditBusinessActivity")){
                    ((EditBusinessActivity) getActivity()).setCountry(holder1.country);
                }else if(activity.equals("EditEmployeeActivity")){
                    ((EditEmployeeActivity) getActivity()).setCountry(holder1.country);
                }else if(activity.equals("AddEventActivity")){
                    ((AddEventActivity) getActivity()).setCountry(holder1.country);
                }else if(activity.equals("EditEventActivity")){
                    ((EditEventActivity) getActivity()).setCountry(holder1.country);
                }else if(activity.equals("AddTouristPlaceActivity")){
                    ((AddTouristPlaceActivity) getActivity()).setCountry(holder1.country);
                }else if(activity.equals("EditTouristPlaceActivity")){
                    ((EditTouristPlaceActivity) getActivity()).setCountry(holder1.country);
                }
                // The dialog closes even when no name matched.
                dismiss();
            });

            return convertView;
        }

        class ViewHolder {
            Country country;
            TextView code, name;
        }
    }

    /**
     * Fetches the countries off the main thread and reports success as a Boolean to onPostExecute.
     */
    private class CountryTask extends AsyncTask<Void, Void, Boolean> {

        private ArrayList<Country> lista = new ArrayList<>();
        private String error = "";
        private String connError;

        CountryTask() {
            // The message is read in the constructor, while the fragment is attached, for use on
            // the background thread.
            connError = getResources().getString(R.string.error_conexion);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpClient client = null;
            try {
                client = HttpClientBuilder.create().build();
                String url = host + "countries";
                HttpGet request = new HttpGet(url);
                Log.e("URL",url);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                HttpResponse response = client.execute(request);

                // Only HTTP 200 is parsed; any other status gives the generic connection error.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String responseStr = EntityUtils.toString(response.getEntity());

                    // Top-level values are flattened to strings, so the "countries" array is
                    // parsed again from its string form below.
                    JSONObject jsonObj = new JSONObject(responseStr);
                    Iterator<String> iter = jsonObj.keys();
                    Map<String, String> map = new HashMap<String, String>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        map.put(key, jsonObj.getString(key));
                    }

                    if("OK".equals(map.get("status"))){
                        JSONArray myArray = new JSONArray(map.get("countries"));
                        for (int i=0;i<myArray.length();i++){
                            JSONObject myObj = myArray.getJSONObject(i);
                            iter = myObj.keys();
                            Map<String, String> map2 = new HashMap<String, String>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                map2.put(key, myObj.getString(key));
                            }

                            Country pais = new Country();
                            pais.setId(map2.get("id"));
                            pais.setCode(map2.get("code"));
                            pais.setName(map2.get("name"));
                            pais.setExt(map2.get("ext"));
                            pais.setIso(map2.get("iso"));
                            // The flag is true only when the value is exactly "1".
                            pais.setPaymentez(map2.get("paymentez").equals("1"));
                            lista.add(pais);
                        }
                        // Success is reported only after every entry has been parsed; a parse
                        // error midway returns false, and the partial list is never shown.
                        return true;
                    }else{
                        // The server's "error" text is used as is and may be null if the key is
                        // absent.
                        error = map.get("error");
                    }
                }else{
                    // The message was read while the fragment was attached, so it is still
                    // available if the fragment has been detached by the time of a failure.
                    error = connError;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = connError;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = connError;
            } catch (IOException e) {
                e.printStackTrace();
                error = connError;
            } catch (JSONException e){
                e.printStackTrace();
                error = connError;
            } finally {
                // The client is closed on every path, success or failure.
                HttpClientUtils.closeQuietly(client);
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clears the task reference and hides the spinner, then fills the list or shows the
            // error.
            countryTask = null;
            showProgress(false);

            if (success) {
                fillList(lista);
            } else {
                // The toast needs a live activity, so it is skipped once the fragment is detached.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Resets the same state as onPostExecute, but without a list or a message.
            countryTask = null;
            showProgress(false);
        }
    }
}
