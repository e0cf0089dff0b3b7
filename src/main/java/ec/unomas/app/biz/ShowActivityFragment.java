/*
 * Shows a paged list of audit entries for one employee of the current business, fetched by POST
 * from the API and drawn as rows with an avatar, name, description, coloured action label and
 * relative time. Nothing loads until init receives a non-empty employee id, which starts a
 * refresh. A refresh resets the offset, replaces mItemList and tells the base class whether more
 * pages may follow, while requestMore appends the next page at the current offset. Both pass the
 * parsed logs array to fillList, which builds each Auditoria with a nested Employee. Tapping an
 * avatar hands that employee to the application object and opens an employee dialog.
 */
package ec.unomas.app.biz;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.biz.auditoria.AuditoriaFragment;
import ec.unomas.app.dialogs.ViewEmployeeFragment;
import ec.unomas.app.models.Auditoria;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Department;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Tipoidentificacion;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowActivityFragment extends RecyclerFragment<Auditoria> {

    /**
     * Application object shared across screens. This fragment publishes itself in
     * showActivityFragment, reads myBiz for the business id and writes currentEmployee for the
     * dialog.
     */
    private UNOMAS unomas;

    /**
     * Activity's fragment manager, captured in onViewCreated and used only to show the employee
     * dialog from a row click.
     */
    private FragmentManager fm;

    /**
     * Backing list for the adapter. The same instance is handed over in onViewCreated, and the
     * response handlers later clear or append it in place, so notifyDataSetChanged sees the change
     * without another setItemList call.
     */
    private List<Auditoria> mItemList = new ArrayList<>();

    /**
     * Read once in onCreate to get the stored auth token.
     */
    SessionManager session;

    /**
     * Base URL for images. bind prefixes it to "/photos/" or "/avatars/" plus the file name.
     */
    private String s3 = "";
    /**
     * API base URL. "auditoria/" and the employee id are concatenated straight onto it, so it is
     * expected to end with a slash.
     */
    private String host;

    /**
     * Page size, sent as the limit parameter. It also decides whether paging continues: a page
     * shorter than 20 entries ends it.
     */
    private int limit = 20;
    /**
     * Offset of the next page. A refresh resets it to 0 and every successful page adds limit. For
     * example, pages of 20 and then 7 leave it at 40, and the second page was requested with skip
     * 20.
     */
    private int skip = 0;

    /**
     * Carries only the auth token from the session, which is sent as the token parameter.
     */
    private User usuario = new User();

    /**
     * Empty until init is called. While it is empty, both requestRefresh and requestMore send
     * nothing.
     */
    private String employee_id;

    public static AuditoriaFragment newInstance() {
        return new AuditoriaFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering this instance lets other code reach the fragment through the application
        // object. onDestroy clears the slot again.
        unomas = (UNOMAS) getActivity().getApplication();
        unomas.showActivityFragment = this;

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // Only the token is kept from the session details. A missing "auth_token" entry leaves it
        // null.
        usuario.setAuthToken(user.get("auth_token"));

        // Both URLs are read once here, so bind and the requests do not look them up per row.
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        // Guarantees a non-null id before init, so the equals("") guards in the listener never
        // meet null.
        employee_id = "";
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // Rows stack in a single vertical list.
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Clear the slot only if it still points here, since a newer instance may already have
        // registered itself in its own onCreate.
        if (unomas.showActivityFragment == this) {
            unomas.showActivityFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();

        // Hands the shared list to the adapter before any data arrives. Later responses mutate
        // this list rather than replacing it.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    /**
     * Entry point for showing an employee's log. It stores the id and then refreshes, so a second
     * call with another id replaces the list with that employee's first page.
     */
    public void init(String employee_id) {
        this.employee_id = employee_id;

        reload();
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // Anonymous subclass whose instance initializer registers the only row type, mapping
        // Auditoria models to ItemViewHolder.
        return new RecyclerListAdapter() {
            {
                addViewType(Auditoria.class, new ViewHolderFactory<ViewHolder>() {
                    @Override
                    public ViewHolder onCreateViewHolder(ViewGroup parent) {
                        return new ItemViewHolder(parent);
                    }
                });
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        // Supplies the listener whose overrides send the audit requests.
        return new ItemInteractionListener();
    }

    public void reload() {
        // Uses a fresh listener instance. Its state (skip, limit, mItemList, employee_id) lives on
        // the fragment, so it acts the same as the instance from createInteraction.
        new ShowActivityFragment.ItemInteractionListener().requestRefresh();
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Auditoria> {

        /**
         * View references are found once in the constructor, so bind does no view lookups.
         */
        private final ViewHolder holder = new ViewHolder();

        class ViewHolder{
            ImageView avatar;
            Auditoria auditoria;
            TextView name, description, action, created;
        }

        ItemViewHolder(ViewGroup parent) {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_auditoria, parent, false));

            // The cast requires the layout's avatar view to be a RoundedImageView, or construction
            // throws ClassCastException.
            holder.avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.description = (TextView) itemView.findViewById(R.id.description);
            holder.action = (TextView) itemView.findViewById(R.id.action);
            holder.created = (TextView) itemView.findViewById(R.id.created);
        }

        @Override
        public void bind(Auditoria model, int position) {
            holder.auditoria = model;
            holder.name.setText(model.getEmployee().getUser().getFullname());
            holder.description.setText(model.getDescription());

            // Maps the one-letter action code to label text and colour for I, C, U, D, B and R. B
            // and R share the info colour.
            if(model.getAction().equals("I")){
                holder.action.setText(getResources().getString(R.string.entra));
                holder.action.setBackground(getResources().getDrawable(R.drawable.label_primary));
            }else if(model.getAction().equals("C")){
                holder.action.setText(getResources().getString(R.string.crea));
                holder.action.setBackground(getResources().getDrawable(R.drawable.label_success));
            }else if(model.getAction().equals("U")){
                holder.action.setText(getResources().getString(R.string.actualiza));
                holder.action.setBackground(getResources().getDrawable(R.drawable.label_warning));
            }else if(model.getAction().equals("D")){
                holder.action.setText(getResources().getString(R.string.elimina));
                holder.action.setBackground(getResources().getDrawable(R.drawable.label_danger));
            }else if(model.getAction().equals("B")) {
                holder.action.setText(getResources().getString(R.string.descarga));
                holder.action.setBackground(getResources().getDrawable(R.drawable.label_info));
            }else if(model.getAction().equals("R")) {
                holder.action.setText(getResources().getString(R.string.lee));
                holder.action.setBackground(getResources().getDrawable(R.drawable.label_info));
            }

            // Shows the creation time relative to now rather than as a raw timestamp.
            holder.created.setText(Utils.timeAgo(model.getCreatedAt()));

            String avatar = "";

            // The employee photo takes priority over the user's profile avatar. For example, photo
            // "a.jpg" gives s3 + "/photos/a.jpg".
            if (!model.getEmployee().getPhoto().equals("")) {
                avatar = s3 + "/photos/" + model.getEmployee().getPhoto();
            } else if (model.getEmployee().getUser().getProfile().getAvatar() != null && !model.getEmployee().getUser().getProfile().getAvatar().equals("")) {
                avatar = s3 + "/avatars/" + model.getEmployee().getUser().getProfile().getAvatar();
            }

            // With neither image present, a recycled row drops the previous avatar.
            if(!avatar.equals("")) {
                // The placeholder shows while loading and the person icon on failure. RGB_565 uses
                // two bytes per pixel instead of ARGB_8888's four, dropping alpha.
                // fit().centerCrop() decodes to the view's size.
                Picasso.get()
                        .load(avatar)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit().centerCrop()
                        .into(holder.avatar);
            } else {
                // Cancelling stops a load started for the row's previous model from landing in
                // this reused view after it has been cleared.
                Picasso.get().cancelRequest(holder.avatar);
                holder.avatar.setImageDrawable(null);
            }

            // The tag holds the employee bound now, and the listener reads it at click time, so a
            // recycled row opens the employee it currently shows.
            holder.avatar.setTag(model.getEmployee());
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Employee employee = (Employee) v.getTag();
                    // The dialog is created with no arguments, so the employee reaches it only
                    // through unomas.currentEmployee, which is set before show.
                    unomas.currentEmployee = employee;

                    ViewEmployeeFragment viewEmployeeFragment = new ViewEmployeeFragment();
                    viewEmployeeFragment.show(fm, "view_employee");
                }
            });
        }
    }

    /**
     * Handles the base class's refresh and load-more callbacks by posting to the audit endpoint.
     * Its success and failure paths report back through the base class methods.
     */
    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            if(!employee_id.equals("")) {
                // A refresh always starts from the first page, whatever offset earlier paging
                // reached.
                skip = 0;

                RequestQueue queue = HelperUtil.getRequestQueue(getContext());
                String url = host + "auditoria/" + employee_id;
                Log.e("URL", url);
                // Sends a POST whose form body comes from getParams below.
                StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The response can arrive after the fragment has been detached.
                                // Without this check, getResources and the Toast would have no
                                // activity to use.
                                if (getActivity() == null) {
                                    return;
                                }
                                try {
                                    // Flattens the top-level object into strings. getString turns
                                    // nested arrays and objects into their JSON text, so "logs" is
                                    // parsed again below, and a missing key reads as null from the
                                    // map.
                                    JSONObject values = new JSONObject(response);
                                    Iterator keys = values.keys();
                                    Map<String, String> data = new HashMap<>();
                                    while (keys.hasNext()) {
                                        String key = (String) keys.next();
                                        String value = values.getString(key);
                                        data.put(key, value);
                                    }

                                    // Putting the literal first means a missing status falls into
                                    // the failure branch instead of throwing.
                                    if("OK".equals(data.get("status"))){
                                        // The offset advances before the next step is chosen, so a
                                        // chained load-more asks for the following page.
                                        skip += limit;

                                        JSONArray logs = new JSONArray(data.get("logs"));

                                        List<Auditoria> auditorias = fillList(logs);

                                        // Refresh replaces the whole list with the first page
                                        // rather than appending to it.
                                        mItemList.clear();
                                        mItemList.addAll(auditorias);
                                        getHeaderAdapter().notifyDataSetChanged();

                                        // A page shorter than limit means the server has no more;
                                        // for example, 12 logs ends paging and 20 asks for more.
                                        // Both calls use the base class versions, not this class's
                                        // overrides.
                                        if(logs.length() < limit){
                                            ItemInteractionListener.super.requestComplete();
                                        }else{
                                            ItemInteractionListener.super.requestMore();
                                        }

                                    }else{
                                        // Shows the server's own error text for a non-OK status.
                                        ItemInteractionListener.super.requestFailure();
                                        Toast.makeText(getActivity(), data.get("error"), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                    // A malformed body or a logs value that is not array text ends
                                    // up here and is reported as a connection error.
                                    e.printStackTrace();
                                    ItemInteractionListener.super.requestFailure();
                                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Same detached-fragment guard as the success path.
                                if (getActivity() == null) {
                                    return;
                                }
                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        // Volley calls this when it builds the request body, so skip is read at
                        // send time, after the reset above.
                        Map<String, String> params = new HashMap<>();
                        params.put("token", usuario.getAuthToken());
                        // Requires unomas.myBiz to be set before any request is sent.
                        params.put("biz_id", unomas.myBiz.getId());
                        params.put("limit", String.valueOf(limit));
                        params.put("skip", String.valueOf(skip));

                        return params;
                    }
                };
                // Zero retries and no backoff, so each failure reaches the error listener exactly
                // once. The default timeout lets a stalled request fail.
                postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
                queue.add(postRequest);
            }
        }

        @Override
        public void requestMore() {
            // Unlike refresh, this keeps the current offset, so it fetches the page after those
            // already shown.
            if(!employee_id.equals("")) {
                RequestQueue queue = HelperUtil.getRequestQueue(getContext());
                String url = host + "auditoria/" + employee_id;
                StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Guards against a response arriving after the fragment has been
                                // detached.
                                if (getActivity() == null) {
                                    return;
                                }
                                try {
                                    JSONObject values = new JSONObject(response);
                                    Iterator keys = values.keys();
                                    Map<String, String> data = new HashMap<>();
                                    while (keys.hasNext()) {
                                        String key = (String) keys.next();
                                        String value = values.getString(key);
                                        data.put(key, value);
                                    }

                                    if("OK".equals(data.get("status"))){
                                        // Advances the offset by a full page even when fewer
                                        // entries arrive. That does no harm, because a short page
                                        // ends paging.
                                        skip += limit;

                                        JSONArray logs = new JSONArray(data.get("logs"));

                                        List<Auditoria> auditorias = fillList(logs);

                                        // Appends to the entries already shown instead of clearing
                                        // them.
                                        mItemList.addAll(auditorias);
                                        getHeaderAdapter().notifyDataSetChanged();

                                        // The same short-page test as refresh decides whether
                                        // paging continues.
                                        if(logs.length() < limit){
                                            ItemInteractionListener.super.requestComplete();
                                        }else{
                                            ItemInteractionListener.super.requestMore();
                                        }

                                    }else{
                                        ItemInteractionListener.super.requestFailure();
                                        Toast.makeText(getActivity(), data.get("error"), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ItemInteractionListener.super.requestFailure();
                                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (getActivity() == null) {
                                    return;
                                }
                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("token", usuario.getAuthToken());
                        params.put("biz_id", unomas.myBiz.getId());
                        params.put("limit", String.valueOf(limit));
                        params.put("skip", String.valueOf(skip));

                        return params;
                    }
                };
                // The same single-attempt retry policy as refresh.
                postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
                queue.add(postRequest);
            }
        }
    }

    /**
     * Converts the server's logs array into Auditoria models, rebuilding the employee, user,
     * profile, profession, department, identification type, country and city from nested JSON.
     */
    private List<Auditoria> fillList(JSONArray logs){
        List<Auditoria> auditorias = new ArrayList<>();

        // Each entry has its own try, so a JSONException skips only that entry. The caller
        // compares the size the server sent with limit.
        for (int i = 0; i < logs.length(); i++) {
            try {

                // An element that is not an object throws here and drops only that entry.
                JSONObject auditoria_json = logs.getJSONObject(i);
                Iterator auditoria_keys = auditoria_json.keys();
                Map<String, String> auditoria_data = new HashMap<>();
                while (auditoria_keys.hasNext()) {
                    String key = (String) auditoria_keys.next();
                    String value = auditoria_json.getString(key);
                    auditoria_data.put(key, value);
                }

                // Top-level audit fields are taken as plain strings, and any missing key stays
                // null.
                Auditoria auditoria = new Auditoria();
                auditoria.setId(auditoria_data.get("id"));
                auditoria.setUserId(auditoria_data.get("user_id"));
                auditoria.setDescription(auditoria_data.get("description"));
                auditoria.setAction(auditoria_data.get("action"));
                auditoria.setCreatedAt(auditoria_data.get("created_at"));

                // Employee arrives as JSON text from the flattening above and is parsed again.
                // Text that is not an object drops the whole entry.
                JSONObject employee_json = new JSONObject(auditoria_data.get("employee"));
                Iterator employee_keys = employee_json.keys();
                Map<String, String> employee_data = new HashMap<>();
                while (employee_keys.hasNext()) {
                    String key = (String) employee_keys.next();
                    String value = employee_json.getString(key);
                    employee_data.put(key, value);
                }

                Employee employee = new Employee();
                employee.setId(employee_data.get("id"));

                // User, profile and profession are built from flat keys on the employee object.
                // Profession carries only its name.
                User user_employee = new User();
                user_employee.setId(employee_data.get("user_id"));
                user_employee.setFirstName(employee_data.get("first_name"));
                user_employee.setLastName(employee_data.get("last_name"));

                Profile profile_employee = new Profile();
                profile_employee.setAvatar(employee_data.get("avatar"));

                Profession profession_employee = new Profession();
                profession_employee.setName(employee_data.get("profession"));
                profile_employee.setProfession(profession_employee);
                user_employee.setProfile(profile_employee);

                employee.setUser(user_employee);

                // Department, identification type, country and city are each nested objects parsed
                // the same way. A value that does not parse as an object throws and drops the
                // whole audit entry.
                JSONObject department_json = new JSONObject(employee_data.get("department"));
                Iterator departament_keys = department_json.keys();
                Map<String, String> department_data = new HashMap<>();
                while (departament_keys.hasNext()) {
                    String key = (String) departament_keys.next();
                    String value = department_json.getString(key);
                    department_data.put(key, value);
                }

                Department department_employee = new Department();
                department_employee.setId(department_data.get("id"));
                department_employee.setName(department_data.get("name"));
                employee.setDepartement(department_employee);

                // The identification type keeps id, code and name.
                JSONObject tipoIdentificacion_json = new JSONObject(employee_data.get("tipoidentificacion"));
                Iterator tipoIdentificacion_keys = tipoIdentificacion_json.keys();
                Map<String, String> tipoIdentificacion_data = new HashMap<>();
                while (tipoIdentificacion_keys.hasNext()) {
                    String key = (String) tipoIdentificacion_keys.next();
                    String value = tipoIdentificacion_json.getString(key);
                    tipoIdentificacion_data.put(key, value);
                }

                Tipoidentificacion tipoidentificacion_employee = new Tipoidentificacion();
                tipoidentificacion_employee.setId(tipoIdentificacion_data.get("id"));
                tipoidentificacion_employee.setCode(tipoIdentificacion_data.get("code"));
                tipoidentificacion_employee.setName(tipoIdentificacion_data.get("name"));
                employee.setTipoidentificacion(tipoidentificacion_employee);

                // The country keeps id, name and ext.
                JSONObject country_json = new JSONObject(employee_data.get("country"));
                Iterator country_keys = country_json.keys();
                Map<String, String> country_data = new HashMap<>();
                while (country_keys.hasNext()) {
                    String key = (String) country_keys.next();
                    String value = country_json.getString(key);
                    country_data.put(key, value);
                }

                Country country_employee = new Country();
                country_employee.setId(country_data.get("id"));
                country_employee.setName(country_data.get("name"));
                country_employee.setExt(country_data.get("ext"));
                employee.setCountry(country_employee);

                // The city keeps id and name.
                JSONObject city_json = new JSONObject(employee_data.get("city"));
                Iterator city_keys = city_json.keys();
                Map<String, String> city_data = new HashMap<>();
                while (city_keys.hasNext()) {
                    String key = (String) city_keys.next();
                    String value = city_json.getString(key);
                    city_data.put(key, value);
                }

                City city_employee = new City();
                city_employee.setId(city_data.get("id"));
                city_employee.setName(city_data.get("name"));
                employee.setCity(city_employee);

                // The remaining employee fields are flat strings. bind later reads photo to choose
                // the avatar URL.
                employee.setIdentification(employee_data.get("identification"));
                employee.setAddress(employee_data.get("address"));
                employee.setPhone(employee_data.get("phone"));
                employee.setMobile(employee_data.get("mobile"));
                employee.setEmail(employee_data.get("email"));
                employee.setPhoto(employee_data.get("photo"));
                employee.setTitle(employee_data.get("title"));

                employee.setAddress(employee_data.get("address"));
                employee.setCargo(employee_data.get("cargo"));
                // A missing, empty or non-numeric age reads as 0.
                employee.setAge((int) Utils.toDouble(employee_data.get("age")));

                // The employee is attached last, so only fully parsed entries reach the list.
                auditoria.setEmployee(employee);

                auditorias.add(auditoria);
            }catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return auditorias;
    }
}
