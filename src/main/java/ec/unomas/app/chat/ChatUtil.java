package ec.unomas.app.chat;

import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.models.Archivo;
import ec.unomas.app.models.ChatMessage;
import ec.unomas.app.models.Contact;
import ec.unomas.app.models.User;
import ec.unomas.app.models.Video;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatUtil {
    private User usuario = new User();
    private AppCompatActivity context;

    public ChatUtil() {}

    public ChatUtil(AppCompatActivity _context) {
        context = _context;
        SessionManager session = new SessionManager(context.getApplicationContext());
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setId(userDetails.get("_id"));
        usuario.setAuthToken(userDetails.get("auth_token"));
    }

    /** Tells the server this device has read its notifications and clears the launcher badge. */
    public void resetCount() {
        String host = context.getString(R.string.api_url);
        RequestQueue queue = HelperUtil.getRequestQueue(context);
        StringRequest postRequest = new StringRequest(Request.Method.POST, host + "devices/count/reset",
            (String response) -> {
                try {
                    Map<String, String> resp = toMap(new JSONObject(response));
                    if ("OK".equals(resp.get("status"))) {
                        ShortcutBadger.applyCount(context.getApplicationContext(), 0);
                    } else {
                        ShowMessage.danger(resp.get("error"), context.findViewById(android.R.id.content));
                    }
                } catch (JSONException e) {
                    ShowMessage.danger(context.getResources().getString(R.string.error_conexion), context.findViewById(android.R.id.content));
                }
            },
            (VolleyError error) -> {
                ShowMessage.danger(context.getResources().getString(R.string.error_conexion), context.findViewById(android.R.id.content));
            }) {
                @Override
                protected Map<String, String> getParams() {
                    String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user_id", usuario.getId());
                    params.put("token", usuario.getAuthToken());
                    params.put("device_id", deviceId);
                    params.put("platform", "Android");
                    return params;
                }
            };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);
    }

    /** A chat message from its fields as the server sends them, each one as text. */
    public ChatMessage fillChatMessage(final Map<String, String> _map) {
        ChatMessage message = new ChatMessage();

        try {
            message.setTipo(_map.get("tipo"));
            message.setCreated(_map.get("created_at"));

            if (!message.getTipo().equals("date")) {
                message.setId(_map.get("_id"));
                message.setUserId(_map.get("user_id"));

                if (!message.getTipo().equals("audio")) message.setMsg(_map.get("msg"));

                if (message.getTipo().equals("image")) {
                    message.setImage(_map.get("image"));
                } else if (message.getTipo().equals("audio")) {
                    message.setAudio(_map.get("audio"));
                    message.setDuration(_map.get("duration"));
                } else if (message.getTipo().equals("contact")) {
                    Map<String, String> data = toMap(new JSONObject(_map.get("contact")));
                    Contact contact = new Contact();
                    contact.setName(data.get("name"));
                    contact.setAvatar(data.get("avatar"));
                    contact.setPhone(data.get("phone"));
                    contact.setEmail(data.get("email"));
                    message.setContact(contact);
                } else if (message.getTipo().equals("video")) {
                    Map<String, String> data = toMap(new JSONObject(_map.get("video")));
                    Video video = new Video();
                    video.setFilename(data.get("filename"));
                    video.setThumbnail(data.get("thumbnail"));
                    video.setDuration(data.get("duration"));
                    message.setVideo(video);
                } else if (message.getTipo().equals("file")) {
                    Map<String, String> data = toMap(new JSONObject(_map.get("archivo")));
                    Archivo archivo = new Archivo();
                    archivo.setFilename(data.get("filename"));
                    archivo.setExt(data.get("ext"));
                    message.setArchivo(archivo);
                } else if (message.getTipo().equals("location")) {
                    JSONArray location = new JSONArray(_map.get("location"));
                    message.setLat(Double.parseDouble(location.get(1).toString()));
                    message.setLng(Double.parseDouble(location.get(0).toString()));
                } else if (message.getTipo().equals("link")) {
                    if (_map.get("link_host") != null) message.setLinkHost(_map.get("link_host"));
                    if (_map.get("link_image") != null) message.setLinkImage(_map.get("link_image"));
                    if (_map.get("link_title") != null) message.setLinkTitle(_map.get("link_title"));
                    if (_map.get("link_description") != null) message.setLinkDescription(_map.get("link_description"));
                }

                message.setReaded(Boolean.parseBoolean(_map.get("readed")));
                message.setReceived(Boolean.parseBoolean(_map.get("received")));
                message.setThik(Boolean.parseBoolean(_map.get("thik")));

                if (_map.get("is_valid") != null) message.setIsValid(Boolean.parseBoolean(_map.get("is_valid")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    private static Map<String, String> toMap(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.getString(key));
        }
        return map;
    }
}
