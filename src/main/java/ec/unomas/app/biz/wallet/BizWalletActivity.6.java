package ec.unomas.app.biz.wallet;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.paymentez.android.model.Card;
import com.paymentez.android.view.CardMultilineWidget;
import com.squareup.picasso.Picasso;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.TermsFragment;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.TarjetaCredito;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BizWalletActivity extends AppCompatActivity {


    private UNOMAS unomas;
    private String host;
    private String s3;

    private ProgressDialog progressDialog;
    SessionManager session;

    private MaterialDialog credit_card_dialog;
    private MaterialDialog old_credit_card_dialog;
    private CreditCardListAdapter creditCardAdapter;
    private ArrayList<TarjetaCredito> tarjetas;

    private MaterialDialog confirmTransactionDialog;
    private Handler handler;

    private Double saldo = 0.0;
    private User usuario = new User();
    private String _biz_id = "";
    private String unomas_biz_id = "2";

    /**
     * Fetches the stored cards and opens the card list when there is at least one, or the new-card
     * form when the list is empty or the status is not "OK". A progress dialog stays up until
     * either callback dismisses it.
     */
    private void listStoredCreditCards(){

        showProgress(getResources().getString(R.string.wait));

        String url = host + "credit_cards/list";

        Log.e("URL", url);

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                try {

                    // The top-level keys are flattened into a string map. Nested values such as
                    // "credit_cards" come through as their JSON text and are parsed again below.
                    JSONObject jsonObject = new JSONObject(response);

                    Iterator<String> iter = jsonObject.keys();

                    Map<String, String> respuesta = new HashMap<String, String>();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        respuesta.put(key, jsonObject.getString(key));

                    }

                    String status = respuesta.get("status");

                    if(status.equals("OK")){

                        // "credit_cards" arrives here as a string and must hold a JSON array.
                        // Otherwise this throws and the outer catch shows the connection error
                        // toast.
                        JSONArray jsArray = new JSONArray(respuesta.get("credit_cards"));
                        // The list is replaced, not appended to, so calling this again never
                        // duplicates cards. The adapter built in showCreditCards holds this same
                        // list object.
                        tarjetas = new ArrayList<>();

                        try {
                            for (int i = 0; i < jsArray.length(); i++)
                            {
                                jsonObject = jsArray.getJSONObject(i);

                                Iterator<String> iters = jsonObject.keys();

                                // Every field is read as a string, so numeric fields such as the
                                // expiry month reach TarjetaCredito as text and are parsed later
                                // where needed.
                                Map<String, String> resps = new HashMap<String, String>();

                                while (iters.hasNext()) {
                                    String key = iters.next();
                                    resps.put(key, jsonObject.getString(key));
                                }

                                TarjetaCredito t = new TarjetaCredito();

                                t.setBin(resps.get("bin"));
                                t.setStatus(resps.get("status"));
                                t.setToken(resps.get("token"));
                                t.setHolderName(resps.get("holder_name"));
                                t.setExpiryYear(resps.get("expiry_year"));
                                t.setExpiryMonth(resps.get("expiry_month"));
                                t.setTransactionReference(resps.get("transaction_reference"));
                                t.setType(resps.get("type"));
                                t.setNumber(resps.get("number"));

                                tarjetas.add(t);

                            }

                            // An empty but successful list takes the user straight to the add-card
                            // form, the same as a non-OK status.
                            if(tarjetas.size() > 0) {
                                showCreditCards();
                            }else{
                                showCreditCardBox();
                            }

                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }


                    }else{
                        /**
                         * Mostrar formulario para agregar una tarjeta
                         */
                        showCreditCardBox();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("token", usuario.getAuthToken());
                // The fixed biz id is sent here and in removeCard. The payment calls send the
                // current business's id instead.
                params.put("biz_id", unomas_biz_id);

                return params;
            }
        };

        // A zero timeout on the underlying HTTP connection means no time limit. Zero retries and a
        // zero backoff multiplier mean each POST goes out exactly once and is never resent by
        // Volley, which matters for calls that charge a card.
        int socketTimeOut = 0;

        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeOut, 0, 0);

        stringRequest.setRetryPolicy(retryPolicy);

        requestQueue.add(stringRequest);
    }


    /**
     * Form for paying with a new card. Checks run in order: terms accepted, card data present,
     * amount not empty, amount at least 10, card valid. Only the first failing check is reported.
     */
    private void showCreditCardBox(){
        // Assigned to the shared field so the success handler in saveCreditCard can dismiss it.
        // showConfirmPayment reuses the same field for its own dialog.
        credit_card_dialog = new MaterialDialog.Builder(this)
                .title(R.string.add_saldo_with_credit_card)
                .customView(R.layout.content_credit_card, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .positiveText(R.string.send)
                .onPositive(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {


                        CheckBox agree = (CheckBox)dialog.findViewById(R.id.agree);

                        if(agree.isChecked()) {

                            CardMultilineWidget mCardMultilineWidget = (CardMultilineWidget) dialog.findViewById(R.id.card_multiline_widget);
                            EditText amount = (EditText) dialog.findViewById(R.id.amount);

                            Card card = mCardMultilineWidget.getCard();

                            String amountText = amount.getText().toString().trim();
                            // An empty field becomes 0 here only so the parse cannot throw. The
                            // empty case is still reported as "required" below, before the minimum
                            // check.
                            double cantidad = amountText.isEmpty() ? 0 : Double.parseDouble(amountText);

                            // A null card means the widget could not build one from what was
                            // typed. It is checked before the amount so a bad card is reported
                            // first.
                            if (card == null) {
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.invalid_card_data),
                                        Toast.LENGTH_SHORT).show();
                            } else {

                                if (amount.getText().toString().trim().isEmpty()) {
                                    amount.setError(getResources().getString(R.string.error_field_required));
                                } else {

                                    // Minimum top-up is 10, so 9.99 is rejected and 10 or 10.0
                                    // passes. A non-numeric amount makes parseDouble throw before
                                    // this point.
                                    if (cantidad < 10) {

                                        amount.setError(getResources().getString(R.string.error_min_10_usd));

                                    } else {

                                        boolean valid = card.validateCard();

                                        if (valid) {
                                            // The payment library session id is taken at the
                                            // moment of sending and passed through to the request
                                            // parameters.
                                            String session_id = com.paymentez.android.Paymentez.getSessionId(BizWalletActivity.this);
                                            saveCreditCard(session_id, cantidad, card);

                                        } else {

                                            Toast.makeText(getApplicationContext(),
                                                    getResources().getString(R.string.invalid_card_data),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                        }else{
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.should_agree),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .build();

        View container = credit_card_dialog.findViewById(R.id.terms_and_conditions);
        // Terms are loaded by a slug built from the session language, for example "wallet_es" when
        // getLang returns "es".
        container.setOnClickListener(click -> {

            TermsFragment dialogFragment = new TermsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("slug", "wallet_" + session.getLang());
            dialogFragment.setArguments(bundle);
            dialogFragment.show(getSupportFragmentManager(), "payment_conditions");

        });

        credit_card_dialog.show();

    }


    /**
     * Posts a top-up with new card details. On "OK" it schedules a balance reload, closes the form
     * and refreshes the transactions list if that fragment exists.
     */
    private void saveCreditCard(final String session_id, final double amount, final Card card){
        showProgress(getResources().getString(R.string.sending));

        String url = host + "wallet/credit_card";

        Log.e("URL", url);

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                try {

                    JSONObject jsonObject = new JSONObject(response);

                    Iterator<String> iter = jsonObject.keys();

                    Map<String, String> respuesta = new HashMap<String, String>();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        respuesta.put(key, jsonObject.getString(key));

                    }

                    String status = respuesta.get("status");

                    if(status.equals("OK")){

                        // The balance reload is delayed 2 seconds after the success reply rather
                        // than run immediately.
                        handler.postDelayed(loadAmount, 2000);

                        credit_card_dialog.dismiss();

                        // The transactions fragment may not exist, so it is only reloaded when
                        // set.
                        if(unomas.bizTransactionsFragment != null){
                            unomas.bizTransactionsFragment.reload();
                        }

                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.sended),
                                Toast.LENGTH_SHORT).show();

                    }else{

                        // Mensaje de Error
                        Toast.makeText(getApplicationContext(),
                                respuesta.get("error"),
                                Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show();
            }
        }) {
            // getParams is called by Volley when the request is built for sending, so the auth
            // token and card fields are read at that point. All values are posted as form fields.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("token", usuario.getAuthToken());

                params.put("tipo", "biz");
                params.put("biz", unomas.myBiz.getId());
                params.put("session_id", session_id);
                params.put("amount", String.valueOf(amount));
                params.put("holder_name", card.getHolderName());
                params.put("card_number", card.getNumber());
                params.put("year", String.valueOf(card.getExpiryYear()));
                params.put("month", String.valueOf(card.getExpiryMonth()));
                params.put("cvc", card.getCVC());
                params.put("type", card.getType());
                params.put("card_auth", card.getCard_auth());
                // An empty card_token tells this endpoint the card details are in this request.
                // payWithOldCreditCard sends a stored token to the same URL instead.
                params.put("card_token", "");

                return params;
            }
        };

        int socketTimeOut = 0;

        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeOut, 0, 0);

        stringRequest.setRetryPolicy(retryPolicy);

        requestQueue.add(stringRequest);
    }

    /**
     * Lists the stored cards. The positive button swaps this dialog for the new-card form. It
     * relies on tarjetas having been filled by listStoredCreditCards.
     */
    private void showCreditCards(){

        old_credit_card_dialog = new MaterialDialog.Builder(this)
                .title(R.string.select_credit_card)
                .customView(R.layout.content_credit_card_list, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .positiveText(this.getResources().getString(R.string.add))
                .onPositive(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        showCreditCardBox();
                    }
                })
                .build();

        ListView listView = (ListView) old_credit_card_dialog.findViewById(R.id.list_credit_cards);

        // The adapter gets the same list instance that removeCard edits, so notifyDataSetChanged
        // there shows the removal.
        creditCardAdapter = new CreditCardListAdapter(getApplicationContext(), tarjetas);

        listView.setAdapter(creditCardAdapter);

        old_credit_card_dialog.show();

    }

    /**
     * Confirmation form for paying with a stored card. It dismisses the card list first, so
     * old_credit_card_dialog must already have been built.
     */
    private void showConfirmPayment(TarjetaCredito t){

        old_credit_card_dialog.dismiss();

        credit_card_dialog = new MaterialDialog.Builder(this)
                .title(R.string.add_saldo)
                .customView(R.layout.content_credit_card4, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .positiveText(R.string.send)
                .onPositive(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        CheckBox agree = (CheckBox)dialog.findViewById(R.id.agree);

                        // Checks run in order: terms accepted, amount not empty, amount at least
                        // 10, password not empty.
                        if(agree.isChecked()) {

                            EditText password = (EditText) dialog.findViewById(R.id.password);
                            String pass = password.getText().toString().trim();

                            EditText amount = (EditText) dialog.findViewById(R.id.amount);
                            String amountText = amount.getText().toString().trim();
                            double cantidad = amountText.isEmpty() ? 0 : Double.parseDouble(amountText);

                            if (amount.getText().toString().trim().isEmpty()) {
                                amount.setError(getResources().getString(R.string.error_field_required));
                            } else {

                                if (cantidad < 10) {
                                    amount.setError(getResources().getString(R.string.error_min_10_usd));
                                } else {

                                    if (pass.isEmpty()) {
                                        password.setError(getResources().getString(R.string.error_field_required));
                                    } else {
                                        String session_id = com.paymentez.android.Paymentez.getSessionId(BizWalletActivity.this);
                                        payWithOldCreditCard(cantidad, session_id, pass, t);
                                    }
                                }
                            }
                        }else{
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.should_agree),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .build();

        View container = credit_card_dialog.findViewById(R.id.terms_and_conditions);
        container.setOnClickListener(click -> {

            TermsFragment dialogFragment = new TermsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("slug", "wallet_" + session.getLang());
            dialogFragment.setArguments(bundle);
            dialogFragment.show(getSupportFragmentManager(), "payment_conditions");

        });

        ImageView image = (ImageView)credit_card_dialog.findViewById(R.id.image);

        /**
         * Cargar marca de imagen
         */
        int logo = R.mipmap.card;
        // Two-letter brand codes choose the logo. Any other code keeps the generic card image.
        if(t.getType().equals("vi")){
            logo = R.mipmap.visa;
        } else if(t.getType().equals("ax")){
            logo = R.mipmap.amex;
        } else if(t.getType().equals("di")){
            logo = R.mipmap.diners;
        } else if(t.getType().equals("dc")){
            logo = R.mipmap.discover;
        }else if(t.getType().equals("mc")){
            logo = R.mipmap.mastercard;
        }

        Picasso.get().load(logo)
                .placeholder(R.drawable.baseline_credit_card_black_48)
                .error(R.drawable.baseline_credit_card_black_48)
                .into(image);

        TextView number = (TextView) credit_card_dialog.findViewById(R.id.number);
        // Shows the bin, a fixed mask, then the stored number part. For example bin "411111" and
        // number "1111" display as "411111XXXXXX1111".
        number.setText(t.getBin() + "XXXXXX" + t.getNumber());

        TextView card_holder = (TextView) credit_card_dialog.findViewById(R.id.card_holder);
        card_holder.setText(t.getHolderName());

        TextView expiring = (TextView) credit_card_dialog.findViewById(R.id.expiring);
        // The month is padded to two digits: "3" becomes "03" and "11" stays "11". A non-numeric
        // month throws here.
        String month = Integer.parseInt(t.getExpiryMonth()) > 9 ? t.getExpiryMonth() : "0" + t.getExpiryMonth();
        // Keeps the last two digits of a four-digit year: "2027" becomes "27". A year shorter than
        // two characters throws.
        String year = t.getExpiryYear().substring(2);
        expiring.setText(month + "/" + year);

        final EditText password = (EditText)credit_card_dialog.findViewById(R.id.password);

        ImageView show = (ImageView)credit_card_dialog.findViewById(R.id.show_pass);

        show.setOnClickListener(view -> {

            // Switches between masked and visible text by comparing against the shared masking
            // instance.
            if(password.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }else {
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

        });

        credit_card_dialog.show();
    }

    /**
     * Posts a top-up with a stored card token and the user's password to the same endpoint as
     * saveCreditCard. Success handling is the same as there.
     */
    private void payWithOldCreditCard(final double amount, final String session_id, final String password, final TarjetaCredito t){
        showProgress(getResources().getString(R.string.sending));

        String url = host + "wallet/credit_card";

        Log.e("URL", url);

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                try {

                    JSONObject jsonObject = new JSONObject(response);

                    Iterator<String> iter = jsonObject.keys();

                    Map<String, String> respuesta = new HashMap<String, String>();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        respuesta.put(key, jsonObject.getString(key));

                    }

                    String status = respuesta.get("status");

                    if(status.equals("OK")){

                        handler.postDelayed(loadAmount, 2000);

                        credit_card_dialog.dismiss();

                        if(unomas.bizTransactionsFragment != null){
                            unomas.bizTransactionsFragment.reload();
                        }

                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.sended),
                                Toast.LENGTH_SHORT).show();

                    }else{

                        // Mensaje de Error
                        Toast.makeText(getApplicationContext(),
                                respuesta.get("error"),
                                Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("token", usuario.getAuthToken());


                params.put("tipo", "biz");
                params.put("biz", unomas.myBiz.getId());
                params.put("session_id", session_id);
                params.put("card_token", t.getToken());
                params.put("password", password);
                params.put("amount", String.valueOf(amount));

                return params;
            }
        };

        int socketTimeOut = 0;

        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeOut, 0, 0);

        stringRequest.setRetryPolicy(retryPolicy);

        requestQueue.add(stringRequest);

    }

    /**
     * Asks for confirmation before removing a card. The removal itself only runs from the positive
     * button.
     */
    private void showConfirmRemoveCardBox(final TarjetaCredito t){
        new MaterialDialog.Builder(this)
                .title(R.string.delete_credit_card)
                .content(R.string.confirm_remove_card)
                .positiveText(R.string.delete)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        removeCard(t);
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Deletes a stored card on the server. On "OK" the card is removed from the shared list and
     * the open list dialog refreshes.
     */
    private void removeCard(final TarjetaCredito t){
        showProgress(getResources().getString(R.string.deleting));

        String url = host + "credit_cards/destroy";

        Log.e("URL", url);

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                try {

                    JSONObject jsonObject = new JSONObject(response);

                    Iterator<String> iter = jsonObject.keys();

                    Map<String, String> respuesta = new HashMap<String, String>();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        respuesta.put(key, jsonObject.getString(key));

                    }

                    String status = respuesta.get("status");

                    if(status.equals("OK")){

                        // The local list is only changed after the server confirms, so a failed
                        // delete leaves the card shown.
                        tarjetas.remove(t);
                        creditCardAdapter.notifyDataSetChanged();

                    }else{

                        // Mensaje de Error
                        Toast.makeText(getApplicationContext(),
                                respuesta.get("error"),
                                Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas_biz_id);
                params.put("card_token", t.getToken());

                return params;
            }
        };

        int socketTimeOut = 0;

        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeOut, 0, 0);

        stringRequest.setRetryPolicy(retryPolicy);

        requestQueue.add(stringRequest);
    }

    /**
     * Opens the payment form only while _biz_id is empty. Its first call sets _biz_id, and nothing
     * shown here clears it, so later calls do nothing.
     */
    private void showPaymentBox(final Business business){

        if(_biz_id.equals("")) {

            _biz_id = business.getId();

            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.make_payment)
                    .customView(R.layout.content_payment, true)
                    .positiveText(R.string.send)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            EditText amount = (EditText) dialog.findViewById(R.id.cantidad);
                            // The amount is parsed with no empty check, so an empty or non-numeric
                            // field throws here.
                            double cantidad = Double.parseDouble(amount.getText().toString().trim());
                            // A payment must not exceed the loaded balance. An amount equal to the
                            // balance is allowed.
                            if (saldo >= cantidad) {

                                confirmBizTransaction(business, cantidad);

                                // The amount dialog closes only after the password dialog has been
                                // built and shown.
                                dialog.dismiss();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.no_fund_to_send),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .negativeText(R.string.close)
                    .build();

            ImageView logo = (ImageView) dialog.findViewById(R.id.logo);
            TextView name = (TextView) dialog.findViewById(R.id.name);
            TextView ruc = (TextView) dialog.findViewById(R.id.ruc);

            Picasso.get().load(s3 + "/companies/" + business.getLogo())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(logo);

            name.setText(business.getName());
            ruc.setText(business.getRuc());

            dialog.show();
        }
    }

    /**
     * Asks for the password before sending money to a business. It cannot be cancelled by tapping
     * outside or pressing back, only through its buttons, and stays open while the password is
     * empty.
     */
    private void confirmBizTransaction(final Business b, final double monto){

        confirmTransactionDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.confirm_transaction_by) + " $ " + monto + " USD")
                .customView(R.layout.content_password, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.confirm)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        EditText password = (EditText)dialog.findViewById(R.id.password);

                        if(!password.getText().toString().trim().isEmpty()) {
                            sendMoney2Biz(b, monto, password.getText().toString().trim());
                        }else{
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.input_password),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();

        final EditText editText = (EditText) confirmTransactionDialog.findViewById(R.id.password);

        ImageView show = (ImageView)confirmTransactionDialog.findViewById(R.id.show_pass);

        show.setOnClickListener(view -> {

            if(editText.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }else {
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

        });

        confirmTransactionDialog.show();

    }

    /**
     * Same flow as showPaymentBox but for a user recipient. It shares the _biz_id guard, so it
     * also opens only once while _biz_id is empty.
     */
    private void showUserPaymentBox(final User user){

        if(_biz_id.equals("")) {

            _biz_id = user.getId();

            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.make_payment)
                    .customView(R.layout.content_payment, true)
                    .positiveText(R.string.send)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            EditText amount = (EditText) dialog.findViewById(R.id.cantidad);
                            double cantidad = Double.parseDouble(amount.getText().toString().trim());
                            if (saldo >= cantidad) {
                                confirmUserTransaction(user, cantidad, "user");
                                dialog.dismiss();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.no_fund_to_send),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .negativeText(R.string.close)
                    .build();

            ImageView logo = (ImageView) dialog.findViewById(R.id.logo);
            TextView name = (TextView) dialog.findViewById(R.id.name);
            TextView ruc = (TextView) dialog.findViewById(R.id.ruc);

            // The avatar path is built from the storage base URL plus "/avatars/". Business logos
            // use "/companies/" instead.
            Picasso.get().load(s3 + "/avatars/" + user.getProfile().getAvatar())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(logo);

            name.setText(user.getFullname());
            // The field named ruc shows the user's email here, since users have no business id to
            // show.
            ruc.setText(user.getEmail());

            dialog.show();

        }

    }

}
