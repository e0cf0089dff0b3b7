/*
 * Lets the user send preset commands to the application's current vehicle, either as a
 * "vehicle_command" socket event or as an HTTP POST to the server's command endpoint. On creation
 * it registers the user on the shared socket and announces the vehicle's IMEI; a "vehicle_online"
 * event naming that IMEI sets is_active, and from then on commands go over the socket. It then
 * POSTs for the vehicle's configuration, and only once that is parsed does it fill the command
 * list, so dialogs opened from the list can read the stored speed and interval. Socket replies for
 * this vehicle are shown as toasts.
 */
package ec.unomas.app.tracking.commands;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.util.ArrayUtils;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Info;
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

public class TrackingSendCommandsActivity extends AppCompatActivity {
    private ListView list_commands;
    /**
     * Created with no looper argument, so it binds to the thread that builds the activity, the
     * main thread; runnables posted from socket callbacks therefore run on the UI thread.
     */
    private Handler handler = new Handler();
    private String host;
    private View mProgressView;
    /**
     * Holds the most recent dialog opened by showProgress(String); both HTTP callbacks in
     * sendSMSCommand dismiss it, so that method must open one before queuing its request.
     */
    private ProgressDialog progressDialog;
    SessionManager session;
    private UNOMAS unomas;
    /**
     * Starts false and is only ever set to true, by the "vehicle_online" listener for the current
     * IMEI; nothing sets it back to false while this activity lives.
     */
    private Boolean is_active = false;
    private User usuario = new User();
    /**
     * Null until loadCarConfig succeeds; the command list is filled only after it is assigned, so
     * any dialog reached from the list can read it.
     */
    private VehiculoConfig config;
    private Socket mSocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_send_commands);

        unomas = (UNOMAS) getApplication();
        list_commands = findViewById(R.id.list_commands);
        session = new SessionManager(getApplicationContext());

        // The session token authenticates both POST requests, and the id and name from these
        // details go into every socket command.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setFirstName(user.get("first_name"));
        usuario.setLastName(user.get("last_name"));
        usuario.setAuthToken(user.get("auth_token"));

        mSocket = unomas.getSocket();
        mSocket.emit("register", usuario.getId());
        mSocket.emit("vehicle_online", unomas.currentCar.getImei());
        mSocket.on("vehicle_response", vehicleResponse);
        // A mismatched IMEI, or any exception while reading args, leaves is_active as it was; the
        // exception is swallowed.
        mSocket.on("vehicle_online", args -> {
            try {
                String imei = String.valueOf(args[0]);
                if(unomas.currentCar.getImei().equals(imei)) {
                    is_active = true;
                }
            } catch (Exception ignored) {}
        });

        host = getString(R.string.api_url);
        mProgressView = findViewById(R.id.loading_progress);

        // Started last, after the socket listeners are attached and host is set, because the
        // request URL and its callbacks need both.
        loadCarConfig();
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
     * Swaps the command list and the loading view. With show true the list fades out to GONE and
     * the spinner fades in; false does the reverse. Each end listener sets the final visibility
     * again once its fade finishes. Below API 13 the visibility simply flips without animation.
     */
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            list_commands.setVisibility(show ? View.GONE : View.VISIBLE);
            list_commands.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_commands.setVisibility(show ? View.GONE : View.VISIBLE);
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
            list_commands.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * POSTs the token and vehicle id, then turns the reply's "config" object into a VehiculoConfig
     * and calls fillCommands. On a non-OK status it toasts the server's "error" text; on a JSON
     * error or a network failure it toasts a connection error, and the list stays empty.
     */
    private void loadCarConfig() {
        showProgress(true);
        String url = host+"tracking/config";
        Log.e("URL", url);
        RequestQueue queue  = HelperUtil.getRequestQueue(getApplicationContext());
        StringRequest request = new StringRequest(StringRequest.Method.POST, url, response -> {
            showProgress(false);
            try {
                JSONObject jsonObj = new JSONObject(response);
                // Every top-level value is read with getString, so the nested "config" object
                // comes out as its JSON text and is parsed a second time below.
                Iterator<String> keys = jsonObj.keys();
                Map<String, String> objMap = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObj.getString(key);
                    objMap.put(key, value);
                }
                // The constant is compared first so that a missing "status" key falls into the
                // else branch and does not throw.
                if ("OK".equals(objMap.get("status"))) {
                    JSONObject mConfig = new JSONObject(objMap.get("config"));
                    Iterator<String> keys_conf = mConfig.keys();
                    Map<String, String> objMap_conf = new HashMap<String, String>();
                    while (keys_conf.hasNext()) {
                        String key = keys_conf.next();
                        String value = mConfig.getString(key);
                        objMap_conf.put(key, value);
                    }

                    config = new VehiculoConfig();
                    config.setId(objMap_conf.get("_id"));
                    config.setVehiculoId(objMap_conf.get("vehiculo_id"));
                    ArrayList<String> phones = new ArrayList<String>();
                    // The "phones" entry is JSON array text; each element is kept as its string
                    // form.
                    JSONArray jsonArray = new JSONArray(objMap_conf.get("phones"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        phones.add(jsonArray.get(i).toString());
                    }
                    config.setPhones(phones);
                    // parseInt and parseDouble need "time" and "kmh" to be present and numeric.
                    // Boolean.parseBoolean yields false for a missing key or for any text other
                    // than "true" in any letter case.
                    config.setTime(Integer.parseInt(objMap_conf.get("time")));
                    config.setSpeed(Boolean.parseBoolean( objMap_conf.get("speed")));
                    config.setKmh(Double.parseDouble(objMap_conf.get("kmh")));
                    config.setMove(Boolean.parseBoolean(objMap_conf.get("move")));
                    config.setArm(Boolean.parseBoolean(objMap_conf.get("arm")));
                    config.setStop(Boolean.parseBoolean(objMap_conf.get("stop")));
                    config.setSilent(Boolean.parseBoolean(objMap_conf.get("silent")));
                    config.setTracker(Boolean.parseBoolean(objMap_conf.get("tracker")));
                    config.setLowbattery(Boolean.parseBoolean(objMap_conf.get("lowbattery")));
                    config.setExtpower(Boolean.parseBoolean(objMap_conf.get("extpower")));
                    config.setAcc(Boolean.parseBoolean(objMap_conf.get("acc")));
                    fillCommands();
                } else {
                    Toast.makeText(getApplicationContext(), objMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show();
            }
        },error -> {
            showProgress(false);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                    Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("vehicle_id", unomas.currentCar.getId());
                return params;
            }
        };
        // A zero retry count makes Volley send the request once and report any failure straight to
        // the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0f));
        queue.add(request);
    }

    /**
     * Builds a fixed menu of eight entries: a label from resources plus the code that is sent. Of
     * these codes only "help me" and "clear" match the no-argument list in the click handler; "H"
     * and "C" are the only ones that take an argument.
     */
    private void fillCommands() {
        ArrayList<Info> commands = new ArrayList<>();
        commands.add(new Info(getResources().getString(R.string.commands_3), "J"));
        commands.add(new Info(getResources().getString(R.string.commands_4), "K"));
        commands.add(new Info(getResources().getString(R.string.commands_1), "help me"));
        commands.add(new Info(getResources().getString(R.string.commands_2), "C"));
        commands.add(new Info(getResources().getString(R.string.set_overspeed_alarm), "H"));
        commands.add(new Info(getResources().getString(R.string.data_load), "Q"));
        commands.add(new Info(getResources().getString(R.string.cancel_data_load), "R"));
        commands.add(new Info(getResources().getString(R.string.clean_data_load), "clear"));
        list_commands.setAdapter(new CustomListAdapter(this.getApplicationContext(), commands));
    }

    /**
     * Row adapter over the Info list, using a view holder that is stored in each row's tag.
     */
    private class CustomListAdapter extends BaseAdapter
    {
        private ArrayList<Info> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context aContext,  ArrayList<Info> listData) {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflated without a parent, so the row's root layout parameters from XML are not
                // applied.
                convertView = layoutInflater.inflate(R.layout.list_commands, null);
                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // holder.info is rebound on every call, so when a row is recycled its click listener,
            // which reads the holder back through the view tag, acts on the command the row
            // currently shows.
            holder.info = listData.get(position);
            holder.name.setText(listData.get(position).getName());

            convertView.setOnClickListener(view -> {
                ViewHolder h = (ViewHolder) view.getTag();
                // These commands are always sent by SMS without an argument
                if(!h.info.getValue().equals("help me") && !h.info.getValue().equals("silent") &&
                        !h.info.getValue().equals("laud") && !h.info.getValue().equals("extpower_on") &&
                        !h.info.getValue().equals("extpower_off") && !h.info.getValue().equals("lowbattery_on") &&
                        !h.info.getValue().equals("lowbattery_off") && !h.info.getValue().equals("quickstop") &&
                        !h.info.getValue().equals("noquickstop") && !h.info.getValue().equals("tracker") &&
                        !h.info.getValue().equals("monitor") && !h.info.getValue().equals("clear")) {
                    // Routing while online: "H" and "C" open the argument dialog, which then emits
                    // over the socket; all other codes open a plain confirmation that emits with
                    // no argument.
                    if(is_active) {
                        if(h.info.getValue().equals("H") || h.info.getValue().equals("C")) {
                            confirmSendSMSWithArgDialog(h.info);
                        } else {
                            confirmSendGPRSDialog(h.info);
                        }
                    } else {
                        // While offline every remaining code uses the argument dialog. For "J",
                        // "K", "Q" and "R" its field is hidden, so it acts as a confirmation and
                        // posts the code with an empty argument.
                        confirmSendSMSWithArgDialog(h.info);
                    }
                } else {
                    confirmSendSMSDialog(h.info);
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView name;
            Info info;
        }
    }

    /**
     * Confirmation only. Send posts the command code with an empty argument through sendSMSCommand
     * whatever the value of is_active.
     */
    private void confirmSendSMSDialog(final Info dataModel) {
        new MaterialDialog.Builder(this)
                .title(R.string.confirm)
                .content(dataModel.getName())
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> sendSMSCommand(dataModel.getValue(), ""))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Reached only while is_active is true. Send emits the code over the socket with no argument.
     */
    private void confirmSendGPRSDialog(final Info dataModel) {
        new MaterialDialog.Builder(this)
                .title(R.string.confirm)
                .content(dataModel.getName())
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> sendCommand(dataModel, ""))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Prefills the field from the loaded config, the speed threshold for "H" and the time for "C",
     * and uses the matching prompt text. This relies on config being set, which the order in
     * loadCarConfig ensures.
     */
    private void confirmSendSMSWithArgDialog(final Info dataModel) {
        String params = dataModel.getName();
        String text = "";
        if(dataModel.getValue().equals("H")) {
            params = getResources().getString(R.string.p_speed);
            text = config.getKmh().toString();
        } else if(dataModel.getValue().equals("C")) {
            params = getResources().getString(R.string.p_time);
            text = config.getTime().toString();
        }
        // Only "H" and "C" take an argument. For every other command the field is hidden, the dialog
        // acts as a plain confirmation, and the command is sent with an empty argument.
        boolean takesValue = dataModel.getValue().equals("H") || dataModel.getValue().equals("C");
        // With autoDismiss off, a rejected value leaves the dialog open so the user can correct
        // it; only the successful branch calls md.dismiss().
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.confirm)
                .content(params)
                .autoDismiss(false)
                .positiveText(R.string.send)
                .inputType(dataModel.getValue().equals("H") ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT)
                .input(R.string.cantidad, R.string.empty, (md, arg) -> {
                    // An empty field is accepted only for commands that take no value. For "H" and
                    // "C" it shows the input_value toast and the dialog stays open.
                    if (!arg.toString().isEmpty() || !takesValue) {
                        double val = dataModel.getValue().equals("H") ? Double.parseDouble(arg.toString()) : 0;
                        // Speeds from 10 to 300 inclusive pass. For example, 5 or 350 shows
                        // speed_invalid, and the value is not sent.
                        if(dataModel.getValue().equals("H") && (val < 10 || val > 300)) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.speed_invalid),
                                    Toast.LENGTH_SHORT).show();
                        } else if(dataModel.getValue().equals("C") && !ArrayUtils.contains(new String[] {"10s", "15s","20s", "30s", "1m", "5m", "10m", "30m", "1h", "5h", "10h", "24h"}, arg.toString().trim() )) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.choose_time),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            String mArg = "";
                            // The speed is zero-padded to three digits. For example, an input of
                            // 80 (or the prefilled 80.0) becomes "080" and 150 stays "150".
                            if(dataModel.getValue().equals("H")) mArg = String.format("%03d", (int) val);
                            else if(dataModel.getValue().equals("C")) mArg = arg.toString().trim();
                            // is_active is read when Send is pressed, not when the dialog opened,
                            // so a vehicle that comes online while the dialog is open is sent the
                            // command over the socket.
                            if(is_active) {
                                sendCommand(dataModel, mArg);
                            } else {
                                sendSMSCommand(dataModel.getValue(), mArg);
                            }
                            md.dismiss();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_value),
                                Toast.LENGTH_SHORT).show();
                    }
                }).build();

        // setText replaces the empty prefill with the config value. For commands other than "H"
        // and "C", text stays empty and the field is hidden.
        EditText mInput = dialog.getInputEditText();
        mInput.setText(text);
        if(!takesValue) {
            mInput.setVisibility(View.GONE);
        }
        dialog.show();
    }

    /**
     * Each call builds a new modal spinner and replaces the field. Back presses and outside
     * touches cannot close it, so it stays up until an HTTP callback dismisses it.
     */
    public void showProgress(String message) {
        this.progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setMessage(message);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.show();
    }

    /**
     * POSTs the token, vehicle id, command code and argument, for example command "H" with arg
     * "080". The spinner is dismissed in both callbacks, and the outcome is shown as a toast:
     * sended on "OK", the server's "error" text otherwise, or a connection error.
     */
    private void sendSMSCommand(final String command_send, final String mArg) {
        showProgress(getResources().getString(R.string.sending));
        String url = host+"tracking/commands/send";
        Log.e("URL", url);
        RequestQueue queue  = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(StringRequest.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jsonObj = new JSONObject(response);
                Iterator<String> keys = jsonObj.keys();
                Map<String, String> objMap = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObj.getString(key);
                    objMap.put(key, value);
                }
                if ("OK".equals(objMap.get("status"))) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), objMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show();
            }
        },error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                    Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String,String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("vehicle_id", unomas.currentCar.getId());
                params.put("command", command_send);
                params.put("arg", mArg);
                return params;
            }

        };
        // No retries, so a failed request is not sent a second time.
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0f));
        queue.add(request);
    }

    /**
     * Builds the socket payload from the user, the current IMEI and the command. The code and its
     * argument are joined with a comma, giving for example "H,080" or "C,5m", or just "J" when the
     * argument is empty.
     */
    private void sendCommand(final Info info, final String mArg) {
        try {
            JSONObject command = new JSONObject();
            command.put("user_id", usuario.getId());
            command.put("name", usuario.getFullname());
            command.put("imei", unomas.currentCar.getImei());
            command.put("description", info.getName());
            String value = info.getValue();
            if(!mArg.isEmpty()) {
                value = value+","+mArg;
            }
            command.put("command", value);
            // Nothing is shown locally after emitting; any reply arrives later through
            // vehicleResponse.
            mSocket.emit("vehicle_command", command);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Socket callbacks arrive off the UI thread, so the handler posts the work to the main thread.
     * Inside, runOnUiThread runs its body at once because it is already on that thread. The
     * reply's "imei" and "message" are read into a flat string map.
     */
    private Emitter.Listener vehicleResponse = args -> handler.post(() -> runOnUiThread(() -> {
        try {
            JSONObject jsonObj = new JSONObject(String.valueOf(args[0]));
            Iterator<String> keys = jsonObj.keys();
            Map<String, String> objMap = new HashMap<>();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObj.getString(key);
                objMap.put(key, value);
            }
            final String imei = objMap.get("imei");
            final String message = objMap.get("message");

            // The toast is shown only for replies about the current vehicle. A reply with no
            // "imei" key throws inside the try and is silently ignored.
            handler.post(() -> {
                try {
                    if(imei.equals(unomas.currentCar.getImei())) {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ignore) {}
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }));

    /**
     * Calling off with only an event name removes every listener for that event on the shared
     * application socket, not just this activity's. The socket itself stays connected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSocket.off("vehicle_response");
        mSocket.off("vehicle_online");
    }
}
