/*
 * Shows a searchable dialog list of the departments of one business and hands the tapped
 * department back to the employee screen that opened it. onCreateView reads the "activity" and
 * "biz_id" arguments and the session token, wires the search box, then calls loadDepartments,
 * which POSTs to the "departments" endpoint and passes the parsed entries to fillList. fillList
 * copies them into two lists: lstBkp keeps every loaded entry and lstCp holds what is shown. The
 * adapter reads lstCp directly, so filter only has to refill lstCp and notify. A row click casts
 * the host activity according to the "activity" argument, calls its setDepartment and dismisses.
 */
package ec.unomas.app.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import ec.unomas.app.biz.employees.AddEmployeeActivity;
import ec.unomas.app.biz.employees.EditEmployeeActivity;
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

public class DepartmentFragment extends DialogFragment {

    private String host;
    private Handler handler = new Handler();
    SessionManager session;
    private User usuario = new User();
    private View mProgressView;
    private ListView list_departments;
    private EditText search;
    /**
     * The visible rows; the adapter holds this same list object, so changes here appear after
     * notifyDataSetChanged without a new adapter.
     */
    private ArrayList<Department> lstCp;
    /**
     * Every department loaded, kept unfiltered so each search starts again from the full set.
     */
    private ArrayList<Department> lstBkp;
    private CustomListAdapter adapterNormal;
    /**
     * Name of the opening screen, compared in the row click handler to pick which activity type to
     * cast to; read from the arguments, so they must be set before the dialog is shown.
     */
    private String activity;
    private String biz_id;

    public DepartmentFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.biz_fragment_department, container, false);
        activity = getArguments().getString("activity");
        biz_id = getArguments().getString("biz_id");
        // Sesión
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        mProgressView = view.findViewById(R.id.loading_progress);
        list_departments = (ListView) view.findViewById(R.id.list_departments);
        search = (EditText) view.findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                filter(String.valueOf(s));
            }
        });

        // Created here, before the request goes out, so typing in the search box while the reply
        // is pending works on empty lists instead of null ones.
        lstCp = new ArrayList<>();
        lstBkp = new ArrayList<>();

        host = getString(R.string.api_url);
        loadDepartments();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The dialog exists only once the view has been created, so the title is set here rather
        // than in onCreateView.
        getDialog().setTitle(getResources().getString(R.string.select_department));
    }

    /**
     * Crossfades between the list and the progress view: true hides the list and shows the
     * spinner, false the reverse. Visibility is set at once and again when each alpha animation
     * ends, so the final state holds. Exceptions thrown here are caught and ignored.
     */
    public void showProgress(final boolean flag) {
        try {
            // Below this API level the two views are switched directly, without a fade.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime =
                        getResources().getInteger(android.R.integer.config_shortAnimTime);
                list_departments.setVisibility(flag ? View.GONE : View.VISIBLE);
                list_departments.animate().setDuration(shortAnimTime)
                        .alpha(flag ? 0 : 1)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                list_departments.setVisibility(flag ? View.GONE : View.VISIBLE);
                            }
                        });
                mProgressView.setVisibility(flag ? View.VISIBLE : View.GONE);
                mProgressView.animate().setDuration(shortAnimTime)
                        .alpha(flag ? 1 : 0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mProgressView.setVisibility(flag ? View.VISIBLE : View.GONE);
                            }
                        });
            } else {
                mProgressView.setVisibility(flag ? View.VISIBLE : View.GONE);
                list_departments.setVisibility(flag ? View.GONE : View.VISIBLE);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Case-insensitive substring search: lowercases the query and each name, then rebuilds lstCp
     * from lstBkp. For example "SAL" becomes "sal" and keeps "Sales" and "Wholesale" but drops
     * "Finance"; an empty query restores every loaded department.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase();
        lstCp.clear();
        if (charText.length() == 0) {
            lstCp.addAll(lstBkp);
            // The adapter is notified right away, on each keystroke.
            runnable.run();
        } else {
            for (int i = 0; i < lstBkp.size(); i++) {
                if (lstBkp.get(i).getName().toLowerCase().contains(charText)) {
                    lstCp.add(lstBkp.get(i));
                }
            }
            runnable.run();
        }
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The adapter only exists once the departments have loaded
            if (adapterNormal != null) {
                adapterNormal.notifyDataSetChanged();
            }
        }
    };

    /**
     * Appends the parsed departments to both lists, then builds an adapter over lstCp and attaches
     * it to the list view.
     */
    public void fillList(ArrayList<Department> departments) {
        for (Department dep : departments) {
            lstCp.add(dep);
            lstBkp.add(dep);
        }

        try {
            // getActivity returns null once the fragment is detached, which makes this line throw;
            // the catch then leaves the list without an adapter.
            adapterNormal = new CustomListAdapter(getActivity().getApplicationContext(), lstCp);
            list_departments.setAdapter(adapterNormal);
        } catch (Exception error) {
        }
    }

    /**
     * Shows the spinner, then POSTs the session token and biz_id as form parameters; the reply is
     * read as a JSON object whose top-level values are flattened into a string map.
     */
    public void loadDepartments() {
        showProgress(true);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(getActivity());
        String URL = host + "departments";
        Log.e("URL", URL);

        // This listener runs after the network call, possibly after the dialog has closed;
        // returning when getActivity is null keeps a late reply from using a detached fragment's
        // resources.
        StringRequest request = new StringRequest(Request.Method.POST, URL, response -> {
            if (getActivity() == null) {
                return;
            }
            showProgress(false);
            try {
                JSONObject obj;
                obj = new JSONObject(response);
                @SuppressWarnings("unchecked")
                Iterator<String> keys = obj.keys();
                Map<String, String> responseData = new HashMap<>();
                while (keys.hasNext()) {
                    String keyValue = keys.next();
                    String valueKey = obj.getString(keyValue);
                    responseData.put(keyValue, valueKey);
                }
                // A response without "status" is handled as a failure.
                if ("OK".equals(responseData.get("status"))) {
                    ArrayList<Department> departments;
                    departments = new ArrayList<Department>();
                    // getString turned the nested "departments" array into JSON text in the loop
                    // above, so it is parsed a second time here.
                    JSONArray json = new JSONArray(responseData.get("departments"));
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject jsonObject = json.getJSONObject(i);
                        @SuppressWarnings("unchecked")
                        Iterator<String> jsonKeys = jsonObject.keys();
                        Map<String, String> departmentData = new HashMap<>();
                        while (jsonKeys.hasNext()) {
                            String keyValue = jsonKeys.next();
                            String valueKey = jsonObject.getString(keyValue);
                            departmentData.put(keyValue, valueKey);
                        }
                        // Only "id" and "name" are copied into the model; any other keys of each
                        // entry are read into the map and left there.
                        Department department = new Department();
                        department.setId(departmentData.get("id"));
                        department.setName(departmentData.get("name"));
                        departments.add(department);
                    }
                    fillList(departments);
                } else {
                    // On a non-OK status the server's "error" text is shown as it came.
                    Toast.makeText(getActivity(), responseData.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // Parse failures show the generic connection error; the spinner is already hidden
                // because showProgress(false) ran before parsing.
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (getActivity() == null) {
                return;
            }
            showProgress(false);
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Creating Map String Params.
                Map<String, String> params = new HashMap<String, String>();

                // Adding All values to Params.
                params.put("token", usuario.getAuthToken());
                // The business id comes from the fragment arguments, not from the session.
                params.put("biz_id", biz_id);
                return params;
            }
        };
        // Zero retries, so a failed request reaches the error listener after a single attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(request);
    }

    /**
     * Adapter over the shared lstCp; item ids are plain positions, so they change whenever the
     * filter changes the list.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<Department> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context context, ArrayList<Department> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return listData.size();
        }

        public Object getItem(int position) {
            return listData.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled: the holder is made once per inflated view and stored as its tag, and
         * holder.department is reset on every bind, so a click reads whichever department the row
         * shows at that moment.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_departments, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.department = listData.get(position);
            holder.name.setText(listData.get(position).getName());
            // For any other "activity" value both branches are skipped and the tap only dismisses
            // the dialog.
            convertView.setOnClickListener(v -> {
                ViewHolder hold = (ViewHolder) v.getTag();
                if (activity.equals("AddEmployeeActivity")) {
                    ((AddEmployeeActivity) getActivity()).setDepartment(hold.department);
                } else if (activity.equals("EditEmployeeActivity")) {
                    ((EditEmployeeActivity) getActivity()).setDepartment(hold.department);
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
}
