/*
 * Shows a business's items as a paged, pull-to-refresh list, and lets the user add items to the
 * shared cart, toggle a wishlist mark, share a link and download an attached file.
 * ItemInteractionListener posts to the items endpoint with limit and skip. fillList turns each
 * JSON entry into an Item, and the results go into mItemList, which the adapter draws through
 * ItemViewHolder. The tax rate fetched by loadTax is held in a field, while the current business,
 * the cart and the item type are read from the UNOMAS application object. Cart lines are priced in
 * showInputCantidadBox, and each row's bind reads the cart to label its add button. A
 * download-complete receiver is registered on the first download tap and released in
 * onDestroyView.
 */
package ec.unomas.app.profiles;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.SliderActivity;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.dialogs.ItemPopupFragment;
import ec.unomas.app.models.AssetCategory;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Item;
import ec.unomas.app.models.PedidoDetalle;
import ec.unomas.app.models.Unidad;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;

import java.io.File;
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

/**
 * Extends RecyclerFragment<Item>, whose getOriginAdapter, getHeaderAdapter,
 * getRecyclerRefreshLayout and InteractionListener base are used below for display and paging.
 */
public class ListItemsFragment extends RecyclerFragment<Item> {

    /**
     * Tax rate as a percentage, used only by showInputCantidadBox. It stays 12 until loadTax gets
     * an OK reply, so a cart line priced before then uses 12.
     */
    private double tax = 12;
    /**
     * Overwritten by each showProgress call; addToWishlist dismisses whichever dialog the field
     * holds when its reply arrives.
     */
    private ProgressDialog progressDialog;

    /**
     * Set in onViewCreated and used by rows to show the item popup; rows are bound only after the
     * view exists.
     */
    private FragmentManager fm;
    private UNOMAS unomas;
    private String host;
    SessionManager session;
    /**
     * Captured in onCreate; the Volley callbacks use it for toasts and runOnUiThread.
     */
    private FragmentActivity activity = null;
    /**
     * Holds the rows shown by the list. requestRefresh replaces its contents and requestMore
     * appends to it. The cart and wishlist code search it by item id to redraw one row.
     */
    private List<Item> mItemList = new ArrayList<>();
    /**
     * Search text sent with every page request; set it before reload to filter the list.
     */
    public String _search = "";
    /**
     * Base address for photos and files, read from resources. Image paths are built as s3 +
     * /photos/ + filename, and download paths as s3 + /files/ + name.
     */
    private String s3 = "";
    /**
     * Page size sent to the server; a reply with fewer entries than this marks the last page.
     */
    private int limit = 20;
    /**
     * Offset of the next page. requestRefresh resets it to 0 and each OK reply raises it by limit,
     * so requests go out with 0, 20, 40 and so on.
     */
    private int skip = 0;
    /**
     * Only the auth token and group name are filled from the session. The token goes with every
     * request, and the group name chooses which price bind shows.
     */
    private User usuario = new User();
    private ProfileUtil util;
    /**
     * Prevents registering the download receiver twice and unregistering one that was never
     * registered.
     */
    private boolean downloadReceiverRegistered = false;

    public static ListItemsFragment newInstance() {
        return new ListItemsFragment();
    }

    /**
     * Stores this fragment on the application object, reads the session and starts the tax fetch.
     * activity must be set before loadTax because its callbacks use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        unomas = (UNOMAS) (getActivity().getApplication());
        unomas.listItemsFragment = this;

        session = new SessionManager(getActivity().getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getGroup().setName(user.get("group_name"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        activity = getActivity();
        util = new ProfileUtil(getActivity());

        // The request runs in the background; until it answers, tax keeps its default.
        loadTax(unomas.currentBiz.getAccount());
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {

        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        // Unregister before the view goes; resetting the flag lets a later view register again on
        // its next download tap.
        if (downloadReceiverRegistered) {
            getActivity().unregisterReceiver(attachmentDownloadCompleteReceive);
            downloadReceiverRegistered = false;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the reference only if it still points here, so a newer instance that is already
        // stored is kept.
        if (unomas.listItemsFragment == this) unomas.listItemsFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();

        // The adapter gets the list that the fetch callbacks fill; the header adapter is then told
        // to redraw.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        // setup refresh window distance
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());

    }

    @Override
    public RecyclerListAdapter createAdapter() {

        // Anonymous subclass whose instance initializer maps the Item row type to ItemViewHolder,
        // so each Item in the list is drawn by that holder.
        return new RecyclerListAdapter() {
            {
                addViewType(Item.class, ItemViewHolder::new);
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {

        return new ItemInteractionListener();
    }

    /**
     * Starts a first-page fetch through a new listener. It resets skip and replaces mItemList, as
     * a pull-to-refresh does.
     */
    public void reload(){
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Posts the auth token to the business tax endpoint for the given account and, on an OK reply,
     * stores the returned tax as a percentage. A non-OK reply shows the server's error text, and a
     * body that is not JSON shows the connection error. In both cases tax keeps its previous
     * value.
     */
    public void loadTax(String account){
        RequestQueue requestQueue2 = HelperUtil.getRequestQueue(activity);
        String URL = host + "business/tax/" + account;
        Log.e("URL", URL);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    // The reply can arrive after the fragment is detached, when getResources would
                    // throw; returning here avoids that.
                    if (getActivity() == null) return;
                    try {
                        JSONObject json2 = new JSONObject(response);
                        // Every top-level value is read as a string, so tax arrives as text and is
                        // parsed with Double.parseDouble.
                        Iterator<String> iter = json2.keys();
                        Map<String, String> data = new HashMap<String, String>();
                        while (iter.hasNext()) {
                            String k = iter.next();

                            String v = json2.getString(k);
                            data.put(k, v);
                        }
                        String status = data.get("status");
                        // A reply without "status" is handled as a failure.
                        if ("OK".equals(status)) {
                            tax = Double.parseDouble(data.get("tax"));
                        } else {
                            Toast.makeText(activity.getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (getActivity() == null) return;
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };

        // Zero retries, so a failed attempt goes straight to the error listener.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        // Add the request to the RequestQueue.
        requestQueue2.add(stringRequest);
    }

    /**
     * Turns one page of JSON entries into Items, in the same order. Each entry, and its nested
     * category, product_type and unidad objects, is first flattened into a string map; the nested
     * objects are parsed again from their string form. Numeric fields are parsed from that text,
     * so a costo of 4.5 becomes the string 4.5 and then the double 4.5.
     */
    private List<Item> fillList(JSONArray entries) {

        List<Item> lista = new ArrayList<>();
        // A JSONException on an entry skips that entry only; the rest of the page is still read.
        for (int i = 0; i < entries.length(); i++) {

            try {

                JSONObject json = entries.getJSONObject(i);
                Iterator<String> iter = json.keys();
                Map<String, String> data = new HashMap<String, String>();
                while (iter.hasNext()) {
                    String k = iter.next();
                    String v = json.getString(k);
                    data.put(k, v);
                }

                Item item = new Item();
                item.setId(data.get("id"));

                // getString returns the nested object as JSON text, so it is parsed again here.
                JSONObject json_catego = new JSONObject(data.get("category"));
                Iterator<String> iter4 = json_catego.keys();
                Map<String, String> data_catego = new HashMap<String, String>();
                while (iter4.hasNext()) {
                    String k = iter4.next();
                    String v = json_catego.getString(k);
                    data_catego.put(k, v);
                }
                AssetCategory catego = new AssetCategory();
                catego.setId(data_catego.get("id"));
                catego.setName(data_catego.get("name"));
                item.setCategory(catego);

                JSONObject json_type = new JSONObject(data.get("product_type"));
                Iterator<String> iter5 = json_type.keys();
                Map<String, String> data_type = new HashMap<String, String>();
                while (iter5.hasNext()) {
                    String k = iter5.next();
                    String v = json_type.getString(k);
                    data_type.put(k, v);
                }

                // Only the type's name is kept; bind compares it with SERVICIO to hide the add
                // button.
                item.setProductType(data_type.get("name"));

                JSONObject json_uni = new JSONObject(data.get("unidad"));
                Iterator<String> iter3 = json_uni.keys();
                Map<String, String> data_uni = new HashMap<String, String>();
                while (iter3.hasNext()) {
                    String k = iter3.next();
                    String v = json_uni.getString(k);
                    data_uni.put(k, v);
                }
                Unidad unidad = new Unidad();
                unidad.setId(data_uni.get("id"));
                unidad.setName(data_uni.get("name"));
                item.setUnidad(unidad);
                item.setCode(data.get("code"));
                item.setName(data.get("name"));
                item.setDescription(data.get("description"));
                item.setPdf(data.get("pdf"));
                item.setCosto(Double.parseDouble(data.get("costo")));
                item.setPrecioVenta(Double.parseDouble(data.get("precio_venta")));
                item.setDescuento(Double.parseDouble(data.get("descuento")));
                item.setIva(Double.parseDouble(data.get("iva")));
                // Only the exact text 1 turns on the winners discount; any other value, such as
                // true, leaves it off.
                item.setWnrDiscount(data.get("wnr_discount").equals("1") ? true : false);
                item.setPuntos(Double.parseDouble(data.get("puntos")));
                item.setTax(data.get("tax"));
                // Boolean.parseBoolean gives true only for the text true, in any letter case;
                // anything else is false.
                item.setFab(Boolean.parseBoolean(data.get("fab")));

                // images is a JSON array. Each element is read as text and parsed as an object,
                // and only its id and filename are kept.
                JSONArray imgs = new JSONArray(data.get("images"));

                List<Image> images = new ArrayList<>();
                for (int n = 0; n < imgs.length(); n++) {

                    JSONObject json_ = new JSONObject(imgs.getString(n));
                    Iterator<String> iter2 = json_.keys();
                    Map<String, String> data_ = new HashMap<String, String>();
                    while (iter2.hasNext()) {
                        String k = iter2.next();
                        String v = json_.getString(k);
                        data_.put(k, v);
                    }

                    Image image = new Image();
                    image.setPub_id(data_.get("id"));
                    image.setFilename(data_.get("filename"));
                    images.add(image);
                }

                item.setImages(images);

                lista.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return lista;
    }

    /**
     * Opens a quantity dialog for an item. With edit false it adds a new cart line; with edit true
     * it rewrites the quantity and total of every cart line with that item id. Prices use the
     * fragment's tax rate. After the cart changes, the item's row is redrawn so its button shows
     * the new quantity.
     */
    public void showInputCantidadBox(final Item item, final boolean edit) {
        String okButton = getResources().getString(R.string.add);
        int title = R.string.add_to_cart;
        if (edit) {
            okButton = getResources().getString(R.string.update);
            title = R.string.edit;
        }
        // autoDismiss is off so a failed check can show an error and keep the dialog open; the
        // success and cancel paths dismiss it explicitly.
        MaterialDialog md = new MaterialDialog.Builder(getActivity())
                .title(title)
                .customView(R.layout.dialog_input, false)
                .positiveText(okButton)
                .autoDismiss(false)
                .cancelable(false)
                .onPositive((dialog, which) -> {

                    EditText inputValor = (EditText) dialog.findViewById(R.id.cantidad);
                    String valor = inputValor.getText().toString().trim();

                    if (valor.isEmpty()) {
                        inputValor.setError(getResources().getString(R.string.error_field_required));
                    } else {

                        // A decimal entry is kept as it is; a non-numeric one is refused.
                        double cant;
                        try {
                            cant = Double.parseDouble(valor);
                        } catch (NumberFormatException e) {
                            inputValor.setError(getResources().getString(R.string.cantidad_no_valida));
                            return;
                        }
                        // Net unit price: a taxed price is divided by 1 + tax/100 to remove the
                        // tax, then the discount percent is taken off. With price 11.2, tax 12 and
                        // descuento 10: 11.2 / 1.12 = 10.0, then 10.0 - 1.0 = 9.0 for subTOTAL.
                        double precio_venta = item.getPrecioVenta();
                        if (item.getTax().equals("GRAVA IVA")) {
                            precio_venta = item.getPrecioVenta() / (1 + (tax / 100));
                        }
                        double subTOTAL = precio_venta - (precio_venta * item.getDescuento() / 100); // POR UNIDAD
                        double tax_ = 0; // POR UNIDAD
                        // Tax per unit is charged on the discounted net price. In the 9.0 example
                        // tax_ = 9.0 * 0.12 = 1.08, so the stored unit price is 10.08.
                        if (item.getTax().equals("GRAVA IVA")) {
                            tax_ = subTOTAL * (tax / 100);
                        }

                        // Both totals scale by the quantity. For 2 units IVA is 2.16 and TOTAL is
                        // 18.0, so the line total is 20.16.
                        double IVA = cant * tax_;
                        double TOTAL = cant * subTOTAL;

                        // Editing updates each line with a matching id and leaves its unit price
                        // as it was.
                        if (edit) {
                            for (PedidoDetalle cart : unomas.currentCart) {
                                if (cart.getItem().getId().equals(item.getId())) {
                                    cart.setCantidad(cant);
                                    cart.setPrecioTotal(TOTAL + IVA);
                                }
                            }
                        } else {
                            PedidoDetalle pedidoDetalle = new PedidoDetalle();
                            pedidoDetalle.setItem(item);
                            pedidoDetalle.setCantidad(cant);
                            pedidoDetalle.setPrecioUnitario(subTOTAL + tax_);
                            pedidoDetalle.setPrecioTotal(TOTAL + IVA);
                            unomas.currentCart.add(pedidoDetalle);
                        }

                        Log.e("TOTAL", String.valueOf(TOTAL));
                        // Only the first row with this id is redrawn; bind then reads the cart to
                        // relabel its button.
                        for (int n = 0; n < mItemList.size(); n++) {
                            if (mItemList.get(n).getId().equals(item.getId())) {
                                final int pos = n;
                                activity.runOnUiThread(() -> getOriginAdapter().notifyItemChanged(pos));
                                break;
                            }
                        }

                        dialog.dismiss();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss()).build();

        // The custom view is inflated when the dialog is built, so the quantity field can be
        // prefilled before show.
        final EditText cantidad = (EditText) md.findViewById(R.id.cantidad);

        if (edit) {
            for (PedidoDetalle cart : unomas.currentCart) {
                if (cart.getItem().getId().equals(item.getId())) {
                    // In edit mode the last matching cart line sets the text; String.valueOf gives
                    // 2.0 for a quantity of two.
                    cantidad.setText(String.valueOf(cart.getCantidad()));
                }
            }
        } else {
            cantidad.setText("1");
        }

        md.show();
    }

    /**
     * Row holder for one Item. As an inner class it reads the fragment's fields, such as the
     * application object, the user's group and the s3 address, while binding.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Item> {

        /**
         * Plain cache of the row's views, looked up once in the constructor so bind makes no
         * findViewById calls.
         */
        class ViewHolder {
            TextView name;
            Item item;
            ImageView image;
            TextView description;
            TextView desc_price;
            TextView wnr_price;
            TextView price;
            ImageView comments;
            ImageView wishlist;
            ImageView share;
            ImageView download;
            TextView puntos;
            Button add_btn;
        }

        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup viewGroup) {

            super(LayoutInflater.from(getActivity()).inflate(R.layout.card_item_view, viewGroup, false));

            holder.name = itemView.findViewById(R.id.name);
            holder.image = itemView.findViewById(R.id.image);
            holder.description = itemView.findViewById(R.id.description);
            holder.desc_price = itemView.findViewById(R.id.desc_price);
            holder.wnr_price = itemView.findViewById(R.id.wnr_price);
            holder.price = itemView.findViewById(R.id.price);
            holder.puntos = itemView.findViewById(R.id.puntos);
            holder.comments = itemView.findViewById(R.id.comments);
            holder.download = itemView.findViewById(R.id.download);
            holder.share = itemView.findViewById(R.id.share);
            holder.wishlist = itemView.findViewById(R.id.wishlist);
            holder.add_btn = itemView.findViewById(R.id.add_btn);

        }

        /**
         * Fills a recycled row from one Item. The three price views are hidden first and then
         * shown as the price rules require. Listeners are replaced on each bind so they act on the
         * current item.
         */
        @Override
        public void bind(final Item item, int position) {

            holder.item = item;

            holder.name.setText(item.getName());
            holder.name.setTag(item);
            // Tapping the name opens the item popup with the item id, the current business id and
            // show_loc set to true.
            holder.name.setOnClickListener(view -> {
                ItemPopupFragment dialogFragment = new ItemPopupFragment();
                Bundle args = new Bundle();
                args.putString("id",item.getId());
                args.putString("biz_id",unomas.currentBiz.getId());
                args.putBoolean("show_loc",true);
                dialogFragment.setArguments(args);
                dialogFragment.show(fm, "item_popup");
            });

            holder.description.setText(item.getDescription());
            holder.desc_price.setVisibility(View.GONE);
            holder.wnr_price.setVisibility(View.GONE);
            holder.price.setVisibility(View.GONE);

            // Points are shown with grouping separators and two decimals in the default locale's
            // format, so 1234.5 shows as 1,234.50 PTS.
            if (item.getPuntos() > 0) {
                holder.puntos.setVisibility(View.VISIBLE);
                holder.puntos.setText(String.format("%,.2f", item.getPuntos()) + " PTS");
            } else {
                holder.puntos.setVisibility(View.GONE);
            }

            // Items without a positive price show none of the three price views.
            if (item.getPrecioVenta() > 0) {
                holder.price.setVisibility(View.VISIBLE);
                // The BigDecimal is built from the double's decimal text and rounded HALF_UP to 2
                // places. A price of 11.2 displays as 11.20.
                holder.price.setText(BigDecimal.valueOf(item.getPrecioVenta()).setScale(2, RoundingMode.HALF_UP) + " " + unomas.currentBiz.getCurrency());

                // winners discount applies only to those groups and only when the item allows it
                if ((!usuario.getGroup().getName().equals("WINNERS") && !usuario.getGroup().getName().equals("SUPER ADMINISTRADOR"))
                        || !item.getWnrDiscount()) {
                    // Outside the winners case, a positive discount strikes through the list price
                    // and shows the discounted price in desc_price. With no discount the strike
                    // flag is cleared, since a recycled row may still carry it.
                    if (item.getDescuento() > 0) {
                        holder.price.setPaintFlags(holder.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                        // Uses the item's own iva rather than the fragment's tax. With price 11.2,
                        // iva 12 and descuento 10, the net 10.0 drops to 9.0 and tax brings it
                        // back to 10.08, shown as 10.08.
                        double precio_venta = item.getPrecioVenta();
                        if (item.getTax().equals("GRAVA IVA")) {
                            precio_venta = item.getPrecioVenta() / (1 + (item.getIva() / 100));
                        }
                        double subTOTAL = precio_venta - (precio_venta * item.getDescuento() / 100); // POR UNIDAD

                        double TOTAL = subTOTAL;

                        if (item.getTax().equals("GRAVA IVA")) {
                            TOTAL += (subTOTAL) * (item.getIva() / 100);
                        }

                        holder.desc_price.setText(BigDecimal.valueOf(TOTAL).setScale(2, RoundingMode.HALF_UP) + " " + unomas.currentBiz.getCurrency());
                        holder.wnr_price.setVisibility(View.GONE);
                        holder.desc_price.setVisibility(View.VISIBLE);
                    } else {
                        holder.price.setPaintFlags(holder.price.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                        holder.desc_price.setVisibility(View.GONE);
                        holder.wnr_price.setVisibility(View.GONE);
                    }
                } else {
                    // Winners branch: the list price is struck through and the price after
                    // discount and tax goes in wnr_price. With descuento 0 that price equals the
                    // list price.
                    holder.price.setPaintFlags(holder.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    double precio_venta = item.getPrecioVenta();
                    if (item.getTax().equals("GRAVA IVA")) {
                        precio_venta = item.getPrecioVenta() / (1 + (item.getIva() / 100));
                    }
                    double subTOTAL = precio_venta - (precio_venta * item.getDescuento() / 100); // POR UNIDAD

                    double TOTAL = subTOTAL;

                    if (item.getTax().equals("GRAVA IVA")) {
                        TOTAL += (subTOTAL) * (item.getIva() / 100);
                    }

                    holder.wnr_price.setText(BigDecimal.valueOf(TOTAL).setScale(2, RoundingMode.HALF_UP) + " " + unomas.currentBiz.getCurrency());
                    holder.desc_price.setVisibility(View.GONE);
                    holder.wnr_price.setVisibility(View.VISIBLE);
                }
            }

            // Only the first image is shown. With no images, or an empty filename, the placeholder
            // drawable is loaded instead.
            String photo = "";

            if (item.getImages().size() > 0) {
                photo = item.getImages().get(0).getFilename();
            }

            if (!photo.equals("")) {
                String filename = s3 + "/photos/" + photo;
                // Glide shows the timelapse drawable while loading and the placeholder drawable if
                // the load fails.
                Glide.with(getActivity())
                        .load(filename)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.placeholder)
                        .centerCrop()
                        .into(holder.image);
            } else {
                Glide.with(getActivity())
                        .load(R.drawable.placeholder)
                        .into(holder.image);
            }

            // The item reaches SliderActivity through the application object's currentItem; the
            // intent carries only the type.
            holder.image.setOnClickListener(view -> {
                unomas.currentItem = item;
                Intent intent = new Intent(getActivity().getApplicationContext(), SliderActivity.class);
                intent.putExtra("type", "item");
                startActivity(intent);
            });

            // Comments are handled by ProfileUtil.loadEmployee, which gets the business id, the
            // item id and the type item.
            holder.comments.setOnClickListener(view -> {
                util.loadEmployee(unomas.currentBiz.getId(), item.getId(), "item");
            });

            // A pdf value that is empty or the text null means there is no file, so the download
            // icon is hidden.
            if (item.getPdf().equals("") || item.getPdf().equals("null")) {
                holder.download.setVisibility(View.GONE);
            } else {
                holder.download.setVisibility(View.VISIBLE);
                holder.download.setOnClickListener(view -> {
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.downloading), Toast.LENGTH_SHORT).show();
                    // The file name is appended to the files path, and is also used as the
                    // notification title and as the file name in the public Downloads folder.
                    String content = s3 + "/files/" + item.getPdf();
                    Uri downloadUri = Uri.parse(content);
                    // Makes sure the public Downloads folder exists before DownloadManager writes
                    // into it.
                    File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    folder.mkdirs();

                    // The receiver is registered on the first tap and unregistered in
                    // onDestroyView. It opens the file when any download completes.
                    if (!downloadReceiverRegistered) {
                        getActivity().registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                        downloadReceiverRegistered = true;
                    }
                    DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                    // Null when the extension has no known MIME type.
                    String mimeType = getMimeType(downloadUri.toString());
                    request.setMimeType(mimeType);
                    request.setTitle(item.getPdf());
                    request.setDescription(getResources().getString(R.string.downloading));
                    request.allowScanningByMediaScanner();
                    // The system notification stays after completion; opening the file is done by
                    // the fragment's receiver.
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, item.getPdf());
                    DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    // enqueue returns at once; completion arrives later as the
                    // ACTION_DOWNLOAD_COMPLETE broadcast.
                    manager.enqueue(request);
                });
            }

            // Shares a text link built from the lowercased business account and the item id, with
            // the item name as subject, through the system chooser.
            holder.share.setOnClickListener(view -> {
                String itemUrl = "https://" + unomas.currentBiz.getAccount().toLowerCase() + ".storefront.example/item/" + item.getId();
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, item.getName());
                sendIntent.putExtra(Intent.EXTRA_TEXT, itemUrl);
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));
            });

            // The wishlist icon is tinted when fab is true; clearing the filter otherwise removes
            // a tint left over from a recycled row.
            if (item.getFab()) {
                holder.wishlist.setColorFilter(Color.parseColor("#e708de"));
            } else {
                holder.wishlist.clearColorFilter();
            }
            holder.wishlist.setOnClickListener(view -> {
                addToWishlist(item);
            });

            // Items of type SERVICIO cannot be added to the cart, so their button is hidden.
            if (item.getProductType().equals("SERVICIO")) {
                holder.add_btn.setVisibility(View.GONE);
            } else {
                holder.add_btn.setVisibility(View.VISIBLE);
                // Scans the cart for this item. With several matching lines the last one's
                // quantity is shown, for example (2.0) followed by the edit label.
                double cantidad = 0;
                boolean edit = false;
                for (PedidoDetalle cart : unomas.currentCart) {
                    if (cart.getItem().getId().equals(item.getId())) {
                        cantidad = cart.getCantidad();
                        edit = true;
                    }
                }
                if (edit) {
                    holder.add_btn.setText("(" + cantidad + ") " + getResources().getString(R.string.edit));
                } else {
                    holder.add_btn.setText(getResources().getString(R.string.add));
                }
                // The tag carries the edit flag computed at bind time; the click reads it back
                // instead of scanning the cart again.
                holder.add_btn.setTag(edit);
                holder.add_btn.setOnClickListener(view -> {
                    boolean editar = (boolean) view.getTag();
                    showInputCantidadBox(item, editar);
                });
            }
        }
    }

    /**
     * Shows a modal, uncancelable, indeterminate dialog on a transparent window background and
     * keeps it in progressDialog; the caller must dismiss it.
     */
    public void showProgress(String msg) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Posts the item id, the business id and the type item to the wishlist endpoint while a
     * progress dialog is shown. On an OK reply it stores the returned foo value as the item's fab
     * flag and redraws its row, so the wishlist tint follows the server.
     */
    public void addToWishlist(final Item i) {
        showProgress(getResources().getString(R.string.wait));

        RequestQueue requestQueue2 = HelperUtil.getRequestQueue(getActivity());
        String URL = host + "wishlist/store";
        Log.e("URL", URL);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    // Dismissed before the detach check, so the dialog is closed on both reply and
                    // error even after detach.
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    try {
                        JSONObject json2 = new JSONObject(response);
                        Iterator<String> iter2 = json2.keys();
                        Map<String, String> data2 = new HashMap<String, String>();
                        while (iter2.hasNext()) {
                            String k2 = iter2.next();

                            String v2 = json2.getString(k2);
                            data2.put(k2, v2);
                        }
                        String status = data2.get("status");
                        if ("OK".equals(status)) {
                            for (int n = 0; n < mItemList.size(); n++) {
                                if (mItemList.get(n).getId().equals(i.getId())) {
                                    // Boolean.parseBoolean turns a missing foo value into false.
                                    mItemList.get(n).setFab(Boolean.parseBoolean(data2.get("foo")));
                                    final int pos = n;
                                    activity.runOnUiThread(() -> getOriginAdapter().notifyItemChanged(pos));
                                    break;
                                }
                            }
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), data2.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.currentBiz.getId());
                params.put("ref_id", i.getId());
                params.put("type", "item");

                // the auth token is kept out of the log
                HashMap<String, String> logged = new HashMap<>(params);
                logged.remove("token");
                Log.e("PARAMS", logged.toString());

                return params;
            }
        };

        // No retries, so one failed attempt reaches the error listener and closes the dialog.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        // Add the request to the RequestQueue.
        requestQueue2.add(stringRequest);
    }

    /**
     * Paging listener: requestRefresh loads the first page into an emptied list, and requestMore
     * appends the next one. Both post the same parameters and detect the end of data by page size.
     * The super calls inside the lambdas go to InteractionListener, not to these overrides.
     */
    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {

            // Restart from the first page. getParams reads skip when Volley builds the request
            // body, which is after this reset.
            skip = 0;

            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
            String URL = host + "business/" + unomas.currentBiz.getId() + "/items/type";
            Log.e("URL", URL);

            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                    response -> {
                        // Replies that arrive after detach are ignored, and no result is reported
                        // to the base listener.
                        if (getActivity() == null) return;
                        try {
                            JSONObject json = new JSONObject(response);
                            Iterator<String> iter = json.keys();
                            Map<String, String> data = new HashMap<String, String>();
                            while (iter.hasNext()) {
                                String k = iter.next();

                                String v = json.getString(k);
                                data.put(k, v);
                            }
                            String status = data.get("status");
                            if ("OK".equals(status)) {
                                // The offset advances only on success, so a failed page is
                                // requested again with the same skip.
                                skip += limit;

                                // items sits in the flattened map as JSON text, so it is parsed
                                // again as an array.
                                JSONArray entries = new JSONArray(data.get("items"));
                                // fill Online Items

                                List<Item> list = fillList(entries);
                                // Clearing happens only on success, so the old rows stay on screen
                                // when a refresh fails.
                                mItemList.clear();
                                mItemList.addAll(list);

                                // The header adapter is the one notified after the list changes,
                                // as in onViewCreated.
                                getHeaderAdapter().notifyDataSetChanged();

                                // A short page ends paging. With limit 20, a page of 7 entries
                                // reports completion and a page of 20 reports that more may
                                // follow.
                                if (entries.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                Toast.makeText(getActivity(), data.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        if (getActivity() == null) return;
                        super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("type", unomas._type);
                    params.put("search", _search);
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));

                    // the auth token is kept out of the log
                    HashMap<String, String> logged = new HashMap<>(params);
                    logged.remove("token");
                    Log.e("PARAMS", logged.toString());

                    return params;
                }
            };

            // Default timeout and no retries for page loads.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));

            // Add the request to the RequestQueue.
            requestQueue.add(stringRequest);
        }

        /**
         * Fetches the page at the current skip and appends it without clearing. It relies on a
         * prior successful requestRefresh to have set skip and the first rows, which keeps pages
         * in order.
         */
        @Override
        public void requestMore() {
            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
            // Same endpoint as requestRefresh; only skip differs between page requests.
            String URL = host + "business/" + unomas.currentBiz.getId() + "/items/type";

            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                    response -> {
                        if (getActivity() == null) return;
                        try {
                            JSONObject json = new JSONObject(response);
                            Iterator<String> iter = json.keys();
                            Map<String, String> data = new HashMap<String, String>();
                            while (iter.hasNext()) {
                                String k = iter.next();

                                String v = json.getString(k);
                                data.put(k, v);
                            }
                            String status = data.get("status");
                            if ("OK".equals(status)) {
                                skip += limit;
                                JSONArray entries = new JSONArray(data.get("items"));
                                // fill Online Items
                                List<Item> list = fillList(entries);
                                // Appends after the existing rows. Entries that fail to parse are
                                // dropped, so the list can hold fewer rows than skip.
                                mItemList.addAll(list);

                                getHeaderAdapter().notifyDataSetChanged();

                                if (entries.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                Toast.makeText(getActivity(), data.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        if (getActivity() == null) return;
                        super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    // Same parameters as requestRefresh, but they are not logged here.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("type", unomas._type);
                    params.put("search", _search);
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));

            // Add the request to the RequestQueue.
            requestQueue.add(stringRequest);
        }

    }

    /**
     * Maps the URL's file extension to a MIME type through MimeTypeMap; returns null when no type
     * is known for that extension.
     */
    private String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Reacts to each ACTION_DOWNLOAD_COMPLETE broadcast by looking up the finished download's id.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A missing id extra yields 0, which the query then looks up like any other id.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    /**
     * Queries DownloadManager for one download and opens it only if it finished successfully with
     * a local file. The cursor is closed whether or not a row was found.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                // getUriForDownloadedFile gives a content URI that a viewer app can read through
                // the grant added below.
                openDownloadedAttachment(context, downloadManager.getUriForDownloadedFile(downloadId), downloadMimeType);
            }
        }
        cursor.close();
    }

    /**
     * Starts a viewer for the file with its stored MIME type. A null URI does nothing, and a toast
     * is shown when no app can handle the file.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            try {
                Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
                openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
                // Grants the receiving app read access to the content URI for this intent.
                openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.unable_to_open_file), Toast.LENGTH_LONG).show();
            }
        }
    }
}
