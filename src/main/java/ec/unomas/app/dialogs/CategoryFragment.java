/*
 * Shows a dialog that loads the categories of one requested type from the server, lets the user
 * narrow them by typing, and passes the chosen category back to the activity that opened it.
 * onCreateView reads the caller name and type from the arguments and the user from the session. It
 * then shows the spinner and starts CategoryTask, which posts a JSON body and parses the reply in
 * the background. onPostExecute then fills the list or shows the error in a toast. All loaded
 * categories stay in lstBkp while lstCp holds the rows on screen, and a row click calls
 * setCategory on the host activity and dismisses the dialog.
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
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.app.R;
import ec.unomas.app.ecommerce.NearBusinessesActivity;
import ec.unomas.app.models.Category;
import ec.unomas.app.models.User;
import ec.unomas.app.pub.EditPublicationActivity;
import ec.unomas.app.pub.PublishActivity;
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
 * Must be created with arguments holding "activity" and "tipo"; onCreateView reads both through
 * getArguments() with no fallback.
 */
public class CategoryFragment extends DialogFragment {

    private String host;
    /**
     * Simple class name of the host activity, compared as text in the row click handler to pick
     * which activity's setCategory is called.
     */
    private String activity;
    /**
     * Category type sent to the server as the "type" field of the request body.
     */
    private String _tipo;

    /**
     * Null until fillList runs, so a refresh triggered by typing before the first load ends
     * changes nothing on screen.
     */
    private CustomListAdapter adapterNormal;
    private EditText search;

    private View mProgressView;
    private ListView list_countries;
    private Handler handler = new Handler();
    /**
     * Set while a request runs and cleared in onPostExecute or onCancelled, so onDestroyView only
     * cancels a task that has not finished.
     */
    private CategoryTask categoryTask = null;

    /**
     * Rows currently shown; the adapter holds this same list object, so filter edits it in place
     * and then notifies the adapter.
     */
    private ArrayList<Category> lstCp;
    /**
     * Every category loaded from the server, left unfiltered; filter rebuilds lstCp from it on
     * each change.
     */
    private ArrayList<Category> lstBkp;

    /**
     * Gets the session's id and token in onCreateView before the task starts, because
     * doInBackground puts both into the request body.
     */
    private User usuario = new User();
    SessionManager session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate because a DialogFragment applies it when it builds its
        // dialog, which happens later.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_country, container, false);

        activity = this.getArguments().getString("activity");
        _tipo = this.getArguments().getString("tipo");

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> detalles = session.getUserDetails();

        usuario.setId(detalles.get("_id"));
        usuario.setAuthToken(detalles.get("auth_token"));

        mProgressView = view.findViewById(R.id.loading_progress);
        list_countries = (ListView) view.findViewById(R.id.list_countries);

        search = (EditText) view.findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int i, int i2, int i3) {}

            public void onTextChanged(CharSequence cs, int i, int i2, int i3) {
                // Each keystroke refilters from the full list using the whole current text; typing
                // "au" then "aut" rebuilds lstCp from lstBkp twice rather than narrowing the
                // previous result.
                filter(String.valueOf(cs));
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Both lists are created before the task starts, since fillList appends to them when the
        // reply arrives.
        lstCp = new ArrayList<>();
        lstBkp = new ArrayList<>();

        // The endpoint name is appended to this base with no separator, so the base must end with
        // a slash for the path to form.
        host = getString(R.string.api_url);

        // The spinner is shown before the request and hidden again in onPostExecute or
        // onCancelled.
        showProgress(true);

        categoryTask = new CategoryTask();
        categoryTask.execute((Void) null);

        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title is set here because getDialog() has a dialog by the time the view exists.
        getDialog().setTitle(getString(R.string.select_your_country));
    }

    @Override
    public void onDestroyView() {
        // A request still running is cancelled, so a late failure touches no closed dialog.
        if (categoryTask != null) categoryTask.cancel(true);
        super.onDestroyView();
    }

    /**
     * Swaps list and spinner: true hides the list and shows the spinner, false does the reverse.
     * On API 13 and later the visibility is set at once, the alpha fades over the system's short
     * animation time, and the end listener applies the same visibility again when the fade ends.
     * Older versions only toggle visibility. Any exception is swallowed, so a call after the views
     * are gone does nothing.
     */
    public void showProgress(final boolean show) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                list_countries.setVisibility(show ? View.GONE : View.VISIBLE);
                list_countries.animate()
                        .setDuration(shortAnimTime)
                        .alpha(show ? 0 : 1)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                list_countries.setVisibility(show ? View.GONE : View.VISIBLE);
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
                list_countries.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        }catch (Exception ex){

        }

    }

    /**
     * Case-insensitive substring match on names; for "aut" both "Autos" and "Repuestos de auto"
     * stay. Empty text puts every loaded category back.
     */
    public void filter(String s){
        String text = s.toLowerCase();
        lstCp.clear();
        if(text.length() == 0){
            lstCp.addAll(lstBkp);
            // The adapter is told about the change at once.
            runnable.run();
        }else{
            for(int i = 0 ; i < lstBkp.size(); i++){
                if(lstBkp.get(i).getName().toLowerCase().contains(text)){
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
     * Appends the loaded categories to both the shown and the full list, then builds the adapter
     * over lstCp; it is called from onPostExecute only when the request succeeded.
     */
    public void fillList(ArrayList<Category> lista){
        for(Category category : lista){
            lstCp.add(category);
            lstBkp.add(category);
        }

        try {
            // If the fragment is no longer attached, getActivity() returns null and the resulting
            // exception is ignored, leaving the list without an adapter.
            adapterNormal = new CustomListAdapter(getActivity().getApplicationContext(), lstCp);
            list_countries.setAdapter(adapterNormal);
        }catch (Exception ex){

        }

    }

    /**
     * Shows the list it was given by reference, so edits made by filter appear after
     * notifyDataSetChanged.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<Category> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context aContext, ArrayList<Category> listData) {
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
            // A row is inflated only when no recycled view is passed in; its holder goes into the
            // view's tag so later binds reuse the found TextView.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_black, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The holder's category is set on every bind, so a recycled row reports the category
            // now at its position, not the one it showed before.
            holder.category = listData.get(position);
            holder.name.setText(listData.get(position).getName());

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The category comes from the clicked view's tag, which is the one bound last
                    // to that row.
                    ViewHolder holder = (ViewHolder) v.getTag();

                    // The caller name picks the cast, so it must match the real host activity;
                    // with any other name no setter runs and the dialog still closes.
                    if(activity.equals("PublishActivity")){
                        ((PublishActivity) getActivity()).setCategory(holder.category);
                    }else if(activity.equals("EditPublicationActivity")){
                        ((EditPublicationActivity) getActivity()).setCategory(holder.category);
                    }else if(activity.equals("NearBusinessesActivity")){
                        ((NearBusinessesActivity) getActivity()).setCategory(holder.category);
                    }
                    dismiss();
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView name;
            Category category;
        }
    }

    /**
     * Runs the request off the main thread; lista and error are written in doInBackground and read
     * in onPostExecute on the main thread after it returns.
     */
    private class CategoryTask extends AsyncTask<Void, Void, Boolean> {
        private ArrayList<Category> lista = new ArrayList<>();
        /**
         * Text for the failure toast: the server's "error" field when the status is not OK,
         * otherwise the connection error string.
         */
        private String error = "";

        CategoryTask() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpClient httpClient = null;
            try {
                JSONObject jsonParam = new JSONObject();

                httpClient = HttpClientBuilder.create().build();
                String post_url = host+"categories";

                HttpPost post = new HttpPost(post_url);

                // The body carries the session's user id and token plus the requested type.
                jsonParam.put("user_id", usuario.getId());
                jsonParam.put("token", usuario.getAuthToken());
                jsonParam.put("type", _tipo);

                StringEntity entity = new StringEntity(jsonParam.toString(),"UTF-8");
                post.setEntity(entity);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(post);

                int codigo_respuesta = response.getStatusLine().getStatusCode();

                // Any status other than 200 is reported as a connection error, whatever the body
                // holds.
                if(codigo_respuesta == 200){
                    String respuesta = EntityUtils.toString(response.getEntity());
                    JSONObject jsonObject = new JSONObject(respuesta);

                    // Every top-level value is stored as a string, so "categories" arrives as the
                    // array's JSON text and has to be parsed again below.
                    Iterator<String> keys = jsonObject.keys();
                    Map<String, Object> claves = new HashMap<>();
                    while( keys.hasNext() ) {
                        String key = keys.next();
                        claves.put(key, jsonObject.getString(key));
                    }

                    // A reply without "status" is handled as a failure.
                    if("OK".equals(claves.get("status"))){
                        // A reply such as {"status":"OK","categories":[{"id":"3","name":"Autos"}]}
                        // gives one Category through the loop below.
                        JSONArray array = new JSONArray((String) claves.get("categories"));
                        for(int i = 0 ; i < array.length() ; i++){
                            JSONObject jsonObject1 = array.getJSONObject(i);

                            Iterator<String> keys1 = jsonObject1.keys();
                            Map<String, Object> claves1 = new HashMap<>();
                            while( keys1.hasNext() ) {
                                String key = keys1.next();
                                // Values are stored as strings, so a numeric id such as 3 becomes
                                // "3".
                                claves1.put(key, jsonObject1.getString(key));
                            }

                            Category category = new Category();
                            // A key missing from an entry leaves the matching field null.
                            category.setId((String) claves1.get("id"));
                            category.setType((String) claves1.get("type"));
                            category.setSlug((String) claves1.get("slug"));
                            category.setName((String) claves1.get("name"));

                            lista.add(category);
                        }

                        return true;
                    }else{
                        // The server's own message is kept so the toast shows it.
                        error = (String) claves.get("error");
                    }
                }else{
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
            // Cleared first so a later onDestroyView does not cancel a task that has already
            // finished.
            categoryTask = null;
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
            // Runs instead of onPostExecute after cancellation, so the list is not filled; only
            // the field and the spinner are reset.
            categoryTask = null;
            showProgress(false);
        }
    }
}
