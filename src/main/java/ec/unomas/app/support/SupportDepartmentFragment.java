/*
 * Shows a dialog that lists support departments fetched from the API, narrows the list as the user
 * types in a search box, and hands a tapped department back to the screen that opened it.
 * onCreateView reads the "activity" argument and the saved auth token, wires the search field to
 * filter, then calls loadDepartments. loadDepartments posts the token, parses the reply and passes
 * the departments to fillList. Two lists are shared: lstBkp keeps every loaded department and
 * lstCp holds the rows on screen. The adapter is bound to lstCp itself, so filter rewrites lstCp
 * in place and then notifies the adapter. The arguments bundle must carry "activity" before the
 * dialog is shown, because onCreateView and every row click read it.
 */
package ec.unomas.app.support;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.models.Department;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportDepartmentFragment extends DialogFragment {
    private EditText search;
    private ListView list_departments;
    /**
     * lstCp is the list the adapter draws and filter rebuilds; lstBkp is the full server result
     * and is only ever appended to here, so each search starts again from every department.
     */
    private ArrayList<Department> lstCp, lstBkp;
    private CustomListAdapter adapterNormal;
    private View mProgressView;
    /**
     * Name of the calling screen. A row click passes the department back only when this equals
     * "CreateTicketActivity".
     */
    private String activity;
    private Handler handler = new Handler();
    private String host;
    /**
     * Only the auth token is set on this user; it is sent as the "token" POST parameter.
     */
    private User usuario = new User();
    SessionManager session;
    public SupportDepartmentFragment() { }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the style is in place before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_support_department, container, false);
        // Throws if the fragment was created without arguments, so callers must supply a bundle
        // holding "activity".
        activity = getArguments().getString("activity");
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        mProgressView = view.findViewById(R.id.loading_progress);
        list_departments = (ListView) view.findViewById(R.id.list_departments);
        search = (EditText) view.findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            // Runs on every keystroke, so the list tracks the current text with no search button.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When user changed the Text
                filter(String.valueOf(s));
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void afterTextChanged(Editable s) { }
        });
        // Created before loadDepartments so that the response callback has lists to fill. A
        // recreated view starts from empty lists again.
        lstCp = new ArrayList<>();
        lstBkp = new ArrayList<>();
        // The endpoint is built by plain concatenation with "support/departments", so this base
        // URL must end with the path separator.
        host = getString(R.string.api_url);
        loadDepartments();
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = getDialog();
        // The title is set here rather than in onCreateView, once the dialog exists.
        dialog.setTitle(getResources().getString(R.string.select_department));
    }
    // Método para mostrar el progreso.
    public void showProgress(final boolean show) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = getResources().getInteger( android.R.integer.config_shortAnimTime);
                list_departments.setVisibility(show ? View.GONE : View.VISIBLE);
                list_departments.animate().setDuration(shortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        list_departments.setVisibility(show ? View.GONE : View.VISIBLE);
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
                list_departments.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        } catch (Exception ex) {
        }
    }
    /**
     * Case-insensitive substring match on the department name. An empty query restores the full
     * list. The refresh runs at once.
     */
    public void filter(String s) {
        // Both the query and each name are lowercased, so "ven" matches a department named
        // "Ventas".
        String toSearch = s.toLowerCase();
        // lstCp is the adapter's own backing list, so it is emptied and refilled from lstBkp
        // rather than replaced with a new list.
        lstCp.clear();
        if (toSearch.length() == 0) {
            lstCp.addAll(lstBkp);
            // adapterNormal stays null until the first response reaches fillList; until then the
            // runnable has nothing to refresh.
            runnable.run();
        } else {
            for (int j = 0; j < lstBkp.size(); j++) {
                if (lstBkp.get(j).getName().toLowerCase().contains(toSearch)) {
                    lstCp.add(lstBkp.get(j));
                }
            }
            runnable.run();
        }
    }
    /**
     * Calls notifyDataSetChanged directly on the calling thread; nothing is posted to a Handler.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (adapterNormal != null) adapterNormal.notifyDataSetChanged();
        }
    };
    /**
     * Appends the departments to both lists and then binds a new adapter over lstCp. The rows go
     * into lstCp unfiltered, so text typed before the reply arrives takes effect only on the next
     * change to the search field.
     */
    public void fillList(ArrayList<Department> itemList) {
        for (Department aux : itemList) {
            lstCp.add(aux);
            lstBkp.add(aux);
        }
        try {
            adapterNormal = new CustomListAdapter(getActivity().getApplicationContext(), lstCp);
            list_departments.setAdapter(adapterNormal);
        } catch (Exception ex) { }
    }
    /**
     * Keeps a reference to lstCp, not a copy, which is why changes made by filter appear after
     * notifyDataSetChanged.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<Department> listData;
        private LayoutInflater layoutInflater;
        private CustomListAdapter(Context aContext, ArrayList<Department> listData) {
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
            // The position is the id, so ids are not stable across filtering.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the holder kept in the view's tag instead of inflating again.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_departments, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The department is stored on the holder at every bind. The click listener reads it
            // through the tag, so a recycled row reports the department it shows now.
            holder.department = listData.get(position);
            holder.name.setText(listData.get(position).getName());
            convertView.setOnClickListener(v -> {
                final ViewHolder info = (ViewHolder) v.getTag();
                // Only when opened from CreateTicketActivity is the host activity cast and given
                // the department. The dialog is dismissed after every click.
                if (activity.equals("CreateTicketActivity")) {
                    ((CreateTicketActivity) getActivity()).setDepartment(info.department);
                }
                dismiss();
            });
            return convertView;
        }
        class ViewHolder {
            Department department;
            TextView name;
        }
    }
    /**
     * Shows the spinner, then posts the token to host + "support/departments". The reply is read
     * as a top-level object holding "status", "departments" and, on failure, "error".
     */
    public void loadDepartments() {
        showProgress(true);
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        String url = host + "support/departments";
        Log.e("URL", url);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            showProgress(false);
            // The reply can arrive after the fragment has left its activity. In that case it stops
            // before any Toast or list update, but the spinner is already hidden.
            if (getActivity() == null) return;
            try {
                // Parsing JSON
                JSONObject object = new JSONObject(response);
                Iterator<?> keys = object.keys(); // JSONObject convertido a Iterator
                Map<String, String> responseMap = new HashMap<>();
                // Iterando sobre las claves
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // Every top-level value is taken as a string, so the departments array arrives
                    // as JSON text and is parsed again below.
                    responseMap.put(key, object.getString(key));
                }
                // A response without a "status" key is handled as a failure.
                if ("OK".equals(responseMap.get("status"))) {
                    ArrayList<Department> List = new ArrayList<>();
                    // Each element becomes a Department from its "id" and "name" strings; other
                    // fields are read but not used.
                    JSONArray departments = new JSONArray(responseMap.get("departments"));
                    for (int i = 0; i < departments.length(); i++) {
                        JSONObject jsonObject = departments.getJSONObject(i);
                        Iterator<?> key_department = jsonObject.keys(); // JSONObject convertido a Iterator
                        Map<String, String> map_department = new HashMap<String, String>();
                        // Iterando sobre las claves
                        while (key_department.hasNext()) {
                            String key_ = (String) key_department.next();
                            map_department.put(key_, jsonObject.getString(key_));
                        }
                        Department department = new Department();
                        department.setId(map_department.get("id"));
                        department.setName(map_department.get("name"));
                        List.add(department);
                    }
                    fillList(List);
                } else {
                    // A status other than "OK" shows the server's "error" text as a Toast.
                    Toast.makeText(getActivity(), responseMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A reply that cannot be parsed shows the same generic connection message as a
                // network error.
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            showProgress(false);
            if (getActivity() == null) return;
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }
                ) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to departments url
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // No retries and a backoff multiplier of 0, so the POST is sent only once.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
        queue.add(request);
    }
}
