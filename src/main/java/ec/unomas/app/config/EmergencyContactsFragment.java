/*
 * Shows, adds and deletes the user's emergency contacts on the server. On creation it reads the
 * session token and the API host, then fills a two-line list from emergency/contacts. Adding from
 * a name-and-phone dialog, or confirming a delete after a long press, posts to the server and then
 * reloads the whole list on success. All three calls go through post, which adds the session token
 * to the fields and passes only an answer with status "OK" to its callback.
 */
package ec.unomas.app.config;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.models.Contact;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings tab of the people told when the user asks for help: the list, an add button
 * (name and phone) and a long press to remove one.
 */
public class EmergencyContactsFragment extends Fragment {

    /**
     * API base URL; each request path is appended to it, e.g. "emergency/contacts/store".
     */
    private String host;
    private User usuario = new User();
    /**
     * Parallel to the adapter: entry i here is row i of the list, so the adapter's name and this
     * list's phone and id must stay in the same order.
     */
    private final List<Contact> contacts = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView empty_txt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emergency_contacts, container, false);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);

        ListView list = view.findViewById(R.id.list_contacts);
        empty_txt = view.findViewById(R.id.empty_txt);
        // The adapter holds only the names, which fill text1 of each row; getView fills text2 with
        // the phone of the contact at the same position.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text2)).setText(contacts.get(position).getPhone());
                return row;
            }
        };
        list.setAdapter(adapter);
        // A long press asks for confirmation, posts the contact's id to the delete endpoint and
        // reloads the list only when the server answers OK. Returning true marks the press as
        // handled.
        list.setOnItemLongClickListener((parent, v, position, id) -> {
            Contact contact = contacts.get(position);
            new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.confirm_delete_contact, contact.getName()))
                    .positiveText(R.string.delete)
                    .onPositive((dialog, which) -> post("emergency/contacts/delete", params("id", contact.getId()), r -> load()))
                    .negativeText(R.string.cancel)
                    .show();
            return true;
        });
        Button add_btn = view.findViewById(R.id.add_btn);
        add_btn.setOnClickListener(v -> showAddBox());
        load();
        return view;
    }

    /**
     * Builds the add form in code: a name field and a phone field using the phone keypad. On save
     * both values are trimmed. If either is empty a "field required" toast is shown and nothing is
     * sent. Otherwise name and phone are posted to emergency/contacts/store, and the list is
     * reloaded once the server answers OK.
     */
    private void showAddBox() {
        LinearLayout form = new LinearLayout(getActivity());
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText name = new EditText(getActivity());
        name.setHint(R.string.name);
        final EditText phone = new EditText(getActivity());
        phone.setHint(R.string.phone);
        phone.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        form.addView(name);
        form.addView(phone);
        new MaterialDialog.Builder(getActivity())
                .title(R.string.add_emergency_contact)
                .customView(form, true)
                .positiveText(R.string.save)
                .onPositive((dialog, which) -> {
                    String n = name.getText().toString().trim();
                    String p = phone.getText().toString().trim();
                    if (n.equals("") || p.equals("")) {
                        Toast.makeText(getActivity(), getString(R.string.error_field_required), Toast.LENGTH_SHORT).show();
                    } else {
                        Map<String, String> fields = params("name", n);
                        fields.put("phone", p);
                        post("emergency/contacts/store", fields, r -> load());
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Replaces the list with the server's copy. Both lists are cleared before refilling so they
     * stay aligned. A missing "contacts" array leaves the list empty and shows the empty text.
     * Missing fields become empty strings through optString.
     */
    private void load() {
        post("emergency/contacts", params("token", usuario.getAuthToken()), json -> {
            contacts.clear();
            adapter.clear();
            JSONArray array = json.optJSONArray("contacts");
            for (int i = 0; array != null && i < array.length(); i++) {
                // getJSONObject throws on a row that is not an object; post catches that and shows
                // the connection error, leaving the rows added so far.
                JSONObject o = array.getJSONObject(i);
                Contact c = new Contact();
                c.setId(o.optString("id"));
                c.setName(o.optString("name"));
                c.setPhone(o.optString("phone"));
                contacts.add(c);
                adapter.add(c.getName());
            }
            empty_txt.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Starts a mutable one-entry field map that callers can add more fields to.
     */
    private Map<String, String> params(String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    /**
     * Success callback that may throw JSONException; post turns such a failure into the
     * connection-error toast.
     */
    interface OnOk {
        void run(JSONObject json) throws JSONException;
    }

    /**
     * Posts the fields with the session token; an OK answer goes to onOk, anything else is shown.
     */
    private void post(String path, final Map<String, String> fields, final OnOk onOk) {
        String url = host + path;
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        // A network or HTTP failure only shows a toast, and only while the fragment is still
        // attached.
        Response.ErrorListener onError = error -> {
            if (getActivity() != null) Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        };
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            // A response that arrives after the fragment has left its activity is dropped, since
            // getString and the toasts need a context.
            if (getActivity() == null) return;
            try {
                JSONObject json = new JSONObject(response);
                // Example: {"status":"OK","contacts":[]} goes to onOk;
                // {"status":"FAIL","error":"x"} shows the toast "x"; text that is not JSON shows
                // the connection error.
                if (json.optString("status").equals("OK")) {
                    onOk.run(json);
                } else {
                    Toast.makeText(getActivity(), json.optString("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, onError) {
            @Override
            protected Map<String, String> getParams() {
                // The caller's fields are copied and the session token is added last, so "token"
                // always carries the current session token.
                Map<String, String> params = new HashMap<>(fields);
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // The request is set up with no retries.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }
}
