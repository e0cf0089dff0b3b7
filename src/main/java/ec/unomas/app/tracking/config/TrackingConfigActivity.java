/*
 * Shows a vehicle's tracking settings as a list of switches and sends the command that flips each
 * one. onCreate builds the user from the session, registers on the socket from getSocket, asks
 * whether the current car is online, and then posts to tracking/config. The reply fills a
 * VehiculoConfig, which fillCommands turns into CarConfig rows. A tapped row goes over the socket
 * when is_active has been set by a matching vehicle_online event; otherwise it goes through the
 * tracking/commands/send request, and a fixed set of codes always goes that way. A successful send
 * runs turnOver, which flips the matching flag in config and rebuilds the rows, while a failed
 * request rebuilds them from the unchanged config.
 */
package ec.unomas.app.tracking.config;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.CarConfig;
import ec.unomas.app.models.User;
import ec.unomas.app.models.VehiculoConfig;
import ec.unomas.app.utils.SessionManager;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingConfigActivity extends AppCompatActivity {

    private UNOMAS unomas;
    SessionManager session;
    private Socket mSocket;
    private ListView list_configs;

    private String host;

    private View mProgressView;
    private ProgressDialog progressDialog;

    /**
     * Set only when a tracking/config reply with status OK is parsed. fillCommands and turnOver
     * dereference it, and the rows whose taps reach turnOver exist only after that first
     * fillCommands call.
     */
    private VehiculoConfig config;
    /**
     * Created while the activity is constructed on the main thread, so everything posted to it
     * runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Starts false and is set true only by a vehicle_online event for the current car's IMEI; no
     * shown code sets it back. It picks socket or SMS for a tapped row and decides whether
     * fillCommands adds the less-GPRS row, so an online event that arrives after the rows are
     * built shows that row only at the next rebuild.
     */
    private Boolean is_active = false;
    private User usuario = new User();

    /**
     * Socket callbacks arrive off the UI thread. The first argument is read as a JSON object whose
     * values are all flattened to strings, and the message is toasted only when its imei equals
     * the current car's.
     */
    private Emitter.Listener vehicleResponse = args -> handler.post(() -> runOnUiThread(() -> {
        JSONObject obj;
        try {
            obj = new JSONObject(String.valueOf(args[0]));
            Iterator<String> iterator = obj.keys();
            Map<String, String> jsonMap = new HashMap<>();
            while(iterator.hasNext()) {
                String key = iterator.next();
                jsonMap.put(key, obj.getString(key));
            }
            final String imei = jsonMap.get("imei");
            final String error = jsonMap.get("message");

            handler.post(() -> {
                try {
                    // A reply without an imei key leaves imei null, so equals throws; the catch
                    // below swallows that and no toast appears.
                    if (imei.equals(unomas.currentCar.getImei()))
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_config);

        unomas = (UNOMAS) getApplication();

        list_configs = (ListView) findViewById(R.id.list_configs);

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        usuario.setId(user.get("_id"));
        usuario.setFirstName(user.get("first_name"));
        usuario.setLastName(user.get("last_name"));
        usuario.setAuthToken(user.get("auth_token"));

        mSocket = unomas.getSocket();
        // Registers the user id and asks about the current car's IMEI; the vehicle_online handler
        // below is what answers that second emit.
        mSocket.emit("register", usuario.getId());
        mSocket.emit("vehicle_online", unomas.currentCar.getImei());
        mSocket.on("vehicle_response", vehicleResponse);
        // Runs on the socket's thread and only compares the string form of the first argument with
        // the current IMEI.
        mSocket.on("vehicle_online", args -> {
            try {
                final String imei = String.valueOf(args[0]);
                if (unomas.currentCar.getImei().equals(imei)) {
                    is_active = true;
                }
            } catch (Exception e) {
            }
        });

        // Endpoint paths are appended to this value with no separator, so the resource has to end
        // with one.
        host = getString(R.string.api_url);
        mProgressView = findViewById(R.id.loading_progress);
        // Must run after host and mProgressView are set, since loadCarConfig uses both.
        loadCarConfig();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button just closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps the settings list and the spinner. For show=true the list goes GONE and fades to 0
     * while the spinner becomes VISIBLE and fades to 1. Visibility is set both before the fade and
     * again when it ends, so the final state holds even if the animation is cut short.
     */
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            list_configs.setVisibility(show ? View.GONE : View.VISIBLE);
            list_configs.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_configs.setVisibility(show ? View.GONE : View.VISIBLE);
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
            list_configs.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Posts token and vehicle_id and expects an object with status. On OK, the config value comes
     * back from getString as JSON text and is parsed a second time into a flat string map, and
     * each field is converted with the Java parse methods. Boolean.parseBoolean gives true only
     * for "true" in any case, so a missing key reads as false.
     */
    private void loadCarConfig() {
        showProgress(true);

        String url = host + "tracking/config";
        Log.e("URL", url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(getApplicationContext());
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, url, response -> {
            showProgress(false);

            try {
                JSONObject obj = new JSONObject(response);

                Iterator<String> iterator = obj.keys();
                Map<String, String> jsonMap = new HashMap<>();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    jsonMap.put(key, obj.getString(key));
                }

                String status = jsonMap.get("status");

                // Comparing from the literal side keeps a missing status from throwing; it simply
                // takes the error branch.
                if ("OK".equals(status)) {
                    JSONObject user = new JSONObject(jsonMap.get("config"));
                    Iterator<String> iterUser = user.keys();
                    Map<String, String> jsonUser = new HashMap<>();
                    while(iterUser.hasNext()) {
                        String key = iterUser.next();
                        jsonUser.put(key, user.getString(key));
                    }

                    config = new VehiculoConfig();
                    config.setId(jsonUser.get("_id"));
                    config.setVehiculoId(jsonUser.get("vehiculo_id"));

                    ArrayList<String> phones = new ArrayList<>();
                    // getString turns the nested array into its JSON text, which is parsed again
                    // here. For example, ["0991","0992"] gives two phones, each taken with
                    // toString.
                    JSONArray jsonArray = new JSONArray(jsonUser.get("phones"));
                    for (int i=0; i<jsonArray.length(); i++) {
                        phones.add(jsonArray.get(i).toString());
                    }
                    config.setPhones(phones);

                    config.setTime(Integer.parseInt(jsonUser.get("time")));
                    config.setSpeed(Boolean.parseBoolean(jsonUser.get("speed")));
                    config.setKmh(Double.parseDouble(jsonUser.get("kmh")));
                    config.setMove(Boolean.parseBoolean(jsonUser.get("move")));
                    config.setArm(Boolean.parseBoolean(jsonUser.get("arm")));
                    config.setStop(Boolean.parseBoolean(jsonUser.get("stop")));
                    config.setQuickstop(Boolean.parseBoolean(jsonUser.get("quickstop")));
                    config.setSilent(Boolean.parseBoolean(jsonUser.get("silent")));
                    config.setTracker(Boolean.parseBoolean(jsonUser.get("tracker")));
                    config.setLessgprs(Boolean.parseBoolean(jsonUser.get("lessgprs")));
                    config.setLowbattery(Boolean.parseBoolean(jsonUser.get("lowbattery")));
                    config.setExtpower(Boolean.parseBoolean(jsonUser.get("extpower")));
                    config.setAcc(Boolean.parseBoolean(jsonUser.get("acc")));
                    fillCommands();
                } else {
                    String error = jsonMap.get("error");
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A reply that is not a JSON object, or lacks fields the parser needs as JSON,
                // lands here and is reported as a connection error.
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
                // log without the auth token
                Map<String, String> logged = new HashMap<>(params);
                logged.remove("token");
                Log.e("PARAMS", logged.toString());
                return params;
            }
        };
        // Max retries 0 means the POST is not resent by the queue after a failure.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Renders each CarConfig as one Switch row; the tap handler decides how the row's command is
     * sent.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<CarConfig> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context aContext, ArrayList<CarConfig> listData) {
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
            // Rows have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated once and its holder is kept in the view's tag; a recycled row
            // reuses that holder instead of looking the Switch up again.
            if(convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_configs, null);
                holder = new ViewHolder();

                holder.name = (Switch) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Re-bound on every call so a recycled row points at the item now at this position.
            holder.info = listData.get(position);

            holder.name.setText(listData.get(position).getName());
            holder.name.setChecked(listData.get(position).getEnable());
            // The holder is stored on the Switch itself so the click reads the row's current item
            // at tap time. Clicking a Switch toggles its checked state before this listener runs.
            holder.name.setTag(holder);
            holder.name.setOnClickListener(v -> {
                ViewHolder vh = (ViewHolder) v.getTag();
                // these commands always go by SMS; the rest use the socket when the vehicle is online
                if (vh.info.getCode().equals("silent")
                        || vh.info.getCode().equals("laud")
                        || vh.info.getCode().equals("extpower_on")
                        || vh.info.getCode().equals("extpower_off")
                        || vh.info.getCode().equals("lowbattery_on")
                        || vh.info.getCode().equals("lowbattery_off")
                        || vh.info.getCode().equals("quickstop")
                        || vh.info.getCode().equals("noquickstop")
                        || vh.info.getCode().equals("tracker")
                        || vh.info.getCode().equals("monitor")) {
                    // These codes skip the socket even when the vehicle is online; any other code,
                    // such as "J" or "X", uses the socket only when is_active is true.
                    sendSMSCommand(vh.info.getCode(), "");
                } else if (is_active) {
                    sendCommand(vh.info, "");
                } else {
                    sendSMSCommand(vh.info.getCode(), "");
                }
            });

            return convertView;
        }

        class ViewHolder {
            Switch name;
            CarConfig info;
        }
    }

    /**
     * Each row carries the code that reverses its current state. With stop true the row is checked
     * with code "K"; tapping it sends "K", turnOver sets stop false, and the rebuilt row is
     * unchecked with code "J". The less-GPRS row is added only while is_active is true, so
     * positions after it shift by one.
     */
    private void fillCommands() {
        ArrayList<CarConfig> listData = new ArrayList<>();
        CarConfig obj = new CarConfig((config.getStop()?"K":"J"), getResources().getString(R.string.commands_3), config.getStop());
        listData.add(obj);
        obj = new CarConfig((config.getQuickstop()?"noquickstop":"quickstop"), getResources().getString(R.string.quickstop), config.getQuickstop());
        listData.add(obj);
        obj = new CarConfig((config.getTracker()?"monitor":"tracker"), getResources().getString(R.string.commands_10), config.getTracker());
        listData.add(obj);
        obj = new CarConfig((config.getSpeed()?"Y":"X"), getResources().getString(R.string.commands_5), config.getSpeed());
        listData.add(obj);
        obj = new CarConfig((config.getMove()?"F":"G"), getResources().getString(R.string.set_movement_alarm), config.getMove());
        listData.add(obj);
        obj = new CarConfig((config.getArm()?"M":"L"), getResources().getString(R.string.commands_7), config.getArm());
        listData.add(obj);
        obj = new CarConfig((config.getSilent()?"laud":"silent"), getResources().getString(R.string.silent), config.getSilent());
        listData.add(obj);
        if (is_active) {
            obj = new CarConfig((config.getLessgprs() ? "T" : "S"), getResources().getString(R.string.set_less_gprs_traffic), config.getLessgprs());
            listData.add(obj);
        }
        obj = new CarConfig((config.getLowbattery()?"lowbattery_off":"lowbattery_on"), getResources().getString(R.string.lowbattery_on), config.getLowbattery());
        listData.add(obj);
        obj = new CarConfig((config.getExtpower()?"extpower_off":"extpower_on"), getResources().getString(R.string.extpower_on), config.getExtpower());
        listData.add(obj);

        // A new adapter replaces the old one, so the list always reflects the last loaded config and
        // the commands sent since; a failed send builds it again, setting its switch back.
        CustomListAdapter adapter = new CustomListAdapter(getApplicationContext(), listData);
        list_configs.setAdapter(adapter);
    }

    /**
     * Each call creates and stores a new modal dialog, and the request callbacks dismiss whichever
     * one is stored. It cannot be cancelled, so the screen waits for the request to finish.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Posts the command with its arg for the current vehicle. Only status OK flips the row through
     * turnOver. A reply with another status, an unparsable reply, or a network error rebuilds the
     * rows from the unchanged config, which undoes the toggle the tap already showed.
     */
    private void sendSMSCommand(final String command, final String arg) {
        showProgress(getResources().getString(R.string.sending));

        String url = host + "tracking/commands/send";
        Log.e("URL", url);

        RequestQueue mRequestQueue = HelperUtil.getRequestQueue(this);
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, url, response -> {
            // Dismisses before parsing so every branch below, including the exception paths,
            // leaves the screen unblocked.
            progressDialog.dismiss();

            try {
                JSONObject obj = new JSONObject(response);

                Iterator<String> iterator = obj.keys();
                Map<String, String> jsonMap = new HashMap<>();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    jsonMap.put(key, obj.getString(key));
                }

                String status = jsonMap.get("status");

                if ("OK".equals(status)) {
                    turnOver(command);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                } else {
                    fillCommands();
                    String error = jsonMap.get("error");
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException err) {
                err.printStackTrace();
                fillCommands();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            fillCommands();

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("vehicle_id", unomas.currentCar.getId());
                params.put("command", command);
                params.put("arg", arg);
                // log without the auth token
                Map<String, String> logged = new HashMap<>(params);
                logged.remove("token");
                Log.e("PARAMS", logged.toString());
                return params;
            }
        };
        mStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        mRequestQueue.add(mStringRequest);
    }

    /**
     * Emits over the socket without waiting for a reply and flips the row at once through
     * turnOver. Any later answer from the vehicle is shown only as a toast by vehicleResponse and
     * never changes config.
     */
    private void sendCommand(CarConfig command, String arg) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("user_id", usuario.getId());
            obj.put("name", usuario.getFullname());
            obj.put("imei", unomas.currentCar.getImei());
            obj.put("description", command.getName());

            String comm = command.getCode();
            // A non-empty arg is joined with a comma: code "X" with arg "80" sends "X,80", while
            // the empty arg every caller here passes sends just "X". The arg must not be null.
            comm = (!arg.isEmpty())? (comm + "," + arg) : comm;

            obj.put("command", comm);
            mSocket.emit("vehicle_command", obj);
            turnOver(command.getCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets on the config the state that a sent command gives its row and builds the rows again, so
     * the switch keeps its new state and its next tap sends the command that turns it back.
     */
    private void turnOver(String command) {
        // Each pair maps to one flag, and the first-named code of each pair sets it true. A code
        // outside these cases changes nothing, but the rows are still rebuilt.
        switch (command) {
            case "J": case "K": config.setStop(command.equals("J")); break;
            case "quickstop": case "noquickstop": config.setQuickstop(command.equals("quickstop")); break;
            case "tracker": case "monitor": config.setTracker(command.equals("tracker")); break;
            case "X": case "Y": config.setSpeed(command.equals("X")); break;
            case "G": case "F": config.setMove(command.equals("G")); break;
            case "L": case "M": config.setArm(command.equals("L")); break;
            case "silent": case "laud": config.setSilent(command.equals("silent")); break;
            case "S": case "T": config.setLessgprs(command.equals("S")); break;
            case "lowbattery_on": case "lowbattery_off": config.setLowbattery(command.equals("lowbattery_on")); break;
            case "extpower_on": case "extpower_off": config.setExtpower(command.equals("extpower_on")); break;
        }
        fillCommands();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Emitter.off with only an event name removes every listener for that event on this
        // socket, so neither callback can reach this activity after it is destroyed.
        mSocket.off("vehicle_response");
        mSocket.off("vehicle_online");
    }
}
