package ec.unomas.app.topics;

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
import ec.unomas.app.models.TopicMessage;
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

public class TopicUtil {
    private String host;
    SessionManager session;
    private User usuario = new User();
    private AppCompatActivity context;

    public TopicUtil() {}

    public TopicUtil(AppCompatActivity _context) {
        context = _context;
        session = new SessionManager(context.getApplicationContext());
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setId(userDetails.get("_id"));
        usuario.setAuthToken(userDetails.get("auth_token"));
    }

    public void resetCount() {
        host             = context.getString(R.string.api_url);
        RequestQueue queue = HelperUtil.getRequestQueue(context);
        StringRequest postRequest = new StringRequest(Request.Method.POST, host + "devices/count/reset",
            (String response) -> {
                try {
                    JSONObject json = new JSONObject(response);

                    Iterator<String> iter = json.keys();
                    Map<String, String> resp = new HashMap<String, String>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        resp.put(key, json.getString(key));
                    }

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
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0,0, 0));
        queue.add(postRequest);
    }

    public TopicMessage fillTopicMessage(final Map<String, String> _map) {
        TopicMessage userMessage = new TopicMessage();

        try {
            userMessage.setTipo(_map.get("tipo"));
            userMessage.setCreated(_map.get("created_at"));

            if (!userMessage.getTipo().equals("date")) {
                userMessage.setId(_map.get("_id"));
                userMessage.setUserId(_map.get("user_id"));
                userMessage.setUsername(_map.get("username"));
                userMessage.setColor(_map.get("color"));

                if (!userMessage.getTipo().equals("audio")) userMessage.setMsg(_map.get("msg"));

                if (userMessage.getTipo().equals("image")) {
                    userMessage.setImage(_map.get("image"));
                } else if (userMessage.getTipo().equals("audio")) {
                    userMessage.setAudio(_map.get("audio"));
                    userMessage.setDuration(_map.get("duration"));
                } else if (userMessage.getTipo().equals("video")) {
                    JSONObject video = new JSONObject(_map.get("video"));
                    Iterator<String> iter = video.keys();
                    Map<String, String> data = new HashMap<String, String>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        data.put(key, video.getString(key));
                    }
                    Video archivo = new Video();
                    archivo.setFilename(data.get("filename"));
                    archivo.setThumbnail(data.get("thumbnail"));
                    archivo.setDuration(data.get("duration"));
                    userMessage.setVideo(archivo);
                } else if (userMessage.getTipo().equals("file")) {
                    JSONObject file = new JSONObject(_map.get("archivo"));
                    Iterator<String> iter = file.keys();
                    Map<String, String> data = new HashMap<String, String>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        data.put(key, file.getString(key));
                    }

                    Archivo archivo = new Archivo();
                    archivo.setFilename(data.get("filename"));
                    archivo.setExt(data.get("ext"));
                    userMessage.setArchivo(archivo);
                } else if (userMessage.getTipo().equals("location")) {
                    JSONArray location = new JSONArray(_map.get("location"));
                    userMessage.setLat(Double.parseDouble(location.get(1).toString()));
                    userMessage.setLng(Double.parseDouble(location.get(0).toString()));
                } else if (userMessage.getTipo().equals("link")) {
                    if (_map.get("link_host") != null) userMessage.setLinkHost(_map.get("link_host"));
                    if (_map.get("link_image") != null) userMessage.setLinkImage(_map.get("link_image"));
                    if (_map.get("link_title") != null) userMessage.setLinkTitle(_map.get("link_title"));
                    if (_map.get("link_description") != null) userMessage.setLinkDescription(_map.get("link_description"));
                }

                userMessage.setReaded(Boolean.parseBoolean(_map.get("readed")));
                userMessage.setReceived(Boolean.parseBoolean(_map.get("received")));
                userMessage.setThik(Boolean.parseBoolean(_map.get("thik")));

                if(_map.get("is_valid") != null) userMessage.setIsValid(Boolean.parseBoolean(_map.get("is_valid")));
            }
        } catch (JSONException e) {

        }
        return userMessage;
    }
}
