/*
 * Shows the employees of the current business in a searchable list and lets the user open one
 * employee's access screen. onCreate reads the saved auth token, wires the search box and calls
 * loadEmployees, which POSTs the token and business id and turns the JSON reply into Employee
 * objects. fillList puts them in two lists: lstBkp keeps every loaded employee, and lstCp is the
 * list the adapter shows. filter rebuilds lstCp from lstBkp on each keystroke. Tapping a photo
 * opens ViewEmployeeFragment and tapping a row starts AccesosAllowActivity; both pass the chosen
 * employee through unomas.currentEmployee.
 */
package ec.unomas.app.biz;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in fields because the Volley callbacks, the search watcher and the adapter's
 * click listeners all run after onCreate has returned.
 */
public class AccesosActivity extends AppCompatActivity {
    private ListView list_employees;
    private EditText search;
    /**
     * Stays null until the first successful load, which is why the runnable checks it before
     * notifying.
     */
    private CustomListAdapter adapterNormal;
    private Handler handler = new Handler();
    /**
     * Both are read from string resources in onCreate; host prefixes the API path and s3 prefixes
     * image paths in getView.
     */
    private String host, s3;
    private UNOMAS unomas;
    private User usuario = new User();
    /**
     * The adapter holds this exact list object, so filter and fillList change it in place and
     * never assign a new list to the field.
     */
    private ArrayList<Employee> lstCp;
    /**
     * The full result of the last load; filter reads it but never changes it, so an empty search
     * can bring back every row.
     */
    private ArrayList<Employee> lstBkp;
    private View mProgressView;
    SessionManager session;
    private FragmentManager fm;

    /**
     * host and s3 are set before loadEmployees runs, because the request URL and the image URLs
     * are built from them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.biz_activity_accesos);
        unomas = (UNOMAS) getApplication();
        fm = getSupportFragmentManager();
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // Only the auth token is copied into usuario; getParams later sends it as the "token"
        // field.
        usuario.setAuthToken(user.get("auth_token"));
        mProgressView = findViewById(R.id.loading_progress);
        list_employees = (ListView) findViewById (R.id.list_employees);
        search = (EditText) findViewById (R.id.search);


        // Only onTextChanged does any work, so filtering runs once for each change to the text.
        search.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // The CharSequence is turned into a String first, because filter lower-cases and
                // matches on String.
                filter(String.valueOf(s));
            }
        });

        // The two lists start empty, so a search typed before the reply arrives filters nothing
        // and the adapter check in the runnable skips the notify.
        lstCp = new ArrayList<Employee>();
        lstBkp = new ArrayList<Employee>();
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        loadEmployees();



    }

    /**
     * The home (up) button closes this screen and returns to the previous one; any other item goes
     * to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps the list and the loading indicator: show=true hides the list and shows the progress
     * view, and show=false does the reverse.
     */
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once and again when the fade ends, so the view ends in the
            // right state even if the animation is cut short.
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
            // On API levels below HONEYCOMB_MR2 the two views just switch with no fade.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            list_employees.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Each call builds its own request queue, and both callbacks stop it once the single request
     * has finished or failed.
     */
    public void loadEmployees() {
        showProgress(true);
        // The URL is the api_url resource plus "permission/employees"; host therefore has to end
        // with a slash.
        String url = host+"permission/employees";
        final RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // The queue is stopped before parsing, so its worker threads end even when parsing
                // later throws.
                queue.stop();
                showProgress(false);
                try {
                    // Every top-level value is read with getString, so nested objects and arrays
                    // arrive as their JSON text and are parsed again below.
                    JSONObject json = new JSONObject(s);
                    Iterator<String> jsIter = json.keys();
                    Map<String, String> jsHm = new HashMap<String, String>();
                    while (jsIter.hasNext()) {
                        String key = jsIter.next();
                        jsHm.put(key, json.getString(key));
                    }

                    Log.e("DATA", jsHm.toString());

                    // Only a status of exactly "OK" counts as success; any other value shows the
                    // reply's "error" text as a toast.
                    if ("OK".equals(jsHm.get("status"))) {

                        ArrayList<Employee> employees = new ArrayList<Employee>();
                        // The "employees" value was stored as text in jsHm, so it is parsed back
                        // into a JSONArray here.
                        JSONArray jsEmployees = new JSONArray(jsHm.get("employees"));
                        for (int j = 0; j < jsEmployees.length(); j++) {
                            JSONObject jsEmployee = jsEmployees.getJSONObject(j);
                            Iterator<String> jsIterEmployee = jsEmployee.keys();
                            Map<String, String> jsHmEmployee = new HashMap<String, String>();
                            while (jsIterEmployee.hasNext()) {
                                String key = jsIterEmployee.next();
                                jsHmEmployee.put(key, jsEmployee.getString(key));
                            }

                            Employee employee = new Employee();
                            employee.setId(jsHmEmployee.get("id"));
                            User user = new User();
                            user.setId(jsHmEmployee.get("user_id"));
                            user.setFirstName(jsHmEmployee.get("first_name"));
                            user.setLastName(jsHmEmployee.get("last_name"));

                            Profile profile = new Profile();
                            profile.setAvatar(jsHmEmployee.get("avatar"));
                            Profession profession = new Profession();
                            profession.setName(jsHmEmployee.get("profession"));
                            profile.setProfession(profession);
                            user.setProfile(profile);
                            employee.setUser(user);

                            // Department, identification type, country and city come in as nested
                            // objects and each one is flattened into its own string map in the
                            // same way.
                            JSONObject jsDepartment = new JSONObject(jsHmEmployee.get("department"));
                            Iterator<String> jsIterDepartment = jsDepartment.keys();
                            Map<String, String> jsHmDepartment = new HashMap<String, String>();
                            while (jsIterDepartment.hasNext()) {
                                String key = jsIterDepartment.next();
                                jsHmDepartment.put(key, jsDepartment.getString(key));
                            }
                            Department department = new Department();
                            department.setId(jsHmDepartment.get("id"));
                            department.setName(jsHmDepartment.get("name"));
                            employee.setDepartement(department);
                            JSONObject jsTipoidentificacion = new JSONObject(jsHmEmployee.get("tipoidentificacion"));
                            Iterator<String> jsIterTipo = jsTipoidentificacion.keys();
                            Map<String, String> jsHmTipo = new HashMap<String, String>();
                            while (jsIterTipo.hasNext()) {
                                String key = jsIterTipo.next();
                                jsHmTipo.put(key, jsTipoidentificacion.getString(key));
                            }
                            Tipoidentificacion tipo = new Tipoidentificacion();
                            tipo.setId(jsHmTipo.get("id"));
                            tipo.setCode(jsHmTipo.get("code"));
                            tipo.setName(jsHmTipo.get("name"));
                            employee.setTipoidentificacion(tipo);
                            JSONObject jsCountry = new JSONObject(jsHmEmployee.get("country"));
                            Iterator<String> jsIterCountry = jsCountry.keys();
                            Map<String, String> jsHmCountry = new HashMap<String, String>();
                            while (jsIterCountry.hasNext()) {
                                String key = jsIterCountry.next();
                                jsHmCountry.put(key, jsCountry.getString(key));
                            }
                            Country country = new Country();
                            country.setId(jsHmCountry.get("id"));
                            country.setName(jsHmCountry.get("name"));
                            country.setExt(jsHmCountry.get("ext"));
                            employee.setCountry(country);
                            JSONObject jsCity = new JSONObject(jsHmEmployee.get("city"));
                            Iterator<String> jsIterCity = jsCity.keys();
                            Map<String, String> jsHmCity = new HashMap<String, String>();
                            while (jsIterCity.hasNext()) {
                                String key = jsIterCity.next();
                                jsHmCity.put(key, jsCity.getString(key));
                            }
                            City city = new City();
                            city.setId(jsHmCity.get("id"));
                            city.setName(jsHmCity.get("name"));
                            employee.setCity(city);
                            employee.setType(jsHmEmployee.get("type"));
                            employee.setHorasSemana(jsHmEmployee.get("horas_semana"));
                            employee.setIdentification(jsHmEmployee.get("identification"));
                            employee.setAddress(jsHmEmployee.get("address"));
                            employee.setPhone(jsHmEmployee.get("phone"));
                            employee.setMobile(jsHmEmployee.get("mobile"));
                            employee.setEmail(jsHmEmployee.get("email"));
                            employee.setPhoto(jsHmEmployee.get("photo"));
                            employee.setTitle(jsHmEmployee.get("title"));
                            employee.setBio(jsHmEmployee.get("bio"));
                            employee.setEmergencyPhone(jsHmEmployee.get("emergency_phone"));
                            employee.setCargo(jsHmEmployee.get("cargo"));
                            // sueldo is parsed with Double.parseDouble, and hijos and age with
                            // Integer.parseInt; for example "1500.5" becomes 1500.5, while a value
                            // such as "abc" throws NumberFormatException and drops the whole list.
                            employee.setSueldo(Double.parseDouble(jsHmEmployee.get("sueldo")));
                            employee.setGender(jsHmEmployee.get("gender"));
                            employee.setEstadoCivil(jsHmEmployee.get("estado_civil"));
                            employee.setHijos(Integer.parseInt(jsHmEmployee.get("hijos")));
                            employee.setDateOfBird(jsHmEmployee.get("date_of_birth"));
                            employee.setPlaceBorn(jsHmEmployee.get("place_born"));
                            employee.setFacebook(jsHmEmployee.get("facebook"));
                            employee.setTwitter(jsHmEmployee.get("twitter"));
                            employee.setWhatsapp(jsHmEmployee.get("whatsapp"));
                            employee.setNota(jsHmEmployee.get("nota"));
                            // is_archive and in_front are true only when the value is the exact
                            // text "1"; "0", "true" or any other text gives false.
                            employee.setIsArchive(jsHmEmployee.get("is_archive").equals("1"));
                            employee.setInFront(jsHmEmployee.get("in_front").equals("1"));
                            employee.setAge(Integer.parseInt(jsHmEmployee.get("age")));

                            employees.add(employee);
                        }
                        // fillList runs only after every employee has parsed, so a failure part
                        // way through shows nothing rather than a partial list.
                        fillList(employees);

                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                jsHm.get("error"),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                } catch (JSONException | NumberFormatException e) {
                    // Malformed JSON or a bad number gives the same connection-error toast as a
                    // network failure, and the list keeps its previous contents.
                    Toast.makeText(
                            getApplicationContext(),
                            getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The error path also stops the queue and hides the progress view, so the screen
                // does not stay on the spinner.
                queue.stop();
                showProgress(false);
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT
                ).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                // the auth token is left out of the log
                Log.e("PARAMS", "{biz_id=" + params.get("biz_id") + "}");
                return params;
            }
        };

        // The default timeout with 0 retries and a backoff multiplier of 0 means a slow reply
        // fails once and the POST is never sent twice.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
        queue.add(request);
    }

    /**
     * Rebuilds lstCp from lstBkp, keeping employees whose first name, last name or cargo contains
     * the text, without regard to case.
     */
    public void filter(String charText) {
        // Lower-casing the query here and each field below makes "AN" match both "Ana" and "Juan".
        charText = charText.toLowerCase();
        lstCp.clear();
        if (charText.length() == 0) {
            lstCp.addAll(lstBkp);
            // The adapter is told about the change right away through the runnable. Each
            // keystroke runs its own notify, and the runnable ignores the call until an adapter
            // exists.
            runnable.run();
        }
        else
        {
            for (int i = 0; i < lstBkp.size(); i++) {
                // An employee is added at most once even when several fields match, because the
                // three tests are joined with || inside one if.
                if(lstBkp.get(i).getUser().getFirstName().toLowerCase().contains(charText)
                        || lstBkp.get(i).getUser().getLastName().toLowerCase().contains(charText)
                        || lstBkp.get(i).getCargo().toLowerCase().contains(charText)
                        ) {
                    lstCp.add(lstBkp.get(i));
                }
            }
            runnable.run();
        }
    }

    /**
     * Shared by both branches of filter so that the null check on the adapter lives in one place.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // the adapter only exists once the employees have been loaded
            if (adapterNormal != null) {
                adapterNormal.notifyDataSetChanged();
            }
        }
    };


    /**
     * Both lists get the same Employee objects, so the filtered view and the full list point at
     * the same instances.
     */
    public void fillList(ArrayList<Employee> employees) {
        lstCp.clear();
        lstBkp.clear();
        for (Employee e: employees) {
            lstCp.add(e);
            lstBkp.add(e);
        }
        // A new adapter is made on each load and bound to lstCp, the list filter edits in place.
        adapterNormal = new CustomListAdapter(getApplicationContext(), lstCp);
        list_employees.setAdapter(adapterNormal);

    }

    /**
     * Binds lstCp to the rows; getCount and getItem read the live list, so a notifyDataSetChanged
     * after filtering is enough to redraw.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<Employee> listData;
        private LayoutInflater layoutInflater;

        /**
         * Stores the list reference it is given rather than a copy, which is what lets the
         * activity's in-place edits show up.
         */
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
            // The row position doubles as its id, so ids change whenever filtering reorders or
            // removes rows.
            return position;
        }

        /**
         * Rows are recycled: a new view is inflated only when convertView is null, and every other
         * call rebinds an existing one.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            String urlImagen = "";
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_employees_accesos, null);
                holder = new ViewHolder();
                holder.photo = (ImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.cargo = (TextView) convertView.findViewById(R.id.cargo);
                holder.permisos_btn = (ImageView) convertView.findViewById(R.id.permisos_btn);
                convertView.setTag(holder);
            } else {
                // get holder back...much faster than inflate
                holder = (ViewHolder) convertView.getTag();
            }

            // The holder's employee is replaced on each bind, so a recycled row always refers to
            // the employee it now shows.
            holder.employee = listData.get(position);

            // The image is chosen in order: the employee photo under "/photos/", then the profile
            // avatar under "/avatars/"; for example photo "a.jpg" gives s3 + "/photos/a.jpg".
            if (!listData.get(position).getPhoto().equals("")) {
                urlImagen = s3+"/photos/" + listData.get(position).getPhoto();
            } else if (listData.get(position).getUser().getProfile().getAvatar() != null && !listData.get(position).getUser().getProfile().getAvatar().equals("")) {
                urlImagen = s3+"/avatars/" + listData.get(position).getUser().getProfile().getAvatar();
            }

            // When there is a URL, Picasso shows the timelapse drawable while loading and the
            // person drawable if the load fails, and scales the image to fill the view with a
            // center crop.
            if (!urlImagen.equals("")) {
                Picasso.get()
                        .load(urlImagen)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.photo);
            } else {
                // With no photo or avatar the default image depends on gender: "m" gives the male
                // avatar and any other value gives the female one.
                int num = R.mipmap.avatar_male;
                if (!listData.get(position).getGender().equals("m")) {
                    num = R.mipmap.avatar_female;
                }
                Picasso.get()
                        .load(num)
                        .into(holder.photo);
            }

            // The employee is stored on the photo view's tag so the click listener reads the
            // current employee even after the row is recycled.
            holder.photo.setTag(holder.employee);
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The dialog reads the employee from the application object, so
                    // currentEmployee must be set before show is called.
                    unomas.currentEmployee = (Employee) view.getTag();
                    DialogFragment dialog = new ViewEmployeeFragment();
                    dialog.show(fm, "view_employee");

                }
            });



            holder.name.setText(listData.get(position).getUser().getFullname());

            holder.cargo.setText(listData.get(position).getCargo());

            // The listener is set again on each bind, but it reads the employee from the holder
            // tag at click time, so it always matches the row as shown.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder here is the one stored on the row view, not the one from the
                    // enclosing bind.
                    ViewHolder holder = (ViewHolder) v.getTag();
                    unomas.currentEmployee = holder.employee;

                    Intent intent = new Intent(getApplicationContext(), AccesosAllowActivity.class);
                    startActivity(intent);
                }
            });

            return convertView;
        }

        /**
         * Caches the row's child views and the employee it shows, so rebinding skips findViewById
         * and clicks can reach the current employee.
         */
        class ViewHolder {
            TextView cargo, name;
            ImageView photo, permisos_btn;
            Employee employee;
        }
    }
}
