/*
 * Shows a grid of administration tiles for the vehicle held in the application object's
 * currentCar, and each tile opens another tracking screen. onCreate reads the session's user id
 * and token, builds the custom action bar, then calls loadCarModules. loadCarModules POSTs the
 * token, vehicle id and user id to the tracking/permission endpoint and keeps the grid hidden
 * behind a progress view until a reply or error arrives. On an "OK" status, the reply's permission
 * array becomes a list of Module objects passed to fillList, which picks the tiles: the full set
 * for the vehicle's owner, otherwise one tile per module whose access flag is true. fillApps gives
 * that list to CustomListAdapter, whose click listener maps each tile code to the activity it
 * starts.
 */
package ec.unomas.app.tracking;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.App;
import ec.unomas.app.models.User;
import ec.unomas.app.tracking.area.RestringirAreaActivity;
import ec.unomas.app.tracking.auditoria.AuditoriaActivity;
import ec.unomas.app.tracking.commands.TrackingSendCommandsActivity;
import ec.unomas.app.tracking.config.TrackingConfigActivity;
import ec.unomas.app.tracking.historial.TrackingHistoryActivity;
import ec.unomas.app.tracking.notifications.TrackingNotificationsActivity;
import ec.unomas.app.tracking.report.TrackingReportActivity;
import ec.unomas.app.tracking.rutas.RutasActivity;
import ec.unomas.app.tracking.suscription.SuscriptionVehicleActivity;
import ec.unomas.app.tracking.users.TrackingPermissionsActivity;
import ec.unomas.app.tracking.users.TrackingUsersActivity;
import ec.unomas.app.tracking.vehicle.VehicleActivity;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminVehicleActivity extends AppCompatActivity {
    /**
     * Application object; its currentCar supplies the vehicle name, brand, photo, id and owner id
     * used across this screen, and it is dereferenced without a null check.
     */
    private UNOMAS unomas;
    /**
     * Holds only the id and auth token copied from the session; both go into the permission
     * request, and the id decides owner mode in fillList.
     */
    private User usuario;
    private View mProgressView;
    private GridView gridView;
    /**
     * host is joined directly to "tracking/permission" with no separator added, and s3Url is
     * joined to "/photos/" plus the photo name.
     */
    private String host, s3Url;
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_vehicle);
        unomas = (UNOMAS) getApplication();
        session = new SessionManager(getApplicationContext());
        // Only the "_id" and "auth_token" entries of the session map are used; a missing entry
        // leaves a null in the User.
        HashMap<String, String> user = session.getUserDetails();
        usuario = new User();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        mProgressView = findViewById(R.id.loading_progress);
        gridView = findViewById(R.id.grid_view);
        // Both URLs are read before setToolbar and loadCarModules run, because the logo URL and
        // the request URL are built from them.
        s3Url = getString(R.string.s3);
        host = getString(R.string.api_url);
        // The title joins name and brand with " - ", so a car named Hilux of brand Toyota shows
        // "Hilux - Toyota" over the administration subtitle.
        setToolbar(unomas.currentCar.getName() + " - " + unomas.currentCar.getMarca(), getResources().getString(R.string.administration), unomas.currentCar.getPhoto());
        loadCarModules();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the action bar's own title with an inflated custom view holding the title, subtitle
     * and a round logo; the status icon in that layout is always hidden on this screen.
     */
    public void setToolbar(String titulo, String sub_title, String foto) {
        View custom_action_bar_layout = getLayoutInflater().inflate(R.layout.custom_action_bar_layout, null);
        TextView toolbar_title = custom_action_bar_layout.findViewById(R.id.toolbar_title);
        TextView toolbar_subtitle = custom_action_bar_layout.findViewById(R.id.toolbar_subtitle);
        ImageView status = custom_action_bar_layout.findViewById(R.id.status);
        toolbar_title.setText(titulo);
        toolbar_subtitle.setText(sub_title);
        status.setVisibility(View.GONE);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        CircularImageView toolbar_logo = custom_action_bar_layout.findViewById(R.id.toolbar_logo);
        // An empty photo name loads the bundled car icon directly; otherwise the photo is fetched
        // from s3Url, with a placeholder while loading and the car icon on failure. equals is
        // called on foto, so it must not be null.
        if (!foto.equals("")) {
            Picasso.get().load(s3Url + "/photos/" + foto)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.baseline_directions_car_white_48)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(toolbar_logo);
        } else {
            Picasso.get().load(R.drawable.baseline_directions_car_white_48).into(toolbar_logo);
        }
        actionBar.setCustomView(custom_action_bar_layout);
    }

    /**
     * Swaps the grid and the progress view: true hides the grid and shows the progress view, false
     * does the reverse.
     */
    public void showProgress(final boolean show) {
        // From API 13 on, both views fade over the system short animation time; visibility is set
        // before the fade starts and set again when it ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            gridView.setVisibility(show ? View.GONE : View.VISIBLE);
            // Each view's animator holds one listener, so a later call replaces the earlier end
            // handler and its end state wins.
            gridView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    gridView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Older versions switch visibility at once, without animation.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            gridView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Loads this user's module permissions for the current vehicle; the grid stays hidden until
     * either callback calls showProgress(false).
     */
    private void loadCarModules() {
        showProgress(true);
        String url = host + "tracking/permission";
        RequestQueue queue = HelperUtil.getRequestQueue(getApplicationContext());
        // The progress view is hidden first in both callbacks, so a parse failure or an error
        // status still brings the grid back.
        StringRequest permissionsReq = new StringRequest(Request.Method.POST, url, response -> {
            showProgress(false);
            JSONObject json;
            try {
                json = new JSONObject(response);
                // Every top-level field is copied into the map as a string, so nested arrays and
                // objects come back as JSON text and are parsed again below.
                Iterator<?> keys = json.keys();
                Map<String, String> respuesta = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = json.getString(key);
                    respuesta.put(key, value);
                }
                // Only the exact string "OK" counts as success; any other status, including a
                // missing one, shows the reply's error field in a toast.
                String status = respuesta.get("status");
                if ("OK".equals(status)) {
                    ArrayList<ec.unomas.app.models.Module> modules = new ArrayList<>();
                    // Each element of the re-parsed permission array carries a module object and
                    // an access flag, flattened into resp the same way as the top level.
                    JSONArray jar = new JSONArray(respuesta.get("permission"));
                    for (int i = 0; i < jar.length(); i++) {
                        JSONObject datosjson = jar.getJSONObject(i);
                        Iterator<?> finaldatos = datosjson.keys();
                        Map<String, String> resp = new HashMap<>();
                        while (finaldatos.hasNext()) {
                            String key = (String) finaldatos.next();
                            String value = datosjson.getString(key);
                            resp.put(key, value);
                        }
                        // The module text is parsed again and flattened into datos, which supplies
                        // the id, code and name of the Module.
                        JSONObject dj = new JSONObject(resp.get("module"));
                        Iterator<?> finaldj = dj.keys();
                        Map<String, String> datos = new HashMap<>();
                        while (finaldj.hasNext()) {
                            String key = (String) finaldj.next();
                            String value = dj.getString(key);
                            datos.put(key, value);
                        }
                        ec.unomas.app.models.Module m = new ec.unomas.app.models.Module();
                        m.setId(datos.get("id"));
                        m.setCode(datos.get("code"));
                        m.setName(datos.get("name"));
                        // parseBoolean is true only for the text "true", ignoring case, so a
                        // missing or other value gives false and no tile for that module.
                        m.setAccess(Boolean.parseBoolean(resp.get("access")));
                        modules.add(m);
                    }
                    // fillList also runs when the array is empty; a user who is not the owner then
                    // gets an empty grid.
                    fillList(modules);
                } else {
                    String msg_error = respuesta.get("error");
                    Toast.makeText(getApplicationContext(), msg_error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException je) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            showProgress(false);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("vehicle_id", unomas.currentCar.getId());
                params.put("user_id", usuario.getId());
                return params;
            }
        };
        // No timeout and no retries
        permissionsReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(permissionsReq);
    }

    /**
     * Builds the tile list in a fixed order for the owner, or in the order of the permission array
     * for any other user.
     */
    private void fillList(ArrayList<ec.unomas.app.models.Module> li) {
        ArrayList<App> list = new ArrayList<>();
        // When the logged-in user's id equals the vehicle's userId, the permission list is ignored
        // and all ten tiles are added; getUserId must not return null here.
        if (unomas.currentCar.getUserId().equals(usuario.getId())) {
            list.add(new App(R.drawable.ic_vehicle, "vehicle", getResources().getString(R.string.vehicle)));
            list.add(new App(R.drawable.ic_users, "users", getResources().getString(R.string.usuarios)));
            list.add(new App(R.drawable.ic_auditoria, "auditoria", getResources().getString(R.string.auditoria)));
            list.add(new App(R.drawable.ic_routes, "historial", getResources().getString(R.string.historial)));
            list.add(new App(R.drawable.ic_restringir_area, "restringir_area", getResources().getString(R.string.restringir_area)));
            list.add(new App(R.drawable.ic_sms, "notifications", getResources().getString(R.string.notifications)));
            list.add(new App(R.drawable.ic_terminal, "terminal", getResources().getString(R.string.send_commands)));
            list.add(new App(R.drawable.ic_config, "config", getResources().getString(R.string.config)));
            list.add(new App(R.drawable.ic_rutas, "rutas", getResources().getString(R.string.rutas)));
            list.add(new App(R.drawable.ic_report, "report", getResources().getString(R.string.reporte)));
        } else {
            // For other users, each module adds at most one tile and only when its access is true;
            // unmatched codes add nothing, and a repeated code adds a repeated tile. Example:
            // vehicle(true), users(false), report(true) give two tiles, vehicle then report.
            for (ec.unomas.app.models.Module m : li) {
                if (m.getCode().equals("vehicle") && m.isAccess()) {
                    list.add(new App(R.drawable.ic_vehicle, "vehicle", getResources().getString(R.string.vehicle)));
                } else if (m.getCode().equals("users") && m.isAccess()) {
                    list.add(new App(R.drawable.ic_users, "users", getResources().getString(R.string.usuarios)));
                } else if (m.getCode().equals("auditoria") && m.isAccess()) {
                    list.add(new App(R.drawable.ic_auditoria, "auditoria", getResources().getString(R.string.auditoria)));
                } else if (m.getCode().equals("historial") && m.isAccess()) {
                    list.add(new App(R.drawable.ic_routes, "historial", getResources().getString(R.string.historial)));
                } else if (m.getCode().equals("restringir_area") && m.isAccess()) {
                    list.add(new App(R.drawable.ic_restringir_area, "restringir_area", getResources().getString(R.string.restringir_area)));
                } else if (m.getCode().equals("notifications") && m.isAccess()) {
                    list.add(new App(R.drawable.ic_sms, "notifications", getResources().getString(R.string.notifications)));
                }  else if (m.getCode().equals("commands") && m.isAccess()) {
                    list.add(new App(R.drawable.ic_terminal, "terminal", getResources().getString(R.string.send_commands)));
                }  else if (m.getCode().equals("config") && m.isAccess()) {
                    list.add(new App(R.drawable.ic_config, "config", getResources().getString(R.string.config)));
                } else if (m.getCode().equals("rutas") && m.isAccess()) {
                    list.add(new App(R.drawable.ic_rutas, "rutas", getResources().getString(R.string.rutas)));
                } else if (m.getCode().equals("report") && m.isAccess()) {
                    list.add(new App(R.drawable.ic_report, "report", getResources().getString(R.string.reporte)));
                }
            }
        }
        fillApps(list);
    }

    /**
     * A new adapter is set on every call, replacing whatever the grid showed before.
     */
    private void fillApps(ArrayList<App> list) {
        CustomListAdapter adapter = new CustomListAdapter(AdminVehicleActivity.this, list);
        gridView.setAdapter(adapter);
    }

    /**
     * Inner, non-static adapter, so its click listener can start activities through the enclosing
     * activity.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<App> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context context, ArrayList<App> listData) {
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
            // The position doubles as the item id, since tiles carry no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view reuses the holder stored in its tag, so findViewById runs only when
            // a cell is first inflated.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_apps, null);
                holder = new ViewHolder();
                holder.image = convertView.findViewById(R.id.image);
                holder.name = convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The holder keeps the App now bound to this cell, so the click listener, which reads
            // it back through the view's tag, acts on the current tile even after recycling.
            holder.app = listData.get(position);
            // Picasso loads the tile icon into the reused ImageView, replacing any earlier request
            // made for that view.
            Picasso.get().load(listData.get(position).getImage()).into(holder.image);
            holder.name.setText(listData.get(position).getName());
            // Dispatches on the tile code: each matched code starts one activity from the
            // application context, and an unmatched code does nothing.
            convertView.setOnClickListener(v -> {
                ViewHolder vh = (ViewHolder) v.getTag();
                if (vh.app.getCode().equals("suscription")) {
                    Intent mi = new Intent(getApplicationContext(), SuscriptionVehicleActivity.class);
                    startActivity(mi);
                } else if (vh.app.getCode().equals("vehicle")) {
                    startActivity(new Intent(getApplicationContext(), VehicleActivity.class));
                } else if (vh.app.getCode().equals("users")) {
                    startActivity(new Intent(getApplicationContext(), TrackingUsersActivity.class));
                } else if (vh.app.getCode().equals("access_control")) {
                    startActivity(new Intent(getApplicationContext(), TrackingPermissionsActivity.class));
                } else if (vh.app.getCode().equals("auditoria")) {
                    startActivity(new Intent(getApplicationContext(), AuditoriaActivity.class));
                } else if (vh.app.getCode().equals("historial")) {
                    startActivity(new Intent(getApplicationContext(), TrackingHistoryActivity.class));
                } else if (vh.app.getCode().equals("restringir_area")) {
                    startActivity(new Intent(getApplicationContext(), RestringirAreaActivity.class));
                } else if (vh.app.getCode().equals("notifications")) {
                    startActivity(new Intent(getApplicationContext(), TrackingNotificationsActivity.class));
                } else if (vh.app.getCode().equals("terminal")) {
                    startActivity(new Intent(getApplicationContext(), TrackingSendCommandsActivity.class));
                } else if (vh.app.getCode().equals("config")) {
                    startActivity(new Intent(getApplicationContext(), TrackingConfigActivity.class));
                } else if (vh.app.getCode().equals("rutas")) {
                    startActivity(new Intent(getApplicationContext(), RutasActivity.class));
                }else if (vh.app.getCode().equals("report")) {
                    startActivity(new Intent(getApplicationContext(), TrackingReportActivity.class));
                }
            });
            return convertView;
        }

        /**
         * Per-cell cache of the inflated image and name views plus the App bound to that cell.
         */
        class ViewHolder {
            ImageView image;
            TextView name;
            App app;
        }
    }
}
