/*
 * Collects a free-text feedback message and posts it to the server for the signed-in user.
 * onCreateView reads the user id and auth token from SessionManager into usuario and wires the
 * send button to sendFeedback. sendFeedback validates the trimmed text, disables the button, shows
 * a blocking progress dialog and starts a FeedbackTask. The task POSTs a JSON body to the api_url
 * string plus "feedback" on a background thread. It reports back on the main thread, where the
 * dialog is dismissed, a toast shows the outcome and the button is enabled again. The shared
 * options menu is reduced by hiding each item the fragment looks up.
 */
package ec.unomas.app.fragments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.app.R;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends Fragment  {

    /**
     * Session Manager Class
     */
    SessionManager session;
    /**
     * Base API address read from the api_url string resource; endpoint paths are appended to it
     * directly, so a host ending in "/" gives a URL ending in "/feedback".
     */
    private String host;
    /**
     * Created fresh by each showProgress call and dismissed by the task's onPostExecute or
     * onCancelled, so showProgress has to run before the task is started, as sendFeedback does.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the running task from sendFeedback until that task finishes or is cancelled, when it
     * is set back to null.
     */
    private FeedbackTask mFeedbackTask = null;
    /**
     * Filled only with the id and auth token from the session; the task reads both when it builds
     * the request body.
     */
    private User usuario = new User();
    private EditText _messageText;

    private Button _sendFeedbackButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        // Find all relevant views that we will need to read user input from

        // Session class instance
        session = new SessionManager(getActivity().getApplicationContext());
        // The session map is read with the keys "_id" and "auth_token"; a key that is not in the
        // map yields null.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);
        _messageText            = (EditText) rootView.findViewById(R.id.feedback);
        _sendFeedbackButton     = (Button) rootView.findViewById(R.id.send_feedback_button);
        // Send Feedback Button Click event
        _sendFeedbackButton.setOnClickListener(view -> sendFeedback());
        // Makes the host call onPrepareOptionsMenu for this fragment, which is where the shared
        // menu is trimmed.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Hides every menu item it looks up, so none of those host actions show on this screen. Each
     * id must exist in the menu being prepared: findItem returns null for an absent id, and the
     * following setVisible call would then throw a NullPointerException.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem mActionSearch = menu.findItem(R.id.action_search);
        MenuItem mActionAddPublication = menu.findItem(R.id.action_add_publication);
        MenuItem mActionAddFriend = menu.findItem(R.id.action_add_friend);
        MenuItem mActionEditProfile = menu.findItem(R.id.action_edit_profile);
        MenuItem mActionSuscribirNegocio = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem mActionDatosCliente = menu.findItem(R.id.action_datos_cliente);
        MenuItem mActionSend =  menu.findItem(R.id.action_send);
        MenuItem mActionScann =  menu.findItem(R.id.action_scann);
        MenuItem mActionBankAccounts = menu.findItem(R.id.bank_accounts);
        MenuItem mActionShippingAddresses = menu.findItem(R.id.shipping_addresses);
        MenuItem mActionFollow = menu.findItem(R.id.follow);
        MenuItem mActionAddClient = menu.findItem(R.id.action_add_client);
        MenuItem mActionFiles = menu.findItem(R.id.files);
        MenuItem mActionListeners = menu.findItem(R.id.action_listeners);
        MenuItem mActionAddListening = menu.findItem(R.id.action_add_listening);
        MenuItem mActionAddAlbum = menu.findItem(R.id.action_add_album);
        MenuItem mActionVer = menu.findItem(R.id.action_near_me);
        mActionVer.setVisible(false);
        MenuItem mActionChat = menu.findItem(R.id.action_chat);
        mActionChat.setVisible(false);
        MenuItem mActionNotifications = menu.findItem(R.id.action_notifications);
        mActionNotifications.setVisible(false);
        MenuItem mActionSearchTopic = menu.findItem(R.id.action_search_topic);
        mActionSearchTopic.setVisible(false);
        MenuItem mActionFilterTopic = menu.findItem(R.id.action_filter);
        mActionFilterTopic.setVisible(false);
        MenuItem mActionAddTopic = menu.findItem(R.id.action_add_topic);
        mActionAddTopic.setVisible(false);
        MenuItem mActionAdvancedSearch = menu.findItem(R.id.action_advanced_search);
        mActionAdvancedSearch.setVisible(false);
        mActionAddAlbum.setVisible(false);
        mActionAddListening.setVisible(false);
        mActionListeners.setVisible(false);
        mActionFiles.setVisible(false);
        mActionAddClient.setVisible(false);
        mActionFollow.setVisible(false);
        mActionShippingAddresses.setVisible(false);
        mActionBankAccounts.setVisible(false);
        mActionScann.setVisible(false);
        mActionSend.setVisible(false);
        mActionSuscribirNegocio.setVisible(false);
        mActionDatosCliente.setVisible(false);
        mActionSearch.setVisible(false);
        mActionAddPublication.setVisible(false);
        mActionAddFriend.setVisible(false);
        mActionEditProfile.setVisible(false);

        menu.findItem(R.id.action_edit_match).setVisible(false);
        menu.findItem(R.id.action_stop_match).setVisible(false);

        MenuItem mActionAddGame = menu.findItem(R.id.action_add_game);
        mActionAddGame.setVisible(false);

        MenuItem mActionConfig = menu.findItem(R.id.action_config);
        mActionConfig.setVisible(false);

        MenuItem mActionVerifyAccount = menu.findItem(R.id.action_verify_account);
        mActionVerifyAccount.setVisible(false);

        MenuItem mActionVerProfile = menu.findItem(R.id.action_view_my_profile);
        mActionVerProfile.setVisible(false);

        MenuItem mActionSolicitudes = menu.findItem(R.id.action_solicitudes);
        mActionSolicitudes.setVisible(false);

        MenuItem mActionFacebook = menu.findItem(R.id.action_facebook);
        mActionFacebook.setVisible(false);

        MenuItem mActionTron = menu.findItem(R.id.action_tron);
        mActionTron.setVisible(false);

        MenuItem mActionSearchImage = menu.findItem(R.id.action_search_image);
        mActionSearchImage.setVisible(false);

    }

    /**
     * Sends one feedback message off the main thread and reports the result to the fragment; error
     * holds the text shown to the user when the result is false.
     */
    public class FeedbackTask extends AsyncTask<Void, Void, Boolean> {

        private String message;
        private String error;

        /**
         * Starts with an empty error, so only a failure inside doInBackground sets the toast text.
         */
        FeedbackTask(String message) {
            this.message = message;
            error = "";
        }

        /**
         * Returns true only when the server answers HTTP 200 and the reply's "status" is "OK".
         * Every other path returns false with error set: the reply's "error" text for a non-OK
         * status, conection_error for any other HTTP code, and error_conexion for any caught
         * exception.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            if (!error.equals("")) return false;

            HttpClient client = null;
            try {
                // The body carries three fields, user_id, token and message, and is sent as JSON.
                JSONObject json = new JSONObject();
                json.put("user_id", usuario.getId());
                json.put("token", usuario.getAuthToken());
                json.put("message", message);
                client = HttpClientBuilder.create().build();
                String url_methodo = host + "feedback";
                Log.e("URL", url_methodo);
                HttpPost postRequest = new HttpPost(url_methodo);
                // The body is encoded as UTF-8, so accented or other non-ASCII characters in the
                // message reach the server intact.
                StringEntity input = new StringEntity(json.toString(), "UTF-8");
                postRequest.setEntity(input);
                postRequest.setHeader("Accept", "application/json");
                postRequest.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = client.execute(postRequest);
                // Only status 200 is parsed; a 500, for example, skips parsing and sets the
                // generic connection error.
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    String bodyResponse = EntityUtils.toString(httpResponse.getEntity());
                    JSONObject jsonResponse = new JSONObject(bodyResponse);
                    // Each top-level value is stored in its string form through getString, so
                    // "status" is compared as text and any nested object would arrive as JSON
                    // text.
                    Iterator<?> keys = jsonResponse.keys();
                    Map<String, Object> map = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String datum = jsonResponse.getString(key);
                        map.put(key, datum);
                    }
                    Log.e("RESPONSE", map.toString());
                    // A 200 reply with no "status" key is handled as a failure.
                    if ("OK".equals(map.get("status"))) {
                        return true;

                    } else {
                        error = (String) map.get("error");
                        return false;
                    }

                } else {
                    error = getResources().getString(R.string.conection_error);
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
                // Runs on success, failure and exception alike, so the client built above is
                // released on every path.
                HttpClientUtils.closeQuietly(client);
            }
            return false;
        }

        /**
         * Runs on the main thread after doInBackground. It clears the task reference and dismisses
         * the dialog before either branch, so both outcomes leave the screen ready for another
         * send.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            mFeedbackTask = null;
            progressDialog.dismiss();

            if (success) {
                Toast.makeText(getActivity(), getResources().getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
                onSendSuccess();
            } else {
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                onSendFailed();
            }
        }

        /**
         * Follows the failure path without a toast: the dialog is closed and the button is enabled
         * again.
         */
        @Override
        protected void onCancelled() {
            mFeedbackTask = null;
            progressDialog.dismiss();
            onSendFailed();
        }
    }

    /**
     * When validation fails it returns early with the button still enabled, so the user can
     * correct the field and tap again.
     */
    public void sendFeedback() {

        if (!validate()) {
            onSendFailed();
            return;
        }

        // The button stays disabled until onSendSuccess or onSendFailed runs, which stops a second
        // tap from starting another task while one is in flight.
        _sendFeedbackButton.setEnabled(false);

        showProgress(getResources().getString(R.string.sending));

        // The trimmed text that validate checked is the text that gets sent, so leading and
        // trailing whitespace is never posted.
        String message = _messageText.getText().toString().trim();

        mFeedbackTask = new FeedbackTask(message);
        mFeedbackTask.execute((Void) null);
    }


    /**
     * Clears the field only after a confirmed send, so a failed attempt keeps the typed message
     * for a retry.
     */
    public void onSendSuccess() {
        _sendFeedbackButton.setEnabled(true);
        _messageText.setText("");
    }

    public void onSendFailed() {
        _sendFeedbackButton.setEnabled(true);
    }

    /**
     * Trims before the emptiness check, so input made only of spaces or newlines counts as empty;
     * for example "   " becomes "" and sets the required-field error. Any earlier error is cleared
     * first, so a corrected field no longer shows it.
     */
    public boolean validate() {
        boolean valid = true;

        String message = _messageText.getText().toString().trim();

        // Reset errors.
        _messageText.setError(null);

        if (message.isEmpty()) {
            _messageText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        return valid;
    }

    /**
     * Builds a new indeterminate dialog on each call. Neither back nor a touch outside closes it,
     * so it stays until the task's completion callback dismisses it. Its window background is made
     * transparent so only the styled dialog content shows.
     */
    public void showProgress(String message){
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        Window window  = progressDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
}
