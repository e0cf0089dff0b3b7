/*
 * Loads a list of Cooperativa records from the server for the country, province, city and "tipo"
 * given in the fragment arguments, shows them in a dialog list, and hands the tapped one back to
 * the hosting activity. onCreateView reads the arguments and the session token, shows the spinner
 * and starts CooperativasTask. The task posts a JSON body on a background thread and parses the
 * reply into a list. Back on the UI thread it hides the spinner and either fills the adapter or
 * shows a toast. Tapping a row calls setCooperativa on the host and dismisses the dialog, and
 * destroying the view cancels a running task.
 */
package ec.unomas.app.biz;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.app.R;
import ec.unomas.app.SuscribeActivity;
import ec.unomas.app.biz.taxistas.EditTaxiActivity;
import ec.unomas.app.models.Cooperativa;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CooperativasFragment extends DialogFragment {

    /**
     * Holds the running load; the task sets it back to null when it finishes or is cancelled, so
     * onDestroyView only cancels a live task.
     */
    private CooperativasTask cooperativasTask = null;
    private CustomListAdapter adapterNormal;
    private String host;
    private String city_id;
    private String province_id;
    private String country_id;
    /**
     * Name of the hosting activity; the row click handler compares it with two class names to pick
     * the cast, so the argument is expected to be present.
     */
    private String activity;
    private String tipo;
    SessionManager session;
    private User usuario = new User();
    private ListView list_business;
    private View mProgressView;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.fragment_cooperativas, container, false);
        // getArguments() must be non-null here; the dialog relies on its creator having supplied
        // the bundle.
        activity = getArguments().getString("activity");
        country_id = getArguments().getString("country_id");
        province_id = getArguments().getString("province_id");
        city_id = getArguments().getString("city_id");
        tipo = getArguments().getString("tipo");

        // Only the auth token is used later, sent as the "token" field of the request body.
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        mProgressView = rootView.findViewById(R.id.loading_progress);
        list_business = (ListView) rootView.findViewById(R.id.list_coops);
        // The path is appended directly to this value, so the resource string must end with its
        // own separator.
        host = getString(R.string.api_url);
        // The spinner is shown before the task starts so it is visible for the whole request.
        showProgress(true);
        cooperativasTask = new CooperativasTask();
        cooperativasTask.execute((Void) null);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle(getResources().getString(R.string.select_coop));
    }

    @Override
    public void onDestroyView() {
        // cancel(true) may interrupt the background thread, and AsyncTask then calls onCancelled
        // instead of onPostExecute, so fillList never touches a destroyed view.
        if (cooperativasTask != null) {
            cooperativasTask.cancel(true);
        }
        super.onDestroyView();
    }

    /**
     * Cross-fades between the list and the spinner. Exceptions are swallowed, which covers a task
     * finishing after the fragment has left its activity, when getResources() throws.
     */
    public void showProgress(final boolean show) {
        try {
            // From API 13 the views are animated, and each visibility is set again in
            // onAnimationEnd so the end state holds; older versions only toggle visibility.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                list_business.setVisibility(show ? View.GONE : View.VISIBLE);
                list_business.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        list_business.setVisibility(show ? View.GONE : View.VISIBLE);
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
                list_business.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        } catch (Exception e) {

        }
    }

    /**
     * A new adapter is built on every call. The catch covers getActivity() returning null once the
     * fragment is detached.
     */
    public void fillList(ArrayList<Cooperativa> nlist) {
        try{
            adapterNormal = new CustomListAdapter(getActivity().getApplicationContext(), nlist);
            list_business.setAdapter(adapterNormal);
        }catch (Exception e){

        }
    }

    /**
     * Adapter over the loaded list; the item id is just the position.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<Cooperativa> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context context, ArrayList<Cooperativa> listData) {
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
            return position;
        }

        /**
         * Rows are recycled through a ViewHolder stored as the view's tag. The holder's
         * cooperativa is rebound on every call, so a recycled row always refers to its current
         * item.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {

                convertView = layoutInflater.inflate(R.layout.list_cooperativas, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.cooperativa = listData.get(position);
            holder.name.setText(listData.get(position).getName());

            // The listener reads the item from the view's tag rather than capturing position, so
            // it stays correct after recycling.
            convertView.setOnClickListener(( view ) -> {
                ViewHolder tag = (ViewHolder) view.getTag();
                // Any other activity value delivers nothing, but the dialog is still dismissed
                // below.
                if (activity.equals("SuscribeActivity")) {
                    ((SuscribeActivity) getActivity()).setCooperativa(tag.cooperativa);
                } else if (activity.equals("EditTaxiActivity")) {
                    ((EditTaxiActivity) getActivity()).setCooperativa(tag.cooperativa);
                }
                dismiss();
            });

            return convertView;
        }

        class ViewHolder {
            TextView name;
            Cooperativa cooperativa;
        }
    }

    /**
     * lista and error are written on the background thread and read in onPostExecute on the UI
     * thread; the Boolean result selects which one is used.
     */
    private class CooperativasTask extends AsyncTask<Void, Void, Boolean> {
        private ArrayList<Cooperativa> lista;
        private String error;
        private final String errorConexion;

        CooperativasTask() {
            lista = new ArrayList<Cooperativa>();
            error = "";
            // The constructor runs on the calling UI thread, so the message is read while the
            // fragment is attached.
            errorConexion = getResources().getString(R.string.error_conexion);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The client is closed in the finally block on every path, including the early
            // returns.
            CloseableHttpClient client = HttpClientBuilder.create().build();
            try {
                JSONObject json = new JSONObject();
                json.put("token", usuario.getAuthToken());
                json.put("country_id", country_id);
                json.put("province_id", province_id);
                json.put("city_id", city_id);
                json.put("tipo", tipo);

                String url = host+"business/cooperativas";
                HttpPost post = new HttpPost(url);
                Log.e("URL",url);
                StringEntity entity = new StringEntity(json.toString());
                post.setEntity(entity);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse resp = client.execute(post);
                int httpCode = resp.getStatusLine().getStatusCode();
                // Only 200 counts as a reply; any other status gives the generic connection error.
                if (httpCode == HttpURLConnection.HTTP_OK) {
                    String jsonpost = EntityUtils.toString(resp.getEntity());
                    JSONObject jBase = new JSONObject(jsonpost);
                    // Top-level values are flattened to strings. For
                    // {"status":"OK","cooperativas":[{"id":3,"name":"A"}]}, the map gets status
                    // "OK" and cooperativas as the text "[{...}]", which is parsed again below.
                    Iterator<String> it = jBase.keys();
                    Map<String,String> mBase = new HashMap<>();
                    while (it.hasNext()) {
                        String key = it.next();
                        mBase.put(key, jBase.getString(key));
                    }
                    // Calling equals on the literal means a missing status counts as failure
                    // rather than throwing.
                    if ( "OK".equals(mBase.get("status")) ) {
                        JSONArray jARegistros = new JSONArray(mBase.get("cooperativas"));
                        for (int i = 0; i < jARegistros.length(); i++) {
                            JSONObject jRegistro = jARegistros.getJSONObject(i);
                            Iterator<String> itRegistro = jRegistro.keys();
                            Map<String,String> mRegistro = new HashMap<>();
                            while (itRegistro.hasNext()) {
                                String key = itRegistro.next();
                                // getString turns non-string values into text, so a numeric id 3
                                // is stored as "3".
                                mRegistro.put(key, jRegistro.getString(key));
                            }
                            Cooperativa cooperativa = new Cooperativa();
                            // A record without "id" or "name" still becomes a Cooperativa, with
                            // null in that field.
                            cooperativa.setId(mRegistro.get("id"));
                            cooperativa.setName(mRegistro.get("name"));
                            lista.add(cooperativa);
                        }
                        return true;
                    } else {
                        // The server's own message is shown in the toast.
                        error = mBase.get("error");
                        return false;
                    }
                } else {
                    // The body of a rejected response is consumed so the connection is released
                    // before closing.
                    EntityUtils.consume(resp.getEntity());
                    error = errorConexion;
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = errorConexion;
                return false;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = errorConexion;
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                error = errorConexion;
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error = errorConexion;
                return false;
            } finally {
                try {
                    // A failure to close is only logged; the result already chosen is still
                    // returned.
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The reference is cleared first so a later onDestroyView does not cancel a finished
            // task.
            cooperativasTask = null;
            showProgress(false);

            if (success) {
                fillList(lista);
            } else {
                // On failure the list stays empty and the dialog stays open.
                Toast.makeText(getActivity(),error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            cooperativasTask = null;
            showProgress(false);
        }
    }
}
