/*
 * Shows unomas.currentRepartidor read-only: the photo, the code, and a list of label and value
 * rows built in fillList. onCreate registers the activity on the UNOMAS application object, so
 * EditDealerActivity can call fillList after a successful save and the shown data updates. The
 * edit menu item opens EditDealerActivity, which edits that same shared dealer, and the showEdit
 * intent extra can hide the item.
 */
package ec.unomas.app.biz.dealers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Info;
import ec.unomas.app.models.Repartidor;

import java.util.ArrayList;

public class ViewRepartidorActivity extends AppCompatActivity {

    @BindView(R.id.photo) CircularImageView _photo;
    @BindView(R.id.code) TextView _code;
    @BindView(R.id.list_data) ListView list_data;
    private UNOMAS unomas;
    private String s3;
    /**
     * Read from the intent in onCreate; it controls whether onPrepareOptionsMenu hides the edit
     * item.
     */
    private boolean showEdit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_repartidor);

        // Singleton
        unomas = (UNOMAS) getApplication();
        // Registered before the list is filled. The reference is cleared when this activity is
        // destroyed.
        unomas.viewRepartidorActivity = this;
        // Inject
        ButterKnife.bind(this);
        // When the extra is absent, the default of true keeps the edit item visible.
        showEdit = getIntent().getBooleanExtra("showEdit", true);
        s3 = getString(R.string.s3);

        fillList();
    }

    @Override
    protected void onDestroy() {
        // The field is cleared only if it still points at this instance, so a newer instance that
        // registered later stays registered.
        if (unomas != null && unomas.viewRepartidorActivity == this) {
            unomas.viewRepartidorActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem editar = menu.findItem(R.id.action_edit);
        // The item is hidden rather than removed, after onCreateOptionsMenu has inflated it.
        if(!showEdit) editar.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_edit) {
            // No extras are passed; the editor reads the dealer from unomas.currentRepartidor.
            startActivity(new Intent(getApplicationContext(), EditDealerActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the photo, the code and the whole list from the current shared dealer, so it can be
     * called again after an edit.
     */
    public void fillList() {

        Repartidor repartidor = unomas.currentRepartidor;

        String url = "";
        // The dealer photo comes first, then the profile avatar, then a bundled gender image. For
        // example, an empty photo with avatar x.png loads the s3 value followed by /avatars/x.png.
        if (!repartidor.getPhoto().equals("")) {
            url = s3 + "/photos/" + repartidor.getPhoto();
        } else if (repartidor.getUser().getProfile().getAvatar() != null && !repartidor.getUser().getProfile().getAvatar().equals("")) {
            url = s3 + "/avatars/" + repartidor.getUser().getProfile().getAvatar();
        }

        if (!url.equals("")) {
            Picasso.get()
                    .load(url)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_camera_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_photo);
        } else {
            // Any gender other than "m" gets the female image.
            int avatar = repartidor.getUser().getProfile().getGender().equals("m") ?
                    R.mipmap.avatar_male :
                    R.mipmap.avatar_female;

            Picasso.get()
                    .load(avatar)
                    .into(_photo);
        }
        _code.setText(repartidor.getCode());

        // Crear lista
        ArrayList<Info> mData = new ArrayList<>();

        mData.add(new Info(repartidor.getPlaca(), getResources().getString(R.string.placa)));
        mData.add(new Info(repartidor.getUser().getFullname(), getResources().getString(R.string.fullname)));
        mData.add(new Info(repartidor.getUser().getProfile().getProfession().getName(), getResources().getString(R.string.profession)));
        mData.add(new Info(repartidor.getUser().getEmail(), getResources().getString(R.string.prompt_email)));
        mData.add(new Info(repartidor.getUser().getProfile().getPhone(), getResources().getString(R.string.phone)));
        mData.add(new Info(repartidor.getUser().getProfile().getAddress(), getResources().getString(R.string.address)));

        // As with the image, any value other than "m" is shown as female.
        if (repartidor.getUser().getProfile().getGender().equals("m")) {
            mData.add(new Info(getResources().getString(R.string.masculino), getResources().getString(R.string.genero)));
        } else {
            mData.add(new Info(getResources().getString(R.string.femenino), getResources().getString(R.string.genero)));
        }

        mData.add(new Info(repartidor.getUser().getProfile().getDateOfBirth(), getResources().getString(R.string.born_date)));


        // Each call sets a new adapter, replacing the rows from the previous call.
        CustomListAdapter mAdapter = new CustomListAdapter(this, mData);

        list_data.setAdapter(mAdapter);
    }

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
            // Rows have no ids of their own, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The first inflate stores the two TextViews in the row's tag; recycled rows reuse
            // them instead of calling findViewById again.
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
