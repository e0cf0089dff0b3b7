/*
 * Shows the administration home screen for the business held in the application object's myBiz.
 * The screen is a grid of tiles, each an App with an icon, a code string and a label, and tapping
 * a tile starts the management screen that matches its code. onCreate registers the activity on
 * the application object and reads the session's auth token. Only when a business is set does it
 * fill the custom toolbar, build the tile list with loadApps and fire a one-off POST in checkDB.
 * loadApps chooses tiles from the business type when the user owns the business, or from the
 * user's permission list otherwise, then hands them to fillApps. The inner adapter binds each tile
 * and routes taps by the tile's code.
 */
package ec.unomas.app.biz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.banks.BankAccountsActivity;
import ec.unomas.app.biz.auditoria.AuditoriaActivity;
import ec.unomas.app.biz.buses.BusesActivity;
import ec.unomas.app.biz.creditcards.CreditCardsActivity;
import ec.unomas.app.biz.dealers.DealersActivity;
import ec.unomas.app.biz.deliveries.DeliveryOrdersActivity;
import ec.unomas.app.biz.difusion.DifusionActivity;
import ec.unomas.app.biz.drivers.ConductoresActivity;
import ec.unomas.app.biz.employees.EmployeesActivity;
import ec.unomas.app.biz.events.EventsActivity;
import ec.unomas.app.biz.items.ItemsActivity;
import ec.unomas.app.biz.jobs.JobsActivity;
import ec.unomas.app.biz.members.MembersActivity;
import ec.unomas.app.biz.negocio.BusinessActivity;
import ec.unomas.app.biz.orders.PedidosActivity;
import ec.unomas.app.biz.posts.PostsActivity;
import ec.unomas.app.biz.puntos.BizPuntosActivity;
import ec.unomas.app.biz.rooms.CuartosActivity;
import ec.unomas.app.biz.support.SupportActivity;
import ec.unomas.app.biz.suscription.SuscriptionActivity;
import ec.unomas.app.biz.taxi_requests.TaxiRequestsActivity;
import ec.unomas.app.biz.taxistas.TaxiActivity;
import ec.unomas.app.biz.taxistas.TaximetroActivity;
import ec.unomas.app.biz.taxistas.TaxistasActivity;
import ec.unomas.app.biz.tour.TouristPlacesActivity;
import ec.unomas.app.biz.vouchers.VouchersActivity;
import ec.unomas.app.biz.wallet.BizWalletActivity;
import ec.unomas.app.models.App;
import ec.unomas.app.models.BizPermission;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdminActivity extends AppCompatActivity {
    /**
     * Base API address from the api_url resource. checkDB appends its path directly, as host +
     * "business/check/db", so this value must already end with a separator.
     */
    private String host;
    /**
     * Base address for remote logos. setToolbar builds the full URL as s3Url + "/companies/" +
     * logo.
     */
    private String s3Url;
    /**
     * Application object shared across screens: myBiz is the business being administered, and
     * adminActivity holds a back-reference to this screen.
     */
    private UNOMAS unomas;
    private GridView gridView;
    /**
     * Only the auth token is filled in, in onCreate; checkDB sends it as the "token" form field.
     */
    private User usuario = new User();
    /**
     * Source of the stored user details map that onCreate reads the token from.
     */
    SessionManager session;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        // The cast only succeeds when the application class is UNOMAS; any other class throws
        // ClassCastException here.
        unomas = ((UNOMAS) getApplication());
        // Publishes this instance on the shared application object so other code holding it can
        // reach the screen; onDestroy clears it again.
        unomas.adminActivity = this;
        host = getString(R.string.api_url);

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        // auth_token
        usuario.setAuthToken(user.get("auth_token"));

        // The grid stays empty until fillApps gives it an adapter, which only happens inside the
        // myBiz guard below.
        gridView = (GridView) findViewById(R.id.grid_view);

        // s3Url is assigned before the guarded block because setToolbar reads it as soon as the
        // business has a logo.
        s3Url = getString(R.string.s3);

        // Every step below reads myBiz fields without null checks, so they all stay inside this
        // guard. With no business set, the toolbar keeps its default, the grid stays empty and no
        // request is sent.
        if(unomas.myBiz!=null){
            // The subtitle is always the fixed administration string; the logo argument is a file
            // name, with an empty string meaning no logo.
            setToolbar(unomas.myBiz.getName(),getResources().getString(R.string.administration),unomas.myBiz.getLogo());
            // Tiles come only from data already on the device. checkDB runs afterwards and ignores
            // its reply, so the grid never waits on the network.
            loadApps();
            checkDB();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the back-reference only if it still points to this instance. If another
        // AdminActivity has already registered itself, its reference is left in place.
        if (unomas.adminActivity == this) {
            unomas.adminActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the home/up button is handled. It finishes this screen rather than navigating to a
        // declared parent, so the user returns to whatever screen lies below in the back stack;
        // every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Replaces the action bar's title with a custom view showing title, subtitle and a round logo.
     * The logo must be non-null because equals is called on it; an empty string selects the local
     * placeholder.
     */
    public void setToolbar(String title,String subtitle,String logo){
        LayoutInflater li = getLayoutInflater();
        // Inflating with a null parent means the layout root's own layout attributes are not
        // applied; the view gets its layout params when it is set on the action bar.
        View view = li.inflate(R.layout.custom_action_bar_layout, null);

        TextView header = (TextView)view.findViewById(R.id.toolbar_title);
        header.setText(title);

        TextView txt = (TextView)view.findViewById(R.id.toolbar_subtitle);
        txt.setText(subtitle);

        ImageView status = (ImageView)view.findViewById(R.id.status);
        // The shared toolbar layout has a status icon that this screen never uses. GONE removes it
        // from the layout so it takes no space.
        status.setVisibility(View.GONE);

        ActionBar actionBar = getSupportActionBar();
        // Both flags are needed: turning the title off stops the default title from showing beside
        // the custom view, and turning custom display on makes the view from setCustomView appear.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);


        CircularImageView logoView = (CircularImageView) view.findViewById(R.id.toolbar_logo);
        // A non-empty name is fetched remotely; for example, logo "abc.png" loads s3Url +
        // "/companies/abc.png". A progress drawable shows while loading and the placeholder shows
        // on error. RGB_565 uses two bytes per pixel instead of four but has no alpha. fit() waits
        // until the view is measured and scales to its bounds, and centerCrop fills those bounds,
        // cropping any overflow.
        if(!logo.equals("")){
            Picasso.get()
                    .load(s3Url + "/companies/"+logo)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.placeholder)
                    .config(Bitmap.Config.RGB_565)
                    .fit().centerCrop()
                    .into(logoView);
        }
        else{
            // An empty logo name skips the network and loads the local placeholder directly.
            Picasso.get()
                    .load(R.drawable.placeholder)
                    .placeholder(R.drawable.placeholder)
                    .fit().centerCrop()
                    .into(logoView);
        }

        actionBar.setCustomView(view);
    }

    /**
     * Sends the token and business id to business/check/db once. Both listeners only stop the
     * queue, so the reply body and any error are ignored. Each call creates a fresh RequestQueue
     * with its own dispatcher threads, and stopping it after the single request ends those
     * threads.
     */
    private void checkDB() {
        String URL = host+"business/check/db";
        final RequestQueue queue = Volley.newRequestQueue(AdminActivity.this);

        Response.Listener<String> respListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                queue.stop();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
            }
        };

        // Volley calls getParams when it builds the form-encoded POST body, on its own thread. The
        // token and myBiz are read at that moment, so myBiz must still be non-null then.
        StringRequest postRequest = new StringRequest(Request.Method.POST, URL, respListener, errorListener){
            @Override
            protected Map<String, String> getParams()
            {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                return params;
            }
        };
        // Zero maximum retries means the request is sent exactly once, whatever the outcome. The
        // backoff multiplier of 0 therefore never comes into play.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        // Volley.newRequestQueue has already started the queue, so adding the request is enough to
        // send it.
        queue.add(postRequest);
    }

    /**
     * Builds the ordered tile list; list order is the grid order. Owners get a fixed set chosen by
     * the business type code. Non-owners get one tile per granted permission, in the permission
     * list's order. Both paths may then append a support tile.
     */
    private void loadApps() {
        Business biz = unomas.myBiz;
        ArrayList<App> apps = new ArrayList<App>();
        if(biz.isBizOwner()){

            // Every owner gets the subscription tile first, whatever the business type.
            apps.add(new App(R.drawable.ic_suscription,"suscription",getResources().getString(R.string.suscription)));
            // An "org" owner always gets these 14 tiles after subscription, 15 in all; none of
            // them depends on isWinner.
            if(biz.getBusinessType().getCode().equals("org")){
                apps.add(new App(R.drawable.ic_organization,"organizacion",getResources().getString(R.string.organizacion)));
                apps.add(new App(R.drawable.ic_employees,"members",getResources().getString(R.string.miembros)));

                apps.add(new App(R.drawable.ic_access_control,"access_control",getResources().getString(R.string.access_control)));
                apps.add(new App(R.drawable.ic_auditoria,"auditoria",getResources().getString(R.string.auditoria)));
                apps.add(new App(R.drawable.ic_difusion,"difusion",getResources().getString(R.string.difusion)));
                apps.add(new App(R.drawable.ic_asistencias,"asistencias",getResources().getString(R.string.asistencias)));
                apps.add(new App(R.drawable.ic_aportaciones,"aportaciones",getResources().getString(R.string.aportaciones)));
                apps.add(new App(R.drawable.ic_multas,"multas",getResources().getString(R.string.multas)));
                apps.add(new App(R.drawable.ic_wallet,"wallet",getResources().getString(R.string.nav_wallet)));
                apps.add(new App(R.drawable.ic_bancos,"bancos",getResources().getString(R.string.bank_accounts)));
                apps.add(new App(R.drawable.ic_photo_gallery,"photo_gallery",getResources().getString(R.string.photo_gallery)));
                apps.add(new App(R.drawable.ic_events,"events",getResources().getString(R.string.events)));
                apps.add(new App(R.drawable.ic_news,"news",getResources().getString(R.string.news)));
                apps.add(new App(R.drawable.ic_videos,"videos",getResources().getString(R.string.videos)));
            }
            else if(biz.getBusinessType().getCode().equals("cab") || biz.getBusinessType().getCode().equals("moto")){
                if(biz.getBusinessType().getCode().equals("cab")){
                    apps.add(new App(R.drawable.ic_taxistas,"taxi",getResources().getString(R.string.cab)));
                }
                else{
                    apps.add(new App(R.drawable.ic_mototaxi,"taxi",getResources().getString(R.string.mototaxi)));
                }
                apps.add(new App(R.drawable.ic_drivers,"drivers",getResources().getString(R.string.nav_drivers)));
                apps.add(new App(R.drawable.ic_carreras,"carreras",getResources().getString(R.string.nav_carreras)));
                apps.add(new App(R.drawable.ic_taximetro,"taximetro",getResources().getString(R.string.configurar_taximetro)));
                apps.add(new App(R.drawable.ic_wallet,"wallet",getResources().getString(R.string.nav_wallet)));
                apps.add(new App(R.drawable.ic_bancos,"bancos",getResources().getString(R.string.bank_accounts)));
                if(biz.isWinner()) {
                    apps.add(new App(R.drawable.ic_puntos,"puntos",getResources().getString(R.string.nav_puntos)));
                }
            }
            else{
                // Every other type code falls into this branch, including "taxis", "buses",
                // "deliver", "delivery", "freelance", "tour", "burdel" and any unknown code.
                // Traced for "freelance", the tiles are: suscription, business, bancos, difusion,
                // products, pedidos, wallet, vouchers, creditcards, about_me, photo_gallery, news
                // and working_hours. That is 13 tiles, plus puntos after products when isWinner.
                apps.add(new App(R.drawable.ic_business,"business",getResources().getString(R.string.business)));
                // Freelancers get no staff tiles: employees, access control and auditing are added
                // only for other types.
                if(!biz.getBusinessType().getCode().equals("freelance")){
                    apps.add(new App(R.drawable.ic_employees,"employees",getResources().getString(R.string.employees)));
                    apps.add(new App(R.drawable.ic_access_control,"access_control",getResources().getString(R.string.access_control)));
                    apps.add(new App(R.drawable.ic_auditoria,"auditoria",getResources().getString(R.string.auditoria)));
                }
                // Bank accounts are left out for "buses" and "deliver" only.
                if(!biz.getBusinessType().getCode().equals("buses") && !biz.getBusinessType().getCode().equals("deliver"))
                    apps.add(new App(R.drawable.ic_bancos,"bancos",getResources().getString(R.string.bank_accounts)));
                if(biz.getBusinessType().getCode().equals("taxis")){
                    apps.add(new App(R.drawable.ic_taxistas,"taxistas",getResources().getString(R.string.taxistas)));
                }
                // A "deliver" business gets dealers and delivery orders in place of difusion;
                // every other type in this branch gets difusion. Traced for "deliver", the tiles
                // are: suscription, business, employees, access_control, auditoria, dealers,
                // delivery_orders, wallet, creditcards, about_us, photo_gallery, events, news,
                // job_vacancies and working_hours.
                if(biz.getBusinessType().getCode().equals("deliver")){
                    apps.add(new App(R.drawable.ic_dealers,"dealers",getResources().getString(R.string.dealers)));
                    apps.add(new App(R.drawable.ic_delivery_orders,"delivery_orders",getResources().getString(R.string.delivery_orders)));
                }
                else{
                    apps.add(new App(R.drawable.ic_difusion,"difusion",getResources().getString(R.string.difusion)));
                }
                // Only "buses" gets the bus, route and report tiles.
                if(biz.getBusinessType().getCode().equals("buses")){
                    apps.add(new App(R.drawable.ic_buses,"buses",getResources().getString(R.string.buses)));
                    apps.add(new App(R.drawable.ic_rutas,"rutas",getResources().getString(R.string.rutas)));
                    apps.add(new App(R.drawable.ic_report,"reporte",getResources().getString(R.string.reporte)));
                }
                // Products, and puntos for winners, are excluded for four codes. "delivery" is
                // excluded only here, so a "delivery" owner still gets bancos, difusion, pedidos
                // and vouchers.
                if(!biz.getBusinessType().getCode().equals("deliver") && !biz.getBusinessType().getCode().equals("delivery") && !biz.getBusinessType().getCode().equals("buses") && !biz.getBusinessType().getCode().equals("taxis")){
                    apps.add(new App(R.drawable.ic_products,"products",getResources().getString(R.string.products)));
                    if(biz.isWinner()) {
                        apps.add(new App(R.drawable.ic_puntos,"puntos",getResources().getString(R.string.nav_puntos)));
                    }
                }
                // Orders are excluded for "buses", "deliver" and "taxis".
                if(!biz.getBusinessType().getCode().equals("buses") && !biz.getBusinessType().getCode().equals("deliver") && !biz.getBusinessType().getCode().equals("taxis")){
                    apps.add(new App(R.drawable.ic_pedidos,"pedidos",getResources().getString(R.string.pedidos)));
                }
                // The wallet tile is added for every type in this branch.
                apps.add(new App(R.drawable.ic_wallet,"wallet",getResources().getString(R.string.nav_wallet)));
                // Vouchers use the same three exclusions as orders.
                if(!biz.getBusinessType().getCode().equals("buses") && !biz.getBusinessType().getCode().equals("deliver") && !biz.getBusinessType().getCode().equals("taxis")) {
                    apps.add(new App(R.drawable.ic_vouchers, "vouchers", getResources().getString(R.string.vouchers)));
                }
                // Every owner in this branch gets credit cards, with no isWinner check.
                apps.add(new App(R.drawable.ic_creditcards, "creditcards", getResources().getString(R.string.credit_cards)));
                // Freelancers get an about_me tile in place of about_us; both codes open the same
                // AboutActivity.
                if(!biz.getBusinessType().getCode().equals("freelance")){
                    apps.add(new App(R.drawable.ic_about_us,"about_us",getResources().getString(R.string.about_us)));
                }
                else{
                    apps.add(new App(R.drawable.ic_about_me,"about_me",getResources().getString(R.string.about_me)));
                }
                apps.add(new App(R.drawable.ic_photo_gallery,"photo_gallery",getResources().getString(R.string.photo_gallery)));
                // Events and job vacancies are hidden for freelancers, while news and working
                // hours are added for every type.
                if(!biz.getBusinessType().getCode().equals("freelance")) {
                    apps.add(new App(R.drawable.ic_events,"events",getResources().getString(R.string.events)));
                }
                apps.add(new App(R.drawable.ic_news,"news",getResources().getString(R.string.news)));
                if(!biz.getBusinessType().getCode().equals("freelance")) {
                    apps.add(new App(R.drawable.ic_job_vacancies,"job_vacancies",getResources().getString(R.string.job_vacancies)));
                }
                apps.add(new App(R.drawable.ic_working_hours,"working_hours",getResources().getString(R.string.working_hours)));
                // Tourist places are shown only for "tour" and rooms only for "burdel"; each check
                // adds at most one tile.
                if(biz.getBusinessType().getCode().equals("tour")){
                    apps.add(new App(R.drawable.ic_tourist_places,"tourist_places",getResources().getString(R.string.tourist_places)));
                }
                if(biz.getBusinessType().getCode().equals("burdel")) {
                    apps.add(new App(R.drawable.ic_cuartos, "cuartos", getResources().getString(R.string.cuartos)));
                }
            }

        }
        else{
            // Each permission adds its tile only when getAccess() is true, and some also test the
            // business type or isWinner. A code that matches no branch adds nothing. Duplicate
            // granted entries produce duplicate tiles, and an empty list leaves at most the
            // support tile.
            for(BizPermission bp : biz.getPermission()){
                if(bp.getCode().equals("suscription")){
                    if(bp.getAccess()){
                        apps.add(new App(R.drawable.ic_suscription,"suscription",getResources().getString(R.string.suscription)));
                    }
                }
                else if(bp.getCode().equals("business")){
                    if(bp.getAccess()){
                        apps.add(new App(R.drawable.ic_business,"business",getResources().getString(R.string.business)));
                    }
                }
                else if(bp.getCode().equals("organizacion")){
                    if(bp.getAccess()){
                        // This tile carries the code "business", so tapping it is routed through
                        // the business branch to BusinessActivity.
                        apps.add(new App(R.drawable.ic_organization,"business",getResources().getString(R.string.organizacion)));
                    }
                }
                else if(bp.getCode().equals("taxi")){
                    if(bp.getAccess()){
                        apps.add(new App(R.drawable.ic_taxistas,"taxi",getResources().getString(R.string.taxi)));
                    }
                }
                else if(bp.getCode().equals("members")){
                    if(bp.getAccess()){
                        apps.add(new App(R.drawable.ic_employees,"members",getResources().getString(R.string.miembros)));
                    }
                }
                else if(bp.getCode().equals("drivers")){
                    if(bp.getAccess()){
                        apps.add(new App(R.drawable.ic_drivers,"drivers",getResources().getString(R.string.drivers)));
                    }
                }
                else if(bp.getCode().equals("carreras")){
                    if(bp.getAccess()){
                        apps.add(new App(R.drawable.ic_carreras,"carreras",getResources().getString(R.string.nav_carreras)));
                    }
                }
                else if(bp.getCode().equals("taximtero")){
                    if(bp.getAccess()){
                        apps.add(new App(R.drawable.ic_taximetro,"taximetro",getResources().getString(R.string.configurar_taximetro)));
                    }
                }
                else if(bp.getCode().equals("asistencias")){
                    if(bp.getAccess()){
                        apps.add(new App(R.drawable.ic_asistencias,"asistencias",getResources().getString(R.string.asistencias)));
                    }
                }
                else if(bp.getCode().equals("aportaciones")){
                    if(bp.getAccess()){
                        apps.add(new App(R.drawable.ic_aportaciones,"aportaciones",getResources().getString(R.string.aportaciones)));
                    }
                }
                else if(bp.getCode().equals("multas")){
                    if(bp.getAccess()){
                        apps.add(new App(R.drawable.ic_multas,"multas",getResources().getString(R.string.multas)));
                    }
                }
                else if(bp.getCode().equals("employees")){
                    // For freelancers the employees, accesos and auditoria permissions add
                    // nothing, even when access is granted. The "accesos" permission adds the tile
                    // coded "access_control".
                    if(bp.getAccess() && !biz.getBusinessType().getCode().equals("freelance")){
                        apps.add(new App(R.drawable.ic_employees,"employees",getResources().getString(R.string.employees)));
                    }
                }
                else if(bp.getCode().equals("accesos")){
                    if(bp.getAccess() && !biz.getBusinessType().getCode().equals("freelance")){
                        apps.add(new App(R.drawable.ic_access_control,"access_control",getResources().getString(R.string.access_control)));
                    }
                }
                else if(bp.getCode().equals("auditoria")){
                    if(bp.getAccess() && !biz.getBusinessType().getCode().equals("freelance")){
                        apps.add(new App(R.drawable.ic_auditoria,"auditoria",getResources().getString(R.string.auditoria)));
                    }
                }
                else if(bp.getCode().equals("bancos")){
                    if(bp.getAccess()){
                        apps.add(new App(R.drawable.ic_bancos,"bancos",getResources().getString(R.string.bank_accounts)));
                    }
                }
                else if(bp.getCode().equals("buses")){
                    if(bp.getAccess()){
                        apps.add(new App(R.drawable.ic_buses,"buses",getResources().getString(R.string.buses)));
                    }
                }
                else if(bp.getCode().equals("rutas")){
                    if(bp.getAccess()){
                        apps.add(new App(R.drawable.ic_rutas,"rutas",getResources().getString(R.string.rutas)));
                    }
                }
                else if(bp.getCode().equals("reporte")){
                    if(bp.getAccess()){
                        apps.add(new App(R.drawable.ic_report,"reporte",getResources().getString(R.string.reporte)));
                    }
                }
                else if(bp.getCode().equals("taxistas")){
                    // The taxistas tile appears only for a "taxis" business, even when access is
                    // granted.
                    if(bp.getAccess() && biz.getBusinessType().getCode().equals("taxis")){
                        apps.add(new App(R.drawable.ic_taxistas,"taxistas",getResources().getString(R.string.taxistas)));
                    }
                }
                else if(bp.getCode().equals("dealers")){
                    // One "dealers" permission adds two tiles, dealers and delivery orders, and
                    // only for a "deliver" business.
                    if(bp.getAccess() && biz.getBusinessType().getCode().equals("deliver")){
                        apps.add(new App(R.drawable.ic_dealers,"dealers",getResources().getString(R.string.dealers)));
                        apps.add(new App(R.drawable.ic_delivery_orders,"delivery_orders",getResources().getString(R.string.delivery_orders)));
                    }
                }
                else if(bp.getCode().equals("wallet")){
                    if(bp.getAccess()){
                        apps.add(new App(R.drawable.ic_wallet,"wallet",getResources().getString(R.string.nav_wallet)));
                    }
                }
                else if(bp.getCode().equals("puntos")){
                    // Puntos and credit cards each need both access and isWinner for non-owners.
                    if(bp.getAccess() && biz.isWinner()){
                        apps.add(new App(R.drawable.ic_puntos,"puntos",getResources().getString(R.string.nav_puntos)));
                    }
                }
                else if(bp.getCode().equals("creditcards")){
                    if(bp.getAccess() && biz.isWinner()){
                        apps.add(new App(R.drawable.ic_creditcards,"creditcards",getResources().getString(R.string.credit_cards)));
                    }
                }
                else if(bp.getCode().equals("difusion")){
                    if(bp.getAccess()){
                        apps.add(new App(R.drawable.ic_difusion,"difusion",getResources().getString(R.string.difusion)));
                    }
                }
                else if(bp.getCode().equals("pedidos")){
                    // Pedidos and products use the same type exclusions as the owner branch:
                    // buses, taxis and deliver, and for products also delivery.
                    if(bp.getAccess() && !biz.getBusinessType().getCode().equals("buses") && !biz.getBusinessType().getCode().equals("taxis") && !biz.getBusinessType().getCode().equals("deliver")){
                        apps.add(new App(R.drawable.ic_pedidos,"pedidos",getResources().getString(R.string.pedidos)));
                    }
                }
                else if(bp.getCode().equals("vouchers")){
                    // Vouchers are excluded for "buses" and "taxis" but not for "deliver".
                    if(bp.getAccess() && !biz.getBusinessType().getCode().equals("buses") && !biz.getBusinessType().getCode().equals("taxis")){
                        apps.add(new App(R.drawable.ic_vouchers,"vouchers",getResources().getString(R.string.vouchers)));
                    }
                }
                // This starts a second if chain, so every permission is also tested here. None of
                // these codes appears in the first chain, so at most one adding branch runs per
                // permission.
                if(bp.getCode().equals("about_us")){
                    if(bp.getAccess()){
                        // As for owners, a freelance business gets the about_me tile in place of
                        // about_us.
                        if(!biz.getBusinessType().getCode().equals("freelance")) {
                            apps.add(new App(R.drawable.ic_about_us, "about_us", getResources().getString(R.string.about_us)));
                        }
                        else{
                            apps.add(new App(R.drawable.ic_about_me, "about_me", getResources().getString(R.string.about_me)));
                        }
                    }
                }
                else if(bp.getCode().equals("gallery")){
                    if(bp.getAccess()){
                        apps.add(new App(R.drawable.ic_photo_gallery,"photo_gallery",getResources().getString(R.string.photo_gallery)));
                    }
                }
                else if(bp.getCode().equals("events") || bp.getCode().equals("assistants")){
                    if(bp.getAccess() && !biz.getBusinessType().getCode().equals("freelance")){
                        apps.add(new App(R.drawable.ic_events,"events",getResources().getString(R.string.events)));
                    }
                }
                else if(bp.getCode().equals("news")){
                    if(bp.getAccess()){
                        apps.add(new App(R.drawable.ic_news,"news",getResources().getString(R.string.news)));
                    }
                }
                else if(bp.getCode().equals("jobs")){
                    if(bp.getAccess() && !biz.getBusinessType().getCode().equals("freelance")){
                        apps.add(new App(R.drawable.ic_job_vacancies,"job_vacancies",getResources().getString(R.string.job_vacancies)));
                    }
                }
                else if(bp.getCode().equals("working_hours")){
                    if(bp.getAccess()){
                        apps.add(new App(R.drawable.ic_working_hours,"working_hours",getResources().getString(R.string.working_hours)));
                    }
                }
                else if(bp.getCode().equals("items")){
                    // The "items" permission adds the tile coded "products", using the same four
                    // type exclusions as the owner branch.
                    if(bp.getAccess() && !biz.getBusinessType().getCode().equals("buses") && !biz.getBusinessType().getCode().equals("taxis") && !biz.getBusinessType().getCode().equals("deliver") && !biz.getBusinessType().getCode().equals("delivery")){
                        apps.add(new App(R.drawable.ic_products,"products",getResources().getString(R.string.products)));
                    }
                }
                else if(bp.getCode().equals("tour")){
                    // Tourist places, rooms and videos are not checked against the business type
                    // for non-owners.
                    if(bp.getAccess()){
                        apps.add(new App(R.drawable.ic_tourist_places,"tourist_places",getResources().getString(R.string.tourist_places)));
                    }
                }
                else if(bp.getCode().equals("cuartos")){
                    if(bp.getAccess()){
                        apps.add(new App(R.drawable.ic_cuartos,"cuartos",getResources().getString(R.string.cuartos)));
                    }
                }
                else if(bp.getCode().equals("videos")){
                    if(bp.getAccess()){
                        apps.add(new App(R.drawable.ic_videos,"videos",getResources().getString(R.string.videos)));
                    }
                }
            }
        }

        // The support tile is always appended last, for owners and non-owners alike, when the
        // business account equals "unomas". getAccount must return a non-null value here.
        if(biz.getAccount().equals("unomas")){
            apps.add(new App(R.drawable.ic_support,"support",getResources().getString(R.string.support)));
        }

        fillApps(apps);
    }

    /**
     * Each call builds a new adapter, and setAdapter replaces the grid's previous contents.
     */
    private void fillApps(ArrayList<App> apps) {
        CustomListAdapter adapter = new CustomListAdapter(AdminActivity.this, apps);
        gridView.setAdapter(adapter);
    }
    /**
     * Grid adapter over the tile list. It keeps the list reference it is given without copying, so
     * getCount and getItem always reflect that list's current contents.
     */
    private class CustomListAdapter extends BaseAdapter {

        private ArrayList<App> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context context, ArrayList<App> listData) {
            this.listData = listData;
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
            // The id is simply the position, so ids are not stable across list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new cell is inflated only when the grid has no view to recycle; a recycled view
            // brings its ViewHolder in its tag, which skips the findViewById lookups.
            if (convertView == null) {

                // A null parent means the cell layout's root layout attributes are not applied
                // when it is inflated.
                convertView = layoutInflater.inflate(R.layout.list_apps, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.name = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            // The holder's App is overwritten on every bind, so a recycled cell's click handler
            // sees the tile it currently shows, not the tile it first held.
            holder.app = listData.get(position);

            // getImage is passed to Picasso as a local image reference, with no placeholder or
            // error image.
            Picasso.get()
                    .load(listData.get(position).getImage())
                    .into(holder.image);

            holder.name.setText(listData.get(position).getName());

            // A new listener replaces the old one on each bind. It reads the holder from the
            // tapped view's tag rather than capturing position, so it always acts on the App bound
            // last.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The code is compared against fixed strings in order, and the first match
                    // starts its screen. A code with no branch here starts nothing when tapped.
                    ViewHolder hld = (ViewHolder) v.getTag();
                    if (hld.app.getCode().equals("suscription")) {
                        Intent suscriptionIntent = new Intent(getApplicationContext(), SuscriptionActivity.class);
                        startActivity(suscriptionIntent);
                    }
                    else if (hld.app.getCode().equals("business")) {
                        Intent bizInfoIntent = new Intent(getApplicationContext(), BusinessActivity.class);
                        startActivity(bizInfoIntent);
                    }
                    else if (hld.app.getCode().equals("organizacion")) {
                        // "organizacion" and "business" open the same BusinessActivity, just as
                        // "about_us" and "about_me" both open AboutActivity.
                        Intent bizInfoIntent = new Intent(getApplicationContext(), BusinessActivity.class);
                        startActivity(bizInfoIntent);
                    }
                    else if (hld.app.getCode().equals("employees")) {
                        Intent employeesIntent = new Intent(getApplicationContext(), EmployeesActivity.class);
                        startActivity(employeesIntent);
                    }
                    else if (hld.app.getCode().equals("members")) {
                        Intent employeesIntent = new Intent(getApplicationContext(), MembersActivity.class);
                        startActivity(employeesIntent);
                    }
                    else if (hld.app.getCode().equals("access_control")) {
                        Intent accesosIntent = new Intent(getApplicationContext(), AccesosActivity.class);
                        startActivity(accesosIntent);
                    }
                    else if (hld.app.getCode().equals("auditoria")) {
                        Intent auditoriaIntent = new Intent(getApplicationContext(), AuditoriaActivity.class);
                        startActivity(auditoriaIntent);
                    }
                    else if (hld.app.getCode().equals("taxistas")) {
                        Intent taxistasIntent = new Intent(getApplicationContext(), TaxistasActivity.class);
                        startActivity(taxistasIntent);
                    }
                    else if (hld.app.getCode().equals("dealers")) {
                        Intent dealersIntent = new Intent(getApplicationContext(), DealersActivity.class);
                        startActivity(dealersIntent);
                    }
                    else if (hld.app.getCode().equals("difusion")) {
                        Intent difusionIntent = new Intent(getApplicationContext(), DifusionActivity.class);
                        startActivity(difusionIntent);
                    }
                    else if (hld.app.getCode().equals("pedidos")) {
                        Intent pedidosIntent = new Intent(getApplicationContext(), PedidosActivity.class);
                        startActivity(pedidosIntent);
                    }
                    else if (hld.app.getCode().equals("delivery_orders")) {
                        Intent deliveryIntent = new Intent(getApplicationContext(), DeliveryOrdersActivity.class);
                        startActivity(deliveryIntent);
                    }
                    else if (hld.app.getCode().equals("buses")) {
                        Intent busesIntent = new Intent(getApplicationContext(), BusesActivity.class);
                        startActivity(busesIntent);
                    }
                    else if (hld.app.getCode().equals("wallet")) {
                        Intent walletIntent = new Intent(getApplicationContext(), BizWalletActivity.class);
                        startActivity(walletIntent);
                    }
                    else if (hld.app.getCode().equals("puntos")) {
                        Intent puntosIntent = new Intent(getApplicationContext(), BizPuntosActivity.class);
                        startActivity(puntosIntent);
                    }
                    else if (hld.app.getCode().equals("creditcards")) {
                        Intent creditCardsIntent = new Intent(getApplicationContext(), CreditCardsActivity.class);
                        startActivity(creditCardsIntent);
                    }
                    else if (hld.app.getCode().equals("about_us")) {
                        Intent aboutIntent = new Intent(getApplicationContext(), AboutActivity.class);
                        startActivity(aboutIntent);
                    }
                    else if (hld.app.getCode().equals("about_me")) {
                        Intent aboutIntent = new Intent(getApplicationContext(), AboutActivity.class);
                        startActivity(aboutIntent);
                    }
                    else if (hld.app.getCode().equals("photo_gallery")) {
                        Intent galleryIntent = new Intent(getApplicationContext(), GalleryActivity.class);
                        startActivity(galleryIntent);
                    }
                    else if (hld.app.getCode().equals("events")) {
                        Intent eventsIntent = new Intent(getApplicationContext(), EventsActivity.class);
                        startActivity(eventsIntent);
                    }
                    else if (hld.app.getCode().equals("news")) {
                        Intent postsIntent = new Intent(getApplicationContext(), PostsActivity.class);
                        startActivity(postsIntent);
                    }
                    else if (hld.app.getCode().equals("job_vacancies")) {
                        Intent jobsIntent = new Intent(getApplicationContext(), JobsActivity.class);
                        startActivity(jobsIntent);
                    }
                    else if (hld.app.getCode().equals("working_hours")) {
                        Intent timeIntent = new Intent(getApplicationContext(), WorkingHoursActivity.class);
                        startActivity(timeIntent);
                    }
                    else if (hld.app.getCode().equals("products")) {
                        Intent itemsIntent = new Intent(getApplicationContext(), ItemsActivity.class);
                        startActivity(itemsIntent);
                    }
                    else if (hld.app.getCode().equals("tourist_places")) {
                        Intent touristPlacesIntent = new Intent(getApplicationContext(), TouristPlacesActivity.class);
                        startActivity(touristPlacesIntent);
                    }
                    else if (hld.app.getCode().equals("cuartos")) {
                        Intent cuartosIntent = new Intent(getApplicationContext(), CuartosActivity.class);
                        startActivity(cuartosIntent);
                    }
                    else if (hld.app.getCode().equals("bancos")) {
                        // This is the only branch that passes extras: the type "biz" and the
                        // current business id, read at tap time from myBiz.
                        Intent accountsIntent = new Intent(getApplicationContext(), BankAccountsActivity.class);
                        accountsIntent.putExtra("type", "biz");
                        accountsIntent.putExtra("biz_id", unomas.myBiz.getId());
                        startActivity(accountsIntent);
                    }
                    else if (hld.app.getCode().equals("vouchers")) {
                        Intent vouchersIntent = new Intent(getApplicationContext(), VouchersActivity.class);
                        startActivity(vouchersIntent);
                    }
                    else if (hld.app.getCode().equals("taxi")) {
                        // Both cab and moto owners reach TaxiActivity through this shared "taxi"
                        // code.
                        Intent taxiIntent = new Intent(getApplicationContext(), TaxiActivity.class);
                        startActivity(taxiIntent);
                    }
                    else if (hld.app.getCode().equals("drivers")) {
                        Intent conductoresIntent = new Intent(getApplicationContext(), ConductoresActivity.class);
                        startActivity(conductoresIntent);
                    }
                    else if (hld.app.getCode().equals("carreras")) {
                        // The carreras tile opens the taxi requests list, not a screen of its own
                        // name.
                        Intent carrerasIntent = new Intent(getApplicationContext(), TaxiRequestsActivity.class);
                        startActivity(carrerasIntent);
                    }
                    else if (hld.app.getCode().equals("taximetro")) {
                        Intent taximetroIntent = new Intent(getApplicationContext(), TaximetroActivity.class);
                        startActivity(taximetroIntent);
                    }
                    else if (hld.app.getCode().equals("support")) {
                        Intent supportIntent = new Intent(getApplicationContext(), SupportActivity.class);
                        startActivity(supportIntent);
                    }
                }
            });
            return convertView;
        }

        /**
         * Per-cell cache stored as the view's tag: the two child views, plus the App last bound to
         * that cell for the click handler to read.
         */
        class ViewHolder {
            App app;
            ImageView image;
            TextView name;
        }
    }
}
