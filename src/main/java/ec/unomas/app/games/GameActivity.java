/*
 * Shows the user's bingo cartillas for the current game and keeps them in step with a Socket.IO
 * connection held by the application object. onCreate reads the session token, hides all ten
 * slots, subscribes six socket events and calls loadBingo. loadBingo POSTs the token, parses the
 * reply into a Bingo and a Cartilla list, and hands both to fillData, which puts one
 * CartillaFragment in each slot it needs. Socket events then flag drawn numbers, forward win ids,
 * show a winner dialog or reload everything. Slot i, fragment field i and cartillas.get(i-1) must
 * stay aligned, because every handler infers which fragments exist from cartillas.size() alone.
 */
package ec.unomas.app.games;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Bingo;
import ec.unomas.app.models.Cartilla;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that publishes itself on the application object and owns ten fixed card slots together
 * with the socket listeners that update them; listener bodies are moved to the main thread before
 * they touch views or the card list.
 */
public class GameActivity extends AppCompatActivity {
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper; every socket listener posts through it to leave the Socket.IO event thread.
     */
    private Handler handler = new Handler();
    private FragmentManager fm;
    /**
     * Application instance, used both to reach the shared socket and as the place where this
     * activity, the loaded bingo and the card list are published.
     */
    private UNOMAS unomas;
    private ProgressDialog progressDialog;
    /**
     * Both are read from string resources in onCreate; host is directly prefixed to relative paths
     * such as "games/bingo", so it must end with a slash, while avatarBaseUrl is joined with
     * "/avatars/".
     */
    private String host, avatarBaseUrl;
    /**
     * Replaced by a new list on every successful load; onBalota mutates the Cartilla objects
     * inside it, and its size decides which fragment fields are treated as filled.
     */
    private List<Cartilla> cartillas = new ArrayList<>();
    /**
     * Holds only the id and auth token copied from the session; the id is emitted as "register" on
     * the socket and the token is sent as the "token" form field on every request.
     */
    private User usuario = new User();
    /**
     * Ten static containers from the layout; all start GONE and fillData shows the first N, where
     * N is the number of cards, capped at ten.
     */
    private FrameLayout cartilla1, cartilla2, cartilla3, cartilla4, cartilla5, cartilla6, cartilla7, cartilla8, cartilla9, cartilla10;
    /**
     * One fragment per slot, created in fillData; a field stays null until its slot has been
     * filled once, which is why each handler guards its call with a size check.
     */
    private CartillaFragment cartillaFragment1, cartillaFragment2, cartillaFragment3, cartillaFragment4, cartillaFragment5, cartillaFragment6, cartillaFragment7, cartillaFragment8, cartillaFragment9, cartillaFragment10;
    /**
     * Shared socket obtained from the application; listeners attached in onCreate are removed by
     * event name in onDestroy.
     */
    private Socket mSocket;
    /**
     * Built from the application context in onCreate and used there once to read the stored "_id"
     * and "auth_token".
     */
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the ids cartilla1 to cartilla10, since each lookup is cast to
        // FrameLayout and then used without a null check.
        setContentView(R.layout.activity_game);

        unomas = (UNOMAS)getApplication();
        // Set before any socket listener is attached; onDestroy clears it.
        unomas.gameActivity = this;

        /**
         * Obtenemos url avatares, host, y el fragment manage
         */
        avatarBaseUrl = getResources().getString(R.string.s3);
        host = getResources().getString(R.string.api_url);
        fm = getSupportFragmentManager();

        // SessionManager
        session = new SessionManager(getApplicationContext());
        // Only the id and the token are copied out of the returned map; no other session detail is
        // kept.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        // Título
        setTitle("1+ GAME");

        // Each slot is looked up once and kept, so fillData and the handlers can toggle visibility
        // without further lookups.
        cartilla1 = (FrameLayout) findViewById(R.id.cartilla1);
        cartilla2 = (FrameLayout) findViewById(R.id.cartilla2);
        cartilla3 = (FrameLayout) findViewById(R.id.cartilla3);
        cartilla4 = (FrameLayout) findViewById(R.id.cartilla4);
        cartilla5 = (FrameLayout) findViewById(R.id.cartilla5);
        cartilla6 = (FrameLayout) findViewById(R.id.cartilla6);
        cartilla7 = (FrameLayout) findViewById(R.id.cartilla7);
        cartilla8 = (FrameLayout) findViewById(R.id.cartilla8);
        cartilla9 = (FrameLayout) findViewById(R.id.cartilla9);
        cartilla10 = (FrameLayout) findViewById(R.id.cartilla10);

        // Por defecto esta todo apagado
        cartilla1.setVisibility(View.GONE);
        cartilla2.setVisibility(View.GONE);
        cartilla3.setVisibility(View.GONE);
        cartilla4.setVisibility(View.GONE);
        cartilla5.setVisibility(View.GONE);
        cartilla6.setVisibility(View.GONE);
        cartilla7.setVisibility(View.GONE);
        cartilla8.setVisibility(View.GONE);
        cartilla9.setVisibility(View.GONE);
        cartilla10.setVisibility(View.GONE);

        // instancia al socket
        mSocket = unomas.getSocket();
        // Listeners are attached before loadBingo runs, so a "balota" that arrives before the
        // first load finishes walks the initial empty list and touches no fragment; on "reconnect"
        // the same user id is registered again.
        mSocket.on("reconnect", onReconnect);
        // Start of a match: announced through the main activity when one exists, then cards and
        // state are reloaded.
        mSocket.on("iniciar_partida", onPartida);
        mSocket.on("recargar_partida", onReload);
        // Payload is a JSON object with the winner's name, avatar, gender and amount.
        mSocket.on("ganador_game", onWinner);
        // Payload is a JSON object whose "nro" value is compared against every card field.
        mSocket.on("balota", onBalota);
        // Payload is a JSON object whose "cartilla_id" is forwarded to each filled fragment.
        mSocket.on("iwon", onIwon);

        // Carga el bingo
        loadBingo();
    }

        /**
         * Adds the add-card and refresh actions from menu_game; returning true makes the menu
         * visible.
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_game, menu);
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Handle action bar item clicks here.
            int id = item.getItemId();

            // The Up arrow simply closes the activity instead of navigating to a parent screen.
            if (id == android.R.id.home) {
                finish();
                return true;
            }

            // Add asks for confirmation first, while refresh reloads at once; neither branch
            // returns early, so both also pass through to the superclass.
            if (id == R.id.action_add) {
                showAddCartillaDialog();
            } else if (id == R.id.action_refresh) {
                loadBingo();
            }

            return super.onOptionsItemSelected(item);
        }

    /**
     * Paired with onPause, so the screen is kept on only while this activity is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Mantiene la pantalla prendida
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Deja de mantener la pantalla prendida
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        if (unomas.gameActivity == this) {
            unomas.gameActivity = null;
        }
        // A late answer would dismiss the dialog of this destroyed activity.
        HelperUtil.getRequestQueue(this).cancelAll(this);
        super.onDestroy();

        // Socket.IO's off(event) without a listener argument removes every listener for that event
        // on the shared socket, not just this activity's, so any other screen subscribed to these
        // names loses its handlers as well.
        mSocket.off("reconnect");
        mSocket.off("iniciar_partida");
        mSocket.off("recargar_partida");
        mSocket.off("ganador_game");
        mSocket.off("balota");
        mSocket.off("iwon");
    }

    /**
     * Confirmation dialog: the positive button calls addCartilla, and cancelling does nothing.
     */
    private void showAddCartillaDialog() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_cartilla))
                .content(R.string.confirm_add_cartilla)
                .positiveText(R.string.add)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        addCartilla();
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Asks the server for one more card. On an OK status it calls loadBingo to fetch the whole
     * list again rather than adding the card locally; any other status shows the server's "error"
     * text.
     */
    private void addCartilla() {
        // Muestra un progreso
        showProgress(getResources().getString(R.string.adding));

        String url = host + "games/bingo/cartillas/add";
        // Access the RequestQueue through your singleton class.
        RequestQueue queue = HelperUtil.getRequestQueue(getApplicationContext());

        // Instancia el request
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            // Volley delivers this callback on the main thread, so dismissing the dialog and
            // showing toasts here needs no handler.
            @Override
            public void onResponse(String response) {
                // Oculta el prugreso
                progressDialog.dismiss();

                try {
                    // Obtiene el mapa para el cada evento
                    JSONObject jsonObject = new JSONObject(response);
                    // Every top-level value is flattened to a string with getString, so nested
                    // objects become their JSON text; only "status" and "error" are read from the
                    // map.
                    Iterator<String> iterator = jsonObject.keys();
                    Map<String, String> map = new HashMap<String, String>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        map.put(key, jsonObject.getString(key));
                    }

                    // Verifica si hubo error
                    if("OK".equals(map.get("status"))) {
                        // The reload opens its own progress dialog, replacing the one just
                        // dismissed, and rebuilds every slot's fragment.
                        loadBingo();
                    } else {
                        Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A reply that is not a JSON object is reported with the same connection-error
                    // text as a network failure.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            // Volley routes network failures, timeouts and non-2xx responses here alike, and all
            // of them are shown as one connection error.
            @Override
            public void onErrorResponse(VolleyError error) {
                // Oculta el progreso
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            // Volley sends these params as a form-encoded POST body, so the server receives the
            // single field token set to the stored auth token.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                return params;
            }

        };

        // Desabilita el timeout y los reintentos
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        strReq.setTag(this);

        // Add the request to the RequestQueue.
        queue.add(strReq);
    }

    /**
     * Builds a dialog with the winner's name, amount and avatar, then vibrates once where the
     * device has a vibrator. Every step sits in one try block whose exceptions are swallowed; for
     * example, a null gender string throws before show, and the user then sees no dialog
     * and no vibration, with nothing logged.
     */
    private void showWinnerBox(User ganador, String monto) {
        try {
            // With autoDismiss(false) the buttons do not close the dialog on their own, so the
            // negative callback dismisses it explicitly.
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.we_have_a_winner))
                    .customView(R.layout.content_friend_request, true)
                    .autoDismiss(false)
                    .negativeText(R.string.close)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Cierra
                            dialog.dismiss();
                        }
                    })
                    .build();

            // Views come from the custom layout content_friend_request and are reached through the
            // dialog after build(); that layout must define the avatar and description ids.
            CircularImageView avatarImageview = (CircularImageView) dialog.findViewById(R.id.avatar);

            // Descripcion
            TextView txtDescription = (TextView) dialog.findViewById(R.id.description);
            // Two lines: the full name, then the amount with a currency suffix, e.g. an amount of
            // "25" gives the second line "25 USD".
            txtDescription.setText(ganador.getFullname() + "\n" + monto + " USD");

            // Asigna alguna imagen
            if(ganador.getProfile().getAvatar() != null && !ganador.getProfile().getAvatar().equals("")) {
                // A non-empty avatar is fetched from avatarBaseUrl + "/avatars/" + file name;
                // RGB_565 uses two bytes per pixel instead of four, and fit().centerCrop() scales
                // the image to the view's measured size.
                Picasso.get().load(avatarBaseUrl + "/avatars/" + ganador.getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_black_48dp)
                        .error(R.drawable.ic_blur_on_black_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit().centerCrop().into(avatarImageview);
            } else {
                // Without an avatar, the bundled image depends on gender: exactly "m" gets the
                // male image, and any other value, including an empty one, gets the female image.
                if(ganador.getProfile().getGender().equals("m")) {
                    Picasso.get().load(R.mipmap.avatar_male).into(avatarImageview);
                } else { // women
                    Picasso.get().load(R.mipmap.avatar_female).into(avatarImageview);
                }
            }

            // Muestra el dialogo
            dialog.show();

            // Obtenemos el servicio
            Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Vibramos
            if(mVibrator.hasVibrator()) { // Vibrator availability checking
                // vibrate(long) takes milliseconds; the hasVibrator check skips devices without
                // the hardware.
                mVibrator.vibrate(100); // in milliseconds
            }
        } catch(Exception e) {}
    }

    /**
     * Keeps a single progressDialog: each call closes the previous dialog before creating a new
     * one, so a callback's dismiss always acts on the dialog shown last, even when that dialog
     * belongs to a later request.
     */
    public void showProgress(String message) {
        try {
            // Elimina si ya existe un progreso
            if(progressDialog != null) progressDialog.dismiss();
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            // The transparent window background leaves only the content drawn by the
            // ProgressDialog style visible.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            // The back key and outside touches cannot close it, so it stays until a success or
            // error callback dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException e) {}
    }

    /**
     * Carga el bingo
     */
    public void loadBingo() {
        // Muestra un progreso
        showProgress(getResources().getString(R.string.wait));
        
        // POST to host + "games/bingo" with the token. On an OK status the reply must hold "bingo"
        // as an object and "cartillas" as an array; each is parsed again from the string form that
        // the flattening loop produces.
        String url = host + "games/bingo";
        // Access the RequestQueue through your singleton class.
        RequestQueue queue = HelperUtil.getRequestQueue(getApplicationContext());

        // Instancia el request
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            // The dialog is dismissed before parsing, so a JSON failure below still leaves the
            // screen usable, with only a toast.
            @Override
            public void onResponse(String response) {
                // Oculta el prugreso
                progressDialog.dismiss();

                try {
                    // Obtiene el mapa para el cada evento
                    JSONObject jsonObject = new JSONObject(response);
                    // getString turns nested JSON into text, which is why "bingo" and "cartillas"
                    // are parsed again below with new JSONObject and new JSONArray.
                    Iterator<String> iterator = jsonObject.keys();
                    Map<String, String> map = new HashMap<String, String>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        map.put(key, jsonObject.getString(key));
                    }

                    // Verifica si hubo error
                    if("OK".equals(map.get("status"))) {

                        // Obtiene el objeto
                        JSONObject jsonObjBingo = new JSONObject(map.get("bingo"));
                        // The bingo object is flattened the same way, so its numeric fields arrive
                        // as text and go through Integer.parseInt.
                        Iterator<String> iteratorBingo = jsonObjBingo.keys();
                        Map<String, String> mapBingo = new HashMap<String, String>();
                        while (iteratorBingo.hasNext()) {
                            String key = iteratorBingo.next();
                            mapBingo.put(key, jsonObjBingo.getString(key));
                        }

                        // Crea un nuevo bingo
                        Bingo bingo = new Bingo();
                        bingo.setId(mapBingo.get("_id"));
                        // parseInt needs plain integer text: "3" gives 3, while "3.0" throws
                        // NumberFormatException.
                        bingo.setYear(Integer.parseInt(mapBingo.get("year")));
                        bingo.setMonth(Integer.parseInt(mapBingo.get("month")));
                        bingo.setWeek(Integer.parseInt(mapBingo.get("week")));
                        bingo.setCartillasGen(Integer.parseInt(mapBingo.get("cartillas_gen")));
                        bingo.setCartillasVen(Integer.parseInt(mapBingo.get("cartillas_ven")));
                        // start_at, end_at and estado are kept as raw strings; estado is later
                        // passed to every fragment as its "estado" argument.
                        bingo.setStartAt(mapBingo.get("start_at"));
                        bingo.setEndAt(mapBingo.get("end_at"));
                        bingo.setEstado(mapBingo.get("estado"));

                        // Limpia y carga las cartillas
                        cartillas = new ArrayList<>();
                        // Assigned to the field, not a local, so onBalota and onIwon later read
                        // these objects; because loading and all handlers run on the main thread,
                        // no handler can see the list while it is half built.
                        JSONArray jsonArr = new JSONArray(map.get("cartillas"));
                        // Order is kept: index 0 goes to slot 1, index 1 to slot 2, and so on in
                        // fillData.
                        for(int i = 0; i < jsonArr.length(); i++) {
                            // Obtiene el objeto de la cartilla
                            JSONObject jsonObjCartillas = jsonArr.getJSONObject(i);
                            // Each card is flattened to strings, so its values are later compared
                            // as text; for example "7" and "07" do not match.
                            Iterator<String> iteratorCartillas = jsonObjCartillas.keys();
                            Map<String, String> mapCartillas = new HashMap<String, String>();
                            while (iteratorCartillas.hasNext()) {
                                String key = iteratorCartillas.next();
                                mapCartillas.put(key, jsonObjCartillas.getString(key));
                            }

                            // Agrega objeto al Array de cartillas
                            Cartilla cartilla = new Cartilla();
                            // id and nro become the fragment's "cartilla_id" and "tabla"
                            // arguments.
                            cartilla.setId(mapCartillas.get("_id"));
                            cartilla.setBingoId(mapCartillas.get("bingo_id"));
                            cartilla.setUserId(mapCartillas.get("user_id"));
                            cartilla.setEstado(mapCartillas.get("estado"));
                            cartilla.setNro(mapCartillas.get("nro"));

                            // The twenty-four string fields u1 to s4 are the values that onBalota
                            // compares with each drawn "nro".
                            cartilla.setU1(mapCartillas.get("u1"));
                            cartilla.setU2(mapCartillas.get("u2"));
                            cartilla.setU3(mapCartillas.get("u3"));
                            cartilla.setU4(mapCartillas.get("u4"));

                            cartilla.setN1(mapCartillas.get("n1"));
                            cartilla.setN2(mapCartillas.get("n2"));
                            cartilla.setN3(mapCartillas.get("n3"));
                            cartilla.setN4(mapCartillas.get("n4"));

                            cartilla.setO1(mapCartillas.get("o1"));
                            cartilla.setO2(mapCartillas.get("o2"));
                            cartilla.setO3(mapCartillas.get("o3"));
                            cartilla.setO4(mapCartillas.get("o4"));

                            cartilla.setM1(mapCartillas.get("m1"));
                            cartilla.setM2(mapCartillas.get("m2"));
                            cartilla.setM3(mapCartillas.get("m3"));
                            cartilla.setM4(mapCartillas.get("m4"));

                            cartilla.setA1(mapCartillas.get("a1"));
                            cartilla.setA2(mapCartillas.get("a2"));
                            cartilla.setA3(mapCartillas.get("a3"));
                            cartilla.setA4(mapCartillas.get("a4"));

                            cartilla.setS1(mapCartillas.get("s1"));
                            cartilla.setS2(mapCartillas.get("s2"));
                            cartilla.setS3(mapCartillas.get("s3"));
                            cartilla.setS4(mapCartillas.get("s4"));

                            // Boolean.parseBoolean returns true only for "true" in any letter
                            // case; "false", a missing key (null) or any other text gives false.
                            cartilla.set_u1(Boolean.parseBoolean(mapCartillas.get("_u1")));
                            cartilla.set_u2(Boolean.parseBoolean(mapCartillas.get("_u2")));
                            cartilla.set_u3(Boolean.parseBoolean(mapCartillas.get("_u3")));
                            cartilla.set_u4(Boolean.parseBoolean(mapCartillas.get("_u4")));

                            cartilla.set_n1(Boolean.parseBoolean(mapCartillas.get("_n1")));
                            cartilla.set_n2(Boolean.parseBoolean(mapCartillas.get("_n2")));
                            cartilla.set_n3(Boolean.parseBoolean(mapCartillas.get("_n3")));
                            cartilla.set_n4(Boolean.parseBoolean(mapCartillas.get("_n4")));

                            cartilla.set_o1(Boolean.parseBoolean(mapCartillas.get("_o1")));
                            cartilla.set_o2(Boolean.parseBoolean(mapCartillas.get("_o2")));
                            cartilla.set_o3(Boolean.parseBoolean(mapCartillas.get("_o3")));
                            cartilla.set_o4(Boolean.parseBoolean(mapCartillas.get("_o4")));

                            cartilla.set_m1(Boolean.parseBoolean(mapCartillas.get("_m1")));
                            cartilla.set_m2(Boolean.parseBoolean(mapCartillas.get("_m2")));
                            cartilla.set_m3(Boolean.parseBoolean(mapCartillas.get("_m3")));
                            cartilla.set_m4(Boolean.parseBoolean(mapCartillas.get("_m4")));

                            cartilla.set_a1(Boolean.parseBoolean(mapCartillas.get("_a1")));
                            cartilla.set_a2(Boolean.parseBoolean(mapCartillas.get("_a2")));
                            cartilla.set_a3(Boolean.parseBoolean(mapCartillas.get("_a3")));
                            cartilla.set_a4(Boolean.parseBoolean(mapCartillas.get("_a4")));

                            cartilla.set_s1(Boolean.parseBoolean(mapCartillas.get("_s1")));
                            cartilla.set_s2(Boolean.parseBoolean(mapCartillas.get("_s2")));
                            cartilla.set_s3(Boolean.parseBoolean(mapCartillas.get("_s3")));
                            cartilla.set_s4(Boolean.parseBoolean(mapCartillas.get("_s4")));

                            cartillas.add(cartilla);
                        }

                        // Rellena la información necesaria
                        fillData(bingo, cartillas);
                    } else {
                        // A non-OK status shows the server's "error" text and leaves the slots
                        // filled by an earlier load as they are.
                        Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Also covers a "bingo" value that is not an object and a "cartillas" value
                    // that is not an array.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Oculta el progreso
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            // Same single token field as in addCartilla.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                return params;
            }

        };

        // Desabilita el timeout y los reintentos
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        strReq.setTag(this);

        // Add the request to the RequestQueue.
        queue.add(strReq);
    }

    /**
     * Called after each successful load, so the "register" emit is repeated on every reload, not
     * only the first.
     */
    private void fillData(Bingo bingo, List<Cartilla> cartillas) {
        // Registra al socket en la sala
        mSocket.emit("register", usuario.getId());

        /*
        * Guardamos el bingo y las cartillas de forma global
        */
        unomas.bingo = bingo;
        // The application object now holds the same list instance that this activity mutates in
        // onBalota.
        unomas.cartillas = cartillas;

        // Slots beyond the new list are hidden, so a shorter reload shows no stale cards.
        FrameLayout[] slots = {cartilla1, cartilla2, cartilla3, cartilla4, cartilla5, cartilla6, cartilla7, cartilla8, cartilla9, cartilla10};
        for (int i = cartillas.size(); i < slots.length; i++) slots[i].setVisibility(View.GONE);

        // With no cards, a non-cancelable dialog offers only Close, which finishes the activity.
        if(cartillas.size() == 0) { // Sin cartillas avisa
            // autoDismiss(false) and cancelable(false) make back presses and outside taps do
            // nothing; the positive button is the only way out.
            final MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.no_cartillas)
                    .content(R.string.no_cartillas_found)
                    .autoDismiss(false)
                    .cancelable(false)
                    .positiveText(R.string.close)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            finish();
                        }
                    })
                    .show();
        } else {
            // Primera cartilla
            cartilla1.setVisibility(View.VISIBLE);
            // A new fragment is built on every load, and replace() swaps out any earlier fragment
            // in the same container, so each fragment field points at the newest instance.
            cartillaFragment1 = new CartillaFragment();
            Bundle args1 = new Bundle();
            // Each fragment gets three string arguments: the card's nro as "tabla", its id as
            // "cartilla_id", and the bingo's estado.
            args1.putString("tabla", cartillas.get(0).getNro());
            args1.putString("cartilla_id", cartillas.get(0).getId());
            args1.putString("estado", bingo.getEstado());
            cartillaFragment1.setArguments(args1);
            // commitAllowingStateLoss() only schedules the transaction; it runs later on the main
            // thread, not before this method returns, and a reload while the screen is stopped
            // does not throw.
            getSupportFragmentManager().beginTransaction().replace(R.id.cartilla1, cartillaFragment1).commitAllowingStateLoss();

            // Each further slot is filled only when the list is long enough; with 3 cards, slots 1
            // to 3 are shown and filled, and slots 4 to 10 stay hidden.
            if (cartillas.size() >= 2) {
                // Segunda cartilla
                cartilla2.setVisibility(View.VISIBLE);
                cartillaFragment2 = new CartillaFragment();
                Bundle args2 = new Bundle();
                args2.putString("tabla", cartillas.get(1).getNro());
                args2.putString("cartilla_id", cartillas.get(1).getId());
                args2.putString("estado", bingo.getEstado());
                cartillaFragment2.setArguments(args2);
                getSupportFragmentManager().beginTransaction().replace(R.id.cartilla2, cartillaFragment2).commitAllowingStateLoss();
            }

            if (cartillas.size() >= 3) {
                // Tercera cartilla
                cartilla3.setVisibility(View.VISIBLE);
                cartillaFragment3 = new CartillaFragment();
                Bundle args3 = new Bundle();
                args3.putString("tabla", cartillas.get(2).getNro());
                args3.putString("cartilla_id", cartillas.get(2).getId());
                args3.putString("estado", bingo.getEstado());
                cartillaFragment3.setArguments(args3);
                getSupportFragmentManager().beginTransaction().replace(R.id.cartilla3, cartillaFragment3).commitAllowingStateLoss();
            }
            if (cartillas.size() >= 4) {
                // Cuarta cartilla
                cartilla4.setVisibility(View.VISIBLE);
                cartillaFragment4 = new CartillaFragment();
                Bundle args4 = new Bundle();
                args4.putString("tabla", cartillas.get(3).getNro());
                args4.putString("cartilla_id", cartillas.get(3).getId());
                args4.putString("estado", bingo.getEstado());
                cartillaFragment4.setArguments(args4);
                getSupportFragmentManager().beginTransaction().replace(R.id.cartilla4, cartillaFragment4).commitAllowingStateLoss();
            }
            if (cartillas.size() >= 5) {
                // Quinta cartilla
                cartilla5.setVisibility(View.VISIBLE);
                cartillaFragment5 = new CartillaFragment();
                Bundle args5 = new Bundle();
                args5.putString("tabla", cartillas.get(4).getNro());
                args5.putString("cartilla_id", cartillas.get(4).getId());
                args5.putString("estado", bingo.getEstado());
                cartillaFragment5.setArguments(args5);
                getSupportFragmentManager().beginTransaction().replace(R.id.cartilla5, cartillaFragment5).commitAllowingStateLoss();
            }
            if (cartillas.size() >= 6) {
                // Sexta cartilla
                cartilla6.setVisibility(View.VISIBLE);
                cartillaFragment6 = new CartillaFragment();
                Bundle args6 = new Bundle();
                args6.putString("tabla", cartillas.get(5).getNro());
                args6.putString("cartilla_id", cartillas.get(5).getId());
                args6.putString("estado", bingo.getEstado());
                cartillaFragment6.setArguments(args6);
                getSupportFragmentManager().beginTransaction().replace(R.id.cartilla6, cartillaFragment6).commitAllowingStateLoss();
            }
            if (cartillas.size() >= 7) {
                // Séptima cartilla
                cartilla7.setVisibility(View.VISIBLE);
                cartillaFragment7 = new CartillaFragment();
                Bundle args7 = new Bundle();
                args7.putString("tabla", cartillas.get(6).getNro());
                args7.putString("cartilla_id", cartillas.get(6).getId());
                args7.putString("estado", bingo.getEstado());
                cartillaFragment7.setArguments(args7);
                getSupportFragmentManager().beginTransaction().replace(R.id.cartilla7, cartillaFragment7).commitAllowingStateLoss();
            }
            if (cartillas.size() >= 8) {
                // Octava cartilla
                cartilla8.setVisibility(View.VISIBLE);
                cartillaFragment8 = new CartillaFragment();
                Bundle args8 = new Bundle();
                args8.putString("tabla", cartillas.get(7).getNro());
                args8.putString("cartilla_id", cartillas.get(7).getId());
                args8.putString("estado", bingo.getEstado());
                cartillaFragment8.setArguments(args8);
                getSupportFragmentManager().beginTransaction().replace(R.id.cartilla8, cartillaFragment8).commitAllowingStateLoss();
            }
            if (cartillas.size() >= 9) {
                // Novena cartilla
                cartilla9.setVisibility(View.VISIBLE);
                cartillaFragment9 = new CartillaFragment();
                Bundle args9 = new Bundle();
                args9.putString("tabla", cartillas.get(8).getNro());
                args9.putString("cartilla_id", cartillas.get(8).getId());
                args9.putString("estado", bingo.getEstado());
                cartillaFragment9.setArguments(args9);
                getSupportFragmentManager().beginTransaction().replace(R.id.cartilla9, cartillaFragment9).commitAllowingStateLoss();
            }
            // Cards beyond the tenth get no slot or fragment, since the ten fixed fields are the
            // upper bound.
            if (cartillas.size() >= 10) {
                // Decima cartilla
                cartilla10.setVisibility(View.VISIBLE);
                cartillaFragment10 = new CartillaFragment();
                Bundle args10 = new Bundle();
                args10.putString("tabla", cartillas.get(9).getNro());
                args10.putString("cartilla_id", cartillas.get(9).getId());
                args10.putString("estado", bingo.getEstado());
                cartillaFragment10.setArguments(args10);
                getSupportFragmentManager().beginTransaction().replace(R.id.cartilla10, cartillaFragment10).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Socket.io
     */
    private Emitter.Listener onPartida = new Emitter.Listener() {
        // Socket callbacks arrive off the main thread. Posting to handler moves the work there,
        // and runOnUiThread then runs the body at once because it is already on the UI thread.
        @Override
        public void call(final Object... args) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Habla
                            if(unomas.mainActivity != null) {
                                // Spoken only when the application holds a main activity; the
                                // reload happens either way.
                                String aviso = getResources().getString(R.string.game_started);
                                unomas.mainActivity.speak(aviso);
                            }
                            // Recarga el bingo
                            loadBingo();
                        }
                    });
                }
            });
        }
    };

    /**
     * The server requests a full reload, which follows the same path as the refresh action,
     * including a new progress dialog.
     */
    private Emitter.Listener onReload = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Recarga el bingo
                            loadBingo();
                        }
                    });
                }
            });
        }
    };

    /**
     * args[0] may be a JSONObject or its text; String.valueOf gives JSON text in both cases before
     * it is parsed.
     */
    private Emitter.Listener onWinner = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any failure here, including an empty args array, is printed and
                            // otherwise ignored, so no dialog appears.
                            try {
                                // Obtiene el mapa
                                JSONObject jsonObject = new JSONObject(String.valueOf(args[0]));
                                Iterator<String> iterator = jsonObject.keys();
                                Map<String, String> map = new HashMap<String, String>();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    map.put(key, jsonObject.getString(key));
                                }

                                // Crea el usuario
                                User user = new User();
                                // Only name, avatar and gender are filled; a key absent from the
                                // payload reaches the User as null.
                                user.setFirstName(map.get("first_name"));
                                user.setLastName(map.get("last_name"));
                                user.getProfile().setAvatar(map.get("avatar"));
                                user.getProfile().setGender(map.get("gender"));

                                // Muestra el ganador
                                showWinnerBox(user, map.get("amount"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    };

    /**
     * Applies one drawn number to every loaded card, then asks each filled fragment to redraw.
     */
    private Emitter.Listener onBalota = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Obtiene el mapa para el cada evento
                                JSONObject jsonObject = new JSONObject(String.valueOf(args[0]));
                                Iterator<String> iterator = jsonObject.keys();
                                Map<String, String> map = new HashMap<String, String>();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    map.put(key, jsonObject.getString(key));
                                }

                                // A missing "nro" gives null, and equals(null) is false, so no
                                // flag below is set.
                                String nro = map.get("nro");

                                // Actualiza cada cartilla
                                for(Cartilla cartilla: cartillas) {
                                    // All 24 fields are checked on every card, so a number that
                                    // appears more than once sets every matching flag. For
                                    // example, nro "15" with u2 "15" on card 1 and m4 "15" on card
                                    // 3 sets card 1's _u2 and card 3's _m4. Flags are only set to
                                    // true here; only a reload replaces them.
                                    if(cartilla.getU1().equals(nro)) cartilla.set_u1(true);
                                    if(cartilla.getU2().equals(nro)) cartilla.set_u2(true);
                                    if(cartilla.getU3().equals(nro)) cartilla.set_u3(true);
                                    if(cartilla.getU4().equals(nro)) cartilla.set_u4(true);
                                    if(cartilla.getN1().equals(nro)) cartilla.set_n1(true);
                                    if(cartilla.getN2().equals(nro)) cartilla.set_n2(true);
                                    if(cartilla.getN3().equals(nro)) cartilla.set_n3(true);
                                    if(cartilla.getN4().equals(nro)) cartilla.set_n4(true);
                                    if(cartilla.getO1().equals(nro)) cartilla.set_o1(true);
                                    if(cartilla.getO2().equals(nro)) cartilla.set_o2(true);
                                    if(cartilla.getO3().equals(nro)) cartilla.set_o3(true);
                                    if(cartilla.getO4().equals(nro)) cartilla.set_o4(true);
                                    if(cartilla.getM1().equals(nro)) cartilla.set_m1(true);
                                    if(cartilla.getM2().equals(nro)) cartilla.set_m2(true);
                                    if(cartilla.getM3().equals(nro)) cartilla.set_m3(true);
                                    if(cartilla.getM4().equals(nro)) cartilla.set_m4(true);
                                    if(cartilla.getA1().equals(nro)) cartilla.set_a1(true);
                                    if(cartilla.getA2().equals(nro)) cartilla.set_a2(true);
                                    if(cartilla.getA3().equals(nro)) cartilla.set_a3(true);
                                    if(cartilla.getA4().equals(nro)) cartilla.set_a4(true);
                                    if(cartilla.getS1().equals(nro)) cartilla.set_s1(true);
                                    if(cartilla.getS2().equals(nro)) cartilla.set_s2(true);
                                    if(cartilla.getS3().equals(nro)) cartilla.set_s3(true);
                                    if(cartilla.getS4().equals(nro)) cartilla.set_s4(true);
                                }

                                // Actualiza cada fragment
                                if (cartillas.size() >= 1) {
                                    // The guards follow cartillas.size(), so with 2 cards only
                                    // fragments 1 and 2 are redrawn; reloadGrid receives no
                                    // arguments.
                                    cartillaFragment1.reloadGrid();
                                }
                                if (cartillas.size() >= 2) {
                                    cartillaFragment2.reloadGrid();
                                }
                                if (cartillas.size() >= 3) {
                                    cartillaFragment3.reloadGrid();
                                }
                                if (cartillas.size() >= 4) {
                                    cartillaFragment4.reloadGrid();
                                }
                                if (cartillas.size() >= 5) {
                                    cartillaFragment5.reloadGrid();
                                }
                                if (cartillas.size() >= 6) {
                                    cartillaFragment6.reloadGrid();
                                }
                                if (cartillas.size() >= 7) {
                                    cartillaFragment7.reloadGrid();
                                }
                                if (cartillas.size() >= 8) {
                                    cartillaFragment8.reloadGrid();
                                }
                                if (cartillas.size() >= 9) {
                                    cartillaFragment9.reloadGrid();
                                }
                                if (cartillas.size() >= 10) {
                                    cartillaFragment10.reloadGrid();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    };

    /**
     * Sends the "cartilla_id" to every filled fragment rather than finding the one slot that holds
     * that card, so each fragment receives the same id.
     */
    private Emitter.Listener onIwon = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Obtiene el mapa para el cada evento
                                JSONObject jsonObject = new JSONObject(String.valueOf(args[0]));
                                Iterator<String> iterator = jsonObject.keys();
                                Map<String, String> map = new HashMap<String, String>();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    map.put(key, jsonObject.getString(key));
                                }

                                // A missing key yields null, and that null is still passed to
                                // every fragment's setWin.
                                String cartillaId = map.get("cartilla_id");

                                // Actualiza cada fragment
                                if (cartillas.size() >= 1) {
                                    cartillaFragment1.setWin(cartillaId);
                                }
                                if (cartillas.size() >= 2) {
                                    cartillaFragment2.setWin(cartillaId);
                                }
                                if (cartillas.size() >= 3) {
                                    cartillaFragment3.setWin(cartillaId);
                                }
                                if (cartillas.size() >= 4) {
                                    cartillaFragment4.setWin(cartillaId);
                                }
                                if (cartillas.size() >= 5) {
                                    cartillaFragment5.setWin(cartillaId);
                                }
                                if (cartillas.size() >= 6) {
                                    cartillaFragment6.setWin(cartillaId);
                                }
                                if (cartillas.size() >= 7) {
                                    cartillaFragment7.setWin(cartillaId);
                                }
                                if (cartillas.size() >= 8) {
                                    cartillaFragment8.setWin(cartillaId);
                                }
                                if (cartillas.size() >= 9) {
                                    cartillaFragment9.setWin(cartillaId);
                                }
                                if (cartillas.size() >= 10) {
                                    cartillaFragment10.setWin(cartillaId);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    };

    /**
     * Runs on the main thread through the handler and re-sends the same user id that fillData
     * sends; it does not reload any cards.
     */
    private Emitter.Listener onReconnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Registra al socket en la sala
                    mSocket.emit("register", usuario.getId());
                }
            });
        }
    };
}
