/*
 * Screen whose compose action opens a dialog for a phone number. The number is posted with the
 * session token to chat/phone/search, and an OK result opens ChatActivity for the returned user id
 * as a "user" chat with empty biz and ref ids. A modal progress dialog covers the request and is
 * dismissed on both response and error. The number dialog stays open until a match is found, so
 * the user can try another number. On destroy it asks the main screen, when the application object
 * holds one, to reload its chat counter.
 */
package ec.unomas.app.chat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxActivity extends AppCompatActivity {
    SessionManager session;
    private UNOMAS unomas;
    /**
     * Replaced on each showProgress call; the request handlers dismiss the latest one.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds only the session token, sent with each search.
     */
    private User usuario = new User();
    private String host;
    /**
     * Kept so the response handler can close the dialog once a user is found.
     */
    private MaterialDialog phoneSearchDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);
        unomas = (UNOMAS) getApplication();
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inbox, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        // After opening the dialog this case does not return; it goes on to the superclass call,
        // whose result is returned.
        if (itemId == R.id.action_componer) {
            showPhoneSearchBox();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Lets the main screen's chat counter catch up with chats read here.
        if(unomas.mainActivity!=null){
            unomas.mainActivity.loadChatCounter();
        }
    }

    private void showPhoneSearchBox(){
        phoneSearchDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.start_chat_with))
                .content(R.string.input_phone_to_chat)
                .autoDismiss(false)
                .positiveText(R.string.search)
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .input(R.string.mobile, R.string.empty, (dialog, input) -> {
                    // Input made only of spaces counts as empty.
                    if(!input.toString().trim().isEmpty()){
                        searchPhoneNumber(input.toString().trim());
                    }
                    else{
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.input_phone_to_chat), Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    /**
     * Shows an indeterminate dialog with a transparent window background that neither back nor an
     * outside touch can cancel, so it stays until a request handler dismisses it.
     */
    public void showProgress(String msg){
        progressDialog = new ProgressDialog(this,
                R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void searchPhoneNumber(String phone){
        showProgress(getResources().getString(R.string.searching));
        String URL = host +"chat/phone/search";
        Log.e("URL", URL);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    // Dismissed before parsing, so it closes on every outcome, including malformed
                    // JSON.
                    progressDialog.dismiss();
                    try {
                        JSONObject obj = new JSONObject(response);
                        final Iterator<String> keys = obj.keys();
                        Map<String, String> codeMap = new HashMap<String, String>();

                        while (keys.hasNext()) {
                            final String key = keys.next();
                            final String value = obj.getString(key);
                            codeMap.put(key, value);
                        }
                        // Only status OK opens a chat; the phone dialog closes first.
                        if( "OK".equals(codeMap.get("status"))){
                            phoneSearchDialog.dismiss();
                            Intent inboxIntent = new Intent(getApplicationContext(), ChatActivity.class);
                            inboxIntent.putExtra("type", "user");
                            inboxIntent.putExtra("biz_id", "");
                            inboxIntent.putExtra("ref_id", "");
                            // The user id comes from the response's user_id field.
                            inboxIntent.putExtra("usuario_id", codeMap.get("user_id"));
                            startActivity(inboxIntent);
                        }
                        else{
                            // No match or another server error shows the server's text, and the
                            // phone dialog stays open for another try.
                            Toast.makeText(getApplicationContext(), codeMap.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }

                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT ).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                // The number sent is the trimmed text from the dialog.
                params.put("phone", phone);
                return params;
            }
        };
        // Default timeout and zero retries: one attempt only.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                0f));
        queue.add(postRequest);
    }
}
