/*
 * Shows a paged list of audit log entries for the current business, which it fetches by POST from
 * the API's auditoria endpoint. The fragment registers itself on the application object and reads
 * the session's auth token. Its ItemInteractionListener runs the requests: requestRefresh resets
 * the offset and replaces mItemList, and requestMore appends the next page. fillList turns each
 * JSON log and its nested employee, department, identification type, country and city into model
 * objects, and ItemViewHolder renders them. The fields limit, skip and _search are shared by both
 * request paths and read each time a request body is built.
 */
package ec.unomas.app.biz.auditoria;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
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

/**
 * Adapter wiring, layout and refresh behaviour come from RecyclerFragment; this class supplies the
 * row type, the data list and the network-backed interaction listener.
 */
public class AuditoriaFragment extends RecyclerFragment<Auditoria> {

    /**
     * Base API URL from the api_url resource, concatenated directly with "auditoria", so the
     * resource must already end with a separator.
     */
    private String host;
    SessionManager session;
    /**
     * Only the auth token is ever set on this User; it is sent as the "token" parameter of every
     * request.
     */
    private User usuario  = new User();
    private UNOMAS unomas;
    private FragmentManager fm;
    /**
     * The one list handed to the origin adapter in onViewCreated; responses clear or extend it in
     * place instead of replacing it.
     */
    private List<Auditoria> mItemList = new ArrayList<>();
    /**
     * Search text sent with each request; callers can set it and then call reload to restart from
     * the first page.
     */
    public String _search = "";
    /**
     * Page size sent to the server; a page shorter than this marks the end of the data.
     */
    private int limit = 20;
    /**
     * Offset of the next page, reset to 0 by requestRefresh and raised by limit after every
     * successful page. For example, two full pages of 20 leave skip at 40, and a third page of 7
     * items moves it to 60 and ends paging.
     */
    private int skip = 0;
    /**
     * Base URL for images; bind appends "/photos/" or "/avatars/" and a file name to it.
     */
    private String s3 = "";

    public static AuditoriaFragment newInstance() {
        return new AuditoriaFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the activity's Application to be UNOMAS; the fragment then publishes
        // itself there so other code can reach it through auditoriaFragment.
        unomas = (UNOMAS) getActivity().getApplication();
        unomas.auditoriaFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Clears the shared reference only if it still points here, so a newer instance that
        // already registered itself is not unset.
        if (unomas.auditoriaFragment == this) {
            unomas.auditoriaFragment = null;
        }
        // Requests are tagged with this fragment in both request methods, so this drops any
        // pending ones and their callbacks do not reach a destroyed fragment.
        HelperUtil.getRequestQueue(getContext()).cancelAll(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // The adapter gets the list before any response arrives; the request callbacks then fill
        // it and call notifyDataSetChanged on the header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Every Auditoria item in the adapter is drawn by an ItemViewHolder inflated for
                // the given parent.
                addViewType(Auditoria.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    public void reload() {
        // Builds a fresh listener rather than reusing the one from createInteraction, so the
        // base-class callbacks of this reload run on the new instance.
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Binds one audit row: the employee's full name, the description, an action label, a relative
     * creation time and a clickable avatar.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Auditoria> {
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            // Inflates list_auditoria without attaching it, as RecyclerView adds the row itself;
            // the child views are looked up once here and reused on every bind.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_auditoria, parent, false));
            holder.avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.description = (TextView) itemView.findViewById(R.id.description);
            holder.action = (TextView) itemView.findViewById(R.id.action);
            holder.created = (TextView) itemView.findViewById(R.id.created);
        }

        @Override
        public void bind(Auditoria item, int index) {
            holder.auditoria = item;
            holder.name.setText(item.getEmployee().getUser().getFullname());
            holder.description.setText(item.getDescription());
            // Each one-letter action code selects a string resource and a label drawable; "B" and
            // "R" share label_info. A code outside these six sets neither, so a recycled row keeps
            // the text and background of its previous item.
            if (item.getAction().equals("I")) {
                holder.action.setText(getResources().getString(R.string.entra));
                holder.action.setBackground(getResources().getDrawable(R.drawable.label_primary));
            } else if (item.getAction().equals("C")) {
                holder.action.setText(getResources().getString(R.string.crea));
                holder.action.setBackground(getResources().getDrawable(R.drawable.label_success));
            } else if (item.getAction().equals("U")) {
                holder.action.setText(getResources().getString(R.string.actualiza));
                holder.action.setBackground(getResources().getDrawable(R.drawable.label_warning));
            } else if (item.getAction().equals("D")) {
                holder.action.setText(getResources().getString(R.string.elimina));
                holder.action.setBackground(getResources().getDrawable(R.drawable.label_danger));
            } else if (item.getAction().equals("B")) {
                holder.action.setText(getResources().getString(R.string.descarga));
                holder.action.setBackground(getResources().getDrawable(R.drawable.label_info));
            } else if (item.getAction().equals("R")) {
                holder.action.setText(getResources().getString(R.string.lee));
                holder.action.setBackground(getResources().getDrawable(R.drawable.label_info));
            }
            // created_at goes through Utils.timeAgo, so the row shows a time relative to now
            // instead of the raw value.
            holder.created.setText(Utils.timeAgo(item.getCreatedAt()));
            String avatar = "";
            // Verificar si tiene foto
            if (!item.getEmployee().getPhoto().equals("")) {
                // An employee photo takes precedence over the profile avatar. For example, photo
                // "x.jpg" gives s3 + "/photos/x.jpg".
                avatar = s3 + "/photos/" + item.getEmployee().getPhoto();
            } else {
                // Consulted only when there is no photo; a null or empty avatar leaves the URL
                // empty, which leads to the gender-based default image.
                if (item.getEmployee().getUser().getProfile().getAvatar() != null && !item.getEmployee().getUser().getProfile().getAvatar().equals("")) {
                    avatar = s3 + "/avatars/" + item.getEmployee().getUser().getProfile().getAvatar();
                }
            }
            // Abrir imagen del avatar
            if (!avatar.equals("")) {
                // Shows the timelapse placeholder while loading and the generic person icon if the
                // download fails; RGB_565 with fit and centerCrop decodes a smaller bitmap scaled
                // to the view.
                Picasso.get()
                        .load(avatar)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                // Only the exact value "m" picks the male default; any other gender, including an
                // empty one, gets the female default.
                if (item.getEmployee().getUser().getProfile().getGender().equals("m")) {
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                } else {
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
                }
            }
            // The tag carries this row's employee into the click handler, so a recycled view
            // always opens the employee it currently shows.
            holder.avatar.setTag(item.getEmployee());
            holder.avatar.setOnClickListener(v -> {
                // The employee is passed through the application-wide currentEmployee field before
                // the ViewEmployeeFragment dialog is shown with the tag "view_employee".
                unomas.currentEmployee = (Employee) v.getTag();
                ViewEmployeeFragment newFragment = new ViewEmployeeFragment();
                newFragment.show(fm, "view_employee");
            });
        }

        /**
         * Plain holder for the row's views and its bound item, filled once in the constructor and
         * updated by bind.
         */
        class ViewHolder {
            ImageView avatar;
            TextView name;
            TextView description;
            TextView action;
            TextView created;
            Auditoria auditoria;
        }
    }

    /**
     * Builds one Auditoria per element of the logs array. Every value of each object is first read
     * as a string with getString, so nested objects arrive as JSON text and are parsed again with
     * new JSONObject for employee, department, tipoidentificacion, country and city. A
     * JSONException in any step skips only that entry, so the result can be shorter than the
     * input.
     */
    private List<Auditoria> fillList(JSONArray jsonData) {
        List<Auditoria> list = new ArrayList<>();
        for (int i = 0; i < jsonData.length(); i++) {
            try {
                JSONObject jsonobject = jsonData.getJSONObject(i);
                Iterator<String> keys = jsonobject.keys();
                Map<String, String> auditoriaMap = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    auditoriaMap.put(key, jsonobject.getString(key));
                }
                Auditoria auditoria = new Auditoria();
                auditoria.setId(auditoriaMap.get("id"));
                auditoria.setUserId(auditoriaMap.get("user_id"));
                auditoria.setDescription(auditoriaMap.get("description"));
                auditoria.setAction(auditoriaMap.get("action"));
                auditoria.setCreatedAt(auditoriaMap.get("created_at"));
                // The employee's user fields, profile avatar, gender and profession name all come
                // from the flat employee object, not from nested user or profile objects.
                JSONObject jsonobjectmy = new JSONObject(auditoriaMap.get("employee"));
                Iterator<String> keysEmployee = jsonobjectmy.keys();
                Map<String, String> employeeMap = new HashMap<String, String>();
                while (keysEmployee.hasNext()) {
                    String key = keysEmployee.next();
                    employeeMap.put(key, jsonobjectmy.getString(key));
                }
                Employee employee = new Employee();
                employee.setId(employeeMap.get("id"));
                User user = new User();
                user.setId(employeeMap.get("user_id"));
                user.setFirstName(employeeMap.get("first_name"));
                user.setLastName(employeeMap.get("last_name"));
                Profile profile = new Profile();
                profile.setAvatar(employeeMap.get("avatar"));
                profile.setGender(employeeMap.get("gender"));
                Profession profession = new Profession();
                profession.setName(employeeMap.get("profession"));
                profile.setProfession(profession);
                user.setProfile(profile);
                employee.setUser(user);
                jsonobjectmy = new JSONObject(employeeMap.get("department"));
                keysEmployee = jsonobjectmy.keys();
                Map<String, String> departmentMap = new HashMap<String, String>();
                while (keysEmployee.hasNext()) {
                    String key = keysEmployee.next();
                    departmentMap.put(key, jsonobjectmy.getString(key));
                }
                Department department = new Department();
                department.setId(departmentMap.get("id"));
                department.setName(departmentMap.get("name"));
                // The department must be a nested object; if it cannot be parsed, the whole log
                // entry is dropped by the outer catch.
                employee.setDepartement(department);
                jsonobjectmy = new JSONObject(employeeMap.get("tipoidentificacion"));
                keysEmployee = jsonobjectmy.keys();
                Map<String, String> tipoidentificacionMap = new HashMap<String, String>();
                while (keysEmployee.hasNext()) {
                    String key = keysEmployee.next();
                    tipoidentificacionMap.put(key, jsonobjectmy.getString(key));
                }
                Tipoidentificacion tipoidentificacion = new Tipoidentificacion();
                tipoidentificacion.setId(tipoidentificacionMap.get("id"));
                tipoidentificacion.setCode(tipoidentificacionMap.get("code"));
                tipoidentificacion.setName(tipoidentificacionMap.get("name"));
                employee.setTipoidentificacion(tipoidentificacion);
                jsonobjectmy = new JSONObject(employeeMap.get("country"));
                keysEmployee = jsonobjectmy.keys();
                Map<String, String> countryMap = new HashMap<String, String>();
                while (keysEmployee.hasNext()) {
                    String key = keysEmployee.next();
                    countryMap.put(key, jsonobjectmy.getString(key));
                }
                Country country = new Country();
                country.setId(countryMap.get("id"));
                country.setName(countryMap.get("name"));
                country.setExt(countryMap.get("ext"));
                employee.setCountry(country);
                jsonobjectmy = new JSONObject(employeeMap.get("city"));
                keysEmployee = jsonobjectmy.keys();
                Map<String, String> cityMap = new HashMap<String, String>();
                while (keysEmployee.hasNext()) {
                    String key = keysEmployee.next();
                    cityMap.put(key, jsonobjectmy.getString(key));
                }
                City city = new City();
                city.setId(cityMap.get("id"));
                city.setName(cityMap.get("name"));
                employee.setCity(city);
                // These plain employee fields are copied as strings as they are; address is set
                // twice with the same value.
                employee.setIdentification(employeeMap.get("identification"));
                employee.setAddress(employeeMap.get("address"));
                employee.setPhone(employeeMap.get("phone"));
                employee.setMobile(employeeMap.get("mobile"));
                employee.setEmail(employeeMap.get("email"));
                employee.setPhoto(employeeMap.get("photo"));
                employee.setTitle(employeeMap.get("title"));
                employee.setAddress(employeeMap.get("address"));
                employee.setCargo(employeeMap.get("cargo"));
                // "age" must be numeric text. An empty or non-numeric value leaves the age unset.
                try {
                    employee.setAge(Integer.parseInt(employeeMap.get("age")));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                auditoria.setEmployee(employee);
                list.add(auditoria);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Runs the network side of the list. Each method posts the same parameters to host +
     * "auditoria" and parses a response whose "status", "logs" and "error" keys are read as
     * strings. The two methods differ only in whether skip is reset first and whether the list is
     * cleared before new items are added. Inside the lambdas, super calls go to the
     * InteractionListener base methods, not to this class's overrides.
     */
    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // Resetting before the request is built makes getParams send skip=0, so the server
            // returns the first page.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "auditoria";
            Log.e("URL", url);
            StringRequest scr = new StringRequest(Request.Method.POST, url,
                    response -> {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            Iterator<String> keys = jsonResponse.keys();
                            Map<String, String> responseMap = new HashMap<String, String>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // Values are flattened to strings, so "logs" is array text that is
                                // parsed again below.
                                responseMap.put(key, jsonResponse.getString(key));
                            }
                            // A response without "status" is handled as a failure.
                            if ("OK".equals(responseMap.get("status"))) {
                                // skip grows by the page size, not by the number of items
                                // returned; the length check below ends paging when a page is
                                // short.
                                skip = skip + limit;
                                JSONArray jsonData = new JSONArray(responseMap.get("logs"));
                                List<Auditoria> list = fillList(jsonData);
                                // The old items are cleared only after a successful response, so a
                                // failed refresh leaves the previous list on screen.
                                mItemList.clear();
                                mItemList.addAll(list);
                                getHeaderAdapter().notifyDataSetChanged();
                                // Indicate that we are out of data if we have returned fewer items then our limit
                                if (jsonData.length() < limit) {
                                    // For example, 13 logs against a limit of 20 signal no more
                                    // data; exactly 20 lets another page be requested.
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                // The server's "error" text is shown as it is; a response body
                                // that is not valid JSON gets the generic error_conexion message
                                // in the catch below.
                                Toast.makeText(getActivity(), responseMap.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> super.requestFailure()) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("biz_id", unomas.myBiz.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    return params;
                }
            };
            // The default timeout with zero retries and zero backoff multiplier sends each POST
            // only once.
            scr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            // The tag lets onDestroy cancel every outstanding request of this fragment with
            // cancelAll(this).
            scr.setTag(AuditoriaFragment.this);
            queue.add(scr);
        }

        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "auditoria";
            StringRequest scr = new StringRequest(Request.Method.POST, url,
                    response -> {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            Iterator<String> keys = jsonResponse.keys();
                            Map<String, String> responseMap = new HashMap<String, String>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                responseMap.put(key, jsonResponse.getString(key));
                            }
                            if ("OK".equals(responseMap.get("status"))) {
                                skip = skip + limit;
                                JSONArray jsonData = new JSONArray(responseMap.get("logs"));
                                List<Auditoria> list = fillList(jsonData);
                                // New items are appended after the existing ones, so the list
                                // grows by one page per successful call.
                                mItemList.addAll(list);
                                getHeaderAdapter().notifyDataSetChanged();
                                // Indicate that we are out of data if we have returned fewer items then our limit
                                if (jsonData.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    // A full page asks the base listener for more, which can lead
                                    // to another call with the already advanced skip.
                                    super.requestMore();
                                }
                            } else {
                                // A non-OK status reports failure and leaves skip and the list as
                                // they were, so the same page can be requested again.
                                super.requestFailure();
                                Toast.makeText(getActivity(), responseMap.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> super.requestFailure()) {
                @Override
                protected Map<String, String> getParams() {
                    // The parameters are the same as in requestRefresh; only the value of skip
                    // differs, having been advanced by earlier successful pages.
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("biz_id", unomas.myBiz.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    return params;
                }
            };
            // A single attempt per page: a timed-out request fails instead of being sent again.
            scr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            // Tagged like the refresh request so that cancelAll in onDestroy covers paging
            // requests too.
            scr.setTag(AuditoriaFragment.this);
            queue.add(scr);
        }
    }
}
