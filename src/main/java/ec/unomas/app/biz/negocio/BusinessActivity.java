/*
 * Shows a read-only profile of the business held in the application object's myBiz, as a list of
 * labeled rows plus a logo. onCreate registers this screen on the shared UNOMAS instance, reads
 * the auth token from SessionManager, finds the views and calls fillList. fillList builds Info
 * rows and hands them to the inner CustomListAdapter; which rows appear depends on the business
 * type code and the delivery settings. onDestroy undoes the registration, and the options menu
 * opens the edit and tag search screens.
 */
package ec.unomas.app.biz.negocio;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.biz.tags.SearchTagsActivity;
import ec.unomas.app.models.Info;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

public class BusinessActivity extends AppCompatActivity {

    /**
     * Application-wide object shared by screens; it supplies myBiz and keeps a back-reference to
     * this activity in businessActivity.
     */
    private UNOMAS                        unomas;
    /**
     * Only the auth token is filled in here, taken from the stored session.
     */
    private User                          usuario = new User();
    private ProgressDialog progressDialog;
    private ListView list_data;
    SessionManager session;
    private CircularImageView   logo;
    private String host;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business);
        ButterKnife.bind(this);
        unomas = (UNOMAS) getApplication();
        // Publishes this instance on the application object; onDestroy clears it only while it
        // still points here.
        unomas.businessActivity = BusinessActivity.this;

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // HashMap.get returns null when the session has no "auth_token" entry, so the token can be
        // null.
        usuario.setAuthToken(user.get("auth_token"));

        list_data = findViewById(R.id.list_data);

        unomas = (UNOMAS) getApplication();
        host = getString(R.string.api_url);
        session = new SessionManager(getApplicationContext());

        logo = (CircularImageView)findViewById(R.id.logo);

        // Must run after list_data and logo are found, since fillList writes into both;
        // unomas.myBiz must already be set when this screen starts.
        fillList();
    }

    @Override
    protected void onDestroy() {
        // The identity check stops an older instance being destroyed late from wiping the
        // reference a newer instance has already registered.
        if (unomas.businessActivity == BusinessActivity.this) {
            unomas.businessActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_biz, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home finishes and consumes the event; the edit and tag search items start their screen
        // and then fall through to the superclass result.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        else if (id == R.id.action_edit) {
            startActivity(new Intent(getApplicationContext(), EditBusinessActivity.class));
        }
        else if (id == R.id.action_search_tags) {
            startActivity(new Intent(getApplicationContext(), SearchTagsActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call builds a new dialog and replaces the field; with both cancel flags off, the back
     * key and outside taps cannot close it, so only a dismiss in code ends it.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);

        // A transparent window background leaves only what the ProgressDialog style draws visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Every getter chain here is dereferenced directly, so myBiz and its country, province, city
     * and business type must be non-null. Rows are added in a fixed order, and that order is the
     * on-screen order.
     */
    public void fillList(){
        ArrayList<Info> infoList = new ArrayList<Info>();
        infoList.add(new Info(unomas.myBiz.getCountry().getName(),getResources().getString(R.string.country)));
        infoList.add(new Info(unomas.myBiz.getProvince().getName(),getResources().getString(R.string.province)));
        infoList.add(new Info(unomas.myBiz.getCity().getName(),getResources().getString(R.string.city)));
        infoList.add(new Info(unomas.myBiz.getBusinessType().getName(),getResources().getString(R.string.business_type)));
        infoList.add(new Info(unomas.myBiz.getName(),getResources().getString(R.string.prompt_razon_social)));
        // Type code "corp" leaves out the RUC and activity rows.
        if(!unomas.myBiz.getBusinessType().getCode().equals("corp")) {
            infoList.add(new Info(unomas.myBiz.getRuc(), getResources().getString(R.string.ruc)));
            infoList.add(new Info(unomas.myBiz.getActivity(), getResources().getString(R.string.activity)));
        }
        infoList.add(new Info(unomas.myBiz.getEmail(),getResources().getString(R.string.prompt_email)));
        infoList.add(new Info(unomas.myBiz.getPhone(),getResources().getString(R.string.phone)));
        infoList.add(new Info(unomas.myBiz.getAddress(),getResources().getString(R.string.address)));
        infoList.add(new Info(unomas.myBiz.getDescription(),getResources().getString(R.string.description)));
        infoList.add(new Info(unomas.myBiz.getWebsite(),getResources().getString(R.string.website)));
        infoList.add(new Info(unomas.myBiz.getFacebook(),getResources().getString(R.string.facebook)));
        infoList.add(new Info(unomas.myBiz.getTwitter(),getResources().getString(R.string.twitter)));
        infoList.add(new Info(unomas.myBiz.getYoutube(),getResources().getString(R.string.youtube)));
        infoList.add(new Info(unomas.myBiz.getInstagram(),getResources().getString(R.string.instagram)));
        infoList.add(new Info(unomas.myBiz.getWhatsapp(),getResources().getString(R.string.whatsapp)));

        // Example row counts: "taxis" without home delivery gives 5 base + 2 + 10 contact +
        // currency = 18 rows; "corp" without delivery gives 5 + 10 + takes_cc + home_delivery +
        // currency = 18; any other type with OWN delivery gives 5 + 2 + 10 + 3 flags + 3 delivery
        // + currency = 24.
        if(!unomas.myBiz.getBusinessType().getCode().equals("taxis")
                && !unomas.myBiz.getBusinessType().getCode().equals("corp")
                && !unomas.myBiz.getBusinessType().getCode().equals("buses")) {
            infoList.add(new Info((unomas.myBiz.isHasBranches())?getResources().getString(R.string.yes):getResources().getString(R.string.no), getResources().getString(R.string.has_branches)));
        }

        if(!unomas.myBiz.getBusinessType().getCode().equals("buses")
            && !unomas.myBiz.getBusinessType().getCode().equals("taxis")) {
            infoList.add(new Info((unomas.myBiz.getTakesCc())?getResources().getString(R.string.yes):getResources().getString(R.string.no), getResources().getString(R.string.takes_cc)));
        }

        if(!unomas.myBiz.getBusinessType().getCode().equals("taxis")
                && !unomas.myBiz.getBusinessType().getCode().equals("buses")) {
            infoList.add(new Info((unomas.myBiz.getHomeDelivery())?getResources().getString(R.string.yes):getResources().getString(R.string.no), getResources().getString(R.string.home_delivery)));
        }
        // This block checks only getHomeDelivery, not the type code. "OWN" adds three rows and
        // "THIRD-PARTY" adds two; any other value adds none, and a null service type throws on
        // equals.
        if(unomas.myBiz.getHomeDelivery()) {
            if (unomas.myBiz.getDeliveryServiceType().equals("OWN")) {
                infoList.add(new Info(getResources().getString(R.string.own_service), getResources().getString(R.string.delivery_service_type)));
                // String.valueOf prints the cost exactly as Java formats the number, with no
                // currency formatting.
                infoList.add(new Info(String.valueOf(unomas.myBiz.getCostoLocal()), getResources().getString(R.string.costos_de_envio_local)));
                infoList.add(new Info(String.valueOf(unomas.myBiz.getCostoInterprovincial()), getResources().getString(R.string.costos_de_envio_interprovincial)));
            } else if (unomas.myBiz.getDeliveryServiceType().equals("THIRD-PARTY")) {
                infoList.add(new Info(getResources().getString(R.string.third_party_service), getResources().getString(R.string.delivery_service_type)));
                // The third-party branch needs getDeliveryBiz to be non-null.
                infoList.add(new Info(unomas.myBiz.getDeliveryBiz().getName(), getResources().getString(R.string.delivery_company_name)));

            }
        }

        infoList.add(new Info(unomas.myBiz.getCurrency(),getResources().getString(R.string.currency)));

        // The adapter holds this list directly, so the rows show myBiz as it was at this call;
        // later changes need another fillList call.
        list_data.setAdapter(new CustomListAdapter(getApplicationContext(),infoList));

        String s3_url = getString(R.string.s3);
        // Corp businesses show their matrix's logo, and every other type shows its own. An empty
        // file name loads the local drawable; otherwise the URL is the s3 string + "/companies/" +
        // the file name, and a failed load falls back to the same drawable.
        if(unomas.myBiz.getBusinessType().getCode().equals("corp")) {
            if(unomas.myBiz.getMatrix().getLogo().equals("")){
                Picasso.get()
                        .load(R.drawable.ic_blur_on_white_48dp)
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.ic_blur_on_white_48dp)
                        .into(logo);
            }
            else {
                Picasso.get()
                        .load(s3_url + "/companies/" + unomas.myBiz.getMatrix().getLogo())
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.ic_blur_on_white_48dp)
                        .into(logo);
            }
        }
        else {
            if(unomas.myBiz.getLogo().equals("")){
                Picasso.get()
                        .load(R.drawable.ic_blur_on_white_48dp)
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.ic_blur_on_white_48dp)
                        .into(logo);
            }else {
                Picasso.get()
                        .load(s3_url + "/companies/" + unomas.myBiz.getLogo())
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.ic_blur_on_white_48dp)
                        .into(logo);
            }
        }
    }

    /**
     * Adapter over the Info rows built by fillList; an item's id is just its position.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<Info> listData;

        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context context, ArrayList<Info> listData) {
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
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and looks up the two TextViews only for new rows; recycled rows reuse the
            // ViewHolder stored in the tag, which saves a findViewById per bind.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_data, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.valueView = (TextView) convertView.findViewById(R.id.value);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameView.setText(listData.get(position).getName());

            holder.valueView.setText(listData.get(position).getValue());
            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            TextView valueView;
        }
    }

}
