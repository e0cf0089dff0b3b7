/*
 * Lets a signed-in user change their password. The three form fields are checked locally first. A
 * background task then posts the old and new passwords, with the session's auth token, to the API
 * and shows the outcome in a toast. changePassword drives the flow: it validates, disables the
 * button, shows a modal progress dialog and starts ChangePasswordTask. The task's onPostExecute or
 * onCancelled dismisses that dialog and re-enables the button through onSendSuccess or
 * onSendFailed. The inner task reads host, usuario and progressDialog from the fragment, so
 * onCreateView must run before any submission.
 */
package ec.unomas.app.fragments;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Besides the password form, the fragment hides most of the host activity's toolbar actions while
 * it is shown.
 */
public class ChangePasswordFragment extends Fragment {

    /**
     * Built in onCreateView and read only there, to copy the stored auth token into usuario.
     */
    SessionManager session;

    private EditText _currentPasswordText;
    private EditText _newPasswordText;
    private EditText _confirmPasswordText;
    private Button _changePasswordButton;

    private ProgressDialog progressDialog;

    /**
     * Set when a submission starts; both completion callbacks of the task reset it to null.
     */
    private ChangePasswordTask mChangePasswordTask = null;
    /**
     * Only the auth token is filled in, in onCreateView; the task reads its id and token when it
     * builds the request body.
     */
    private User usuario = new User();

    /**
     * The task concatenates this directly with "profile/change/password", so any separator must
     * already be part of the resource value.
     */
    private String host;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_change_password, container, false);

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        // HashMap.get yields null when the "auth_token" key is absent, and that null becomes the
        // token sent in the request.
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);

        _currentPasswordText = (EditText) rootView.findViewById(R.id.current_password);
        _newPasswordText = (EditText) rootView.findViewById(R.id.new_password);
        _confirmPasswordText = (EditText) rootView.findViewById(R.id.confirm_password);
        _changePasswordButton = (Button) rootView.findViewById(R.id.change_password_button);

        // Clicks go to changePassword, which keeps this same button disabled until the task
        // reports back.
        _changePasswordButton.setOnClickListener(v -> changePassword());

        // Without this call, onPrepareOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Each lookup assumes the activity's menu contains that id; findItem returns null for an
        // absent id, and the setVisible calls below would then throw a NullPointerException.
        MenuItem menuItemSearch = menu.findItem(R.id.action_search);
        MenuItem menuItemtAddPublication = menu.findItem(R.id.action_add_publication);
        MenuItem menuItemtAddFriend = menu.findItem(R.id.action_add_friend);
        MenuItem menuItemEditProfile = menu.findItem(R.id.action_edit_profile);
        MenuItem menuItemSuscribeBusiness = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem menuItemClientData = menu.findItem(R.id.action_datos_cliente);
        MenuItem menuItemSend = menu.findItem(R.id.action_send);
        MenuItem menuItemScann = menu.findItem(R.id.action_scann);
        MenuItem menuItemBankAccounts = menu.findItem(R.id.bank_accounts);
        MenuItem menuItemShippingAddresses = menu.findItem(R.id.shipping_addresses);
        MenuItem menuItemFollow = menu.findItem(R.id.follow);
        MenuItem menuItemAddClient = menu.findItem(R.id.action_add_client);
        MenuItem menuItemFiles = menu.findItem(R.id.files);
        MenuItem menuItemListeners = menu.findItem(R.id.action_listeners);
        MenuItem menuItemAddListening = menu.findItem(R.id.action_add_listening);
        MenuItem menuItemAddAlbum = menu.findItem(R.id.action_add_album);
        MenuItem menuItemNearMe = menu.findItem(R.id.action_near_me);
        MenuItem menuItemNotifications = menu.findItem(R.id.action_notifications);
        MenuItem menuItemChat = menu.findItem(R.id.action_chat);
        MenuItem menuItemSearchTopic = menu.findItem(R.id.action_search_topic);
        MenuItem menuItemFilter = menu.findItem(R.id.action_filter);
        MenuItem menuItemAddTopic = menu.findItem(R.id.action_add_topic);
        MenuItem menuItemAdvancedSearch = menu.findItem(R.id.action_advanced_search);

        // hide menu items
        menuItemNearMe.setVisible(false);
        menuItemNotifications.setVisible(false);
        menuItemChat.setVisible(false);
        menuItemSearchTopic.setVisible(false);
        menuItemFilter.setVisible(false);
        menuItemAddTopic.setVisible(false);
        menuItemAdvancedSearch.setVisible(false);

        // Every item looked up in this method is hidden, and none is made visible, so the password
        // screen shows none of these actions.
        menuItemAddAlbum.setVisible(false);
        menuItemAddListening.setVisible(false);
        menuItemListeners.setVisible(false);
        menuItemFiles.setVisible(false);
        menuItemAddClient.setVisible(false);
        menuItemFollow.setVisible(false);
        menuItemShippingAddresses.setVisible(false);
        menuItemBankAccounts.setVisible(false);
        menuItemScann.setVisible(false);
        menuItemSend.setVisible(false);
        menuItemSuscribeBusiness.setVisible(false);
        menuItemClientData.setVisible(false);
        menuItemSearch.setVisible(false);
        menuItemtAddPublication.setVisible(false);
        menuItemtAddFriend.setVisible(false);
        menuItemEditProfile.setVisible(false);
        menu.findItem(R.id.action_edit_match).setVisible(false);
        menu.findItem(R.id.action_stop_match).setVisible(false);
        menu.findItem(R.id.action_add_game).setVisible(false);
        menu.findItem(R.id.action_config).setVisible(false);
        menu.findItem(R.id.action_verify_account).setVisible(false);
        menu.findItem(R.id.action_view_my_profile).setVisible(false);
        menu.findItem(R.id.action_solicitudes).setVisible(false);
        menu.findItem(R.id.action_facebook).setVisible(false);
        menu.findItem(R.id.action_tron).setVisible(false);
        menu.findItem(R.id.action_search_image).setVisible(false);
    }

    /**
     * Validation errors are already set on the fields by validate, so the failure path only
     * re-enables the button. On success the button stays disabled and a non-cancelable dialog
     * stays up until a task callback runs.
     */
    public void changePassword() {

        if (!validate()) {
            onSendFailed();
            return;
        }

        _changePasswordButton.setEnabled(false);

        showProgress(getResources().getString(R.string.changing));

        // Trimmed values are sent, so " abc " goes out as "abc". The confirm field is never sent;
        // it is only compared in validate.
        String old_password = _currentPasswordText.getText().toString().trim();
        String new_password = _newPasswordText.getText().toString().trim();

        mChangePasswordTask = new ChangePasswordTask(old_password, new_password);
        // doInBackground runs off the main thread, and onPostExecute then runs back on it.
        mChangePasswordTask.execute((Void) null);
    }

    /**
     * Because the fields are cleared, tapping the button again fails validation with "required"
     * errors instead of resending the same request.
     */
    private void onSendSuccess() {
        _changePasswordButton.setEnabled(true);

        _currentPasswordText.setText("");
        _newPasswordText.setText("");
        _confirmPasswordText.setText("");
    }

    private void onSendFailed() {
        _changePasswordButton.setEnabled(true);
    }

    /**
     * Every field is checked instead of stopping at the first failure, so all errors show at once.
     * Each error is cleared before its check, so a corrected field loses its old message.
     * Comparison happens after trimming, so "pw " and "pw" count as matching.
     */
    public boolean validate() {
        boolean valid = true;

        String currentPassword = _currentPasswordText.getText().toString().trim();
        _currentPasswordText.setError(null);
        if (currentPassword.isEmpty()) {
            _currentPasswordText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        String newPassword = _newPasswordText.getText().toString().trim();
        _newPasswordText.setError(null);
        if (newPassword.isEmpty()) {
            _newPasswordText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        String confirmPassword = _confirmPasswordText.getText().toString().trim();
        _confirmPasswordText.setError(null);
        if (confirmPassword.isEmpty()) {
            _confirmPasswordText.setError(getString(R.string.error_field_required));
            valid = false;
        } else if (!newPassword.equals(confirmPassword)) {
            _confirmPasswordText.setError(getString(R.string.error_password_not_match));
            valid = false;
        }

        return valid;
    }

    /**
     * Each call creates a new dialog and stores it in progressDialog, which the task's callbacks
     * dismiss. Back presses and outside touches cannot close it, so it stays until the task ends.
     */
    public void showProgress(String msg) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);

        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.show();
    }

    /**
     * Performs the HTTP call off the main thread. The result is true only for a 200 response whose
     * JSON has status "OK"; for a false result, error holds the text the toast shows.
     */
    public class ChangePasswordTask extends AsyncTask<Void, Void, Boolean> {
        private String old_password;
        private String new_password;
        private String error;

        ChangePasswordTask(String oldPassword, String newPassword) {
            old_password = oldPassword.trim();
            new_password = newPassword.trim();
            // doInBackground treats a non-empty error as a reason to fail before sending any
            // request.
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!error.equals("")) {
                return false;
            }

            // Declared outside the try so the finally block can close it on every path.
            HttpClient client = null;
            try {
                JSONObject userJson = new JSONObject();
                userJson.put("user_id", usuario.getId());
                userJson.put("token", usuario.getAuthToken());
                userJson.put("old_password", old_password);
                userJson.put("new_password", new_password);

                client = HttpClientBuilder.create().build();
                String url = host + "profile/change/password";
                HttpPost post = new HttpPost(url);
                // The JSON body is encoded as UTF-8, and the Content-type header below declares it
                // as JSON.
                StringEntity postingString = new StringEntity(userJson.toString(), "UTF-8");
                post.setEntity(postingString);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                HttpResponse response = client.execute(post);

                // Any status other than 200 skips parsing and ends with the connection-error
                // message; for example, 401 and 500 give the same toast.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String resultJson = EntityUtils.toString(response.getEntity());
                    JSONObject jObject = new JSONObject(resultJson);

                    // Every top-level key is copied into a string map with getString before status
                    // and error are read from it.
                    Iterator<String> iter = jObject.keys();
                    Map<String, String> map = new HashMap<>();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = jObject.getString(key);
                        map.put(key, value);
                    }

                    String status = map.get("status");
                    // A reply without "status" is handled as a failure.
                    if ("OK".equals(status)) {
                        return true;
                    } else {
                        // The server's "error" text becomes the toast message shown in
                        // onPostExecute.
                        error = map.get("error");
                        return false;
                    }
                } else {
                    // After this branch, control reaches the final return false with this message
                    // set.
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
                // Runs on every exit from the try, including the return true and return false
                // above.
                HttpClientUtils.closeQuietly(client);
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mChangePasswordTask = null;

            progressDialog.dismiss();

            // doInBackground returns only the literals true and false, so unboxing here cannot
            // meet a null.
            if (success) {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.change_success), Toast.LENGTH_SHORT).show();

                onSendSuccess();
            } else {
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();

                onSendFailed();
            }
        }

        /**
         * Runs instead of onPostExecute when the task is cancelled. It shows no toast and keeps
         * the typed fields; it only dismisses the dialog and re-enables the button.
         */
        @Override
        protected void onCancelled() {
            mChangePasswordTask = null;

            progressDialog.dismiss();

            onSendFailed();
        }
    }
}
