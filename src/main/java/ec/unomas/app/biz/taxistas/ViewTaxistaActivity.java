/*
 * Shows the detail of the taxista tapped in the list, read from the application's currentTaxista
 * and not from intent extras. onCreate sets the layout, binds three views and calls fillList.
 * fillList picks a photo, sets the username and fills a ListView with eight label-and-value rows.
 * CustomListAdapter makes the row labelled as phone open the dialer and the row labelled as email
 * open a mail app; other rows do nothing on tap.
 */
package ec.unomas.app.biz.taxistas;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Info;
import ec.unomas.app.models.Taxista;

import java.util.ArrayList;

public class ViewTaxistaActivity extends AppCompatActivity {

    /**
     * These three views are filled by ButterKnife.bind in onCreate and are null before that call.
     */
    @BindView(R.id.photo)           CircularImageView 	_photo;
    @BindView(R.id.username)        TextView 			_username;
    @BindView(R.id.list_data) 		ListView 			list_data;

    private UNOMAS unomas;
    private String s3 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_taxista);
        unomas = (UNOMAS) getApplication();
        // Registered on the application object and cleared in onDestroy only if it still points
        // here.
        unomas.viewTaxistaActivity = this;
        // Must run after setContentView so the views exist, and before fillList uses them.
        ButterKnife.bind(this);
        s3 = getString(R.string.s3);
        fillList();
    }

    @Override
    protected void onDestroy() {
        if (unomas.viewTaxistaActivity == this) {
            unomas.viewTaxistaActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home (up) button closes this screen and returns to the list.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    public void fillList(){
        // currentTaxista must be set by the list tap; it is read once, and the screen does not
        // update if it changes later.
        Taxista taxista = unomas.currentTaxista;
        // Photo priority: the taxista's own image under "/images/", then the profile avatar under
        // "/avatars/", then a built-in image chosen by gender.
        if(!taxista.getImage().equals(""))
            Picasso.get().load(s3+"/images/"+taxista.getImage())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_camera_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_photo);
        else if(taxista.getUser().getProfile().getAvatar() != null && !taxista.getUser().getProfile().getAvatar().equals(""))
            Picasso.get().load(s3+"/avatars/"+taxista.getUser().getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_camera_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_photo);
        else{
            // Holds a drawable resource id: "m" picks the male avatar and any other gender picks
            // the female one.
            int gender = 0;
            if(taxista.getUser().getProfile().getGender().equals("m"))
                gender = R.mipmap.avatar_male;
            else
                gender = R.mipmap.avatar_female;
            Picasso.get().load(gender).into(_photo);
        }
        _username.setText(taxista.getUser().getUsername());
        // Rows appear in this order: full name, email, phone, birth date, unit number, plate,
        // brand and state. Each Info is given the data first and the resource label second.
        ArrayList<Info> info = new ArrayList<>();
        Info d1 = new Info(taxista.getUser().getFullname(),getResources().getString(R.string.fullname));
        Info d2 = new Info(taxista.getUser().getEmail(),getResources().getString(R.string.prompt_email));
        Info d3 = new Info(taxista.getUser().getProfile().getPhone(),getResources().getString(R.string.prompt_phone));
        Info d4 = new Info(taxista.getUser().getProfile().getDateOfBirth(),getResources().getString(R.string.born_date));
        Info d5 = new Info(taxista.getCode(),getResources().getString(R.string.nro_unidad));
        Info d6 = new Info(taxista.getPlaca(),getResources().getString(R.string.placa));
        Info d7 = new Info(taxista.getMarca(),getResources().getString(R.string.marca_vehiculo));
        Info d8 = new Info(taxista.getEstado(),getResources().getString(R.string.estado));

        info.add(d1);info.add(d2);info.add(d3);info.add(d4);
        info.add(d5);info.add(d6);info.add(d7);info.add(d8);

        CustomListAdapter customListAdapter = new CustomListAdapter(ViewTaxistaActivity.this, info);
        list_data.setAdapter(customListAdapter);
    }
    /**
     * Adapter over the fixed list of Info rows; each row's position doubles as its item id.
     */
    private class CustomListAdapter extends BaseAdapter{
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates only when no recycled view is given. The holder is stored as the tag, so
            // reused views skip findViewById and click handlers can read the row's Info.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_data, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.valueView = (TextView) convertView.findViewById(R.id.value);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Updated on every call, so a recycled view's click handler acts on the row it now
            // shows.
            holder.info = listData.get(position);
            holder.nameView.setText(listData.get(position).getName());
            holder.valueView.setText(listData.get(position).getValue());

            // The action is chosen by comparing getValue with the phone label text, so it follows
            // the label string, not the row position.
            if(listData.get(position).getValue().equals(getResources().getString(R.string.prompt_phone))){
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        // Empty data starts no intent.
                        if (!holder.info.getName().isEmpty()) {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + holder.info.getName()));
                            // NEW_TASK is set on the dial intent only; an
                            // ActivityNotFoundException here is caught, as in the email
                            // branch.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }else if(listData.get(position).getValue().equals(getResources().getString(R.string.prompt_email))){
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        if (!holder.info.getName().isEmpty()) {
                            String uri = "mailto:" + holder.info.getName();
                            // ACTION_SENDTO with a mailto: URI is meant to reach email apps only;
                            // a missing app is caught below.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            emailIntent.setData(Uri.parse(uri));
                            try {
                                startActivity(emailIntent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }else{
                // A recycled view keeps its old listener, so this empty one replaces a dial or
                // email listener left from an earlier row.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {}
                });
            }

            return convertView;
        }

        class ViewHolder {
            Info info;
            TextView nameView;
            TextView valueView;
        }
    }
}
