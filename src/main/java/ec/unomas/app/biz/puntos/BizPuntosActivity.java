/*
 * Runs a business's points screen, which shows the current point balance, lets the user buy points
 * with money after entering a password, and lets them assign points to one of the business's items
 * chosen from a searchable list. Each server call is a Volley POST that carries the user token and
 * unomas.myBiz's id, makes no retries, and flattens the JSON reply into a string map whose
 * "status" must be "OK". The loadAmount runnable stores the balance in saldo, and showAmountBox
 * checks saldo before sending. A successful buy or send fetches the balance again two seconds
 * later and reloads bizPuntosFragment when one exists. Items are fetched once in onCreate into
 * items_bkp, and items holds the filtered copy the list adapter reads.
 */
package ec.unomas.app.biz.puntos;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Item;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BizPuntosActivity extends AppCompatActivity {
    SessionManager session;
    private UNOMAS unomas;
    /**
     * Base URL for item photos, read from resources; the adapter appends "/photos/" and the
     * filename.
     */
    private String s3;
    private ProgressDialog progressDialog;
    private String host;
    /**
     * Both dialogs are kept in fields so network callbacks can dismiss or update them;
     * sendPuntosDialog stays null until the send menu action first opens it.
     */
    private MaterialDialog confirmTransactionDialog, sendPuntosDialog = null;
    private TextView amount_pts;
    /**
     * Created only when the send dialog's list is filled, either in showEnviarPuntos or when
     * loadItems finishes.
     */
    private ItemsListAdapter adapterItems;
    /**
     * Set true when loadItems succeeds and false again after a send; showEnviarPuntos uses it to
     * choose between filling the list at once and showing a spinner until loadItems fills it.
     */
    private boolean items_loaded = false;

    /**
     * The adapter holds this same list instance, so it is cleared and refilled rather than
     * replaced; otherwise the adapter would keep showing the old list.
     */
    private List<Item> items = new ArrayList<>();
    /**
     * Full item list from the server. loadItems only appends to it, so it is replaced with an
     * empty list before a reload.
     */
    private List<Item> items_bkp = new ArrayList<>();

    /**
     * Last balance received from the server. It stays 0 until loadAmount succeeds, so until then
     * showAmountBox refuses any amount above 0.
     */
    private double saldo = 0;
    private Handler handler = new Handler();
    /**
     * Only the id and auth token are filled; each request sends just the token.
     */
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_puntos);

        unomas = (UNOMAS) getApplication();

        // session manager
        session = new SessionManager(getApplicationContext());
        // The session map supplies the stored "_id" and "auth_token" values.
        HashMap<String, String> datos = session.getUserDetails();

        usuario.setId(datos.get("_id"));
        usuario.setAuthToken(datos.get("auth_token"));

        s3 = getString(R.string.s3);

        host = getString(R.string.api_url);

        amount_pts = (TextView) findViewById(R.id.pts);
        // Tapping the balance fetches it again at once; the first fetch runs 100 ms after
        // creation.
        amount_pts.setOnClickListener(view -> handler.post(loadAmount));
        handler.postDelayed(loadAmount, 100);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.add_money_btn);
        fab.setOnClickListener((view) -> showAddPuntosBox());

        // Items are fetched up front so the send dialog can usually show them without waiting.
        loadItems();

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // The cast requires the button's parent to be a RelativeLayout; on KitKat and older a
            // negative top margin of -23 moves the button.
            RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) fab.getLayoutParams();
            mParams.setMargins(0, -23, 10, 0);
            fab.setLayoutParams(mParams);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_puntos, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false hides the menu, so business type codes "cab" and "moto" get no send or
        // unprocessed actions. unomas.myBiz and its type must be set before this screen opens.
        return !this.unomas.myBiz.getBusinessType().getCode().equals("cab")
                && !this.unomas.myBiz.getBusinessType().getCode().equals("moto");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // The send and unprocessed actions still fall through to super, whose result is returned.
        if (id == R.id.action_send) {
            showEnviarPuntos();
        } else if (id == R.id.action_unprocessed) {
            Intent i = new Intent(getApplicationContext(), UnprocessedActivity.class);
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the buy dialog, whose positive button passes a valid amount on to the password
     * confirmation. The preview watcher is attached after build() because it needs the dialog's
     * inflated views.
     */
    private void showAddPuntosBox() {
        MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .title(R.string.buy_puntos)
                .autoDismiss(false)
                .customView(R.layout.content_comprar_puntos, true)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveText(R.string.buy)
                .onPositive((dialog, which) -> {
                    EditText cantidad = (EditText) dialog.findViewById(R.id.cantidad);
                    // An empty or non-numeric field counts as 0. Amounts below 1
                    // keep the dialog open, because autoDismiss is off.
                    double amount = Utils.toDouble(cantidad.getText().toString());
                    // For example, 0.5 shows the one-dollar minimum message, while 1 moves on to
                    // the password step.
                    if (amount >= 1) {
                        confirmPuntosTransaction(amount);
                        dialog.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.one_dollar_min), Toast.LENGTH_SHORT).show();
                    }
                })
                .build();

        // shows the points received for the typed amount
        final TextView recibir = (TextView) materialDialog.findViewById(R.id.recibir);
        final String recibirLbl = getResources().getString(R.string.cantidad_recibir);

        EditText cantidad = (EditText) materialDialog.findViewById(R.id.cantidad);
        cantidad.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!charSequence.toString().isEmpty()) {
                    // Runs on every keystroke; a partial entry such as "." counts as 0. An empty
                    // field is skipped and leaves the last preview on screen.
                    double amount = Utils.toDouble(charSequence.toString());
                    // The preview deducts 25% and rounds half up to two decimals, for example 10
                    // gives "7.50 PTS". It only changes the label; the request still sends the
                    // typed amount.
                    double transfiere = amount - (amount * 0.25);
                    recibir.setText(recibirLbl + " " + BigDecimal.valueOf(transfiere).setScale(2, RoundingMode.HALF_UP).toString() + " PTS");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        materialDialog.show();
    }

    /**
     * The password dialog cannot be dismissed by back or an outside tap. It stays open until a
     * purchase succeeds, when requestPuntos dismisses it, or until Cancel is pressed. Each Confirm
     * press with a non-empty trimmed password sends a new request.
     */
    private void confirmPuntosTransaction(final double cantidad) {
        confirmTransactionDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.confirm_transaction))
                .customView(R.layout.content_password, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.confirm)
                .onPositive((dialog, which) -> {
                    EditText password = (EditText) dialog.findViewById(R.id.password);
                    if (!password.getText().toString().trim().isEmpty()) {
                        requestPuntos(cantidad, password.getText().toString().trim());
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();

        final EditText _password = (EditText) confirmTransactionDialog.findViewById(R.id.password);

        ImageView _checkbox = (ImageView) confirmTransactionDialog.findViewById(R.id.show_pass);
        _checkbox.setOnClickListener((view) -> {
            // The eye icon toggles masking by comparing against the shared
            // PasswordTransformationMethod instance; any other method counts as unmasked.
            if (_password.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                _password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                _password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        confirmTransactionDialog.show();
    }

    /**
     * Posts the purchase while a progress dialog blocks the screen. On "OK" it closes the password
     * dialog and refreshes the balance and fragment. Otherwise it shows the server's "error" text
     * and leaves the password dialog open so the user can try again.
     */
    private void requestPuntos(final double cantidad, final String password) {
        showProgress(getResources().getString(R.string.comprando));
        String url = host + "business/puntos/comprar";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                // The progress dialog is dismissed before parsing, so a malformed reply still
                // clears it.
                progressDialog.dismiss();
                JSONObject jsonObject = new JSONObject(response);
                //Creating a Iterator to fetch all elements
                Iterator<String> iter = jsonObject.keys();
                //Creating a HashMap and storing its values.
                Map<String, String> res = new HashMap<>();
                // Each top-level value is read with getString, so nested arrays or objects arrive
                // as JSON text; loadItems parses "items" from that text again.
                while (iter.hasNext()) {
                    String key = iter.next();
                    res.put(key, jsonObject.getString(key));
                }

                // A response without a "status" key is handled as an error.
                if ("OK".equals(res.get("status"))) {
                    confirmTransactionDialog.dismiss();
                    handler.postDelayed(loadAmount, 2000);
                    if (unomas.bizPuntosFragment != null) unomas.bizPuntosFragment.reload();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.comprado), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), res.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                // The amount is sent as Java's double text, for example 5 becomes "5.0".
                params.put("amount", String.valueOf(cantidad));
                params.put("password", password);
                return params;
            }
        };
        // A timeout of 0 with 0 retries means Volley sends the request only once.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    /**
     * Fetches the business's items and appends an Item for each array entry to items_bkp. If the
     * send dialog is already open and waiting, it swaps its spinner for the filled list.
     */
    private void loadItems() {

        String url = host + "business/items/list";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);

                //Creating a Iterator to fetch all elements
                Iterator<String> iter = jsonObject.keys();

                //Creating a HashMap and storing its values.
                Map<String, String> res = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    res.put(key, jsonObject.getString(key));
                }

                if ("OK".equals(res.get("status"))) {

                    // "items" comes out of the flattened map as text and is parsed here as an
                    // array.
                    JSONArray itemsArray = new JSONArray(res.get("items"));

                    for (int i = 0; i < itemsArray.length(); i++) {
                        JSONObject object = itemsArray.getJSONObject(i);

                        //Creating a Iterator to fetch all elements
                        Iterator<String> iterTable = object.keys();

                        //Creating a HashMap and storing its values.
                        Map<String, String> table = new HashMap<>();
                        while (iterTable.hasNext()) {
                            String key = iterTable.next();
                            table.put(key, object.getString(key));
                        }

                        Item item = new Item();

                        item.setId(table.get("id"));
                        item.setName(table.get("name"));
                        // "puntos" is parsed from its string form, so the server must send a
                        // numeric value.
                        item.setPuntos(Double.parseDouble(table.get("puntos")));

                        List<Image> itemImages = new ArrayList<>();

                        // An empty "image" leaves the item with no images, and the adapter then
                        // shows the default picture.
                        if (!table.get("image").equals("")) {
                            Image image = new Image();
                            image.setFilename(table.get("image"));
                            itemImages.add(image);
                        }

                        item.setImages(itemImages);
                        // Items go only into items_bkp; items is filled from it when the list is
                        // shown.
                        items_bkp.add(item);
                    }

                    items_loaded = true;

                    // This branch covers a dialog opened before loading finished, which
                    // showEnviarPuntos left with a visible spinner and a hidden list.
                    if (sendPuntosDialog != null && sendPuntosDialog.isShowing()) {
                        ProgressBar progress = (ProgressBar) sendPuntosDialog.findViewById(R.id.loading_progress);
                        progress.setVisibility(View.GONE);
                        ListView list = (ListView) sendPuntosDialog.findViewById(R.id.list_friends);
                        list.setVisibility(View.VISIBLE);
                        items.clear();
                        items.addAll(items_bkp);
                        adapterItems = new ItemsListAdapter(BizPuntosActivity.this, items);
                        list.setAdapter(adapterItems);
                    }
                } else {
                    // A non-OK status shows the server's "error" text and leaves items_loaded
                    // false, so the dialog keeps its spinner.
                    Toast.makeText(getApplicationContext(), res.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    /**
     * Rebuilds items from items_bkp with a case-insensitive substring match on names, for example
     * "piz" keeps "Pizza Grande". While items_bkp is empty nothing changes.
     */
    private void filterItems(String text) {
        text = text.toLowerCase();

        if (items_bkp.size() > 0) {
            items.clear();
            if (text.length() == 0) {
                items.addAll(items_bkp);
                // Refreshes the adapter at once through runnable. adapterItems must already
                // exist, which holds while the send dialog's list is shown.
                runnable.run();
            } else {
                for (int i = 0; i < items_bkp.size(); i++) {
                    if (items_bkp.get(i).getName().toLowerCase().contains(text)) {
                        items.add(items_bkp.get(i));
                    }
                }
                runnable.run();
            }
        }
    }

    /**
     * Builds a new picker dialog on each call and stores it so a later loadItems response can fill
     * its list.
     */
    private void showEnviarPuntos() {
        sendPuntosDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.assign_points_to))
                .customView(R.layout.content_friends, true)
                .negativeText(R.string.close)
                .build();

        ProgressBar progress = (ProgressBar) sendPuntosDialog.findViewById(R.id.loading_progress);

        EditText search = (EditText) sendPuntosDialog.findViewById(R.id.name);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every keystroke filters the list again, and clearing the field restores all
                // items.
                filterItems(String.valueOf(charSequence));
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        ListView list = (ListView) sendPuntosDialog.findViewById(R.id.list_friends);

        // When items are already loaded the list is filled now; otherwise the layout's spinner
        // shows until loadItems responds.
        if (items_loaded) {
            items.clear();
            items.addAll(items_bkp);
            adapterItems = new ItemsListAdapter(BizPuntosActivity.this, items);
            list.setAdapter(adapterItems);
        } else {
            progress.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }

        sendPuntosDialog.show();
    }

    /**
     * Reads the shared items list by reference, so changes made in filterItems appear after
     * notifyDataSetChanged.
     */
    private class ItemsListAdapter extends BaseAdapter {
        private List<Item> listData;

        private LayoutInflater layoutInflater;

        private ItemsListAdapter(Context context, List<Item> listData) {
            this.listData = listData;
            this.layoutInflater = LayoutInflater.from(context);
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
            // Item ids are just positions, because nothing depends on stable ids.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated only when convertView is null, and its
            // views are cached in a ViewHolder stored as the tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_items_white, null);
                holder = new ViewHolder();

                holder.image = (RoundedImageView) convertView.findViewById(R.id.image);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.puntos = (TextView) convertView.findViewById(R.id.puntos);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // holder.item is updated on every bind so the click handler reads the row's current
            // item from the tag, even after recycling or filtering.
            holder.item = listData.get(position);
            holder.name.setText(listData.get(position).getName());
            // Formats with grouping and two decimals in the default locale, for example 1234.5
            // becomes "1,234.50 PTS" in an English locale.
            holder.puntos.setText(String.format("%,.2f", listData.get(position).getPuntos()) + " PTS");

            if (listData.get(position).getImages().size() > 0) {
                // Loads the first image from s3 + "/photos/" + filename, with a placeholder while
                // loading and a default image on failure. RGB_565 lowers the memory per pixel, and
                // fit with centerCrop sizes the image to the view.
                Picasso.get()
                        .load(s3 + "/photos/" + listData.get(position).getImages().get(0).getFilename())
                        .placeholder(R.drawable.ic_timelapse_black_48dp)
                        .error(R.mipmap.default_image)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.image);
            } else {
                Picasso.get().load(R.mipmap.default_image).into(holder.image);
            }

            // Tapping a row opens the amount dialog for that item and closes the picker.
            convertView.setOnClickListener((view) -> {
                ViewHolder holder1 = (ViewHolder) view.getTag();
                showAmountBox(holder1.item);
                sendPuntosDialog.dismiss();
            });

            return convertView;
        }

        class ViewHolder {
            RoundedImageView image;
            TextView name;
            TextView puntos;
            Item item;
        }
    }

    /**
     * Asks how many points to send to the item. Because autoDismiss is off, the dialog stays open
     * on bad input or when the amount exceeds saldo, and closes only after a send starts.
     */
    public void showAmountBox(final Item item) {
        MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .title(R.string.send_puntos)
                .content(R.string.input_amount_to_send)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveText(R.string.send)
                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .input(R.string.cantidad, R.string.empty, (dialog, input) -> {
                    // An empty or non-numeric entry keeps the dialog open with a message.
                    double amount;
                    try {
                        amount = Double.parseDouble(input.toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_amount_to_send), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The check uses the last fetched balance and allows an amount equal to it,
                    // for example saldo 50 accepts 50 and refuses 60. The raw typed text is sent,
                    // not the parsed double.
                    if (saldo >= amount) {
                        sendPoints2Item(item, input.toString());
                        dialog.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.insufficient_points), Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    /**
     * Creates a new non-cancelable progress dialog on each call and stores it in the field that
     * the request callbacks dismiss, so the user cannot act until a response arrives.
     */
    public void showProgress(String message) {
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException ignored) {}
    }

    /**
     * Sends the points to the item. On "OK" it reloads the item list from scratch and refreshes
     * the balance after two seconds, since the item totals and saldo have both changed.
     */
    private void sendPoints2Item(final Item item, final String puntos) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "business/puntos/send";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(response);

                //Creating a Iterator to fetch all elements
                Iterator<String> iter = jsonObject.keys();

                //Creating a HashMap and storing its values.
                Map<String, String> res = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    res.put(key, jsonObject.getString(key));
                }

                if ("OK".equals(res.get("status"))) {
                    items_loaded = false;
                    // The new empty list keeps loadItems, which only appends, from duplicating the
                    // earlier items.
                    items_bkp = new ArrayList<>();
                    loadItems();
                    handler.postDelayed(loadAmount, 2000);
                    if (unomas.bizPuntosFragment != null) unomas.bizPuntosFragment.reload();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), res.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                params.put("item_id", item.getId());
                params.put("puntos", puntos);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    /**
     * Fetches the balance, first resetting the label to "0 PTS" while the request runs. On "OK" it
     * sets both saldo and the label. Network errors are ignored, so the label stays at "0 PTS"
     * while saldo keeps its previous value.
     */
    private Runnable loadAmount = new Runnable() {
        @Override
        public void run() {
            amount_pts.setText("0 PTS");
            String url = host + "business/puntos";
            Log.e("URL", url);

            RequestQueue queue = HelperUtil.getRequestQueue(BizPuntosActivity.this);
            StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    //Creating a Iterator to fetch all elements
                    Iterator<String> iter = jsonObject.keys();
                    //Creating a HashMap and storing its values.
                    Map<String, String> res = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        res.put(key, jsonObject.getString(key));
                    }
                    if ("OK".equals(res.get("status"))) {
                        saldo = Double.parseDouble(res.get("pts"));
                        // The server's text is shown as received, unlike the formatted item points
                        // in the adapter.
                        amount_pts.setText(res.get("pts") + " PTS");
                    } else {
                        Toast.makeText(getApplicationContext(), res.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, error -> {
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("biz_id", unomas.myBiz.getId());
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
            queue.add(request);
        }
    };

    /**
     * Tells the adapter that items changed; filterItems calls it directly on the main thread after
     * refilling the list.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            adapterItems.notifyDataSetChanged();
        }
    };

}
