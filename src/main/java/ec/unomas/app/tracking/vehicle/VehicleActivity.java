/*
 * Shows the car held in the application's currentCar as a fixed list of label and value rows plus
 * its photo; an edit menu action opens EditVehicleActivity. onCreate registers this activity in
 * the shared application object so EditVehicleActivity can call fillList after it changes
 * currentCar. fillList rebuilds the adapter each time, so the list shows the field values as they
 * are when it runs.
 */
package ec.unomas.app.tracking.vehicle;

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

public class VehicleActivity extends AppCompatActivity {
    private UNOMAS unomas;
    private CircularImageView photo;
    private ListView list_data;
    SessionManager session;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_vehicle);
        unomas = (UNOMAS) getApplication();
        // Lets EditVehicleActivity call fillList on this instance after an update or a photo
        // upload.
        unomas.vehicleActivity = this;

        list_data = (ListView) findViewById(R.id.list_data);

        session = new SessionManager(getApplicationContext());

        photo = (CircularImageView) findViewById(R.id.photo);

        fillList();
    }

    @Override
    protected void onDestroy() {
        if (unomas.vehicleActivity == this) unomas.vehicleActivity = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;

            // Opens the editor with no extras, since the editor reads the car from the shared
            // currentCar. The break then passes the item on to the superclass.
            case R.id.action_edit:
                Intent intent = new Intent(getApplicationContext(), EditVehicleActivity.class);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds six rows in a fixed order, each pairing one currentCar field with its label string,
     * and installs a new adapter instead of changing the old one. The photo uses the same s3 +
     * "/photos/" + filename URL that the upload polling checks. An empty name shows the default
     * car icon, and a failed load falls back to that icon.
     */
    public void fillList(){

        ArrayList<Info> itemData = new ArrayList<Info>();
        itemData.add(new Info(unomas.currentCar.getName(), getResources().getString(R.string.vehicle_name)));
        itemData.add(new Info(unomas.currentCar.getMarca(), getResources().getString(R.string.vehicle_marca)));
        itemData.add(new Info(unomas.currentCar.getImei(), getResources().getString(R.string.tracker_imei)));
        itemData.add(new Info(unomas.currentCar.getPhone(), getResources().getString(R.string.prompt_phone_chip)));
        itemData.add(new Info(unomas.currentCar.getPassword(), getResources().getString(R.string.tracker_password)));
        itemData.add(new Info(unomas.currentCar.getEstado(), getResources().getString(R.string.estado)));
        CustomListAdapter customListAdapter = new CustomListAdapter(getApplicationContext(), itemData);
        list_data.setAdapter(customListAdapter);

        String s3 = getString(R.string.s3);
        if(unomas.currentCar.getPhoto().equals("")) {
            Picasso.get().load(R.drawable.baseline_directions_car_white_48).into(photo);
        } else {
            Picasso.get().load(s3+"/photos/"+unomas.currentCar.getPhoto())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.baseline_directions_car_white_48).into(photo);
        }
    }

    /**
     * Keeps the list it was given by reference, so the rows change only when fillList installs a
     * new adapter.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<Info> listData;
        private LayoutInflater layoutInflater;


        private CustomListAdapter(Context aContext, ArrayList<Info> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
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
            // The position doubles as the id because the rows are never reordered or removed while
            // this adapter is in use.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_data, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.valueView = (TextView) convertView.findViewById(R.id.value);
                convertView.setTag(holder);
            } else {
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
