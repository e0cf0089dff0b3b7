/*
 * Shows a read-only profile of the employee held in the application object's currentEmployee.
 * onCreate binds the photo and list views, registers this activity on the application object and
 * calls loadList. loadList loads a photo into the circular image and builds label and value Info
 * rows that the inner adapter hands to the ListView. The photo URL is built from the s3 string
 * resource plus a photos or avatars path, and a gender-based bundled avatar is used when neither
 * exists. The edit menu action opens EditEmployeeActivity, and the home action closes the screen.
 */
package ec.unomas.app.biz.employees;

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
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.Info;

import java.util.ArrayList;

public class ViewEmployeeActivity extends AppCompatActivity {
    @BindView(R.id.list_data)
    ListView list_data;

    @BindView(R.id.photo)
    CircularImageView _photo;

    /**
     * Application object cast in onCreate; it supplies the employee to show and holds a reference
     * back to this activity.
     */
    private UNOMAS unomas;
    /**
     * Read from the s3 string resource in onCreate; loadList prefixes photo and avatar paths with
     * it, so it must be set before loadList runs.
     */
    private String baseUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_employee);
        unomas = (UNOMAS) getApplication();
        // Makes this instance reachable through the application object; onDestroy clears the
        // reference again.
        unomas.viewEmployeeActivity = this;

        // Binding must follow setContentView because it looks views up in the inflated layout, and
        // loadList must follow binding because it uses both bound views.
        ButterKnife.bind(this);
        baseUrl = getString(R.string.s3);

        loadList();
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only if it still points here, so a newer instance that has since
        // registered itself keeps its entry.
        if (unomas.viewEmployeeActivity == this) {
            unomas.viewEmployeeActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // action_edit breaks out and falls through to the super call instead of returning true,
        // while home closes the screen and consumes the event.
        switch (item.getItemId()) {
            case R.id.action_edit:
                startActivity(new Intent(getApplicationContext(), EditEmployeeActivity.class));

                break;

            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call reloads the photo and installs a fresh adapter over a new list, so calling it
     * again replaces every row shown; currentEmployee and its nested objects are dereferenced
     * without null checks.
     */
    public void loadList() {
        Employee employee = unomas.currentEmployee;
        String url = "";

        // A photo takes precedence over an avatar: photo "a.jpg" gives baseUrl + "/photos/a.jpg".
        // The avatar is checked for both null and empty, but the photo only for empty.
        if(!employee.getPhoto().equals("")) {
            url = baseUrl + "/photos/" + employee.getPhoto();
        } else {
            if(employee.getUser().getProfile().getAvatar() != null && !employee.getUser().getProfile().getAvatar().equals("")) {
                url = baseUrl + "/avatars/" + employee.getUser().getProfile().getAvatar();
            }
        }

        // An empty url means neither a photo nor an avatar exists. A remote image shows the
        // placeholder while loading and the error drawable if loading fails.
        if(!url.equals("")) {
            Picasso.get()
                    .load(url)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_camera_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_photo);
        } else {
            // Any gender value other than "m" gets the female avatar.
            int gender = R.mipmap.avatar_female;
            if(employee.getGender().equals("m")) gender = R.mipmap.avatar_male;

            Picasso.get()
                    .load(gender)
                    .into(_photo);
        }


        // Rows appear in the list in the order they are added below.
        ArrayList<Info> listData = new ArrayList<>();

        listData.add(new Info(employee.getUser().getFullname(), getResources().getString(R.string.fullname)));
        listData.add(new Info(employee.getUser().getProfile().getProfession().getName(), getResources().getString(R.string.profession)));

        listData.add(new Info(employee.getCountry().getName(), getResources().getString(R.string.country)));
        listData.add(new Info(employee.getProvince().getName(), getResources().getString(R.string.province)));
        listData.add(new Info(employee.getCity().getName(), getResources().getString(R.string.city)));
        listData.add(new Info(employee.getDepartement().getName(), getResources().getString(R.string.department)));

        // The label for this row comes from the identification type's name rather than from a
        // string resource.
        listData.add(new Info(employee.getIdentification(), employee.getTipoidentificacion().getName()));
        listData.add(new Info(employee.getTitle(), getResources().getString(R.string.title)));

        listData.add(new Info(employee.getType(), getResources().getString(R.string.contract_type)));
        listData.add(new Info(employee.getCargo(), getResources().getString(R.string.cargo)));

        // Zero or negative salaries add no row; otherwise the value is shown with two decimals, so
        // 1250.5 becomes "$ 1250.50 USD".
        if(employee.getSueldo() > 0)
            listData.add(new Info(String.format("$ %.2f USD", employee.getSueldo()), getResources().getString(R.string.salary)));

        // The weekly hours are held as text and parsed here, so a non-numeric value makes parseInt
        // throw.
        if(Integer.parseInt(employee.getHorasSemana()) > 0)
            listData.add(new Info(employee.getHorasSemana(), getResources().getString(R.string.horas_semana)));

        listData.add(new Info(employee.getEmail(), getResources().getString(R.string.prompt_email)));

        listData.add(new Info(employee.getPhone(), getResources().getString(R.string.phone)));
        listData.add(new Info(employee.getMobile(), getResources().getString(R.string.mobile)));

        // Optional fields are hidden only when they equal the literal text "null"; an empty string
        // still adds a row.
        if(!employee.getEmergencyPhone().equals("null"))
            listData.add(new Info(employee.getEmergencyPhone(), getResources().getString(R.string.emergency_phone)));

        listData.add(new Info(employee.getAddress(), getResources().getString(R.string.address)));

        // As with the avatar, any gender other than "m" is shown as femenino.
        if(employee.getGender().equals("m"))
            listData.add(new Info(getResources().getString(R.string.masculino), getResources().getString(R.string.genero)));
        else
            listData.add(new Info(getResources().getString(R.string.femenino), getResources().getString(R.string.genero)));

        // Marital status is matched against four exact values; any other value adds no row.
        if(employee.getEstadoCivil().equals("Soltero(a)"))
            listData.add(new Info(getResources().getString(R.string.soltero), getResources().getString(R.string.estado_civil)));
        else if(employee.getEstadoCivil().equals("Casado(a)"))
            listData.add(new Info(getResources().getString(R.string.casado), getResources().getString(R.string.estado_civil)));
        else if(employee.getEstadoCivil().equals("Viudo(a)"))
            listData.add(new Info(getResources().getString(R.string.viudo), getResources().getString(R.string.estado_civil)));
        else if(employee.getEstadoCivil().equals("Divorciado(a)"))
            listData.add(new Info(getResources().getString(R.string.divorciado), getResources().getString(R.string.estado_civil)));

        listData.add(new Info(String.valueOf(employee.getHijos()), getResources().getString(R.string.hijos)));
        listData.add(new Info(employee.getDateOfBird(), getResources().getString(R.string.born_date)));
        if(!employee.getPlaceBorn().equals("null"))
            listData.add(new Info(employee.getPlaceBorn(), getResources().getString(R.string.place_born)));

        if(!employee.getFacebook().equals("null"))
            listData.add(new Info(employee.getFacebook(), getResources().getString(R.string.facebook)));
        if(!employee.getTwitter().equals("null"))
            listData.add(new Info(employee.getTwitter(), getResources().getString(R.string.twitter)));
        if(!employee.getWhatsapp().equals("null"))
            listData.add(new Info(employee.getWhatsapp(), getResources().getString(R.string.whatsapp)));

        if(!employee.getNota().equals("null"))
            listData.add(new Info(employee.getNota(), getResources().getString(R.string.nota)));

        CustomListAdapter adapter = new CustomListAdapter(ViewEmployeeActivity.this, listData);

        list_data.setAdapter(adapter);
    }

    /**
     * Serves the Info rows to the ListView; each item's id is its position.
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

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row inflates the list_data layout and stores its holder in the tag. A recycled
            // row reuses the stored holder, so findViewById runs only once per row view.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_data, null);
                holder = new ViewHolder();

                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.valueView = (TextView) convertView.findViewById(R.id.value);

                convertView.setTag(holder);
            } else {
                // Get holder
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind data
            holder.nameView.setText(listData.get(position).getName());
            holder.valueView.setText(listData.get(position).getValue());

            return convertView;
        }

        /**
         * Caches the row's two text views between binds.
         */
        class ViewHolder {
            TextView nameView;
            TextView valueView;
        }
    }
}
