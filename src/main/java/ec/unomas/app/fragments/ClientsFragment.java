/*
 * Shows the signed-in user's billing data, fetched from clients/show, as a block of text with an
 * edit button that opens ClientDataActivity. The fragment registers itself as the application's
 * clientsFragment so that other code can call the public reload. onDestroy clears that field only
 * if it still points here. Each onResume reloads, so the text reflects changes made on the edit
 * screen after returning from it.
 */
package ec.unomas.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.ClientDataActivity;
import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's billing (client) data as the server holds it (clients/show), with a button
 * that opens ClientDataActivity to change it. The application's clientsFragment points here.
 */
public class ClientsFragment extends Fragment {

    private String host;
    private User usuario = new User();
    private TextView data_txt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clients, container, false);
        UNOMAS unomas = (UNOMAS) getActivity().getApplication();
        // Registers this instance in the application object, which makes reload reachable from
        // other screens.
        unomas.clientsFragment = this;
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        // host is set only here, so reload depends on onCreateView having run first, as it has by
        // onResume.
        host = getString(R.string.api_url);

        data_txt = view.findViewById(R.id.data_txt);
        Button edit_btn = view.findViewById(R.id.edit_btn);
        edit_btn.setOnClickListener(v -> startActivity(new Intent(getActivity(), ClientDataActivity.class)));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UNOMAS unomas = (UNOMAS) getActivity().getApplication();
        // Cleared only if no newer instance has replaced it in the meantime.
        if (unomas.clientsFragment == this) unomas.clientsFragment = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up data changed in ClientDataActivity.
        reload();
    }

    public void reload() {
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest request = new StringRequest(Request.Method.POST, host + "clients/show", response -> {
            // The fragment may have left its activity before the reply; without an activity, the
            // toasts and string lookups below cannot run.
            if (getActivity() == null) return;
            try {
                JSONObject json = new JSONObject(response);
                // A status other than "OK" shows the server's error and leaves the current text
                // unchanged.
                if (!json.optString("status").equals("OK")) {
                    Toast.makeText(getActivity(), json.optString("error"), Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject client = json.optJSONObject("client");
                // A missing or non-object "client" means the user has no billing data yet.
                if (client == null) {
                    data_txt.setText(R.string.no_client_data);
                } else {
                    // Five fields, one per line, in a fixed order. A missing field becomes an
                    // empty string, which leaves a blank line in its place.
                    data_txt.setText(client.optString("razon_social") + "\n" + client.optString("identification")
                            + "\n" + client.optString("address") + "\n" + client.optString("email") + "\n" + client.optString("phone"));
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (getActivity() != null) Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // No retries, so each reload sends one POST.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }
}
