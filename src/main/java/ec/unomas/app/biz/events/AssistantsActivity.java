/*
 * Looks up a scanned ticket hash on the server for the current business and shows the holder's
 * ticket and billing details in a dialog. In onCreate the activity reads the stored user id and
 * auth token and the API and storage base URLs, and registers itself on the application object as
 * assistantsActivity so other code can reach it while it is alive. The scan menu item opens
 * CodeScannerActivity, tagged with this activity's name. searchHash posts the token, business id
 * and hash. On an "OK" reply it rebuilds the nested JSON into a Transaction holding a Ticket with
 * its User, Cliente and BizEvent, and hands that to showTransactionBox. The code reads
 * unomas.currentEvent and unomas.myBiz, so both must already be set on the application object.
 */
package ec.unomas.app.biz.events;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.BizEvent;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Cliente;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Ticket;
import ec.unomas.app.models.Transaction;
import ec.unomas.app.models.User;
import ec.unomas.app.qr.CodeScannerActivity;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AssistantsActivity extends AppCompatActivity {

    /**
     * Gives access to the stored login; onCreate copies only the id and auth token out of it into
     * usuario.
     */
    SessionManager session;
    private UNOMAS unomas;
    /**
     * Holds only the signed-in user's id and token; the token is sent with every hash lookup.
     */
    private User usuario = new User();
    /**
     * Replaced by each showProgress call.
     */
    private ProgressDialog progressDialog;
    /**
     * Base URL for avatar images; onCreate overwrites it from the s3 string resource.
     */
    private String s3Url = "";

    /**
     * API base URL; endpoint paths are appended with no separator, so the api_url resource must
     * supply any trailing slash.
     */
    private String host;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assistants);

        this.unomas = (UNOMAS) getApplication();
        // Must run before anything looks this instance up through the application object;
        // onDestroy undoes it.
        this.unomas.assistantsActivity = this;
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        this.usuario.setId(user.get("_id"));
        this.usuario.setAuthToken(user.get("auth_token"));

        this.host = getString(R.string.api_url);
        this.s3Url = getString(R.string.s3);
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only if it still points here, so a newer instance that registered
        // before this one is destroyed (for example after a rotation) keeps its entry.
        if (unomas != null && unomas.assistantsActivity == this) {
            unomas.assistantsActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_qr, menu);
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Scanning only makes sense for paid events
        MenuItem qrItem = menu.findItem(R.id.action_scann);
        // Reads the application's current event with no null check, so currentEvent must be set
        // before the menu is prepared; the price is compared exactly against 0.
        if(unomas.currentEvent.getPrecioEntrada() == 0)
            qrItem.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id){
            // Home returns true directly, so the superclass never sees it.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_scann:
                Intent j = new Intent(getApplicationContext(), CodeScannerActivity.class);
                j.putExtra("activity", "AssistantsActivity");
                startActivity(j);
                // Unlike the home case, this falls through to the superclass handler, whose result
                // is returned after the scanner has been started.
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates a fresh indeterminate dialog on each call; it can't be dismissed by back or by an
     * outside touch, so it stays up until code closes it.
     */
    public void showProgress(String msg) {
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            // A transparent window background leaves only the dialog's styled content visible.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException e){

        }
    }

    /**
     * Sends one POST per call; the reply is handled on Volley's response callback, either as a
     * transaction dialog, as the server's error text in a toast, or as a connection error toast.
     */
    public void searchHash(final String hash){
        String url = host+"wallet/transactions/tickets";
        Log.e("URL", url);

        // The app-wide request queue is reused for every call.
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);

                    // Flattens the top-level reply into a string map; the same pattern repeats for
                    // each nested object below.
                    Iterator<String> iterator = jObj.keys();
                    Map<String, String> json = new HashMap<>();
                    while (iterator.hasNext()){
                        String key = iterator.next();
                        json.put(key, jObj.getString(key));
                    }
                    // Every top-level value is stored as a string, so the nested "transaction",
                    // "ticket", "user", "client" and "event" objects come back as JSON text and
                    // are parsed again below. A missing "status" key is handled as an error.
                    if("OK".equals(json.get("status"))){
                        // From here on json is reassigned for each nested object, so each lookup
                        // reads only the most recently parsed object; the order of these blocks
                        // therefore decides where each key is found.
                        JSONObject jObjTransaction = new JSONObject(json.get("transaction"));
                        iterator = jObjTransaction.keys();
                        json = new HashMap<>();
                        while (iterator.hasNext()){
                            String key = iterator.next();
                            json.put(key, jObjTransaction.getString(key));
                        }
                        Transaction transaction = new Transaction();
                        transaction.setType(json.get("type"));
                        transaction.setSource(json.get("source"));

                        // "ticket" is read from the transaction map built just above.
                        JSONObject jObjTicket = new JSONObject(json.get("ticket"));
                        iterator = jObjTicket.keys();
                        json = new HashMap<>();
                        while (iterator.hasNext()){
                            String key = iterator.next();
                            json.put(key, jObjTicket.getString(key));
                        }
                        Ticket ticket = new Ticket();
                        ticket.setId(json.get("id"));
                        // Quantity is parsed as an int and total as a double, e.g. "2" gives 2 and
                        // "25.50" gives 25.5.
                        ticket.setCantidad(Integer.parseInt(json.get("cantidad")));
                        ticket.setTotal(Double.parseDouble(json.get("total")));

                        // "user" is read from the ticket map, so the ticket's fields are no longer
                        // reachable after this block.
                        JSONObject jObjTicketUser = new JSONObject(json.get("user"));
                        iterator = jObjTicketUser.keys();
                        json = new HashMap<>();
                        while (iterator.hasNext()){
                            String key = iterator.next();
                            json.put(key, jObjTicketUser.getString(key));
                        }
                        User user = new User();
                        user.setId(json.get("id"));
                        user.setFirstName(json.get("first_name"));
                        user.setLastName(json.get("last_name"));
                        Profile profile = new Profile();
                        profile.setAvatar(json.get("avatar"));
                        user.setProfile(profile);

                        // "client" is read from the user map built just above.
                        JSONObject jObjUserClient = new JSONObject(json.get("client"));
                        iterator = jObjUserClient.keys();
                        json = new HashMap<>();
                        while (iterator.hasNext()){
                            String key = iterator.next();
                            json.put(key, jObjUserClient.getString(key));
                        }
                        Cliente client = new Cliente();
                        // Only the city name is kept, wrapped in a City object.
                        City city = new City();
                        city.setName(json.get("city"));
                        client.setCity(city);
                        client.setRazonSocial(json.get("razon_social"));
                        client.setTipoidentificacionId(json.get("tipoidentificacion_id"));
                        client.setIdentification(json.get("identification"));
                        client.setAddress(json.get("address"));
                        client.setPhone(json.get("phone"));
                        client.setEmail(json.get("email"));
                        user.setClient(client);
                        ticket.setUser(user);

                        JSONObject jObjTicketEvent = new JSONObject(json.get("event"));
                        iterator = jObjTicketEvent.keys();
                        json = new HashMap<>();
                        while (iterator.hasNext()){
                            String key = iterator.next();
                            json.put(key, jObjTicketEvent.getString(key));
                        }
                        BizEvent event = new BizEvent();
                        event.setId(json.get("id"));
                        event.setTitle(json.get("title"));
                        event.setFecha(json.get("fecha"));
                        // The event price is parsed as a double.
                        event.setPrecioEntrada(Double.parseDouble(json.get("precio_entrada")));

                        ticket.setEvent(event);

                        transaction.setTicket(ticket);

                        // Only reached once every nested object has parsed without a
                        // JSONException.
                        showTransactionBox(transaction);
                    } else {
                        Toast.makeText(getApplicationContext(), json.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException je){
                    je.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                params.put("hash", hash);
                Log.e("PARAMS", "biz_id=" + params.get("biz_id") + ", hash=" + params.get("hash"));
                return params;
            }
        };

        // No timeout and no retries
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));

        queue.add(strReq);
    }

    /**
     * Fills the transaction_ticket layout inside a dialog titled with the event name; the dialog
     * can only be closed with its close button.
     */
    private void showTransactionBox(Transaction transaction){
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(transaction.getTicket().getEvent().getTitle())
                .customView(R.layout.transaction_ticket, true)
                .cancelable(false)
                .negativeText(R.string.close)
                .build();

        // Views are looked up on the built dialog, whose custom view is already inflated.
        ImageView avatar = (ImageView) dialog.findViewById(R.id.avatar);
        // The avatar is loaded only for a non-null, non-empty name; otherwise the layout's own
        // image stays. For avatar "a.jpg" the URL is s3Url + "/avatars/a.jpg".
        if(transaction.getTicket().getUser().getProfile().getAvatar() != null && !transaction.getTicket().getUser().getProfile().getAvatar().equals("")){
            Picasso.get().load(s3Url + "/avatars/" +transaction.getTicket().getUser().getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.placeholder)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(avatar);
        }

        TextView name = (TextView) dialog.findViewById(R.id.name);
        name.setText(transaction.getTicket().getUser().getFullname().toUpperCase());

        // Billing fields are filled only for a positive total; a total of zero or less hides the
        // whole billing block.
        if(transaction.getTicket().getTotal() > 0){
            TextView razon_social_txt = (TextView) dialog.findViewById(R.id.razon_social_txt);
            TextView razon_social = (TextView) dialog.findViewById(R.id.razon_social);
            razon_social.setText(transaction.getTicket().getUser().getClient().getRazonSocial().toUpperCase());

            TextView identification_txt = (TextView) dialog.findViewById(R.id.identification_txt);
            // Identification type "1" gets the business-name and RUC labels, "2" the name and
            // cédula labels, "3" the name and passport labels; any other value leaves the layout's
            // default labels.
            if(transaction.getTicket().getUser().getClient().getTipoidentificacionId().equals("1")){
                razon_social_txt.setText(getResources().getString(R.string.prompt_razon_social));
                identification_txt.setText(getResources().getString(R.string.ruc));
            } else if(transaction.getTicket().getUser().getClient().getTipoidentificacionId().equals("2")) {
                razon_social_txt.setText(getResources().getString(R.string.name));
                identification_txt.setText(getResources().getString(R.string.cedula));
            } else if(transaction.getTicket().getUser().getClient().getTipoidentificacionId().equals("3")){
                razon_social_txt.setText(getResources().getString(R.string.name));
                identification_txt.setText(getResources().getString(R.string.pasaporte));
            }

            TextView identification = (TextView) dialog.findViewById(R.id.identification);
            identification.setText(transaction.getTicket().getUser().getClient().getIdentification());

            TextView city = (TextView) dialog.findViewById(R.id.city);
            city.setText(transaction.getTicket().getUser().getClient().getCity().getName().toUpperCase());

            TextView address = (TextView) dialog.findViewById(R.id.address);
            address.setText(transaction.getTicket().getUser().getClient().getAddress());

            TextView phone = (TextView) dialog.findViewById(R.id.phone);
            phone.setText(transaction.getTicket().getUser().getClient().getPhone());

            TextView email = (TextView) dialog.findViewById(R.id.email);
            email.setText(transaction.getTicket().getUser().getClient().getEmail());

            TextView cantidad = (TextView) dialog.findViewById(R.id.cantidad);
            cantidad.setText(String.valueOf(transaction.getTicket().getCantidad()));

            TextView total = (TextView) dialog.findViewById(R.id.total);
            // Formats with grouping and two decimals in the default locale, e.g. 1234.5 shows as
            // "$ 1,234.50 USD" under an English locale.
            total.setText("$ " + String.format("%,.2f", transaction.getTicket().getTotal()) + " USD");
        } else {
            // Hiding with GONE also removes the block's space from the layout.
            LinearLayout billing_info = (LinearLayout) dialog.findViewById(R.id.billing_info);
            billing_info.setVisibility(View.GONE);
        }

        dialog.show();
    }
}
