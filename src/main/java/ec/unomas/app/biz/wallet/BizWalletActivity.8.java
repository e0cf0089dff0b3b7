package ec.unomas.app.biz.wallet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;
import androidx.appcompat.app.AppCompatActivity;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.zxing.WriterException;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.BankAccount;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.TarjetaCredito;
import ec.unomas.app.models.User;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BizWalletActivity extends AppCompatActivity {

    private UNOMAS unomas;
    private String host;
    private String s3;
    /**
     * This balance is the limit checked before a user transfer is confirmed.
     */
    private Double saldo = 0.00;
    private MaterialDialog friends_dialog;
    private MaterialDialog transfer2BankDialog;
    /**
     * This holds the last successfully loaded employee list and is replaced by LoadEmployeesTask
     * on success.
     */
    private List<Employee> employees_bkp = new ArrayList<>();
    private User usuario = new User();

    /**
     * This shows the business hash as a QR code and as text, with a button that copies the hash to
     * the clipboard.
     */
    private void showQRWalletBox() {
        final MaterialDialog qr_dialog = new MaterialDialog.Builder(BizWalletActivity.this)
                .title(R.string.recibir)
                .customView(R.layout.content_qr_code, true)
                .negativeText(R.string.close)
                .positiveText(R.string.copy)
                .onPositive((dialog, which) -> {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("Wallet", unomas.myBiz.getHash()));
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
                })
                .build();
        TextView hash = (TextView) qr_dialog.findViewById(R.id.hash);
        hash.setText(unomas.myBiz.getHash());
        ImageView qrImage = (ImageView) qr_dialog.findViewById(R.id.qr_code);
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // QR code takes three quarters of the smaller screen dimension
        int width = point.x,  height = point.y,  smallerDimension = width < height ? width : height,  size = smallerDimension * 3/4;
        // The QR code and the copy action both use the business hash, so the scanned and the
        // pasted value are the same.
        QRGEncoder qrgEncoder = new QRGEncoder(unomas.myBiz.getHash(), null, "TEXT_TYPE", size);
        try {
            Bitmap bitmap = qrgEncoder.encodeAsBitmap();
            qrImage.setImageBitmap(bitmap);
        } catch (WriterException e) {
            Log.v("WriterException", e.toString());
        }
        qr_dialog.show();
    }
    /**
     * This asks for an amount to send to the beneficiary, whose avatar, name and phone are shown
     * in the dialog.
     */
    private void showTransfer2UserBox(User beneficiary) {
        final MaterialDialog amount_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.amount_to_transfer))
                .customView(R.layout.content_transfer_to_user, true)
                .autoDismiss(false)
                .autoDismiss(false)
                .positiveText(R.string.transfer)
                .onPositive((dialog, which) -> {
                    String cantidad_str = ((EditText) dialog.findViewById(R.id.cantidad)).getText().toString().trim();
                    double cantidad = Double.parseDouble(cantidad_str);
                    // The transfer goes ahead only when the current balance covers the amount. An
                    // amount equal to the balance is accepted.
                    if (saldo >= cantidad){
                        // The dialog closes only after the transaction step has started, and only
                        // on this path.
                        confirmUserTransaction(beneficiary, cantidad, "customer");
                        dialog.dismiss();
                    }else {
                        Toast.makeText(BizWalletActivity.this.getApplicationContext(), BizWalletActivity.this.getResources().getString(R.string.no_fund_to_send), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();
        ImageView avatar = (ImageView) amount_dialog.findViewById(R.id.avatar);
        TextView name = (TextView) amount_dialog.findViewById(R.id.name);
        TextView phone = (TextView) amount_dialog.findViewById(R.id.phone);

        // A stored avatar takes precedence. Without one, the default image is picked by gender,
        // and any value other than "m" gets the female image.
        if(!beneficiary.getProfile().getAvatar().equals("")){
            Picasso.get().load(s3 + "/avatars/" + beneficiary.getProfile().getAvatar()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(avatar);
        }else if(beneficiary.getProfile().getGender().equals("m")){
            Picasso.get().load(R.mipmap.avatar_male).into(avatar);
        }else{
            Picasso.get().load(R.mipmap.avatar_female).into(avatar);
        }

        name.setText(beneficiary.getFullname());
        phone.setText(beneficiary.getProfile().getPhone());
        amount_dialog.show();
    }

    /**
     * This task fetches the business's employees off the main thread. On success it stores them in
     * employees_bkp, and otherwise it shows a toast with the error.
     */
    private class LoadEmployeesTask extends AsyncTask<Void, Void, Boolean> {
        private List<Employee> empleados = new ArrayList<>();
        private String error = "";

        LoadEmployeesTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The request runs only while no error has been recorded.
            if (error.equals("")) {
                try {
                    JSONObject uploadObject = new JSONObject();
                    HttpClient httpClient = HttpClientBuilder.create().build();
                    String url = host + "business/" + unomas.myBiz.getId() + "/employees";
                    Log.e("URL", url);
                    HttpPost request = new HttpPost(url);
                    uploadObject.put("token", usuario.getAuthToken());
                    uploadObject.put("module", "all");
                    StringEntity entity = new StringEntity(uploadObject.toString(), "UTF-8");
                    request.setEntity(entity);
                    request.setHeader("Accept", "application/json");
                    request.setHeader("Content-type", "application/json");
                    HttpResponse response = httpClient.execute(request);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String resultado = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObject = new JSONObject(resultado);
                        // Every top-level field is copied into a string map. Nested objects and
                        // arrays become their JSON text, which is why "employees" is parsed again
                        // below.
                        Iterator iterator = jsonObject.keys();
                        Map<String, String> mapResp = new HashMap<>();
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            String value = jsonObject.getString(key);
                            mapResp.put(key, value);
                        }
                        String status = mapResp.get("status");
                        if (status.equals("OK")) {
                            // The employee list arrives as a string from the map and is turned
                            // back into a JSON array here.
                            JSONArray allJsonArray = new JSONArray(mapResp.get("employees"));
                            for (int i = 0; i < allJsonArray.length(); i++) {
                                JSONObject empleadojson = allJsonArray.getJSONObject(i);
                                iterator = empleadojson.keys();
                                // Each employee's fields are flattened to strings the same way, so
                                // ids and other values reach the models as text.
                                Map<String, String> mapEmp = new HashMap<>();
                                while (iterator.hasNext()) {
                                    String key = (String) iterator.next();
                                    String value = empleadojson.getString(key);
                                    mapEmp.put(key, value);
                                }
                                Employee empleado = new Employee();
                                User user = new User();
                                user.setId(mapEmp.get("user_id"));
                                user.setFirstName(mapEmp.get("first_name"));
                                user.setLastName(mapEmp.get("last_name"));
                                Profile profile = new Profile();
                                profile.setAvatar(mapEmp.get("avatar"));
                                user.setProfile(profile);
                                empleado.setUser(user);
                                empleado.setCargo(mapEmp.get("cargo"));
                                empleado.setPhoto(mapEmp.get("photo"));
                                empleados.add(empleado);
                            }
                            // The list is complete only when every element parsed. A JSONException
                            // part way through drops the whole result and reports a connection
                            // error.
                            return true;
                        } else {
                            // When the status is not OK, the server's own error text is shown to
                            // the user instead of the generic connection message.
                            error = mapResp.get("error");
                            return false;
                        }
                    } else {
                        // A response other than 200 sets the error and falls through to the final
                        // return false.
                        error = getResources().getString(R.string.error_conexion);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    error = getResources().getString(R.string.error_conexion);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    error = getResources().getString(R.string.error_conexion);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = getResources().getString(R.string.error_conexion);
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = getResources().getString(R.string.error_conexion);
                }
            }
            return false;
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                // The loaded list replaces the previous backup list in full, and only on success.
                // A failure keeps the old list and shows a toast.
                BizWalletActivity.this.employees_bkp = empleados;
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * This adapter lists saved credit cards. A tap starts a payment with the card, and a long
     * press offers to remove it.
     */
    private class CreditCardListAdapter extends BaseAdapter {
        private ArrayList<TarjetaCredito> listData;
        private LayoutInflater layoutInflater;

        private CreditCardListAdapter(Context context, ArrayList<TarjetaCredito> tarjetasc) {
            listData = tarjetasc;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_credit_cards, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.number = (TextView) convertView.findViewById(R.id.number);
                holder.hard_holder = (TextView) convertView.findViewById(R.id.card_holder);
                holder.expiring = (TextView) convertView.findViewById(R.id.expiring);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The holder is rebound to the current row on every call, so a recycled view's click
            // and long-click listeners always act on the card now shown, not on the card the view
            // was first inflated for.
            holder.card = listData.get(position);
            // The generic card image is used for any type code not matched below.
            int card_img = R.mipmap.card;
            if (listData.get(position).getType().equals("vi")) {
                card_img = R.mipmap.visa;
            } else if (listData.get(position).getType().equals("ax")) {
                card_img = R.mipmap.amex;
            } else if (listData.get(position).getType().equals("di")) {
                card_img = R.mipmap.diners;
            } else if (listData.get(position).getType().equals("dc")) {
                card_img = R.mipmap.discover;
            } else if (listData.get(position).getType().equals("mc")) {
                card_img = R.mipmap.mastercard;
            }
            Picasso.get().load(card_img).placeholder(R.drawable.baseline_credit_card_black_48).error(R.drawable.baseline_credit_card_black_48).into(holder.image);
            // Only the BIN and the stored trailing digits are shown. The middle of the card number
            // is masked with a fixed "XXXXXX".
            holder.number.setText(listData.get(position).getBin() + "XXXXXX" + listData.get(position).getNumber());
            holder.hard_holder.setText(listData.get(position).getHolderName());
            // Months below 10 get a leading zero. For example, "7" becomes "07" and "11" stays
            // "11".
            String month = Integer.parseInt(listData.get(position).getExpiryMonth()) > 9 ? listData.get(position).getExpiryMonth() : "0" + listData.get(position).getExpiryMonth();
            // Only the last two digits of the year are kept. For example, "2027" becomes "27".
            String year = listData.get(position).getExpiryYear().substring(2);
            holder.expiring.setText(month + "/" + year);
            convertView.setOnClickListener(v -> {
                // The card is read from the view's tag at click time rather than captured from
                // position, which keeps it in step with row recycling.
                ViewHolder holder1 = (ViewHolder) v.getTag();
                showConfirmPayment(holder1.card);
            });
            convertView.setOnLongClickListener(v -> {
                ViewHolder holder1 = (ViewHolder) v.getTag();
                showConfirmRemoveCardBox(holder1.card);
                return true;
            });
            return convertView;
        }

        class ViewHolder {
            ImageView image;
            TextView number;
            TextView hard_holder;
            TextView expiring;
            TarjetaCredito card;
        }
    }

    /**
     * This adapter lists bank accounts. A tap opens the photo dialog for that account.
     */
    private class BankAccountsListAdapter extends BaseAdapter {
        private ArrayList<BankAccount> bankAccountsList;
        private LayoutInflater layoutInflater;

        private BankAccountsListAdapter(Context context, ArrayList<BankAccount> bankAccounts) {
            bankAccountsList = bankAccounts;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return bankAccountsList.size();
        }

        @Override
        public Object getItem(int position) {
            return bankAccountsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_bank_accounts, null);
                holder = new ViewHolder();
                holder.item = (RelativeLayout) convertView.findViewById(R.id.item);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.account = (TextView) convertView.findViewById(R.id.account);
                holder.beneficiario = (TextView) convertView.findViewById(R.id.beneficiario);
                holder.identification = (TextView) convertView.findViewById(R.id.identification);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.bank = bankAccountsList.get(position);
            Picasso.get().load(s3 + "/photos/" + bankAccountsList.get(position).getBank().getImage()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(holder.image);
            holder.name.setText(bankAccountsList.get(position).getBank().getName());
            // Here every type other than "CORRIENTE" is labelled as a savings account.
            String cuenta = bankAccountsList.get(position).getType().equals("CORRIENTE") ? getResources().getString(R.string.cuenta_corriente) : getResources().getString(R.string.cuenta_ahorros);
            holder.account.setText(cuenta.toUpperCase() + ": " + bankAccountsList.get(position).getAccount());
            String beneficiario = getResources().getString(R.string.beneficiario);
            holder.beneficiario.setText(beneficiario.toUpperCase() + ": " + bankAccountsList.get(position).getBeneficiario());
            holder.identification.setText("ID: " + bankAccountsList.get(position).getIdentification());
            // The holder is also stored on the inner item layout, because the click listener is
            // attached to that layout and reads the tag from the view it receives.
            holder.item.setTag(holder);
            holder.item.setOnClickListener(v -> {
                // The tag holds the holder refreshed on this pass, so the bank opened is the one
                // currently displayed in the recycled row.
                BizWalletActivity.BankAccountsListAdapter.ViewHolder holder1 = (BizWalletActivity.BankAccountsListAdapter.ViewHolder) v.getTag();
                showAddFotoDialog(holder1.bank);
            });
            return convertView;
        }

        class ViewHolder {
            RelativeLayout item;
            ImageView image;
            TextView name;
            TextView account;
            TextView beneficiario;
            TextView identification;
            BankAccount bank;
        }
    }

    /**
     * This adapter lists bank accounts as transfer destinations. Choosing one opens the amount
     * step and closes the picker.
     */
    private class BankAccountsList2TransferAdapter extends BaseAdapter {
        private ArrayList<BankAccount> bankAccountsList;
        private LayoutInflater layoutInflater;

        private BankAccountsList2TransferAdapter(Context context, ArrayList<BankAccount> bankAccounts) {
            bankAccountsList = bankAccounts;
            layoutInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return bankAccountsList.size();
        }
        @Override
        public Object getItem(int position) {
            return bankAccountsList.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_bank_accounts, null);
                holder = new BizWalletActivity.BankAccountsList2TransferAdapter.ViewHolder();
                holder.item = (RelativeLayout) convertView.findViewById(R.id.item);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.account = (TextView) convertView.findViewById(R.id.account);
                holder.beneficiario = (TextView) convertView.findViewById(R.id.beneficiario);
                holder.identification = (TextView) convertView.findViewById(R.id.identification);
                convertView.setTag(holder);
            } else {
                holder = (BizWalletActivity.BankAccountsList2TransferAdapter.ViewHolder) convertView.getTag();
            }
            holder.bank = bankAccountsList.get(position);
            // An empty bank image uses the bundled placeholder directly instead of building a URL
            // with no file name.
            if (bankAccountsList.get(position).getBank().getImage().equals("")) {
                Picasso.get().load(R.drawable.placeholder).into(holder.image);
            } else {
                Picasso.get().load(s3 + "/photos/" + bankAccountsList.get(position).getBank().getImage()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(holder.image);
            }
            holder.name.setText(bankAccountsList.get(position).getBank().getName());
            // The label starts as the email label and changes only for "CORRIENTE" or "AHORRO", so
            // any other type is shown with it.
            String cuenta = getResources().getString(R.string.correo);

            if (bankAccountsList.get(position).getType().equals("CORRIENTE")) {
                cuenta = getResources().getString(R.string.cuenta_corriente);
            } else {
                if (bankAccountsList.get(position).getType().equals("AHORRO")) {
                    cuenta = getResources().getString(R.string.cuenta_ahorros);
                }
            }
            holder.account.setText(cuenta.toUpperCase() + ": " + bankAccountsList.get(position).getAccount());
            String beneficiario = getResources().getString(R.string.beneficiario);
            holder.beneficiario.setText(beneficiario.toUpperCase() + ": " + bankAccountsList.get(position).getBeneficiario());
            holder.identification.setText("ID: " + bankAccountsList.get(position).getIdentification());
            // The tag is set on the item layout because the listener below is registered on it,
            // not on convertView.
            holder.item.setTag(holder);
            holder.item.setOnClickListener(v -> {
                BizWalletActivity.BankAccountsList2TransferAdapter.ViewHolder holder1 = (BizWalletActivity.BankAccountsList2TransferAdapter.ViewHolder) v.getTag();
                // The amount box is opened before the account-picker dialog is dismissed, so the
                // chosen bank account goes to the next step.
                showAddMoney2TransferBox(holder1.bank);
                transfer2BankDialog.dismiss();
            });
            return convertView;
        }
        class ViewHolder {
            RelativeLayout item;
            ImageView image;
            TextView name;
            TextView account;
            TextView beneficiario;
            TextView identification;
            BankAccount bank;
        }
    }

    /**
     * This adapter lists employees as payees. A tap opens the amount box for that employee and
     * closes the list dialog.
     */
    private class EmployeesListAdapter extends BaseAdapter {
        private List<Employee> listData;
        private LayoutInflater layoutInflater;

        private EmployeesListAdapter(Context context, List<Employee> empleados) {
            listData = empleados;
            layoutInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return listData.size();
        }
        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_friends_white, null);
                holder = new ViewHolder();
                holder.avatar = (CircularImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.employee = listData.get(position);
            holder.name.setText(listData.get(position).getUser().getFullname());
            String avatar = "";
            // An employee photo is preferred over the user's profile avatar, and the two live
            // under different storage folders.
            if(!listData.get(position).getPhoto().equals("")){
                avatar = s3 + "/photos/" + listData.get(position).getPhoto();
            }else if(!listData.get(position).getUser().getProfile().getAvatar().equals("")){
                avatar = s3 + "/avatars/" + listData.get(position).getUser().getProfile().getAvatar();
            }
            // An empty URL means neither image exists, so a bundled default chosen by gender is
            // shown instead of a network load.
            if(!avatar.equals("")){
                Picasso.get().load(avatar).placeholder(R.drawable.ic_timelapse_black_48dp).error(R.drawable.ic_person_black_48dp).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.avatar);
            }else if(listData.get(position).getUser().getProfile().getGender().equals("m")){
                Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
            }else{
                Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
            }
            convertView.setOnClickListener(v -> {
                // The employee comes from the tag's holder, which was reassigned above, so a
                // reused row pays the employee it now shows.
                BizWalletActivity.EmployeesListAdapter.ViewHolder holder1 = (BizWalletActivity.EmployeesListAdapter.ViewHolder) v.getTag();
                showAmountBox(holder1.employee);
                // The friends dialog is closed after the amount box is opened, so the amount box
                // replaces the picker.
                friends_dialog.dismiss();
            });
            return convertView;
        }
        class ViewHolder {
            CircularImageView avatar;
            TextView name;
            Employee employee;
        }
    }
}
