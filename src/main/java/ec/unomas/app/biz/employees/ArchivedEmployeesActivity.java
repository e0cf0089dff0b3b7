/*
 * Shows the archived employees of the current business, fetched from the server, and lets the user
 * search them, restore one or delete one for good after confirming. onCreate reads the stored auth
 * token, wires the search box and calls loadEmployees. loadEmployees POSTs the token and business
 * id, turns the JSON reply into Employee objects and hands them to fillList. fillList stores them
 * in lstBkp, the full set, and lstCp, the shown set, which the adapter holds by reference, so
 * filter rebuilds lstCp in place and only needs a redraw. The restore and delete dialogs call
 * restoreEmployee and destroyEmployee, and each reloads the list from the server when the reply is
 * OK.
 */
package ec.unomas.app.biz.employees;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.ViewEmployeeFragment;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Department;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Tipoidentificacion;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchivedEmployeesActivity extends AppCompatActivity {

    /**
     * Application object holding shared state read here: myBiz, whose id goes with every request,
     * currentEmployee for the detail dialog, and references to the open employee screens.
     */
    private UNOMAS unomas;

    /**
     * Used only in onCreate, to read the stored user details.
     */
    SessionManager session;
    /**
     * Used to show the employee detail dialog when a row's photo is tapped.
     */
    private FragmentManager fm;

    /**
     * Null until the first successful load; each fillList call replaces it with a new adapter.
     */
    private CustomListAdapter adapterNormal;
    private ListView list_employees;
    /**
     * lstCp is the very list the adapter reads, so it must be changed in place with clear and add,
     * never reassigned, or the adapter would keep showing the old object. lstBkp keeps the last
     * loaded set that filter reads from.
     */
    private ArrayList<Employee> lstCp, lstBkp;
    /**
     * Loading spinner that showProgress(boolean) swaps with the list.
     */
    private View mProgressView;
    private EditText search;

    private Handler handler = new Handler();
    /**
     * Redraws the list when called directly from filter.
     */
    private Runnable runnable;
    /**
     * Blocking dialog for restore and delete; each showProgress(String) call replaces it, so a
     * dismiss always acts on the latest one.
     */
    private ProgressDialog progressDialog;

    /**
     * Carries only the auth token, which is sent as the "token" parameter.
     */
    private User usuario = new User();

    /**
     * host is the API base that endpoint paths are appended to, for example host +
     * "employees/archives"; s3 is the base for photo and avatar URLs.
     */
    private String host, s3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.biz_activity_archived_employees);

        unomas = ((UNOMAS) getApplication());
        // Registers this screen on the application object so other screens can reach it;
        // onDestroy clears it again.
        unomas.archivedEmployeesActivity = this;

        fm = getSupportFragmentManager();

        session = new SessionManager(getApplicationContext());

        // Only the "auth_token" entry is used from the stored details.
        HashMap<String, String> user_ = session.getUserDetails();
        usuario.setAuthToken(user_.get("auth_token"));

        mProgressView = findViewById(R.id.loading_progress);
        list_employees = (ListView) findViewById(R.id.list_employees);

        search = findViewById(R.id.search);

        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Filters on every keystroke. filter() redraws the list through the runnable.
                filter(String.valueOf(s));
            }

        });

        // Both lists exist before loadEmployees runs, so filter and fillList can clear them even
        // before any reply arrives.
        lstCp = new ArrayList<>();
        lstBkp = new ArrayList<>();

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        runnable = new Runnable() {
            public void run() {
                // The adapter only exists once the list has been loaded
                if (adapterNormal != null) {
                    adapterNormal.notifyDataSetChanged();
                }
            }
        };

        // Called last, after the views, lists and runnable are set up, because the reply callbacks
        // use all of them.
        loadEmployees();
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only if it still points here, so a newer instance that has already
        // registered itself stays reachable.
        if (unomas.archivedEmployeesActivity == this) {
            unomas.archivedEmployeesActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar's up arrow closes this screen.
        if (id == android.R.id.home) {

            finish();

            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Crossfades between the list and the spinner. On API levels below HONEYCOMB_MR2 it just
     * toggles visibility without animating.
     */
    public void showProgress(final boolean show) {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once and again when each animation ends, so the final state
            // holds even if a fade is cut short by a later call.
            list_employees.setVisibility(show ? View.GONE : View.VISIBLE);
            list_employees.animate().setDuration(mShortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_employees.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(mShortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            list_employees.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows a modal spinner with the given message. It cannot be cancelled by the user, so only
     * the request callbacks close it.
     */
    public void showProgress(String msg) {

        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        // Transparent window background, so only the styled spinner and text show.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Fetches the archived employees for unomas.myBiz and rebuilds the list. The spinner replaces
     * the list until a reply or an error arrives.
     */
    public void loadEmployees(){

        showProgress(true);

        final String url = host + "employees/archives";

        RequestQueue queue = HelperUtil.getRequestQueue(this);

        // Volley calls both listeners on the main thread, so they can touch views and show toasts
        // directly.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The spinner is hidden before parsing, so it goes away whether parsing succeeds
                // or fails.
                showProgress(false);

                try {

                    // Every top-level value is flattened to a string with getString, so
                    // "employees" holds the array's JSON text and is parsed a second time below.
                    JSONObject json = new JSONObject(response);
                    Iterator<?> keys = json.keys();

                    Map< String, String > data = new HashMap < String, String >();

                    while (keys.hasNext()) {

                        String key = (String) keys.next();

                        data.put(key,json.getString(key));
                    }

                    Log.e("DATA", data.toString());

                    // A response without "status", or any other status, shows the server's
                    // "error" text.
                    if("OK".equals(data.get("status"))){

                        ArrayList<Employee> items = new ArrayList<>();

                        JSONArray employees = new JSONArray(data.get("employees"));

                        for(int i = 0; i < employees.length(); i++) {

                            // Each employee object is flattened the same way; nested objects such
                            // as department come out as JSON text and are parsed again.
                            json = employees.getJSONObject(i);
                            keys = json.keys();

                            data = new HashMap < String, String >();

                            while (keys.hasNext()) {

                                String key = (String) keys.next();

                                data.put(key,json.getString(key));
                            }

                            // Only id, first and last name, avatar and profession are filled into
                            // the User and Profile; the rest of the reply goes onto the Employee
                            // itself.
                            Employee employee = new Employee();
                            employee.setId(data.get("id"));

                            User user = new User();
                            user.setId(data.get("user_id"));
                            user.setFirstName(data.get("first_name"));
                            user.setLastName(data.get("last_name"));

                            Profile profile = new Profile();
                            profile.setAvatar(data.get("avatar"));

                            Profession profession = new Profession();
                            profession.setName(data.get("profession"));

                            profile.setProfession(profession);
                            user.setProfile(profile);

                            employee.setUser(user);

                            // Parses the department text back into an object. A JSONException
                            // here, or in the identification type, country or city blocks below,
                            // ends the whole loop, so no row is shown and the connection-error
                            // toast appears.
                            JSONObject department = new JSONObject(data.get("department"));
                            keys = department.keys();

                            Map< String, String> dept = new HashMap < String, String >();

                            while (keys.hasNext()) {

                                String key = (String) keys.next();

                                dept.put(key,department.getString(key));
                            }

                            Department dep = new Department();
                            dep.setId(dept.get("id"));
                            dep.setName(dept.get("name"));

                            employee.setDepartement(dep);

                            // Identification type keeps id, code and name.
                            JSONObject tipoidentificacion = new JSONObject(data.get("tipoidentificacion"));
                            keys = tipoidentificacion.keys();

                            Map< String, String> ti = new HashMap < String, String >();

                            while (keys.hasNext()) {

                                String key = (String) keys.next();

                                ti.put(key,tipoidentificacion.getString(key));
                            }

                            Tipoidentificacion ti_ = new Tipoidentificacion();
                            ti_.setId(ti.get("id"));
                            ti_.setCode(ti.get("code"));
                            ti_.setName(ti.get("name"));

                            employee.setTipoidentificacion(ti_);

                            // Country keeps id, name and ext.
                            JSONObject country = new JSONObject(data.get("country"));
                            keys = country.keys();

                            Map< String, String> ct = new HashMap < String, String >();

                            while (keys.hasNext()) {

                                String key = (String) keys.next();

                                ct.put(key,country.getString(key));
                            }

                            Country ct_ = new Country();
                            ct_.setId(ct.get("id"));
                            ct_.setName(ct.get("name"));
                            ct_.setExt(ct.get("ext"));

                            employee.setCountry(ct_);

                            // City keeps only id and name.
                            JSONObject city = new JSONObject(data.get("city"));
                            keys = city.keys();

                            Map< String, String> cty = new HashMap < String, String >();

                            while (keys.hasNext()) {

                                String key = (String) keys.next();

                                cty.put(key,city.getString(key));
                            }

                            City cty_ = new City();
                            cty_.setId(cty.get("id"));
                            cty_.setName(cty.get("name"));

                            employee.setCity(cty_);

                            // Plain string fields are copied as they are; a key absent from the
                            // object gives null.
                            employee.setType(data.get("type"));
                            employee.setHorasSemana(data.get("horas_semana"));
                            employee.setIdentification(data.get("identification"));
                            employee.setAddress(data.get("address"));
                            employee.setPhone(data.get("phone"));
                            employee.setMobile(data.get("mobile"));
                            employee.setEmail(data.get("email"));
                            employee.setPhoto(data.get("photo"));
                            employee.setTitle(data.get("title"));
                            employee.setBio(data.get("bio"));
                            employee.setEmergencyPhone(data.get("emergency_phone"));
                            employee.setCargo(data.get("cargo"));
                            // These numeric fields are parsed from their string form. For example,
                            // "1200.50" becomes 1200.5 and "2" becomes 2; a missing or
                            // non-numeric value reads as 0.
                            employee.setSueldo(Utils.toDouble(data.get("sueldo")));
                            employee.setGender(data.get("gender"));
                            employee.setEstadoCivil(data.get("estado_civil"));
                            // The cast truncates toward zero, so "2.7" becomes 2.7 and then 2.
                            employee.setHijos((int) Utils.toDouble(data.get("hijos")));
                            employee.setDateOfBird(data.get("date_of_bird"));
                            employee.setPlaceBorn(data.get("place_born"));
                            employee.setFacebook(data.get("facebook"));
                            employee.setTwitter(data.get("twitter"));
                            employee.setWhatsapp(data.get("whatsapp"));
                            employee.setNota(data.get("nota"));
                            // Only the exact string "1" means true. Any other value, such as "0",
                            // "true" or a missing one, means false.
                            employee.setIsArchive("1".equals(data.get("is_archive")));
                            employee.setInFront("1".equals(data.get("in_front")));
                            employee.setAge((int) Utils.toDouble(data.get("age")));

                            items.add(employee);
                        }

                        // Replaces both lists and binds a new adapter; the text in the search box
                        // is not applied again.
                        fillList(items);

                    } else {

                        // The server's "error" text is shown as it is.
                        Toast.makeText(getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {

                    // A reply that cannot be parsed shows the same message as a network failure.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {

                // Network or HTTP failure: hide the spinner and show the connection error; the
                // list keeps what it showed before.
                showProgress(false);

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError
            {

                // Form body read when the request is sent, so unomas.myBiz must be set by then.
                Map< String, String> params = new HashMap< String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());

                return params;
            }
        };

        // Zero retries and zero backoff: the POST is sent once and any failure goes straight to
        // the error listener.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));

        queue.add(postRequest);

    }

    /**
     * Rebuilds lstCp from lstBkp with a case-insensitive substring match on first name, last name
     * or cargo. For example, "GER" becomes "ger" and keeps an employee whose cargo is "Gerente".
     * Before the first load lstBkp is empty, so the result is empty.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase();
        lstCp.clear();
        // Empty text restores the whole loaded set.
        if(charText.length() == 0) {
            lstCp.addAll(lstBkp);
            // The redraw runs at once. If the adapter does not exist yet, the runnable does
            // nothing.
            runnable.run();
        } else {
            for (int i = 0; i < lstBkp.size(); i++) {
                // A match on any one of the three fields keeps the employee, and it is added once
                // even if several fields match.
                if (lstBkp.get(i).getUser().getFirstName().toLowerCase().contains(charText) || lstBkp.get(i).getUser().getLastName().toLowerCase().contains(charText) || lstBkp.get(i).getCargo().toLowerCase().contains(charText)) {
                    lstCp.add(lstBkp.get(i));
                }
            }

            runnable.run();
        }
    }

    /**
     * Copies the items into both lists, so a later empty search can restore everything from
     * lstBkp.
     */
    public void fillList(ArrayList<Employee> items){

        lstCp.clear();
        lstBkp.clear();

        for(Employee item : items){

            lstCp.add(item);
            lstBkp.add(item);
        }

        // A new adapter is bound to lstCp on each load; the application context only supplies the
        // layout inflater.
        adapterNormal = new ArchivedEmployeesActivity.CustomListAdapter(getApplicationContext(), lstCp);
        list_employees.setAdapter(adapterNormal);

    }

    /**
     * Asks for confirmation; only the positive button calls restoreEmployee, and cancel just
     * closes the dialog.
     */
    public void restoreEmployeeDialog(final Employee employee) {

        new MaterialDialog.Builder(this)
                .title(R.string.restore_employee)
                .content(R.string.confirm_restore_employee)
                .positiveText(R.string.restore)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        restoreEmployee(employee);
                    }
                })
                .negativeText(R.string.cancel)
                .show();

    }

    /**
     * Same confirmation flow as restore, but the positive button calls destroyEmployee.
     */
    public void deleteEmployeeDialog(final Employee employee) {

        new MaterialDialog.Builder(this)
                .title(R.string.delete_employee)
                .content(R.string.confirm_delete_employee)
                .positiveText(R.string.delete)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        destroyEmployee(employee);
                    }
                })
                .negativeText(R.string.cancel)
                .show();

    }

    /**
     * POSTs the employee's id to the restore endpoint behind a blocking dialog. On OK it reloads
     * this list, which then no longer holds that employee, and shows the server's "message".
     */
    public void restoreEmployee(final Employee employee){

        // The dialog opens before the request is queued, so it covers the whole round trip.
        showProgress(getResources().getString(R.string.restoring));

        final String url = host + "employees/restore";

        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(this);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Dismissed first, whatever the reply holds.
                progressDialog.dismiss();

                try {

                    JSONObject json = new JSONObject(response);
                    Iterator<?> keys = json.keys();

                    Map< String, String > data = new HashMap < String, String >();

                    while (keys.hasNext()) {

                        String key = (String) keys.next();

                        data.put(key,json.getString(key));
                    }

                    if("OK".equals(data.get("status"))){

                        // The list is reloaded from the server rather than edited locally, so it
                        // matches what the server now holds.
                        loadEmployees();
                        // The employees screen reloads too if it is still open.
                        if (unomas.employeesActivity != null) unomas.employeesActivity.loadEmployees();

                        Toast.makeText(getApplicationContext(), data.get("message"), Toast.LENGTH_SHORT).show();

                    } else {

                        Toast.makeText(getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {

                    e.printStackTrace();

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();;
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {

                progressDialog.dismiss();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();;
            }
        }) {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError
            {

                Map< String, String> params = new HashMap< String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                // The employee comes from the method's final parameter, captured by this anonymous
                // request.
                params.put("emp_id", employee.getId());

                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));

        queue.add(postRequest);
    }

    /**
     * Same flow as restoreEmployee against the destroy endpoint; only this screen's list is
     * reloaded afterwards.
     */
    public void destroyEmployee(final Employee employee){

        showProgress(getResources().getString(R.string.deleting));

        final String url = host + "employees/destroy";

        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(this);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();

                try {

                    JSONObject json = new JSONObject(response);
                    Iterator<?> keys = json.keys();

                    Map< String, String > data = new HashMap < String, String >();

                    while (keys.hasNext()) {

                        String key = (String) keys.next();

                        data.put(key,json.getString(key));
                    }

                    if("OK".equals(data.get("status"))){

                        // Reloads so the deleted employee drops out of the list.
                        loadEmployees();

                        Toast.makeText(getApplicationContext(), data.get("message"), Toast.LENGTH_SHORT).show();

                    } else {

                        Toast.makeText(getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {

                    e.printStackTrace();

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();;
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {

                progressDialog.dismiss();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();;
            }
        }) {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError
            {

                Map< String, String> params = new HashMap< String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                params.put("emp_id", employee.getId());

                return params;
            }
        };

        // Sent once with no retries, as for the other requests.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));

        queue.add(postRequest);
    }

    /**
     * Draws one row per employee in the list it was given, which is lstCp, so changes to lstCp
     * appear after notifyDataSetChanged.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<Employee> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context context, ArrayList<Employee> listData) {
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
            // The row position serves as the id; it is not the employee's id.
            return position;
        }

        /**
         * Reuses rows through a ViewHolder stored in the row's tag and rebinds every field, image
         * and listener on each call, because a reused row still carries the previous employee's
         * state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflated without a parent, so the layout's root layout params are not applied.
                convertView = layoutInflater.inflate(R.layout.list_archive_employees, null);
                holder = new ViewHolder();
                holder.photo = (ImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.cargo = (TextView) convertView.findViewById(R.id.cargo);
                holder.restore_btn = (ImageView) convertView.findViewById(R.id.restore_btn);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Updated on every bind, so the long-press handler, which reads the holder, always
            // gets the employee now shown.
            holder.employee = listData.get(position);

            String photo = "";

            // Prefer the employee photo, otherwise fall back to the user's avatar
            if(!listData.get(position).getPhoto().equals("")){

                // For a photo "abc.jpg" the URL becomes s3 + "/photos/abc.jpg"; avatars use
                // "/avatars/" in the same way.
                photo = s3 + "/photos/" + listData.get(position).getPhoto();

            } else if(listData.get(position).getUser().getProfile().getAvatar() != null && !listData.get(position).getUser().getProfile().getAvatar().equals("")){

                photo = s3 + "/avatars/" + listData.get(position).getUser().getProfile().getAvatar();
            }

            if(!photo.equals("")){

                // Shows a placeholder while loading and a person icon on failure; RGB_565 uses 2
                // bytes per pixel instead of 4, and fit with centerCrop scales the image to the
                // view's size.
                Picasso.get()
                        .load(photo)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.photo);

                // The employee goes into the view's tag so the click handler reads the current one
                // and not a value captured for an older position.
                holder.photo.setTag(holder.employee);

                holder.photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Employee employee = (Employee) view.getTag();

                        // Stored on the application object before showing the dialog, since the
                        // dialog is created here without any arguments.
                        unomas.currentEmployee = employee;

                        ViewEmployeeFragment oFragment = new ViewEmployeeFragment();
                        oFragment.show(fm, "view_employee");

                    }
                });
            } else {

                // A recycled row drops the image and photo tap of the employee it showed before.
                Picasso.get().cancelRequest(holder.photo);
                holder.photo.setImageDrawable(null);
                holder.photo.setOnClickListener(null);
                holder.photo.setClickable(false);
            }

            holder.name.setText(listData.get(position).getUser().getFirstName() + " " + listData.get(position).getUser().getLastName());
            holder.cargo.setText(listData.get(position).getCargo());

            // Same tag scheme as the photo, so a reused row's button acts on the employee it now
            // shows.
            holder.restore_btn.setTag(holder.employee);
            holder.restore_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Employee employee = (Employee) view.getTag();

                    restoreEmployeeDialog(employee);
                }
            });

            // Long-press anywhere on the row asks to delete; returning true consumes the event so
            // no click follows it.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    ViewHolder viewHolder = (ViewHolder) view.getTag();

                    deleteEmployeeDialog(viewHolder.employee);

                    return true;
                }
            });

            return convertView;
        }

        /**
         * Caches the row's views and the bound employee so getView skips repeated findViewById
         * calls on reused rows.
         */
        class ViewHolder {
            ImageView photo;

            TextView name;
            TextView cargo;
            ImageView restore_btn;

            Employee employee;
        }
    }

}
