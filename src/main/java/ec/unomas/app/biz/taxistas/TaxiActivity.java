/*
 * Shows a read-only profile of the current taxi business held in the application object: ten label
 * and value rows and a logo, plus a menu action that opens EditTaxiActivity. onCreate registers
 * this instance on the UNOMAS application, picks the title from the business type code and calls
 * fillList. fillList builds Info rows from unomas.myBiz, hands them to an inner BaseAdapter that
 * recycles row views, and loads the logo with Picasso. fillList reads myBiz afresh and sets a new
 * adapter each time, so calling it again redraws the screen from current data. myBiz must already
 * be set when this activity is created.
 */
package ec.unomas.app.biz.taxistas;

import android.content.Context;
import android.content.Intent;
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

import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Info;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;

public class TaxiActivity extends AppCompatActivity {

    private ListView list_data;
    private CircularImageView logo;
    private UNOMAS unomas;
    SessionManager session;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi);
        unomas = (UNOMAS) getApplication();
        // Publishes this instance on the application object, where any code holding UNOMAS can
        // reach it.
        unomas.taxiActivity = this;
        list_data = findViewById(R.id.list_data);
        session = new SessionManager(getApplicationContext());
        logo = findViewById(R.id.logo);
        // Code "cab" gives the taxi title; every other code gives the mototaxi title.
        if(unomas.myBiz.getBusinessType().getCode().equals("cab"))
            setTitle(getResources().getString(R.string.taxi));
        else
            setTitle(getResources().getString(R.string.mototaxi));
        fillList();
    }

    @Override
    protected void onDestroy() {
        if (unomas.taxiActivity == this)
            unomas.taxiActivity = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            // The up/home button closes the screen and consumes the event.
            case android.R.id.home: finish(); return true;
            // break rather than return, so after starting the editor the call still reaches the
            // superclass handler.
            case R.id.action_edit: startActivity(new Intent(getApplicationContext(), EditTaxiActivity.class)); break;
        }


        return super.onOptionsItemSelected(item);
    }
    public void fillList(){
        ArrayList<Info> listData = new ArrayList<>();
        // The order of these adds is the order of the rows on screen.
        listData.add(new Info(unomas.myBiz.getCooperativa().getName(), getResources().getString(R.string.coop)));
        listData.add(new Info(unomas.myBiz.getCountry().getName(), getResources().getString(R.string.country)));
        listData.add(new Info(unomas.myBiz.getProvince().getName(), getResources().getString(R.string.province)));
        listData.add(new Info(unomas.myBiz.getCity().getName(), getResources().getString(R.string.city)));
        // Several rows reuse general business fields: name is shown under the plate label, ruc
        // under unit number, activity under vehicle brand and description under tracker device.
        listData.add(new Info(unomas.myBiz.getName(), getResources().getString(R.string.placa)));
        listData.add(new Info(unomas.myBiz.getRuc(), getResources().getString(R.string.nro_unidad)));
        listData.add(new Info(unomas.myBiz.getActivity(), getResources().getString(R.string.marca_vehiculo)));
        listData.add(new Info(unomas.myBiz.getDescription(), getResources().getString(R.string.tracker_device)));
        listData.add(new Info(unomas.myBiz.getEmail(), getResources().getString(R.string.prompt_email)));
        listData.add(new Info(unomas.myBiz.getPhone(), getResources().getString(R.string.prompt_phone)));

        CustomListAdapter customListAdapter = new CustomListAdapter(getApplicationContext(), listData);
        list_data.setAdapter(customListAdapter);
        String s3 = getString(R.string.s3);
        // An empty logo name shows the bundled taxi or mototaxi image. Otherwise the logo loads
        // from the s3 base plus "/companies/" plus the name, for example "a.png" gives s3 +
        // "/companies/a.png", with the bundled image as placeholder and error fallback.
        if(unomas.myBiz.getLogo().equals("")){
            if(unomas.myBiz.getBusinessType().getCode().equals("cab"))
                Picasso.get().load(R.mipmap.taxi).into(logo);
            else
                Picasso.get().load(R.mipmap.mototaxi).into(logo);
        }else{
            if(unomas.myBiz.getBusinessType().getCode().equals("cab"))
                Picasso.get().load(s3 + "/companies/" + unomas.myBiz.getLogo()).placeholder(R.mipmap.taxi).error(R.mipmap.taxi).into(logo);
            else
                Picasso.get().load(s3 + "/companies/" + unomas.myBiz.getLogo()).placeholder(R.mipmap.mototaxi).error(R.mipmap.mototaxi).into(logo);
        }


    }

    /**
     * Adapter over a fixed list that is never modified after construction; item ids are simply
     * positions.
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row caches its two TextViews in a ViewHolder stored as the row's tag, so
            // recycled rows skip findViewById.
            if (convertView == null) {


                convertView = layoutInflater.inflate(R.layout.list_data, null);
                holder = new ViewHolder();
                holder.nameView = convertView.findViewById(R.id.name);
                holder.valueView = convertView.findViewById(R.id.value);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Both texts are set on every call because a recycled row still shows the text of
            // whichever position it last displayed.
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
