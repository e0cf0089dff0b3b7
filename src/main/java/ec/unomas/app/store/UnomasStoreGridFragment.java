/*
 * Shows the store's products in a two-column grid, pages them in from the business items API and
 * lets the user pick a quantity and put a product in the shared cart. onCreate reads the session
 * token, sets the API host and the image base URL, and starts a tax-rate request. The base
 * RecyclerGridFragment drives ItemInteractionListener: requestRefresh loads the first page and
 * requestMore appends further pages to mItemList. ItemViewHolder draws each product card. Its add
 * button writes to the UNOMAS application object's currentCartUnomas and then asks
 * unomasStoreFragment to recalculate, so the cart and that fragment are state shared with other
 * screens.
 */
package ec.unomas.app.store;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.SliderActivity;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerGridAdapter;
import ec.unomas.app.models.AssetCategory;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Item;
import ec.unomas.app.models.PedidoDetalle;
import ec.unomas.app.models.Unidad;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerGridFragment;
import ec.unomas.app.utils.SessionManager;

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
 * The base class supplies the origin and header adapters and the refresh layout. This subclass
 * only fills mItemList and notifies the header adapter after each change.
 */
public class UnomasStoreGridFragment extends RecyclerGridFragment<Item> {

    private FragmentActivity activity;
    private UNOMAS unomas;
    private FragmentManager fm;

    /**
     * Currency label added after every price shown. It is "USD" until a successful first-page
     * response replaces it with that response's "moneda" value.
     */
    private String moneda  = "USD";
    /**
     * Tax percentage used only for cart lines. loadTax overwrites it on an OK response, while the
     * cards use each item's own iva.
     */
    private double tax = 12;
    /**
     * Business id placed in the items URL path, as in host + "business/2/items/type".
     */
    private String biz_id = "2";
    private String host;
    SessionManager session;
    /**
     * Refresh clears and refills this list in place, and requestMore appends to it, so the adapter
     * bound to it in onViewCreated sees every page.
     */
    private List<Item> mItemList = new ArrayList<>();

    /**
     * Sent as the "search" parameter of every item request. A caller sets it and then calls reload
     * to fetch filtered results.
     */
    public String _search = "";
    /**
     * Page size. skip is the offset sent with each request and moves forward by limit after each
     * OK page, so it goes 0, 20, 40 and so on.
     */
    private int limit = 20;
    private int skip = 0;

    /**
     * Only the auth token and the country are filled in from the session. The token is sent with
     * every request.
     */
    private User usuario = new User();

    private String s3BaseUrl = "";

    public static UnomasStoreGridFragment newInstance(){
        return new UnomasStoreGridFragment();
    }

    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);

        // The cast needs the app's Application class to be UNOMAS, which holds the cart,
        // currentItem and fragment references used below.
        unomas = (UNOMAS) getActivity().getApplication();

        // Registers this instance so other code can reach it. onDestroy removes the entry only if
        // it still points here.
        unomas.unomasStoreGridFragment = this;

        activity = getActivity();

        //Session
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        usuario.setAuthToken(user.get("auth_token"));

        Country c = new Country();
        c.setCode(user.get("country_code"));
        c.setIso(user.get("country_iso"));

        usuario.getProfile().setCountry(c);

        // Both values must be set before loadTax runs, because its URL is built from host.
        s3BaseUrl = getString(R.string.s3);
        host = getString(R.string.api_url);

        // The rate comes back asynchronously. A product added to the cart before the response
        // arrives is priced with the default of 12.
        loadTax("unomas");
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // Two products per row.
        return new GridLayoutManager(getActivity(), 2);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A newer instance may already have registered itself. This check stops the old one from
        // clearing that reference.
        if (unomas.unomasStoreGridFragment == this) unomas.unomasStoreGridFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();

        // Hands the shared list to the adapter. Later pages change its contents and then notify
        // the header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerGridAdapter createAdapter() {
        return new RecyclerGridAdapter() {
            {
                // Maps the Item model class to this card view holder, so every entry in the list
                // is drawn by ItemViewHolder.
                addViewType(Item.class, ItemViewHolder::new);
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Goes back to the first page using the current _search. It uses a fresh listener, and
     * requestRefresh itself sets skip to 0 again.
     */
    public void reload(){
        skip = 0;
        new ItemInteractionListener().requestRefresh();
    }

    class ItemViewHolder extends RecyclerGridAdapter.ViewHolder<Item>{

        /**
         * Holds the card's views and its current product. It is stored as the tag of each button,
         * so the click handlers read the product bound at click time.
         */
        private final ViewHolder holder = new ViewHolder();

        class ViewHolder {
            ImageView image;
            TextView name, puntos, desc_price, price;
            EditText cantidad;
            ImageButton less_btn, more_btn;
            Button add_btn;
            Item producto;
        }

        ItemViewHolder(ViewGroup parent){
            super(LayoutInflater.from(getActivity()).inflate(R.layout.grid_module, parent, false));

            holder.image = itemView.findViewById(R.id.image);

            holder.name = itemView.findViewById(R.id.name);
            holder.puntos = itemView.findViewById(R.id.puntos);
            holder.desc_price = itemView.findViewById(R.id.desc_price);
            holder.price = itemView.findViewById(R.id.price);
            holder.cantidad = itemView.findViewById(R.id.cantidad);
            holder.less_btn = itemView.findViewById(R.id.less_btn);
            holder.more_btn = itemView.findViewById(R.id.more_btn);
            holder.add_btn = itemView.findViewById(R.id.add_btn);

        }

        @Override
        public void bind(Item producto, int position) {

            // Kept so the add handler, which reaches it through the tag, always uses the product
            // bound last.
            holder.producto = producto;

            // Uses only the first image, or an empty name when the product has none.
            String filename = producto.getImages().size() > 0 ? producto.getImages().get(0).getFilename() : "";

            // With no filename, the card shows the local placeholder drawable instead of loading a
            // URL.
            if (!filename.equals("")){

                String image_url = s3BaseUrl + "/photos/" + filename;

                // A timelapse icon shows while the image loads, and the placeholder shows if
                // loading fails.
                Glide.with(getActivity()).load(image_url)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.placeholder)
                        .centerCrop()
                        .into(holder.image);
            }else{
                Glide.with(getActivity()).load(R.drawable.placeholder).into(holder.image);
            }

            // The slider screen is given only the type "item". It reads the product from
            // unomas.currentItem, so that field must be set before startActivity.
            holder.image.setOnClickListener(v -> {

                unomas.currentItem = producto;

                Intent intent = new Intent(getActivity().getApplicationContext(), SliderActivity.class);
                intent.putExtra("type", "item");

                startActivity(intent);
            });

            // Points are shown with grouping and two decimals in the default locale. For example,
            // 1234.5 becomes "1,234.50 PTS", and the label is hidden when points are 0.
            if (producto.getPuntos() > 0){
                holder.puntos.setText(String.format("%,.2f", producto.getPuntos())+" PTS");
                holder.puntos.setVisibility(View.VISIBLE);
            }else{
                holder.puntos.setVisibility(View.GONE);
            }

            holder.name.setText(producto.getName());

            // For taxed items the sale price includes VAT, so the VAT is taken out before the
            // discount is applied. Example: 11.20 at 12% gives 10.00; a 10% discount leaves 9.00;
            // VAT of 1.08 brings it to 10.08, shown as "10.08 USD".
            double precioBase = producto.getPrecioVenta();

            if (producto.getTax().equals("GRAVA IVA"))
                precioBase = ( producto.getPrecioVenta() / ( 1 + ( producto.getIva() / 100 ) ) );

            double descuento = precioBase * producto.getDescuento() / 100;

            double subtotal = precioBase -descuento;

            double iva = 0;
            if (producto.getTax().equals("GRAVA IVA"))
                iva += subtotal * ( producto.getIva() / 100 );

            BigDecimal dprice = BigDecimal.valueOf(subtotal + iva);
            // CEILING always rounds up. A total of 10.081 is shown as 10.09.
            String desc_price = dprice.setScale(2, RoundingMode.CEILING)+" "+moneda;

            holder.desc_price.setText(desc_price);

            // The original sale price is shown with strikethrough only when a discount applies.
            if (producto.getDescuento() > 0){
                holder.price.setVisibility(View.VISIBLE);
                holder.price.setPaintFlags(holder.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                BigDecimal dprice2 = BigDecimal.valueOf(producto.getPrecioVenta());
                String price = dprice2.setScale(2, RoundingMode.CEILING)+" "+moneda;

                holder.price.setText(price);
            }else{
                holder.price.setVisibility(View.GONE);
            }

            // Views are recycled, so the quantity is reset to 1 on every bind rather than kept
            // from another product.
            holder.cantidad.setText("1");

            holder.less_btn.setTag(holder);
            holder.less_btn.setOnClickListener(v -> {
                ViewHolder tmpHolder = (ViewHolder) v.getTag();

                double cantidad = Double.parseDouble(tmpHolder.cantidad.getText().toString().trim());
                // The decrement stops at 1, so the quantity never falls below one.
                if (cantidad > 1){
                    cantidad -= 1;

                    tmpHolder.cantidad.setText(String.format("%,.0f", cantidad));
                }else{
                    tmpHolder.cantidad.setText("1");
                }
            });

            holder.more_btn.setTag(holder);
            holder.more_btn.setOnClickListener(v -> {

                ViewHolder tmpHolder = (ViewHolder) v.getTag();

                double cantidad = Double.parseDouble(tmpHolder.cantidad.getText().toString().trim());
                cantidad += 1;
                tmpHolder.cantidad.setText(String.format("%,.0f", cantidad));

            });

            holder.add_btn.setTag(holder);
            holder.add_btn.setOnClickListener(v -> {

                ViewHolder tmpHolder = (ViewHolder) v.getTag();

                // Any existing line for the same item id is removed first, so adding again
                // replaces the quantity instead of adding to it.
                for (PedidoDetalle detalle : unomas.currentCartUnomas){

                    if (detalle.getItem().getId().equals(tmpHolder.producto.getId())) {
                        unomas.currentCartUnomas.remove(detalle);
                        // the cart holds one entry per item; stop before the iterator sees the change
                        break;
                    }
                }

                Double cantidad = Double.parseDouble(tmpHolder.cantidad.getText().toString().trim());

                PedidoDetalle det = new PedidoDetalle();

                det.setItem(tmpHolder.producto);
                det.setCantidad(cantidad);

                // Unlike the card, this uses the fragment's tax field rather than the item's iva.
                // Example: 11.20 with tax 12 and no discount gives 10.00 net and 1.20 VAT; a
                // quantity of 3 gives a unit price of 11.20 and a total of 33.60.
                double price = producto.getPrecioVenta();

                if (producto.getTax().equals("GRAVA IVA"))
                    price = ( tmpHolder.producto.getPrecioVenta() / ( 1 + ( tax / 100 ) ) );

                double descuentoItem = price * tmpHolder.producto.getDescuento() / 100;
                price -= descuentoItem;

                double ivaItem = 0;
                if (producto.getTax().equals("GRAVA IVA"))
                    ivaItem += price * ( tax / 100 );

                double ptotal = cantidad * ivaItem;
                double subtotal2 = cantidad * price;

                // The unit price includes VAT. The total is the quantity times the net price plus
                // the quantity times the VAT.
                det.setPrecioUnitario(price + ivaItem);
                det.setPrecioTotal(subtotal2 + ptotal);

                unomas.currentCartUnomas.add(det);

                // Updates the cart totals in the store fragment only if one is registered.
                if (unomas.unomasStoreFragment != null) unomas.unomasStoreFragment.calcular(moneda);

                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.added), Toast.LENGTH_SHORT).show();
            });
        }

    }

    /**
     * Converts one page of item JSON into Item models. Each object's values are first flattened to
     * strings, and the nested category, product_type, unidad and images values are parsed again
     * from those strings.
     */
    private List<Item> fillList(JSONArray arr){

        List<Item> items = new ArrayList<>();

        try {

            for (int i = 0; i < arr.length(); i++) {

                JSONObject o = arr.getJSONObject(i);

                Iterator<String> keys = o.keys();

                Map<String, String> row = new HashMap<>();

                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = o.getString(key);

                    row.put(key, value);
                }

                Item m = new Item();

                m.setId(row.get("id"));
                JSONObject category = new JSONObject(row.get("category"));
                keys = category.keys();
                Map<String, String> crow = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = category.getString(key);
                    crow.put(key, value);
                }
                AssetCategory c = new AssetCategory();
                c.setId(crow.get("id"));
                c.setName(crow.get("name"));
                m.setCategory(c);
                JSONObject productType = new JSONObject(row.get("product_type"));
                keys = productType.keys();
                Map<String, String> prow = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = productType.getString(key);
                    prow.put(key, value);
                }
                m.setProductType(prow.get("name"));
                JSONObject unidad = new JSONObject(row.get("unidad"));
                keys = unidad.keys();
                Map<String, String> urow = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = unidad.getString(key);
                    urow.put(key, value);
                }
                Unidad u = new Unidad();
                u.setId(urow.get("id"));
                u.setName(urow.get("name"));
                m.setUnidad(u);
                m.setCode(row.get("code"));
                m.setName(row.get("name"));
                // The numeric fields arrive as strings and are parsed with parseDouble.
                m.setPuntos(Double.parseDouble(row.get("puntos")));
                m.setDescription(row.get("description"));
                m.setPdf(row.get("pdf"));
                m.setCosto(Double.parseDouble(row.get("costo")));
                m.setPrecioVenta(Double.parseDouble(row.get("precio_venta")));
                m.setDescuento(Double.parseDouble(row.get("descuento")));
                m.setIva(Double.parseDouble(row.get("iva")));
                // The flag is true only for the exact string "1".
                m.setWnrDiscount(row.get("wnr_discount").equals("1"));
                m.setTax(row.get("tax"));
                // parseBoolean gives true only for "true", ignoring case.
                m.setFab(Boolean.parseBoolean(row.get("fab")));

                // Each element of the images array is read as a string and parsed again into an
                // object holding "id" and "filename".
                JSONArray iarr = new JSONArray(row.get("images"));

                List<Image> images = new ArrayList<>();

                for (int j = 0; j < iarr.length(); j++) {
                    JSONObject io = new JSONObject(iarr.getString(j));

                    keys = io.keys();

                    Map<String, String> irow = new HashMap<>();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = io.getString(key);

                        irow.put(key, value);
                    }

                    Image img = new Image();
                    img.setPub_id(irow.get("id"));
                    img.setFilename(irow.get("filename"));

                    images.add(img);
                }
                m.setImages(images);

                items.add(m);
            }
        } catch (JSONException e) {
            // A JSONException ends the loop, and the items already converted are still returned.
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Asks the API for the tax rate of the given business code. On an OK status it stores the
     * value in tax; otherwise it shows the server's error text.
     */
    public void loadTax(final String codigo){
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);

        String API_URL = host + "business/tax/" + codigo;
        Log.e("URL", API_URL);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, API_URL, response -> {
            // The response can arrive after the fragment is detached. In that case it is ignored.
            if (getActivity() == null) return;
            JSONObject j;
            try {
                j = new JSONObject(response);
                Iterator<String> keys = j.keys();
                Map<String, String> row = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = j.getString(key);
                    row.put(key, value);
                }

                if ("OK".equals(row.get("status"))){
                    double tax = Double.parseDouble(row.get("tax"));
                    this.tax = tax;
                }else{

                    Toast.makeText(activity.getApplicationContext(), row.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
            // The body carries only the auth token.
            @Override

            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("token", usuario.getAuthToken());

                return params;
            }
        };

        // Sets a timeout of 0 ms, zero retries and a backoff multiplier of 0.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy( 0,
                0,
                0f));

        requestQueue.add(stringRequest);
    }

    /**
     * Paging callbacks for the base grid fragment. Each request reports back through
     * requestComplete, requestMore or requestFailure.
     */
    private class ItemInteractionListener extends InteractionListener{
        private ItemInteractionListener(){}

        @Override
        public void requestRefresh(){
            // A refresh always asks for the first page.
            skip = 0;

            RequestQueue requestQueue = HelperUtil.getRequestQueue(UnomasStoreGridFragment.this.getContext());

            String API_URL = host+ "business/"+biz_id+"/items/type";
            Log.e("URL", API_URL);

            StringRequest stringRequest = new StringRequest(Request.Method.POST, API_URL, response -> {
                if (getActivity() == null) return;
                JSONObject j;
                try {
                    j = new JSONObject(response);

                    Iterator<String> keys = j.keys();

                    Map<String, String> row = new HashMap<>();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = j.getString(key);

                        row.put(key, value);
                    }

                    if ("OK".equals(row.get("status"))){

                        // skip moves past the page just received, so the next requestMore asks for
                        // the following offset.
                        skip = skip + limit;

                        // Only the first page updates the currency label.
                        moneda = row.get("moneda");

                        JSONArray arr = new JSONArray(row.get("items"));

                        List<Item> items = fillList(arr);

                        // Replaces the current contents rather than appending, so a refresh with a
                        // new search shows only the new results.
                        mItemList.clear();
                        mItemList.addAll(items);
                        getHeaderAdapter().notifyDataSetChanged();

                        // A short page means there are no more results. With limit 20, receiving 7
                        // items ends paging, while receiving exactly 20 allows another request.
                        if (items.size() < limit) {
                            super.requestComplete();
                        }else{
                            super.requestMore();
                        }
                    }else{
                        super.requestFailure();

                        Toast.makeText(UnomasStoreGridFragment.this.getActivity(), row.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();

                    Toast.makeText(UnomasStoreGridFragment.this.getActivity(), UnomasStoreGridFragment.this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> super.requestFailure()){
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<>();

                    // Volley reads these values when it builds the request body, so skip and
                    // _search are taken at that moment.
                    params.put("token", UnomasStoreGridFragment.this.usuario.getAuthToken());
                    params.put("type", "products");
                    params.put("search", _search);
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    // log the parameters without the auth token
                    Map<String, String> logged = new HashMap<>(params);
                    logged.remove("token");
                    Log.e("PARAMS", logged.toString());
                    return params;
                }
            };

            // Uses the default timeout with no retries, so a failed request is not sent again.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0f));
            requestQueue.add(stringRequest);
        }

        @Override
        public void requestMore(){
            // Uses the same endpoint and parameters as requestRefresh, but with the current skip.
            // It appends results and keeps the currency unchanged.
            RequestQueue requestQueue = HelperUtil.getRequestQueue(UnomasStoreGridFragment.this.getContext());
            String API_URL = host+ "business/"+biz_id+"/items/type";

            StringRequest stringRequest = new StringRequest(Request.Method.POST, API_URL, response -> {
                if (getActivity() == null) return;
                JSONObject j;
                try {
                    j = new JSONObject(response);

                    Iterator<String> keys = j.keys();
                    Map<String, String> row = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = j.getString(key);
                        row.put(key, value);
                    }

                    if ("OK".equals(row.get("status"))){
                        skip = skip + limit;

                        JSONArray arr = new JSONArray(row.get("items"));

                        List<Item> items = fillList(arr);
                        // Appends to the loaded pages instead of replacing them.
                        mItemList.addAll(items);
                        getHeaderAdapter().notifyDataSetChanged();

                        // Paging ends here in the same way as on the first page.
                        if (items.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    }else{
                        super.requestFailure();
                        Toast.makeText(UnomasStoreGridFragment.this.getActivity(), row.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(UnomasStoreGridFragment.this.getActivity(), UnomasStoreGridFragment.this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> super.requestFailure()){
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<>();

                    params.put("token", UnomasStoreGridFragment.this.usuario.getAuthToken());
                    params.put("type", "products");
                    params.put("search", _search);
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0f));
            requestQueue.add(stringRequest);
        }
    }
}
