package ec.unomas.app.biz.wallet;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.BraintreeError;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreePaymentResultListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.BraintreePaymentResult;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.AddVoucherFragment;
import ec.unomas.app.models.BankAccount;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class BizWalletActivity extends AppCompatActivity {

    private UNOMAS unomas;
    private String host;
    private String url;
    private FragmentManager fm;
    private ProgressDialog progressDialog;
    private BraintreeFragment mBraintreeFragment;
    private PaymentMethodNonceCreatedListener paymentMethodNonceCreatedListener = null;
    private BraintreePaymentResultListener braintreePaymentResultListener = null;
    private BraintreeCancelListener braintreeCancelListener = null;
    private BraintreeErrorListener braintreeErrorListener = null;
    private Double saldo = 0.0;
    private List<Employee> employees = new ArrayList<>();
    private List<Employee> employees_bkp = new ArrayList<>();
    private MaterialDialog friends_dialog;
    private MaterialDialog confirmTransactionDialog;
    private MaterialDialog walletTransferDialog;
    private MaterialDialog etheremTransferDialog;
    private MaterialDialog tronTransferDialog;
    private Handler handler;
    private EmployeesListAdapter employeesAdapter;
    private User usuario = new User();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            employeesAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Each call starts a new one-time PayPal payment and then registers its listeners on the
     * shared fragment. The nonce listener captures this call's amount, so the charge uses the same
     * value that was requested.
     */
    private void setupBraintreeAndStartExpressCheckout(final double amount) {
        // PayPal receives the amount as text built by String.valueOf, so 12.5 is sent as "12.5"
        // and 10 is sent as "10.0". The currency is always USD, and the intent only authorizes the
        // payment.
        PayPalRequest request = new PayPalRequest(String.valueOf(amount))
                .currencyCode("USD")
                .intent(PayPalRequest.INTENT_AUTHORIZE);

        PayPal.requestOneTimePayment(mBraintreeFragment, request);

        paymentMethodNonceCreatedListener = paymentMethodNonce -> {
            String nonce = paymentMethodNonce.getNonce();
            String email = "";
            String first_name = "";
            String last_name = "";

            if (paymentMethodNonce instanceof PayPalAccountNonce) {
                PayPalAccountNonce payPalAccountNonce = (PayPalAccountNonce) paymentMethodNonce;

                email = payPalAccountNonce.getEmail();
                first_name = payPalAccountNonce.getFirstName();
                last_name = payPalAccountNonce.getLastName();

            }

            // A nonce that is not a PayPal account nonce is still charged, with empty email and
            // names.
            chargePayPal(amount, nonce, email, first_name, last_name);
        };

        braintreePaymentResultListener = new BraintreePaymentResultListener() {
            @Override
            public void onBraintreePaymentResult(BraintreePaymentResult braintreePaymentResult) {
                // This listener only logs the result class; it changes no state.
                Log.e(getClass().getSimpleName(), "Braintree Payment Result received: " + braintreePaymentResult.getClass().getSimpleName());
            }
        };

        braintreeCancelListener = braintreeRequestCodes -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.transaction_canceled), Toast.LENGTH_SHORT).show();

        braintreeErrorListener = error -> {
            if (error instanceof ErrorWithResponse) {
                ErrorWithResponse errorWithResponse = (ErrorWithResponse) error;
                // Only a credit card expiration month error reaches the user. Every other
                // Braintree error is dropped here without a message.
                BraintreeError cardErrors = errorWithResponse.errorFor("creditCard");
                if (cardErrors != null) {
                    // There is an issue with the credit card.
                    BraintreeError expirationMonthError = cardErrors.errorFor("expirationMonth");
                    if (expirationMonthError != null) {
                        setErrorMessage(expirationMonthError.getMessage());
                    }
                }
            }
        };

        // The four listeners are added only after requestOneTimePayment has been called, and
        // callbacks arrive through mBraintreeFragment.
        mBraintreeFragment.addListener(paymentMethodNonceCreatedListener);
        mBraintreeFragment.addListener(braintreePaymentResultListener);
        mBraintreeFragment.addListener(braintreeCancelListener);
        mBraintreeFragment.addListener(braintreeErrorListener);
    }

    /**
     * Both buttons close the dialog first, then open the picker with mode 1 for the camera or 0
     * for the gallery. Either way, the chosen image goes to addVoucher for the same bank account.
     */
    public void showAddFotoDialog(final BankAccount bankAccount) {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.upload_voucher_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        View v = dialog.getCustomView();

        ImageButton camera = (ImageButton) v.findViewById(R.id.camera);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                new PickerBuilder(BizWalletActivity.this, 1)
                        .setOnImageReceivedListener(imageUri -> {
                            addVoucher(imageUri, bankAccount);
                        })
                        .setImageName("bank_accounts")
                        .setImageFolderName("unomas")
                        .setCropScreenColor(Color.BLUE)
                        .start();
            }
        });

        ImageButton from_gallery = (ImageButton) v.findViewById(R.id.gallery);
        from_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                new PickerBuilder(BizWalletActivity.this, 0)
                        .setOnImageReceivedListener(imageUri -> {
                            addVoucher(imageUri, bankAccount);
                        })
                        .setImageName("bank_accounts")
                        .setImageFolderName("unomas")
                        .setCropScreenColor(Color.BLUE)
                        .start();
            }
        });

        dialog.show();
    }

    /**
     * Only the file path of the image URI is passed on. AddVoucherFragment later reads it as a
     * local file path, together with the bank id and the caller name.
     */
    private void addVoucher(Uri imageUri, BankAccount bankAccount) {
        AddVoucherFragment addVoucherFragment = new AddVoucherFragment();
        Bundle data = new Bundle();
        data.putString("source", "BizWalletActivity");
        data.putString("path", imageUri.getPath());
        data.putString("bank_id", bankAccount.getId());
        addVoucherFragment.setArguments(data);
        addVoucherFragment.show(fm, "add_voucher");
    }

    /**
     * This sends the voucher photo for the current business. The progress dialog is shown first
     * and is dismissed on both success and error.
     */
    public void uploadBaucher(final String path, final String nro, final String bank_id) {
        showProgress(getResources().getString(R.string.enviando_baucher));
        String url = host + "uploads/voucher";
        // A new request queue is created on every call.
        RequestQueue queue = Volley.newRequestQueue(this); // this = context
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject data = new JSONObject(response);
                Iterator<String> i = data.keys();
                // Every JSON value is turned into a string with getString. The response must
                // contain "status", and on failure it must contain "error" for the toast text.
                Map params = new HashMap();
                while (i.hasNext()) {
                    String key = i.next();
                    params.put(key, data.getString(key));
                }

                String status = (String) params.get("status");

                if (status.equals("OK")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.baucher_enviado), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), (CharSequence) params.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                File photoFile = new File(path);
                try {
                    // The photo is scaled in place. If scaling fails, the stack trace is printed
                    // and the unscaled file is still encoded and sent.
                    Utils.saveScaledPhotoToFile(photoFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Uri fileUri = Uri.fromFile(photoFile);
                params.put("token", usuario.getAuthToken());
                params.put("banco_id", bank_id);
                params.put("type", "biz");
                params.put("biz_id", unomas.myBiz.getId());
                // The image is sent in the form body as an encoded string, next to its file name,
                // not as a multipart file.
                params.put("image", Utils.getStringImage(fileUri));
                params.put("filename", photoFile.getName());
                params.put("nro", nro);
                params.put("motivo", "VIRTUALIZAR");

                return params;
            }

        };
        // A timeout of 0 with 0 retries means Volley sends the request exactly once. The zero
        // timeout is handed to the HTTP connection, where 0 means no timeout, so a large upload is
        // not cut off or sent a second time.
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F));

        queue.add(request);
    }

    /*Envia dinero a otros Empleados de la empresa*/
    private void showEmployeeSelectorBox() {
        // The selector opens only when the balance is above zero. With a zero or negative balance,
        // only a toast is shown.
        if (saldo > 0) {
            friends_dialog = new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.send_money_to))
                    .customView(R.layout.content_friends, true)
                    .negativeText(R.string.close)
                    .build();

            EditText nombre = (EditText) friends_dialog.findViewById(R.id.name);
            nombre.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
                    filterEmployees(String.valueOf(sequence));
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            // The visible list is rebuilt from employees_bkp each time the dialog opens, which
            // drops any filter left over from the last time.
            employees.clear();
            employees.addAll(employees_bkp);
            View v = friends_dialog.findViewById(R.id.list_friends);
            ListView list = (ListView) v;
            // The adapter shares the employees list object, so filterEmployees only has to change
            // that list and then notify the adapter.
            employeesAdapter = new EmployeesListAdapter(this, employees);
            list.setAdapter(employeesAdapter);

            friends_dialog.show();
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_fund_to_send), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Filtering always starts again from employees_bkp. An empty query restores the full list.
     */
    public void filterEmployees(String s) {
        s = s.toLowerCase();
        employees.clear();
        if (s.length() == 0) {
            employees.addAll(employees_bkp);
            // The list content changes right away, but the adapter is notified through the handler
            // 100 ms later, on the thread that owns the handler.
            handler.postDelayed(runnable, 100);
        } else {
            for (int i = 0; i < employees_bkp.size(); i++) {
                // This is a case-insensitive substring match on the full name. For example, "ana"
                // matches "Mariana". Every employee needs a user with a full name.
                if (employees_bkp.get(i).getUser().getFullname().toLowerCase().contains(s.toLowerCase())) {
                    employees.add(employees_bkp.get(i));
                }
            }
            handler.postDelayed(runnable, 100);
        }
    }

    public void showAmountBox(final Employee employee) {
        new MaterialDialog.Builder(this)
                .title(R.string.cantidad)
                .content(R.string.input_amount_to_send)
                .autoDismiss(false)
                .positiveText(R.string.send)
                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .input(R.string.cantidad, R.string.empty, (dialog, input) -> {
                    // With autoDismiss off, blank input leaves the dialog open and does nothing.
                    if (input.toString().trim().isEmpty()) {
                        return;
                    }
                    // The number keyboard limits the characters, but text like "." can still reach
                    // parseDouble. An amount equal to the balance is allowed.
                    double amount = Double.parseDouble(input.toString());
                    if (saldo >= amount) {
                        // The amount is passed on as the typed text, so the confirm title and the
                        // later send use exactly what the user entered, for example "$ 12.50 USD".
                        confirmTransaction(employee, input.toString());
                        dialog.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.insufficient_funds), Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    private void confirmTransaction(Employee employee, String amount) {
        // The dialog cannot be cancelled from outside and is not dismissed automatically. It stays
        // open until Cancel is pressed, and it also stays open after sendMoney is called.
        confirmTransactionDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.confirm_transaction_by) + " $ " + amount + " USD")
                .customView(R.layout.content_password, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.confirm)
                .onPositive((dialog, which) -> {
                    EditText passw = (EditText) dialog.findViewById(R.id.password);
                    // The password is trimmed before the empty check and again before it is sent.
                    if (!passw.getText().toString().trim().isEmpty()) {
                        sendMoney(employee, amount, passw.getText().toString().trim());
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .build();

        View v = confirmTransactionDialog.findViewById(R.id.password);
        final EditText passw = (EditText) v;

        ImageView show_pass = (ImageView) confirmTransactionDialog.findViewById(R.id.show_pass);
        show_pass.setOnClickListener(view -> {
            // Tapping the eye icon toggles the field between masked text and plain text, depending
            // on which transformation it currently has.
            if (passw.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                passw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passw.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        confirmTransactionDialog.show();
    }

    /*
    PROTOCOLOS DE TRANSFERENCIA DE FONDOS A OTROS USUARIOS Y DE RETIRO A BILLETERAS CRYPTO
    */
    private void loadBtcVal() {
        // The server reply supplies the BTC price in USD, read from "usd". The transfer box opens
        // only after a status of "OK".
        String url = host + "wallet/btc";
        Log.e("URL", url);
        RequestQueue queue = Volley.newRequestQueue(this); // this = context
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject data = new JSONObject(response);
                Iterator<String> i = data.keys();
                Map params = new HashMap();
                while (i.hasNext()) {
                    String key = i.next();
                    params.put(key, data.getString(key));
                }

                String status = (String) params.get("status");

                if (status.equals("OK")) {
                    // "usd" must be a numeric string. The price becomes the divisor in every USD
                    // to BTC conversion in the transfer box.
                    double btcUsd = Double.parseDouble((String) params.get("usd"));
                    showBitcoinTransferBox(btcUsd);
                } else {
                    Toast.makeText(getApplicationContext(), (CharSequence) params.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }

        };
        // As with the voucher upload, this request is sent once, with no retry and no timeout
        // limit.
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F));

        queue.add(request);
    }

    private void showBitcoinTransferBox(final double btcUsd) {
        // The dialog has to be closed with its Close button, because it cannot be cancelled and
        // does not dismiss itself.
        walletTransferDialog = new MaterialDialog.Builder(this)
                .title(R.string.transfer_bitcoin)
                .customView(R.layout.content_wallet_transfer, true)
                .autoDismiss(false)
                .cancelable(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> {
                    EditText btc_addres = (EditText) dialog.findViewById(R.id.bitcoin_address);
                    EditText amount = (EditText) dialog.findViewById(R.id.amount);
                    EditText fee = (EditText) dialog.findViewById(R.id.fee);
                    EditText password = (EditText) dialog.findViewById(R.id.password);
                    TextView moneda = (TextView) dialog.findViewById(R.id.moneda);
                    TextView moneda2 = (TextView) dialog.findViewById(R.id.moneda2);
                    String btcAddress = btc_addres.getText().toString();
                    String pass = password.getText().toString();
                    String money1 = moneda.getText().toString();
                    String money2 = moneda2.getText().toString();

                    // The fields are checked in a fixed order, and only the first empty one gets
                    // an error.
                    if (btcAddress.isEmpty()) {
                        btc_addres.setError(getString(R.string.error_field_required));
                    } else if (amount.getText().toString().isEmpty()) {
                        amount.setError(getString(R.string.error_field_required));
                    } else if (fee.getText().toString().isEmpty()) {
                        fee.setError(getString(R.string.error_field_required));
                    } else if (pass.isEmpty()) {
                        password.setError(getString(R.string.error_field_required));
                    } else {
                        // The amount and fee are parsed as they stand in the fields, in whatever
                        // unit their labels show. Those labels are sent along as money1 and
                        // money2.
                        Double amount2 = Double.parseDouble(amount.getText().toString());
                        Double fee2 = Double.parseDouble(fee.getText().toString());
                        /*Antes de enviar el retiro a la billetera verifica el formato de la dirección*/
                        if (Utils.isValidBitcoinAddress(btcAddress)
                                || btcAddress.length() == 44 || btcAddress.length() == 42
                        ) {
                            /*Verificamos que exista saldo suficiente para retirar*/
                            if (saldo >= amount2) {
                                sendTransfer2Wallet(btcAddress, amount2, fee2, pass, money1, money2);
                            } else {
                                amount.setError(getString(R.string.no_fund_to_send));
                            }
                        } else {
                            btc_addres.setError(getString(R.string.invalid_bitcoin_address));
                        }
                    }
                })
                .build();
        // Tapping the unit label converts the current amount between USD and BTC at the loaded
        // price, and flips the label. An empty field is left as it is.
        View v = walletTransferDialog.findViewById(R.id.amount);
        final EditText amount = (EditText) v;
        final TextView moneda = (TextView) walletTransferDialog.findViewById(R.id.moneda);
        moneda.setOnClickListener(view -> {
            if (!amount.getText().toString().isEmpty()) {
                if (moneda.getText().equals("USD")) {
                    moneda.setText("BTC");
                    // For example, 100 USD at a price of 50000 gives 0.002 BTC. BTC is shown with
                    // up to 8 decimals, and USD with up to 2.
                    double btcAmount = Double.parseDouble(amount.getText().toString()) / btcUsd;
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    // The decimal separator is forced to '.', whatever the device locale, so that
                    // parseDouble can read the text back on the next toggle or when sending.
                    symbols.setDecimalSeparator('.');
                    String valorEnBtc = new DecimalFormat("###.########", symbols).format(btcAmount);
                    amount.setText(valorEnBtc);
                } else {
                    moneda.setText("USD");
                    // For example, 0.002 BTC at 50000 gives "100" USD. Converting back and forth
                    // can round values, because of the 8-decimal and 2-decimal formats.
                    double usdAmount = Double.parseDouble(amount.getText().toString()) * btcUsd;
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator('.');
                    String valorEnUsd = new DecimalFormat("#########.##", symbols).format(usdAmount);
                    amount.setText(valorEnUsd);
                }
            }
        });

        v = walletTransferDialog.findViewById(R.id.fee);
        final EditText fee = (EditText) v;
        final TextView moneda2 = (TextView) walletTransferDialog.findViewById(R.id.moneda2);
        // The fee field converts with the same rules and the same price as the amount, but through
        // its own label.
        moneda2.setOnClickListener(view -> {
            if (!fee.getText().toString().isEmpty()) {
                if (moneda2.getText().equals("USD")) {
                    moneda2.setText("BTC");
                    double fee_btc = Double.parseDouble(fee.getText().toString()) / btcUsd;
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator('.');
                    String fee_amount = new DecimalFormat("###.########", symbols).format(fee_btc);
                    fee.setText(fee_amount);
                } else {
                    moneda2.setText("USD");
                    double fee_usd = Double.parseDouble(fee.getText().toString()) * btcUsd;
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator('.');
                    String fee_amount = new DecimalFormat("#########.##", symbols).format(fee_usd);
                    fee.setText(fee_amount);
                }
            }
        });

        v = walletTransferDialog.findViewById(R.id.password);
        final EditText passw = (EditText) v;

        ImageView show_pass = (ImageView) walletTransferDialog.findViewById(R.id.show_pass);
        show_pass.setOnClickListener(view -> {
            if (passw.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                passw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passw.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        walletTransferDialog.show();
    }

    /*RETIRO DE FONDOS A BILLETERA EN ETHEREUM*/
    private void showEthereumTransferBox() {
        // The address, amount and password are checked in that order, and only the first empty
        // field is flagged.
        etheremTransferDialog = new MaterialDialog.Builder(this)
                .title(R.string.transfer_ethereum)
                .customView(R.layout.content_ethereum_transfer, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> {
                    EditText eth_addres = (EditText) dialog.findViewById(R.id.ethereum_address);
                    EditText amount = (EditText) dialog.findViewById(R.id.amount);
                    EditText password = (EditText) dialog.findViewById(R.id.password);
                    String ethAddress = eth_addres.getText().toString();
                    String pass = password.getText().toString();

                    if (ethAddress.isEmpty()) {
                        eth_addres.setError(getString(R.string.error_field_required));
                    } else if (amount.getText().toString().isEmpty()) {
                        amount.setError(getString(R.string.error_field_required));
                    } else if (pass.isEmpty()) {
                        password.setError(getString(R.string.error_field_required));
                    } else {
                        Double amount2 = Double.parseDouble(amount.getText().toString());
                        /*Antes de enviar el retiro a la billetera verifica la longitud de la dirección*/
                        if (ethAddress.length() == 42) {
                            /*Verificamos que exista saldo suficiente para retirar*/
                            if (saldo >= amount2) {
                                sendEthereum2Wallet(ethAddress, amount2, pass);
                            } else {
                                amount.setError(getString(R.string.no_fund_to_send));
                            }
                        } else {
                            eth_addres.setError(getString(R.string.invalid_ethereum_address));
                        }
                    }
                })
                .build();

        View v = etheremTransferDialog.findViewById(R.id.password);
        final EditText passw = (EditText) v;

        ImageView show_pass = (ImageView) etheremTransferDialog.findViewById(R.id.show_pass);
        show_pass.setOnClickListener(view -> {
            if (passw.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                passw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passw.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        etheremTransferDialog.show();
    }

    /*RETIRO DE FONDOS A BILLETERA EN TRON*/
    private void showTronTransferBox() {
        // This box follows the same steps as the Ethereum box.
        tronTransferDialog = new MaterialDialog.Builder(this)
                .title(R.string.transfer_tron)
                .customView(R.layout.content_tron_transfer, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> {
                    EditText tron_addres = (EditText) dialog.findViewById(R.id.tron_address);
                    EditText amount = (EditText) dialog.findViewById(R.id.amount);
                    EditText password = (EditText) dialog.findViewById(R.id.password);
                    String tronAddress = tron_addres.getText().toString();
                    String pass = password.getText().toString();

                    // The Tron address is only checked for being non-empty. Its format and length
                    // are not checked here.
                    if (tronAddress.isEmpty()) {
                        tron_addres.setError(getString(R.string.error_field_required));
                    } else if (amount.getText().toString().isEmpty()) {
                        amount.setError(getString(R.string.error_field_required));
                    } else if (pass.isEmpty()) {
                        password.setError(getString(R.string.error_field_required));
                    } else {
                        Double amount2 = Double.parseDouble(amount.getText().toString());
                        /*Verificamos que exista saldo suficiente para retirar*/
                        if (saldo >= amount2) {
                            sendTron2Wallet(tronAddress, amount2, pass);
                        } else {
                            amount.setError(getString(R.string.no_fund_to_send));
                        }
                    }
                })
                .build();

        View v = tronTransferDialog.findViewById(R.id.password);
        final EditText passw = (EditText) v;

        ImageView show_pass = (ImageView) tronTransferDialog.findViewById(R.id.show_pass);
        show_pass.setOnClickListener(view -> {
            if (passw.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                passw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passw.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        tronTransferDialog.show();
    }
}
