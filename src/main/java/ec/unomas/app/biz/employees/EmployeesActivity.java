/*
 * Shows a business's employees from the server, with a search box to filter them, long-press
 * archiving, and adding a new employee by looking up an existing account. onCreate reads the auth
 * token from the session and calls loadEmployees. That method POSTs the token and the business id,
 * builds Employee objects from the JSON reply, and hands them to fillList. fillList keeps the full
 * list in lstBkp and the shown subset in lstCp, which the adapter reads directly; filter rebuilds
 * lstCp from lstBkp on each keystroke. Rows and dialogs share state through the application
 * object: they set currentEmployee or currentUser on it before opening the next screen.
 */
package ec.unomas.app.biz.employees;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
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
import ec.unomas.app.models.Province;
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

public class EmployeesActivity extends AppCompatActivity {
    /**
     * Application-wide object read for myBiz (its id goes with each employee request) and written
     * with currentEmployee and currentUser just before other screens are opened.
     */
    private UNOMAS unomas;

    /**
     * Used once in onCreate to read the stored auth token.
     */
    SessionManager session;

    /**
     * Spinner view cross-faded against the list by showProgress(boolean).
     */
    private View mProgressView;

    /**
     * Modal dialog from showProgress(String). The archive and account-search callbacks dismiss it
     * through this field, so it must be set before those requests are queued.
     */
    private ProgressDialog progressDialog;

    /**
     * Used by the row photo tap to show ViewEmployeeFragment as a dialog.
     */
    private FragmentManager fm;

    private ListView list_employees;

    private CustomListAdapter adapterNormal;

    /**
     * host is the API base URL, with paths such as "employees" appended directly. s3 is the base
     * for photo and avatar URLs, joined with "/photos/" or "/avatars/".
     */
    private String host, s3;

    /**
     * Holds only the auth token, which every request sends as "token".
     */
    private User usuario = new User();

    /**
     * lstBkp is the full list from the last load and lstCp the subset on screen. Both hold the
     * same Employee objects, and the adapter keeps a reference to lstCp itself.
     */
    private ArrayList<Employee> lstCp, lstBkp;

    private EditText search;

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.biz_activity_employees);

        unomas = (UNOMAS) this.getApplication();
        // Registers this screen on the shared application object so other code holding that object
        // can reach it; onDestroy clears it again.
        unomas.employeesActivity = this;

        fm = getSupportFragmentManager();

        session = new SessionManager(getApplicationContext());
        // The "auth_token" entry is copied into usuario so the request bodies below can send it.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        mProgressView =  findViewById(R.id.loading_progress);

        list_employees =  findViewById(R.id.list_employees);

        search =  findViewById(R.id.search);
        // Every text change re-runs filter against the full list. Only onTextChanged does any
        // work.
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                filter(String.valueOf(cs));
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

            @Override
            public void afterTextChanged(Editable arg0) {}
        });

        // Created before loadEmployees runs, so typing before the reply arrives filters two empty
        // lists instead of failing.
        lstCp = new ArrayList();
        lstBkp = new ArrayList();

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        // The request is asynchronous, and its reply fills the list later on the main thread.
        loadEmployees();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if the field still points at this instance, so a newer instance that
        // registered itself is not dropped when an older one is destroyed.
        if (unomas.employeesActivity == this) {
            unomas.employeesActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_employees, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen and returns true at once. The other items start their action
        // and then fall through to the superclass.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_add) {
            showAccountBox();
        } else if (id == R.id.action_departments) {
            startActivity(new Intent(getApplicationContext(), DepartmentsActivity.class));
        } else if (id == R.id.action_archives) {
            startActivity(new Intent(getApplicationContext(), ArchivedEmployeesActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cross-fades the list and the spinner. Visibility is set right away and again in
     * onAnimationEnd, so the final state holds even if the alpha animation is cut short. For
     * example, show=true makes the list GONE fading to 0 and the spinner VISIBLE fading to 1. Any
     * exception is swallowed.
     */
    public void showProgress(final boolean show) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                list_employees.setVisibility(show ? View.GONE : View.VISIBLE);
                list_employees.animate().setDuration(shortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        list_employees.setVisibility(show ? View.GONE : View.VISIBLE);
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
                list_employees.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        } catch (Exception e) {}
    }

    /**
     * Creates a new non-cancelable dialog on each call and replaces the reference in
     * progressDialog. Only that latest dialog is dismissed by the request callbacks.
     */
    public void showProgress(String msg) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * POSTs token and biz_id to host + "employees" and replaces the list with the reply. On a
     * network error or malformed JSON it hides the spinner and shows the connection-error toast,
     * leaving the current list in place.
     */
    public void loadEmployees() {
        showProgress(true);
        String url = host + "employees";
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    showProgress(false);
                    try {
                        // Each top-level value is stored via getString, so nested arrays and
                        // objects become their JSON text and are parsed again below.
                        JSONObject obj = new JSONObject(response);

                        Iterator<String> iter = obj.keys();
                        Map<String,String> result = new HashMap<String,String>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            result.put(key,obj.getString(key));
                        }
                        // A missing "status" key, or any value other than "OK", shows the
                        // server's "error" text instead.
                        if ("OK".equals(result.get("status"))) {
                            ArrayList<Employee> employees = new ArrayList<>();
                            // The "employees" text is parsed again as an array. Each element is
                            // flattened to a string map the same way, and then its nested objects
                            // are flattened too.
                            JSONArray jresult = new JSONArray(result.get("employees"));
                            for (int i=0; i < jresult.length(); i++) {
                                JSONObject obj2 = jresult.getJSONObject(i);
                                Iterator<String> iter2 = obj2.keys();
                                Map<String,String> result2 = new HashMap<String,String>();
                                while (iter2.hasNext()) {
                                    String key2 = iter2.next();
                                    result2.put(key2,obj2.getString(key2));
                                }
                                Employee e = new Employee();
                                e.setId(result2.get("id"));
                                User u = new User();
                                u.setId(result2.get("user_id"));
                                u.setFirstName(result2.get("first_name"));
                                u.setLastName(result2.get("last_name"));
                                Profile pr = new Profile();
                                pr.setAvatar(result2.get("avatar"));
                                Profession prof = new Profession();
                                prof.setName(result2.get("profession"));
                                pr.setProfession(prof);
                                u.setProfile(pr);
                                e.setUser(u);
                                // department, tipoidentificacion, country, province and city are
                                // each nested objects. Each is re-parsed from its JSON text and
                                // flattened before its model is built.
                                JSONObject dpRaw = new JSONObject(result2.get("department"));

                                Iterator<String> iterDp = dpRaw.keys();
                                Map<String,String> resultDp = new HashMap<String,String>();
                                while (iterDp.hasNext()) {
                                    String key = iterDp.next();
                                    resultDp.put(key,dpRaw.getString(key));
                                }
                                Department d = new Department();
                                d.setId(resultDp.get("id"));
                                d.setName(resultDp.get("name"));
                                e.setDepartement(d);
                                JSONObject tpRaw = new JSONObject(result2.get("tipoidentificacion"));

                                Iterator<String> iterTp = tpRaw.keys();
                                Map<String,String> resultTp = new HashMap<String,String>();
                                while (iterTp.hasNext()) {
                                    String key = iterTp.next();
                                    resultTp.put(key,tpRaw.getString(key));
                                }
                                Tipoidentificacion t = new Tipoidentificacion();
                                t.setId(resultTp.get("id"));
                                t.setCode(resultTp.get("code"));
                                t.setName(resultTp.get("name"));
                                e.setTipoidentificacion(t);
                                JSONObject cRaw = new JSONObject(result2.get("country"));

                                Iterator<String> iterC = cRaw.keys();
                                Map<String,String> resultC = new HashMap<String,String>();
                                while (iterC.hasNext()) {
                                    String key = iterC.next();
                                    resultC.put(key,cRaw.getString(key));
                                }
                                Country country = new Country();
                                country.setId(resultC.get("id"));
                                country.setName(resultC.get("name"));
                                country.setExt(resultC.get("ext"));
                                e.setCountry(country);
                                JSONObject prRaw = new JSONObject(result2.get("province"));

                                Iterator<String> iterPr = prRaw.keys();
                                Map<String,String> resultPr = new HashMap<String,String>();
                                while (iterPr.hasNext()) {
                                    String key = iterPr.next();
                                    resultPr.put(key,prRaw.getString(key));
                                }
                                Province p = new Province();
                                p.setId(resultPr.get("id"));
                                p.setName(resultPr.get("name"));
                                e.setProvince(p);
                                JSONObject cyRaw = new JSONObject(result2.get("city"));

                                Iterator<String> iterCy = cyRaw.keys();
                                Map<String,String> resultCy = new HashMap<String,String>();
                                while (iterCy.hasNext()) {
                                    String key = iterCy.next();
                                    resultCy.put(key,cyRaw.getString(key));
                                }
                                City cy = new City();
                                cy.setId(resultCy.get("id"));
                                cy.setName(resultCy.get("name"));
                                e.setCity(cy);
                                e.setType(result2.get("type"));
                                e.setHorasSemana(result2.get("horas_semana"));
                                e.setIdentification(result2.get("identification"));
                                e.setAddress(result2.get("address"));
                                e.setPhone(result2.get("phone"));
                                e.setMobile(result2.get("mobile"));
                                e.setEmail(result2.get("email"));
                                e.setPhoto(result2.get("photo"));
                                e.setTitle(result2.get("title"));
                                e.setBio(result2.get("bio"));
                                e.setEmergencyPhone(result2.get("emergency_phone"));
                                e.setCargo(result2.get("cargo"));
                                // A missing or non-numeric sueldo, hijos or age reads as 0.
                                e.setSueldo(Utils.toDouble(result2.get("sueldo")));
                                e.setGender(result2.get("gender"));
                                e.setEstadoCivil(result2.get("estado_civil"));
                                e.setHijos((int) Utils.toDouble(result2.get("hijos")));
                                e.setDateOfBird(result2.get("date_of_birth"));
                                e.setPlaceBorn(result2.get("place_born"));
                                e.setFacebook(result2.get("facebook"));
                                e.setTwitter(result2.get("twitter"));
                                e.setWhatsapp(result2.get("whatsapp"));
                                e.setNota(result2.get("nota"));
                                // Flags arrive as strings, and only the exact text "1" is read as
                                // true. For example, "0" or "true" both give false.
                                e.setIsArchive(result2.get("is_archive").equals("1"));
                                e.setInFront(result2.get("in_front").equals("1"));
                                e.setAge((int) Utils.toDouble(result2.get("age")));
                                employees.add(e);
                            }
                            // Replaces both lists and the adapter with this reply.
                            fillList(employees);
                        } else {
                            Toast.makeText(getApplicationContext(), result.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // Also reached when a required key such as "department" is absent, because
                        // getString and the JSONObject constructor throw JSONException.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
                    showProgress(false);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            // Sent as a form-encoded POST body, and read by Volley when the request is executed.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                return params;
            }
        };
        // The retry count is 0, so a failed request goes to the error callback once rather than
        // being resent.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Keeps employees whose first name, last name or cargo contains the text, ignoring case, in
     * their original order. For example, "Ger" becomes "ger" and matches cargo "Gerente". Empty
     * text restores the whole list.
     */
    public void filter(String text) {
        text = text.toLowerCase();
        // lstCp is the same object the adapter holds, so it is changed in place; the adapter is
        // told about it at once through the runnable.
        lstCp.clear();
        if(text.length() == 0) {
            lstCp.addAll(lstBkp);
            runnable.run();
        } else {
            for(int i = 0; i < lstBkp.size(); i++) {
                if(lstBkp.get(i).getUser().getFirstName().toLowerCase().contains(text) || lstBkp.get(i)
                        .getUser().getLastName().toLowerCase().contains(text) || lstBkp.get(i)
                        .getCargo().toLowerCase().contains(text)) {
                    lstCp.add(lstBkp.get(i));
                }
            }
            runnable.run();
        }
    }

    /**
     * Copies the employees into both lists, then builds a new adapter over lstCp so later in-place
     * changes by filter reach it. Text already in the search box is not reapplied, so the full
     * list is shown after each load.
     */
    public void fillList(ArrayList<Employee> employees) {
        lstCp.clear();
        lstBkp.clear();
        for (Employee e : employees) {
            lstCp.add(e);
            lstBkp.add(e);
        }
        // The application context is only used to get a LayoutInflater.
        adapterNormal = new CustomListAdapter(getApplicationContext(), lstCp);
        list_employees.setAdapter(adapterNormal);
    }

    /**
     * Confirmation dialog shown on a row long-press. Only the positive button calls
     * deleteEmployee, and cancel does nothing.
     */
    public void deleteEmployeeDialog(Employee e) {
        new MaterialDialog.Builder(EmployeesActivity.this)
                .title(R.string.archive_employee)
                .content(R.string.confirm_archive_employee)
                .positiveText(R.string.archive)
                .onPositive((dialog, which) -> deleteEmployee(e))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * POSTs token, biz_id and the employee's id to host + "employees/archive". On status "OK" it
     * reloads the whole list from the server and toasts the server's message. Otherwise it toasts
     * the server's error text.
     */
    public void deleteEmployee(Employee e) {
        showProgress(getResources().getString(R.string.archiving));
        String url = host + "employees/archive";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject obj = new JSONObject(response);

                        Iterator<String> iter = obj.keys();
                        Map<String,String> result = new HashMap<String,String>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            result.put(key,obj.getString(key));
                        }
                        if ("OK".equals(result.get("status"))) {
                            // The list is re-fetched, not edited locally, so the rows shown are
                            // whatever the server returns next.
                            loadEmployees();
                            Toast.makeText(getApplicationContext(), result.get("message"), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), result.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                params.put("emp_id", e.getId());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Text dialog whose submitted input, as typed, is passed to searchAccount as the username.
     */
    public void showAccountBox() {
        new MaterialDialog.Builder(EmployeesActivity.this)
                .title(R.string.search_account)
                .content(R.string.input_username_phone)
                .positiveText(R.string.search)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(R.string.search, R.string.empty, (dialog, input) -> searchAccount(input.toString()))
                .show();
    }

    /**
     * POSTs the token and the entered username to host + "account/search". On "OK" it builds a
     * User from the flat fields of "user", such as country_id and country_name. It stores that
     * User in unomas.currentUser and only then starts AddEmployeeActivity.
     */
    public void searchAccount(String username) {
        showProgress(getResources().getString(R.string.searching));
        String url = host + "account/search";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject obj = new JSONObject(response);

                        Iterator<String> iter = obj.keys();
                        Map<String,String> result = new HashMap<String,String>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            result.put(key,obj.getString(key));
                        }
                        if ("OK".equals(result.get("status"))) {
                            JSONObject uRaw = new JSONObject(result.get("user"));

                            Iterator<String> iterU = uRaw.keys();
                            Map<String,String> resultU = new HashMap<String,String>();
                            while (iterU.hasNext()) {
                                String key = iterU.next();
                                resultU.put(key,uRaw.getString(key));
                            }
                            User u = new User();
                            u.setId(resultU.get("id"));
                            u.setFirstName(resultU.get("first_name"));
                            u.setLastName(resultU.get("last_name"));
                            u.setEmail(resultU.get("email"));
                            u.setUsername(resultU.get("username"));
                            Profile pr = new Profile();
                            Profession p = new Profession();
                            p.setName(resultU.get("profession"));
                            pr.setProfession(p);
                            pr.setAvatar(resultU.get("avatar"));
                            pr.setGender(resultU.get("gender"));
                            pr.setDateOfBirth(resultU.get("date_of_birth"));
                            pr.setPhone(resultU.get("phone"));
                            Country c = new Country();
                            c.setId(resultU.get("country_id"));
                            c.setName(resultU.get("country_name"));
                            pr.setCountry(c);
                            Province pv = new Province();
                            pv.setId(resultU.get("province_id"));
                            pv.setName(resultU.get("province_name"));
                            pr.setProvince(pv);
                            City ct = new City();
                            ct.setId(resultU.get("city_id"));
                            ct.setName(resultU.get("city_name"));
                            pr.setCity(ct);
                            pr.setAddress(resultU.get("address"));
                            u.setProfile(pr);
                            // Set before startActivity, so the new screen can read it from the
                            // application object when it starts.
                            unomas.currentUser = u;
                            startActivity(new Intent(getApplicationContext(), AddEmployeeActivity.class));
                        } else {
                            Toast.makeText(getApplicationContext(), result.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("username", username);
                return params;
            }
        };
        // Unlike the other two requests, this one keeps Volley's default timeout. It still does no
        // retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Adapter over the lstCp list passed in, not a copy. Changes made by filter show after
     * notifyDataSetChanged.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<Employee> listData;

        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context aContext, ArrayList<Employee> listData) {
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
            // Row ids are just positions, so they change when filtering changes the order.
            return position;
        }

        /**
         * Uses the ViewHolder pattern. holder.employee is updated on every bind, and the click
         * handlers read the employee from the tag, so a recycled row acts on the employee it shows
         * now.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_employees, null);
                holder = new ViewHolder();
                holder.photo =  convertView.findViewById(R.id.avatar);
                holder.name =  convertView.findViewById(R.id.name);
                holder.cargo =  convertView.findViewById(R.id.cargo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.employee = listData.get(position);

            // Prefer the employee photo, then the user's avatar
            String pic_url = "";
            // For example, photo "" and avatar "a.jpg" give s3 + "/avatars/a.jpg". If both are "",
            // pic_url stays "" and the gender placeholder is used.
            if (!(listData.get(position).getPhoto()).equals(""))
                pic_url = s3 + "/photos/" + listData.get(position).getPhoto();
            else if (!(listData.get(position).getUser().getProfile().getAvatar()).equals(""))
                pic_url = s3 + "/avatars/" + listData.get(position).getUser().getProfile().getAvatar();

            if (!pic_url.equals("")) {
                Picasso.get().load(pic_url)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit().centerCrop().into(holder.photo);
                // The tag holds the employee, and tapping the photo sets it as currentEmployee
                // before showing ViewEmployeeFragment.
                holder.photo.setTag(holder.employee);
                holder.photo.setOnClickListener(view -> {
                    unomas.currentEmployee = (Employee) (view.getTag());
                    ViewEmployeeFragment veFragment = new ViewEmployeeFragment();
                    veFragment.show(fm, "view_employee");
                });
            } else {
                // Gender "m" picks the male placeholder, and any other value picks the female one.
                int drawable = listData.get(position).getGender().equals("m") ? R.mipmap.avatar_male : R.mipmap.avatar_female;
                Picasso.get().load(drawable).into(holder.photo);
                // A recycled row drops the photo tap of the employee it showed before.
                holder.photo.setOnClickListener(null);
                holder.photo.setClickable(false);
            }
            holder.name.setText(listData.get(position).getUser().getFullname());
            holder.cargo.setText(listData.get(position).getCargo());
            // A row tap makes this row's employee current and opens ViewEmployeeActivity.
            convertView.setOnClickListener(view -> {
                ViewHolder hd = (ViewHolder) view.getTag();
                unomas.currentEmployee = hd.employee;
                startActivity(new Intent(getApplicationContext(), ViewEmployeeActivity.class));
            });
            // Returning true consumes the long press, so the tap handler does not also fire.
            convertView.setOnLongClickListener(view -> {
                ViewHolder hd = (ViewHolder)view.getTag();
                deleteEmployeeDialog(hd.employee);
                return true;
            });

            return convertView;
        }

        /**
         * Caches the row's views and the employee bound to it. It is stored as the row's tag.
         */
        class ViewHolder {
            ImageView photo;
            TextView name, cargo;
            Employee employee;
        }
    }

    /**
     * Run by filter to refresh the adapter after lstCp has been rebuilt in place.
     */
    private Runnable runnable = new Runnable() {
        // notifyDataSetChanged makes the ListView rebind its rows from the rebuilt lstCp.
        public void run() {
            // The adapter only exists once the list has been loaded
            if (adapterNormal != null) {
                adapterNormal.notifyDataSetChanged();
            }
        }
    };
}
