/*
 * Lists the selected vehicle's report figures. onCreate registers the fragment in the application
 * object and reads the token and host. onCreateView builds the list and calls reload, which posts
 * the token and unomas.currentCar's id to tracking/report. It then replaces the list's adapter
 * with one name-and-value row per array item, and each result is shown only while the fragment is
 * still attached.
 */
package ec.unomas.app.tracking.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report of the vehicle in unomas.currentCar from tracking/report: each figure (name and value)
 * as the server computes it from the vehicle's positions.
 */
public class ReportFragment extends Fragment {

    private UNOMAS unomas;
    private String host, token;
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();
        // Stays in the application object until onDestroy, which clears it only if it still points
        // to this fragment.
        unomas.reportFragment = this;
        // The token and host are read once, and every reload reuses them.
        token = new SessionManager(getActivity().getApplicationContext()).getUserDetails().get("auth_token");
        host = getString(R.string.api_url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (unomas.reportFragment == this) unomas.reportFragment = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_rows, container, false);
        list = view.findViewById(R.id.list_data);
        // The empty view shows while no adapter is set or while the report array is empty.
        list.setEmptyView(view.findViewById(R.id.empty));
        // The first load starts as soon as the view exists, because reload writes into list.
        reload();
        return view;
    }

    public void reload() {
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, host + "tracking/report", response -> {
            // Replies that arrive after the fragment is detached are dropped, because getActivity
            // would then be null for the toast or the adapter.
            if (!isAdded()) return;
            try {
                JSONObject obj = new JSONObject(response);
                // A reply without status throws and ends in the catch. A non-OK status shows
                // error, or empty toast text if that field is absent, and keeps the old list.
                if (!obj.getString("status").equals("OK")) {
                    Toast.makeText(getActivity(), obj.optString("error"), Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONArray array = obj.getJSONArray("report");
                List<Map<String, String>> rows = new ArrayList<>();
                // Every item needs both name and value; one missing field stops the whole list
                // through the catch.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject row = array.getJSONObject(i);
                    Map<String, String> map = new HashMap<>();
                    map.put("name", row.getString("name"));
                    map.put("value", row.getString("value"));
                    rows.add(map);
                }
                // Each reload replaces the adapter with a new one that maps name and value to the
                // two text views of list_data.
                list.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.list_data,
                        new String[]{"name", "value"}, new int[]{R.id.name, R.id.value}));
            } catch (JSONException e) {
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (isAdded())
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                // currentCar is read when Volley builds the body, so the report is for whichever
                // vehicle is selected at that moment.
                params.put("vehicle_id", unomas.currentCar.getId());
                return params;
            }
        };
        // Max retries is zero, so a failed request is not resent.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(request);
    }
}
