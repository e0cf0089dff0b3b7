/*
 * Supplies an adapter view with one Button per Nro of a cartilla and lets the user mark a number
 * by tapping it. getView colours each button from the Nro's active flag. Active numbers are
 * disabled in the game colour, and the rest stay enabled in the dark colour. A tap posts the
 * session token, the cartilla id and the number to the bingo's check endpoint. Only an "OK" status
 * gives that button the active look; any other reply shows a toast.
 */
package ec.unomas.app.games;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Cartilla;
import ec.unomas.app.models.Nro;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CartillasAdapter extends BaseAdapter {

    private final Context mContext;
    private final String bingo_id;
    /**
     * Indexed by position in getCount, getItem and getView, and again by the position captured in
     * each click handler when its request body is built.
     */
    final List<Nro> nros;
    final Cartilla cartilla;

    private UNOMAS unomas;
    /**
     * Filled from the session on every tap and read later by getParams when Volley sends the
     * request, so the token sent is the one from the latest tap.
     */
    User usuario;
    SessionManager session;

    public CartillasAdapter(Context context, String bingo_id, Cartilla cartilla, List<Nro> nros) {
        this.mContext = context;
        this.bingo_id = bingo_id;
        this.nros= nros;
        this.cartilla = cartilla;

    }

    @Override
    public int getCount() {
        return nros.size();
    }

    @Override
    public Object getItem(int position) {
        return nros.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so only the position tells numbers apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new Button is built on each call and convertView is not reused, so all text, colour
        // and enabled state below comes afresh from the Nro at this position.
        final Button btn = new Button(mContext);

        btn.setText(nros.get(position).getValue());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btn.setBackgroundTintList(mContext.getResources().getColorStateList(R.color.bottonDark));
        } else {
            btn.setBackgroundColor(mContext.getResources().getColor(R.color.bottonDark));
        }

        btn.setOnClickListener(view -> {
            session = new SessionManager(mContext.getApplicationContext());
            HashMap<String, String> user = session.getUserDetails();
            usuario = new User();
            usuario.setId(user.get("_id"));
            usuario.setAuthToken(user.get("auth_token"));

            // api_url is joined with no separator, so it must end in a slash; for bingo_id 7 the
            // path ends in games/bingo/7/nro/check.
            String url =  mContext.getString(R.string.api_url) + "games/bingo/" + bingo_id + "/nro/check";

            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(mContext);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        try {
                            JSONObject dataObj = new JSONObject(response);
                            Iterator<String> keys = dataObj.keys();
                            Map<String, String> datos = new HashMap<>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // getString turns numbers and nested objects into their text form,
                                // so every value in datos is a plain string.
                                datos.put(key, dataObj.getString(key));
                            }
                            // A response without "status" is handled as a failure.
                            if ("OK".equals(datos.get("status"))) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    btn.setBackgroundTintList(mContext.getResources().getColorStateList(R.color.game));
                                } else {
                                    btn.setBackgroundColor(mContext.getResources().getColor(R.color.game));
                                }
                                btn.setTextColor(mContext.getResources().getColor(R.color.white));
                                // Disabling after success stops this button from sending the same
                                // number again.
                                btn.setEnabled(false);
                            } else {
                                Toast.makeText(mContext.getApplicationContext(), datos.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(mContext.getApplicationContext(), mContext.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> Toast.makeText(mContext.getApplicationContext(), mContext.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("cartilla_id", cartilla.getId());
                    // Looks the number up again by the position captured in getView, at the moment
                    // Volley builds the POST body.
                    params.put("nro", nros.get(position).getValue());
                    Log.e("PARAMS", params.keySet().toString());
                    return params;
                }
            };
            // Initial timeout 0, no retries and a backoff multiplier of 0, so the check is never
            // resent and a failure goes straight to the error listener's connection toast.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
            queue.add(stringRequest);

        });

        // Overrides the tint set above from the Nro's state: an active number gets the same
        // marked, disabled look a successful check gives, so it cannot be sent twice.
        if (nros.get(position).isActive()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                btn.setBackgroundTintList(mContext.getResources().getColorStateList(R.color.game));
            } else {
                btn.setBackgroundColor(mContext.getResources().getColor(R.color.game));
            }
            btn.setTextColor(mContext.getResources().getColor(R.color.white));
            btn.setEnabled(false);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                btn.setBackgroundTintList(mContext.getResources().getColorStateList(R.color.bottonDark));
            } else {
                btn.setBackgroundColor(mContext.getResources().getColor(R.color.bottonDark));
            }
            btn.setTextColor(mContext.getResources().getColor(R.color.white));
            btn.setEnabled(true);
        }


        return btn;
    }
}
