/*
 * Shows the current publication's title, description and tags, and lets the user add a tag by name
 * or remove one after confirming. onCreate reads the user id and token from the session and the
 * shared currentPub from the application object, then fillList fills the list from that
 * publication's tags. agregarTag and borrar each POST to the API with those credentials. On an
 * "OK" reply they rebuild a Publication from the returned "pub" JSON, refill the list from it and,
 * for type "V", ask seVendeFragment to reload. Both share progressDialog, which showProgress opens
 * before each request and the callbacks dismiss.
 */
package ec.unomas.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.models.Publication;
import ec.unomas.app.models.Tag;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagsActivity extends AppCompatActivity {

    /**
     * Views filled in by ButterKnife.bind in onCreate; they stay null until that call has run.
     */
    @BindView(R.id.name) TextView _title;
    @BindView(R.id.description) TextView _description;
    @BindView(R.id.tag_name) EditText _tag_name;
    @BindView(R.id.addBtn) ImageButton _addBtn;
    @BindView(R.id.tags_list) ListView _tags_list;

    /**
     * Replaced on every showProgress call, so each callback dismisses whichever dialog was opened
     * most recently.
     */
    private ProgressDialog progressDialog;
    /**
     * Base API URL from R.string.api_url; endpoint paths are appended by plain concatenation, so
     * it must end with a slash for the two to join.
     */
    private String host;
    SessionManager session;

    private UNOMAS unomas;

    /**
     * Holds only the id and auth token copied from the session in onCreate; both go into the form
     * of every request this activity sends.
     */
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags);
        // Binding must come before the setText calls and the click listener below, which all use
        // the bound views.
        ButterKnife.bind(this);
        unomas = (UNOMAS) getApplication();
        session = new SessionManager(this.getBaseContext());
        // Keys for the session map; HashMap.get returns null for a key that is absent, and that
        // null is what the user would then hold.
        String[] datos = {"_id", "auth_token"};
        HashMap<String, String> sessData = session.getUserDetails();
        usuario.setId(sessData.get(datos[0]));
        usuario.setAuthToken(sessData.get(datos[1]));

        host = getString(R.string.api_url);
        // Relies on currentPub having been set on the application object before this activity
        // starts; if it is null, getTitle throws here.
        final Publication pub = unomas.currentPub;
        _title.setText(pub.getTitle());
        _description.setText(pub.getDescription());
        _addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agregarTag();
            }
        });

        fillList(pub);
    }

    /**
     * Copies the publication's tags into a new list and installs a fresh adapter, so each call
     * replaces the whole list instead of updating rows in place.
     */
    public void fillList(Publication pub){
        ArrayList listItems = new ArrayList();
        for (Tag tag : pub.getTags()){
            listItems.add(tag);
        }
        _tags_list.setAdapter(new CustomListAdapter(this.getBaseContext(), listItems));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HelperUtil.getRequestQueue(this).cancelAll(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch( item.getItemId() ) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clears the previous error first so a corrected entry loses its old message; the text is
     * trimmed, so a name of only spaces counts as empty.
     */
    public boolean validate() {
        boolean valid = true;
        String tag_name = _tag_name.getText().toString().trim();

        _tag_name.setError(null);
        if (tag_name.isEmpty()) {
            _tag_name.setError(getString(R.string.error_field_required));
            valid = false;
        }

        return valid;
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch, so it stays until a response or
     * error callback dismisses it.
     */
    public void showProgress(String message){
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Both outcomes re-enable the add button that agregarTag disables while its request is in
     * flight.
     */
    public void onSaveSuccess() {
        _addBtn.setEnabled(true);
    }

    public void onSaveFailed() {
        _addBtn.setEnabled(true);
    }

    /**
     * Validates, disables the button, then posts the trimmed name for the current publication; the
     * button comes back only through onSaveSuccess or onSaveFailed.
     */
    public void agregarTag() {
        if (!validate()) {
            onSaveFailed();
            return;
        }

        // Keeps a second tap from sending another request before this one has answered.
        _addBtn.setEnabled(false);

        final Publication pub = unomas.currentPub;
        // Read now, so getParams sends the text as it was at tap time even if the field changes
        // while the request waits.
        final String tagName = _tag_name.getText().toString().trim();

        showProgress("Agregando...");

        String url = host + "publications/tags/store";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        onSaveSuccess();

                        try {
                            JSONObject obj = new JSONObject(response);

                            // Each top-level field is stored through getString, so the nested
                            // "pub" object is kept as JSON text and parsed again below.
                            Iterator<String> iter = obj.keys();

                            Map data = new HashMap();

                            while (iter.hasNext()) {
                                String key = iter.next();

                                data.put(key, obj.getString(key));
                            }

                            // Only a status of exactly "OK" counts as success; any other value
                            // shows the server's "error" field instead.
                            if("OK".equals(data.get("status"))){

                                JSONObject datosPub = new JSONObject((String) data.get("pub"));

                                Iterator<String> iterPub = datosPub.keys();

                                Map pubdb = new HashMap();

                                while (iterPub.hasNext()) {
                                    String key = iterPub.next();

                                    pubdb.put(key, datosPub.getString(key));
                                }

                                // Only type and tags are copied into this new Publication; it
                                // feeds the list and the type check and is never written back to
                                // currentPub.
                                Publication pub = new Publication();
                                pub.setType((String)pubdb.get("type"));

                                // "tags" arrives as array text; each entry becomes a Tag carrying
                                // the publication _id and its position, so ["a","b"] gives indexes
                                // 0 and 1.
                                JSONArray tags = new JSONArray((String)pubdb.get("tags"));
                                ArrayList<Tag> tagArr = new ArrayList<>();
                                for (int i = 0; i < tags.length(); i++) {
                                    Tag tag = new Tag();
                                    tag.setPub_id((String) pubdb.get("_id"));
                                    tag.setValue(tags.getString(i));
                                    tag.setIndex(i);
                                    tagArr.add(tag);
                                }
                                pub.setTags(tagArr);

                                fillList(pub);

                                // Only publications of type "V" make seVendeFragment reload.
                                if(pub.getType().equals("V") && unomas.seVendeFragment != null)
                                    unomas.seVendeFragment.reload();

                                // The input is cleared only after success, so on any failure the
                                // typed name stays for another try.
                                _tag_name.setText("");

                                ShowMessage.info("Tag agregado!", findViewById(android.R.id.content));
                            }else{
                                ShowMessage.danger((String)data.get("error"), findViewById(android.R.id.content));
                            }
                        } catch (JSONException err) {
                            // A reply that is not valid JSON shows the parser's own message to the
                            // user.
                            err.printStackTrace();
                            ShowMessage.danger(err.getMessage(), findViewById(android.R.id.content));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or server errors also dismiss the dialog and re-enable the add
                        // button before showing Volley's message.
                        progressDialog.dismiss();
                        onSaveSuccess();
                        ShowMessage.danger(error.getMessage(), findViewById(android.R.id.content));
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getAuthToken());
                params.put("pub_id", pub.getId());
                params.put("value", tagName);


                return params;
            }
        };

        // Zero retries, so a failed request is sent only once and goes straight to the error
        // listener.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
        request.setTag(this);
        queue.add(request);
    }

    /**
     * Only the positive "SI" button calls borrar; "NO" just closes the dialog and nothing is sent.
     */
    public void confirmarBorrar(final Tag tag){
        new MaterialDialog.Builder(this)
                .title("Borrar")
                .content("\u00bfConfirma que desea borrar este tag?")
                .positiveText("SI")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog , DialogAction which) {
                        borrar(tag);
                    }
                })
                .negativeText("NO")
                .show();
    }

    /**
     * Same request and reply handling as agregarTag, but it leaves the add button alone and sends
     * the tag's own publication id and value rather than its index.
     */
    public void borrar(final Tag tag){
        showProgress("Borrando...");

        String url = host + "publications/tags/destroy";

        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();

                        try {
                            JSONObject obj = new JSONObject(response);

                            Iterator<String> iter = obj.keys();

                            Map data = new HashMap();

                            while (iter.hasNext()) {
                                String key = iter.next();

                                data.put(key, obj.getString(key));
                            }

                            if("OK".equals(data.get("status"))){

                                JSONObject datosPub = new JSONObject((String) data.get("pub"));

                                Iterator<String> iterPub = datosPub.keys();

                                Map pubdb = new HashMap();

                                while (iterPub.hasNext()) {
                                    String key = iterPub.next();

                                    pubdb.put(key, datosPub.getString(key));
                                }

                                Publication pub = new Publication();
                                pub.setType((String)pubdb.get("type"));

                                JSONArray tags = new JSONArray((String)pubdb.get("tags"));
                                ArrayList<Tag> tagArr = new ArrayList<>();
                                for (int i = 0; i < tags.length(); i++) {
                                    Tag tag = new Tag();
                                    tag.setPub_id((String) pubdb.get("_id"));
                                    tag.setValue(tags.getString(i));
                                    tag.setIndex(i);
                                    tagArr.add(tag);
                                }
                                pub.setTags(tagArr);

                                fillList(pub);

                                if(pub.getType().equals("V") && unomas.seVendeFragment != null)
                                    unomas.seVendeFragment.reload();

                                ShowMessage.info("Tag borrado!", findViewById(android.R.id.content));
                            }else{
                                ShowMessage.danger((String)data.get("error"), findViewById(android.R.id.content));
                            }
                        } catch (JSONException err) {
                            err.printStackTrace();
                            // Unlike agregarTag, a parse failure here shows the generic connection
                            // error text, not the exception message.
                            ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getAuthToken());
                params.put("pub_id", tag.getPub_id());
                params.put("value", tag.getValue());

                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
        request.setTag(this);
        queue.add(request);
    }

    /**
     * Feeds the Tag list to the ListView, one row per tag with its text and a remove button.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<Tag> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context aContext, ArrayList<Tag> listData) {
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
            // The position doubles as the id; ids are not stable across refills, since fillList
            // always builds a new adapter.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder, so inflation and view lookups happen
            // only for new rows.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_tags, null);
                holder = new ViewHolder();
                holder.valueView = (TextView) convertView.findViewById(R.id.value);
                holder.quitarBtn = (ImageButton) convertView.findViewById(R.id.quitarBtn);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rebinding runs for recycled rows too, so a reused view always shows and removes the
            // tag of its current position.
            holder.tag = listData.get(position);
            holder.valueView.setText(listData.get(position).getValue());
            // The Tag is stored on the button so the click handler reads the row's tag at click
            // time instead of a captured position.
            holder.quitarBtn.setTag(holder.tag);
            holder.quitarBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmarBorrar((Tag) view.getTag());
                }
            });
            return convertView;
        }

        class ViewHolder {
            Tag tag;
            TextView valueView;
            ImageButton quitarBtn;
        }

    }
}
