/*
 * Runs one topic's chat screen. onCreate rebuilds the topic from intent extras into _topic,
 * registers itself in the application object, and then shows either the message box or the join
 * button depending on whether the user has joined. Text from the box and locations from
 * sendLocation both go through send, which posts to topics/message/send and pushes the stored
 * message into the application's topicMessagesFragment. joinTopic posts to topics/join and, on
 * success, updates the member count, toolbar and input area.
 */
package ec.unomas.app.topics;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.chat.SendLocationActivity;
import ec.unomas.app.models.Topic;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A topic's chat: its messages (TopicMessagesFragment, held in the layout) and a box to write to
 * it. The topic comes in the topic_* extras; the application's topicChatActivity points here so
 * the fragments, TopicInfoActivity and SendLocationActivity reach the topic.
 */
public class TopicChatActivity extends AppCompatActivity {

    /**
     * Built from the extras in onCreate and changed in place by joinTopic, which sets the joined
     * flag and the member count.
     */
    public Topic _topic;

    private UNOMAS unomas;
    private User usuario = new User();
    private String host;
    private TopicUtil topicUtil;
    private EditText message;
    private Button sendBtn;
    private Button joinBtn;
    private View input_wrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        unomas = (UNOMAS) getApplication();
        Intent intent = getIntent();
        // The topic is built and registered before super.onCreate and setContentView, so fragments
        // created during those calls already find a filled topic through the application object.
        _topic = new Topic();
        _topic.setId(intent.getStringExtra("topic_id"));
        _topic.setUserId(intent.getStringExtra("topic_user_id"));
        _topic.setName(intent.getStringExtra("topic_name"));
        _topic.setPortada(intent.getStringExtra("topic_image"));
        // Members and joined arrive as numbers and booleans from the app and as text from a push.
        Object members = intent.getExtras() == null ? null : intent.getExtras().get("topic_members");
        try {
            // String.valueOf accepts any form: Integer 12 or the text "12" gives 12, a missing
            // extra gives 0, and text such as "abc" falls into the catch and also gives 0.
            _topic.setMembers(members == null ? 0 : Integer.parseInt(String.valueOf(members)));
        } catch (NumberFormatException e) {
            _topic.setMembers(0);
        }
        Object joined = intent.getExtras() == null ? null : intent.getExtras().get("topic_joined");
        Object isNew = intent.getExtras() == null ? null : intent.getExtras().get("is_new");
        // A topic just joined ("is_new") counts as joined even if its extras were taken before.
        _topic.setJoined(Boolean.parseBoolean(String.valueOf(joined)) || Boolean.parseBoolean(String.valueOf(isNew)));
        unomas.topicChatActivity = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_chat);

        SessionManager session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);
        topicUtil = new TopicUtil(this);

        message = findViewById(R.id.message);
        sendBtn = findViewById(R.id.send_btn);
        joinBtn = findViewById(R.id.join_btn);
        input_wrapper = findViewById(R.id.input_wrapper);
        ImageButton locationBtn = findViewById(R.id.location_btn);

        sendBtn.setOnClickListener(v -> sendMessage());
        joinBtn.setOnClickListener(v -> joinTopic());
        locationBtn.setOnClickListener(v -> {
            Intent i = new Intent(getApplicationContext(), SendLocationActivity.class);
            i.putExtra("origen", "TopicChatActivity");
            startActivity(i);
        });

        // Both run after the views are found, because they use the header and the input views.
        setToolbar();
        showInput();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only while it still points to this instance, so destroying an older chat does
        // not remove a newer chat's registration.
        if (unomas.topicChatActivity == this) unomas.topicChatActivity = null;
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
     * Shows the topic's name and members in the action bar; a tap on it opens the topic's
     * information.
     */
    public void setToolbar() {
        // With no action bar nothing is set, including the header's click listener below.
        if (getSupportActionBar() == null) return;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(_topic.getName());
        // A count of 6 gives "6 " followed by the members string.
        getSupportActionBar().setSubtitle(_topic.getMembers() + " " + getString(R.string.members));
        View title = findViewById(R.id.topic_header);
        title.setOnClickListener(v -> {
            // Passes on the same topic_* extras that onCreate reads, with the current member count
            // and joined flag, so the info screen reflects any join done here.
            Intent intent = new Intent(getApplicationContext(), TopicInfoActivity.class);
            intent.putExtra("topic_id", _topic.getId());
            intent.putExtra("topic_user_id", _topic.getUserId());
            intent.putExtra("topic_name", _topic.getName());
            intent.putExtra("topic_image", _topic.getPortada());
            intent.putExtra("topic_members", (int) _topic.getMembers());
            intent.putExtra("topic_joined", _topic.getJoined());
            startActivity(intent);
        });
    }

    /**
     * The name shown over a video of this topic.
     */
    public String getReceiver() {
        return _topic.getName();
    }

    private void showInput() {
        // Exactly one of the two is visible: a joined user gets the message box, and anyone else
        // gets only the join button.
        input_wrapper.setVisibility(_topic.getJoined() ? View.VISIBLE : View.GONE);
        joinBtn.setVisibility(_topic.getJoined() ? View.GONE : View.VISIBLE);
    }

    private void sendMessage() {
        // Blank or whitespace-only input sends nothing and puts focus back on the box.
        String txt = message.getText().toString().trim();
        if (txt.equals("")) {
            message.requestFocus();
            return;
        }
        // The box is cleared once the request is built, before any response arrives.
        message.setText("");
        Map<String, String> params = new HashMap<>();
        params.put("tipo", "text");
        params.put("msg", txt);
        send(params);
    }

    /**
     * Location messages use tipo location, with the coordinates as decimal text from
     * String.valueOf, so -0.18 becomes "-0.18".
     */
    public void sendLocation(String msg, double lat, double lng) {
        Map<String, String> params = new HashMap<>();
        params.put("tipo", "location");
        params.put("msg", msg);
        params.put("lat", String.valueOf(lat));
        params.put("lng", String.valueOf(lng));
        send(params);
    }

    /**
     * Posts one message to the topic and shows the stored message on top of the list.
     */
    private void send(final Map<String, String> fields) {
        String url = host + "topics/message/send";
        Log.e("URL", url);
        // The send button stays disabled until the response or error callback, so it cannot start
        // a second post while one is pending.
        sendBtn.setEnabled(false);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            sendBtn.setEnabled(true);
            try {
                Map<String, String> map = toMap(new JSONObject(response));
                if ("OK".equals(map.get("status"))) {
                    if (unomas.topicMessagesFragment != null) {
                        // The reply's message field is JSON text because toMap turns nested
                        // objects into strings, so it is parsed again and built into a message by
                        // TopicUtil. It is pushed into the list only if a messages fragment is
                        // registered.
                        unomas.topicMessagesFragment.pushLastMessage(topicUtil.fillTopicMessage(toMap(new JSONObject(map.get("message")))));
                    }
                } else {
                    ShowMessage.danger(map.get("error"), findViewById(android.R.id.content));
                }
            } catch (JSONException e) {
                ShowMessage.danger(getString(R.string.error_conexion), findViewById(android.R.id.content));
            }
        }, error -> {
            sendBtn.setEnabled(true);
            ShowMessage.danger(getString(R.string.error_conexion), findViewById(android.R.id.content));
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Copies the caller's fields and then adds token and topic_id, so these two always
                // come from this activity even if the caller's map used the same keys.
                Map<String, String> params = new HashMap<>(fields);
                params.put("token", usuario.getAuthToken());
                params.put("topic_id", _topic.getId());
                return params;
            }
        };
        // Max retries is zero, so Volley does not resend the message.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    /**
     * Disables the join button during the request. On OK it marks the topic joined and adds one to
     * the member count without refetching (5 becomes 6). It then redraws the toolbar and input
     * area and reloads publicTopicsFragment if one is registered.
     */
    private void joinTopic() {
        joinBtn.setEnabled(false);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, host + "topics/join", response -> {
            joinBtn.setEnabled(true);
            try {
                Map<String, String> map = toMap(new JSONObject(response));
                if ("OK".equals(map.get("status"))) {
                    _topic.setJoined(true);
                    _topic.setMembers(_topic.getMembers() + 1);
                    setToolbar();
                    showInput();
                    if (unomas.publicTopicsFragment != null) unomas.publicTopicsFragment.reload();
                } else {
                    ShowMessage.danger(map.get("error"), findViewById(android.R.id.content));
                }
            } catch (JSONException e) {
                ShowMessage.danger(getString(R.string.error_conexion), findViewById(android.R.id.content));
            }
        }, error -> {
            joinBtn.setEnabled(true);
            ShowMessage.danger(getString(R.string.error_conexion), findViewById(android.R.id.content));
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("topic_id", _topic.getId());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    /**
     * Turns every value into a string with getString, including nested objects as their JSON text.
     */
    private Map<String, String> toMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        return map;
    }
}
