/*
 * Shows a yes-or-no prompt for a two-step sign-in request identified by the biz_id and ref_id
 * extras. Either answer disables both buttons and posts a task that waits until the device is
 * online, connects the shared socket if needed, emits an event with the user, business and
 * reference ids, and closes the screen 500 ms later. The handler holds the retries and the close,
 * and onDestroy removes them all, so nothing is sent after the screen is gone.
 */
package ec.unomas.app.notifications;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import io.socket.client.Socket;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Auth2ConfirmationActivity extends AppCompatActivity {

    @BindView(R.id.no) Button _noBtn;

    @BindView(R.id.yes) Button _yesBtn;

    private UNOMAS unomas;
    private String biz_id;
    private String ref_id;
    private User usuario;
    private Socket mSocket;
    private Handler handler = new Handler();
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth2_confirmation);
        ButterKnife.bind(this);

        unomas = (UNOMAS) getApplication();

        mSocket = unomas.getSocket();

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        usuario = new User();
        // Only the stored user id is used; it goes into every event this screen sends.
        usuario.setId(user.get("_id"));

        setTitle(getResources().getString(R.string.doble_autenticacion));

        biz_id = getIntent().getStringExtra("biz_id");
        ref_id = getIntent().getStringExtra("ref_id");

        _noBtn.setOnClickListener(v -> {
            // Both buttons are disabled before posting, so a user can send only one answer per
            // screen.
            _noBtn.setEnabled(false);
            _yesBtn.setEnabled(false);
            handler.post(rejectAccess);
        });

        _yesBtn.setOnClickListener(v -> {
            _noBtn.setEnabled(false);
            _yesBtn.setEnabled(false);
            handler.post(grantAccess);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Sends "auth2_rejected" when online; if building the JSON fails, nothing is sent, no close is
     * posted, and the screen stays open with both buttons disabled.
     */
    private Runnable rejectAccess = new Runnable() {
        @Override
        public void run() {
            if(Utils.isOnline(getApplicationContext())){

                if (!mSocket.connected()) mSocket.connect();

                try{
                    JSONObject params = new JSONObject();
                    params.put("user_id", usuario.getId());
                    params.put("biz_id", biz_id);
                    params.put("ref_id", ref_id);

                    mSocket.emit("auth2_rejected", params);

                    // Closes the screen half a second after the emit rather than at once.
                    handler.postDelayed(cerrar,500);
                } catch (JSONException e){
                    e.printStackTrace();
                }
            } else {
                // Retries every 500 ms until the device is online or the screen is destroyed.
                handler.postDelayed(rejectAccess,500);
            }
        }
    };

    /**
     * Same steps as rejectAccess but emits "auth2_confirmed", retrying every 500 ms while offline.
     */
    private Runnable grantAccess = new Runnable() {
        @Override
        public void run() {
            if(Utils.isOnline(getApplicationContext())){

                if (!mSocket.connected()) mSocket.connect();

                try{
                    JSONObject params = new JSONObject();
                    params.put("user_id", usuario.getId());
                    params.put("biz_id", biz_id);
                    params.put("ref_id", ref_id);
                    Log.e("PARAMS",params.toString());

                    mSocket.emit("auth2_confirmed", params);

                    handler.postDelayed(cerrar,500);
                } catch (JSONException e){
                    e.printStackTrace();
                }
            } else {
                handler.postDelayed(grantAccess,500);
            }
        }
    };

    /**
     * Posted by both answer tasks to close the screen after the emit.
     */
    private Runnable cerrar = () -> finish();

}
