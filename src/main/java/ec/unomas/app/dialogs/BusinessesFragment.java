/*
 * Shows a searchable picker of the user's businesses, fetched once from the business endpoint when
 * the view is built. `load` posts the auth token, builds a Business from each entry of the
 * "business" array and keeps the ones `offers` accepts in `all`. It then fills the list through
 * `filter("")`. Typing refilters `shown` and `names` in step, and a tap passes
 * `shown.get(position)` to `select`. `title`, `offers` and `select` are protected, so a subclass
 * can change the dialog title, which businesses are listed and where a tap sends the business.
 */
package ec.unomas.app.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.support.VerifyBusinessActivity;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that loads the user's businesses from business and hands the tapped one to the host
 * activity named in the "activity" argument (VerifyBusinessActivity).
 */
public class BusinessesFragment extends DialogFragment {

    /**
     * Protected so that an overriding select can read the host name. It is empty when the
     * "activity" argument is absent.
     */
    protected String activity;
    private View mProgressView;
    private ListView list;
    /**
     * Every accepted business, in response order. It is filled only by load, and each filter pass
     * starts from it.
     */
    private final ArrayList<Business> all = new ArrayList<>();
    /**
     * Businesses passing the current filter. Index i matches entry i of names, and the click
     * listener depends on that pairing.
     */
    private final ArrayList<Business> shown = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * The adapter's own backing list. It is changed in place and announced with
     * notifyDataSetChanged, so it must not be swapped for a new list.
     */
    private final ArrayList<String> names = new ArrayList<>();
    private User usuario = new User();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_country, container, false);
        activity = getArguments() != null ? getArguments().getString("activity", "") : "";

        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // Only the auth token is needed; it is sent as "token" with the request.
        usuario.setAuthToken(user.get("auth_token"));

        mProgressView = view.findViewById(R.id.loading_progress);
        list = view.findViewById(R.id.list_countries);
        adapter = new ArrayAdapter<>(getActivity(), R.layout.list_item_black, R.id.name, names);
        list.setAdapter(adapter);
        // Rows show names, so the position indexes straight into shown.
        list.setOnItemClickListener((parent, v, position, id) -> select(shown.get(position)));

        EditText search = view.findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Refilters on every change with the full current text.
                filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Started after the adapter is set, since the response path ends in filter, which notifies
        // it.
        load();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title comes from the title hook, so a subclass's override takes effect here.
        getDialog().setTitle(getString(title()));
    }

    /**
     * Hook for subclasses; by default it returns the select_business string resource.
     */
    protected int title() {
        return R.string.select_business;
    }

    /** Whether the business is offered; every business of the user is. */
    protected boolean offers(Business business) {
        return true;
    }

    /**
     * This class handles only VerifyBusinessActivity, and the cast assumes that is the real host.
     * The dialog closes whether or not a host received the business.
     */
    protected void select(Business business) {
        if (activity.equals("VerifyBusinessActivity")) {
            ((VerifyBusinessActivity) getActivity()).setBusiness(business);
        }
        dismiss();
    }

    private void filter(String text) {
        // Case-insensitive substring match, and empty text keeps everything. For example, "pan"
        // keeps "Panadería Sol" and drops "Ferretería".
        text = text.toLowerCase();
        shown.clear();
        names.clear();
        for (Business business : all) {
            if (business.getName().toLowerCase().contains(text)) {
                shown.add(business);
                names.add(business.getName());
            }
        }
        // Makes the ListView redraw from the lists that were just rebuilt.
        adapter.notifyDataSetChanged();
    }

    private void load() {
        mProgressView.setVisibility(View.VISIBLE);
        String url = getString(R.string.api_url) + "business";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            // Guards against a reply that arrives after the dialog has gone.
            if (!isAdded()) return;
            mProgressView.setVisibility(View.GONE);
            try {
                JSONObject res = new JSONObject(response);
                // Any status other than "OK" shows the server's "error" message and lists nothing.
                if (res.optString("status").equals("OK")) {
                    // The array sits under the "business" key; if it is missing, the loop runs
                    // zero times.
                    JSONArray array = res.optJSONArray("business");
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        Business business = new Business();
                        business.setId(obj.optString("id"));
                        business.setName(obj.optString("name"));
                        business.setLogo(obj.optString("logo"));
                        // The hook runs on each parsed business before it joins all, so a rejected
                        // business never appears, not even with an empty search.
                        if (offers(business)) {
                            all.add(business);
                        }
                    }
                    filter("");
                } else {
                    Toast.makeText(getActivity(), res.optString("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (!isAdded()) return;
            mProgressView.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // No retries: the POST goes out once, and a failure calls the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }
}
