/*
 * Settings screen that copies the stored session profile into a local User, lets the user pick a
 * language, pick a map style and toggle cashier notifications, and saves these choices. Saving
 * runs a background JSON POST to the "settings" endpoint. On success it writes the snapshot back
 * to the session, switches the resources locale and restarts MainActivity. The screen also runs a
 * two-step account deletion: a form POST to "destroy/confirmation" requests a code, a numeric
 * dialog collects it, and a POST to "destroy" with the token and code removes the account, then
 * schedules an app exit. The field usuario is shared across all of these: the pickers edit it,
 * ConfigTask copies it, and every request reads its id or token.
 */
package ec.unomas.app.config;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {

    /**
     * Assigned in onCreateView and not read anywhere else in this class.
     */
    private FragmentManager fm;
    private FragmentActivity activity;
    /**
     * Replaced on every showProgress call; whichever callback or task ends a save, code request or
     * deletion dismisses the dialog this field holds at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * API base URL from resources; endpoint names are appended directly, so it must end with the
     * path separator, e.g. a base ending in "/" plus "settings".
     */
    private String host;
    SessionManager session;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment; it is
     * used only to delay the exit after a deletion.
     */
    private Handler handler = new Handler();
    /**
     * Non-null while a save is running; onPostExecute and onCancelled set it back to null.
     */
    private ConfigTask mConfigTask = null;
    private Button _lang_btn;
    private Button _map_btn;
    private CheckBox _cajero_notifications;
    /**
     * Working copy of the profile: loaded from the session, edited by the two pickers, and copied
     * by ConfigTask when a save starts.
     */
    private User usuario = new User();
    private UNOMAS unomas;

    /**
     * Posted 3000 ms after a successful deletion; it reaches the main activity through the
     * application object rather than through this fragment.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            unomas.mainActivity.exit();
        }
    };

    /**
     * Wires every control from the current session values; nothing is sent to the server until the
     * save button is pressed.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        unomas = (UNOMAS) getActivity().getApplication();
        activity = getActivity();
        fm = getActivity().getSupportFragmentManager();

        // Instancia los campos de sesion de usuario
        session = new SessionManager(getActivity().getApplicationContext());
        // A key missing from the session maps to null, and Boolean.parseBoolean(null) is false, so
        // absent flags load as unchecked or off.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getGroup().setId(user.get("group_id"));
        usuario.getGroup().setName(user.get("group_name"));
        usuario.getProfile().setCedula(user.get("cedula"));
        usuario.getProfile().setLang(user.get("lang"));
        usuario.getProfile().setStyle(user.get("style"));
        usuario.getProfile().setHasBiz(Boolean.parseBoolean(user.get("has_biz")));
        usuario.getProfile().setIsAgent(Boolean.parseBoolean(user.get("is_agent")));
        usuario.getProfile().setNotifyCajeros(Boolean.parseBoolean(user.get("notify_cajeros")));
        usuario.getProfile().setNotifySpeak(Boolean.parseBoolean(user.get("notify_speak")));
        usuario.getGroup().setName(user.get("group_name"));

        host = getString(R.string.api_url);

        TextView deleteButton = (TextView) rootView.findViewById(R.id.delete_btn);

        _cajero_notifications = (CheckBox) rootView.findViewById(R.id.cajero_notifications);
        // The checkbox is the only input for notify_cajeros; ConfigTask reads its state directly,
        // not from usuario.
        _cajero_notifications.setChecked(usuario.getProfile().isNotifyCajeros());

        _lang_btn = (Button) rootView.findViewById(R.id.lang_btn);
        // The stored lang must be non-null, because a switch on a null String throws
        // NullPointerException. A code outside these ten leaves the button with its layout text.
        switch (usuario.getProfile().getLang()) {
            case "es":
                _lang_btn.setText(getResources().getString(R.string.str_es));
                break;
            case "en":
                _lang_btn.setText(getResources().getString(R.string.str_en));
                break;
            case "pt":
                _lang_btn.setText(getResources().getString(R.string.str_pt));
                break;
            case "de":
                _lang_btn.setText(getResources().getString(R.string.str_de));
                break;
            case "fr":
                _lang_btn.setText(getResources().getString(R.string.str_fr));
                break;
            case "it":
                _lang_btn.setText(getResources().getString(R.string.str_it));
                break;
            case "ru":
                _lang_btn.setText(getResources().getString(R.string.str_ru));
                break;
            case "ja":
                _lang_btn.setText(getResources().getString(R.string.str_ja));
                break;
            case "zh": {
                _lang_btn.setText(getResources().getString(R.string.str_zh));
                break;
            }
            case "ko": {
                _lang_btn.setText(getResources().getString(R.string.str_ko));
                break;
            }

        }
        _lang_btn.setOnClickListener(view -> selectLang());

        _map_btn = (Button) rootView.findViewById(R.id.map_btn);
        // The button first shows the raw stored style, e.g. "DARK". After a pick, selectMapStyle
        // replaces it with the localized label.
        _map_btn.setText(usuario.getProfile().getStyle());
        _map_btn.setOnClickListener(view -> selectMapStyle());

        Button saveButton = (Button) rootView.findViewById(R.id.save_button);
        // Saves the language and map style held in usuario and the current checkbox state in one
        // request.
        saveButton.setOnClickListener(v -> saveConfig());

        deleteButton.setOnClickListener(v -> showDeleteConfirmationBox());

        return rootView;
    }

    /**
     * Builds a new modal, indeterminate dialog each time; back presses and outside touches cannot
     * close it, so only a dismiss() call in code removes it.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);
        (progressDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * The picker returns only the displayed label, so it is mapped back to a code by comparing it
     * with each localized string. For example, the label equal to R.string.str_de gives "de". A
     * label that matches none of the tested strings falls through to "es". Only usuario and the
     * button change here; saving happens later.
     */
    public void selectLang() {

        new MaterialDialog.Builder(activity)
                .title(R.string.select_language)
                .items(R.array.languages)
                .itemsCallback((dialog, view, which, text) -> {
                    if (text.equals(getResources().getString(R.string.str_pt))) {
                        usuario.getProfile().setLang("pt");
                        _lang_btn.setText(R.string.str_pt);
                    } else if (text.equals(getResources().getString(R.string.str_en))) {
                        usuario.getProfile().setLang("en");
                        _lang_btn.setText(R.string.str_en);
                    } else if (text.equals(getResources().getString(R.string.str_de))) {
                        usuario.getProfile().setLang("de");
                        _lang_btn.setText(R.string.str_de);
                    } else if (text.equals(getResources().getString(R.string.str_fr))) {
                        usuario.getProfile().setLang("fr");
                        _lang_btn.setText(R.string.str_fr);
                    } else if (text.equals(getResources().getString(R.string.str_it))) {
                        usuario.getProfile().setLang("it");
                        _lang_btn.setText(R.string.str_it);
                    } else if (text.equals(getResources().getString(R.string.str_it))) {
                        usuario.getProfile().setLang("it");
                        _lang_btn.setText(R.string.str_it);
                    } else if (text.equals(getResources().getString(R.string.str_ru))) {
                        usuario.getProfile().setLang("ru");
                        _lang_btn.setText(R.string.str_ru);
                    } else if (text.equals(getResources().getString(R.string.str_ja))) {
                        usuario.getProfile().setLang("ja");
                        _lang_btn.setText(R.string.str_ja);
                    } else if (text.equals(getResources().getString(R.string.str_zh))) {
                        usuario.getProfile().setLang("zh");
                        _lang_btn.setText(R.string.str_zh);
                    } else if (text.equals(getResources().getString(R.string.str_ko))) {
                        usuario.getProfile().setLang("ko");
                        _lang_btn.setText(R.string.str_ko);
                    } else {
                        usuario.getProfile().setLang("es");
                        _lang_btn.setText(R.string.str_es);
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Labels are compared with fixed English text, not resources, so any label other than
     * "Normal", "Light" or "Satellite" sets DARK. The stored value is the upper-case constant,
     * e.g. "Light" becomes "LIGHT".
     */
    private void selectMapStyle() {
        new MaterialDialog.Builder(activity)
                .title(R.string.select_map_style)
                .items(R.array.map_styles)
                .itemsCallback((dialog, view, which, text) -> {
                    if (text.equals("Normal")) {
                        usuario.getProfile().setStyle("NORMAL");
                        _map_btn.setText(R.string.normal);
                    } else if (text.equals("Light")) {
                        usuario.getProfile().setStyle("LIGHT");
                        _map_btn.setText(R.string.light);
                    } else if (text.equals("Satellite")) {
                        usuario.getProfile().setStyle("SATELLITE");
                        _map_btn.setText(R.string.satellite);
                    } else {
                        usuario.getProfile().setStyle("DARK");
                        _map_btn.setText(R.string.dark);
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Starts a fresh MainActivity and finishes the host activity, so the next screen is created
     * after the new locale has been applied.
     */
    private void onSingUpSuccess() {
        startActivity(new Intent(activity.getApplicationContext(), MainActivity.class));
        activity.finish();
    }

    /**
     * The dialog is shown before the task is built, and the ConfigTask constructor runs here on
     * the UI thread, so the snapshot matches what the screen shows at this moment.
     */
    private void saveConfig() {
        showProgress(getResources().getString(R.string.saving));
        mConfigTask = new ConfigTask();
        mConfigTask.execute((Void) null);
    }


    /**
     * Sends the settings on a worker thread and reports the result on the UI thread; the boolean
     * result means the server answered with status "OK".
     */
    private class ConfigTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Snapshot that is sent in the request and, on success, written back to the session.
         */
        private User user = new User();
        /**
         * Failure message for onPostExecute; an empty string means no error has been recorded.
         */
        private String error;

        /**
         * Takes a snapshot of the chosen language, map style and checkbox state, with the stored
         * business, agent and speak flags, on the UI thread, so doInBackground never reads views
         * and later changes do not affect a save already in progress.
         */
        ConfigTask() {
            user.getProfile().setLang(usuario.getProfile().getLang());
            user.getProfile().setStyle(usuario.getProfile().getStyle());
            user.getProfile().setHasBiz(usuario.getProfile().hasBiz());
            user.getProfile().setIsAgent(usuario.getProfile().isAgent());
            user.getProfile().setNotifyCajeros(_cajero_notifications.isChecked());
            user.getProfile().setNotifySpeak(usuario.getProfile().isNotifySpeak());
            // Cedula is blanked because this request does not send it; the user object only
            // carries the fields that this request sends.
            user.getProfile().setCedula("");
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The constructor sets error to "", so this guard passes for every newly built task.
            if (!error.equals("")) return false;
            String url = host + "settings";
            HttpClient httpClient = null;
            try {
                JSONObject body = new JSONObject();
                // Identity and token come from usuario, which onCreateView loaded from the
                // session; they are not part of the snapshot.
                body.put("user_id", usuario.getId());
                body.put("token", usuario.getAuthToken());
                body.put("lang", user.getProfile().getLang());
                body.put("style", user.getProfile().getStyle());
                // Only notify_cajeros comes from the checkbox; the other flags send the stored
                // profile values, so saving keeps them.
                // The API expects "1" or "0" strings rather than JSON booleans.
                body.put("has_biz", (user.getProfile().hasBiz()) ? "1" : "0");
                body.put("promotor", (user.getProfile().isAgent()) ? "1" : "0");
                body.put("notify_cajeros", (user.getProfile().isNotifyCajeros()) ? "1" : "0");
                body.put("notify_speak", (user.getProfile().isNotifySpeak()) ? "1" : "0");

                // A new client is built for each save and released in the finally block.
                httpClient = HttpClientBuilder.create().build();
                Log.e("URL", url);
                HttpPost request = new HttpPost(url);
                StringEntity params2 = new StringEntity(body.toString(), "UTF-8");
                request.setEntity(params2);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(request);
                // Any status other than 200, including other 2xx codes, is reported as a
                // connection error and its body is discarded.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String json = EntityUtils.toString(response.getEntity());
                    JSONObject jObj = new JSONObject(json);
                    // Copies every top-level key into a map with each value read as a string, so
                    // status and error are compared as text.
                    Iterator<?> keys = jObj.keys();
                    Map<String, String> hashMap = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        hashMap.put(key, jObj.getString(key));
                    }
                    // Only a status of exactly "OK" counts as success; otherwise the server's
                    // "error" value becomes the message, and it is null if the key is absent.
                    if ("OK".equals(hashMap.get("status"))) return true;
                    error = hashMap.get("error");
                } else {
                    // Reads the unused body to the end before the client is closed.
                    EntityUtils.consume(response.getEntity());
                    error = getResources().getString(R.string.error_conexion);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (IOException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (JSONException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } finally {
                // Runs on success, on failure and after any caught exception.
                HttpClientUtils.closeQuietly(httpClient);
            }
            // Reached on every path except the "OK" return.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so the task reference does not outlive the request.
            mConfigTask = null;
            if (success) {
                Toast.makeText(getActivity(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                session.updateSettings(user);
                // A new Configuration carries only the locale; for example, lang "pt" gives new
                // Locale("pt"), which is applied to this fragment's resources before MainActivity
                // restarts.
                Configuration config = new Configuration();
                config.locale = new Locale(user.getProfile().getLang());
                getResources().updateConfiguration(config, null);
                // The dialog is dismissed before the host activity finishes.
                progressDialog.dismiss();
                onSingUpSuccess();
            } else {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            mConfigTask = null;
            progressDialog.dismiss();
        }
    }


    /**
     * First step of deletion: nothing is sent until the user confirms.
     */
    private void showDeleteConfirmationBox() {
        new MaterialDialog.Builder(activity)
                .title(R.string.delete_account)
                .content(R.string.confirm_delete_account)
                .positiveText(R.string.confirm)
                .onPositive((dialog, which) -> sendConfirmationCode())
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Shows a server error in a dialog that the user must close.
     */
    private void showMessage(String message) {
        new MaterialDialog.Builder(activity)
                .title(R.string.error_title)
                .content(message)
                .negativeText(R.string.close)
                .show();
    }

    /**
     * Asks the server to issue a deletion code; an "OK" status opens the code dialog, and any
     * other status shows the server's error.
     */
    private void sendConfirmationCode() {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "destroy/confirmation";
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest putRequest = new StringRequest(Request.Method.POST, url,
                answer -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jObj = new JSONObject(answer);
                        Iterator<?> keys = jObj.keys();
                        Map<String, String> hashMap = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            hashMap.put(key, jObj.getString(key));
                        }
                        if ("OK".equals(hashMap.get("status"))) showInputConfirmationCode();
                        else showMessage(hashMap.get("error"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // The dialog is dismissed before the attachment check, so it closes even when
                    // the fragment has gone.
                    progressDialog.dismiss();
                    // getResources() on a fragment that is no longer attached throws
                    // IllegalStateException, so the toast is skipped in that case.
                    if (getActivity() == null) return;
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            // Volley form-encodes these parameters into the POST body; only the auth token is
            // sent.
            protected Map<String, String> getParams() {
                return new HashMap<String, String>() {{
                    put("token", usuario.getAuthToken());
                }};
            }
        };

        // Zero retries, so Volley sends the code request at most once and a failure is reported
        // without being resent.
        putRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
        queue.add(putRequest);
    }

    /**
     * Second step: the typed code is passed on as text, so leading zeros are kept, e.g. "007"
     * stays "007".
     */
    private void showInputConfirmationCode() {
        new MaterialDialog.Builder(activity)
                .title(R.string.confirmation_code)
                .content(R.string.input_confirmation_code)
                .positiveText(R.string.send)
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .input(R.string.code, R.string.empty, (dialog, input) -> deleteAccount(input.toString()))
                .show();
    }

    /**
     * Final step: sends the token and the typed code, and on "OK" shows a notice and schedules the
     * exit runnable.
     */
    private void deleteAccount(String code) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "destroy";
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest putRequest = new StringRequest(Request.Method.POST, url,
                answer -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jObj = new JSONObject(answer);
                        Iterator<?> keys = jObj.keys();
                        Map<String, String> hashMap = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            hashMap.put(key, jObj.getString(key));
                        }
                        if ("OK".equals(hashMap.get("status"))) {
                            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.account_deleted), Toast.LENGTH_SHORT).show();
                            // The app exits 3000 ms later through runnable, and the toast stays
                            // visible during the delay.
                            handler.postDelayed(runnable, 3000);
                        } else
                            Toast.makeText(activity.getApplicationContext(), hashMap.get("error"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    // Skips the toast when the fragment is detached, since getResources() would
                    // then throw.
                    if (getActivity() == null) return;
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            // Form parameters for the final request: the auth token and the code exactly as the
            // user typed it.
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("token", usuario.getAuthToken());
                map.put("code", code);
                return map;
            }
        };

        // Zero retries, so the deletion request is never sent a second time by Volley.
        putRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
        queue.add(putRequest);
    }
}
