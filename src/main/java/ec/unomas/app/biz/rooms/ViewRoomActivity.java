/*
 * Shows one room's details for the business: on creation it reads the auth token from the session
 * and posts to the API's "cuartos/<id>" endpoint, then turns the JSON reply into a Cuarto with its
 * owner's User, Profile, City and Photo list. fillList stores that room on the shared UNOMAS
 * application object as currentRoom, which the edit menu item and the photo tap check for null
 * before opening EditCuartoActivity or the album slider. The header shows the owner's avatar, name
 * and star rank, and an inner BaseAdapter renders one name/value row per detail of the room. The
 * activity also registers itself on the application object for as long as it is alive.
 */
package ec.unomas.app.biz.rooms;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.SliderActivity;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Cuarto;
import ec.unomas.app.models.Info;
import ec.unomas.app.models.Photo;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Stars;
import ec.unomas.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewRoomActivity extends AppCompatActivity {
    @BindView(R.id.star1)
    ImageView star1;
    @BindView(R.id.star2)
    ImageView star2;
    @BindView(R.id.star3)
    ImageView star3;
    @BindView(R.id.star4)
    ImageView star4;
    @BindView(R.id.star5)
    ImageView star5;
    @BindView(R.id.photo)
    CircularImageView _photo;
    @BindView(R.id.username)
    TextView _username;
    @BindView(R.id.list_data)
    ListView list_data;

    private FragmentManager fm;
    /**
     * API base URL; loadRoom joins it directly to "cuartos/" with no separator added.
     */
    private String host;
    /**
     * Holds the dialog built by the most recent showProgress call.
     */
    private ProgressDialog progressDialog;
    /**
     * Base URL for avatar images; fillList appends "/avatars/" and the avatar file name.
     */
    private String s3Url;
    private UNOMAS unomas;
    SessionManager session;
    /**
     * Carries only the session auth token, which getParams sends as the "token" form field.
     */
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_room);
        unomas = (UNOMAS) getApplication();
        // Registers this instance on the application object so other screens can reach it; the
        // reference is cleared when the activity is destroyed.
        unomas.viewRoomActivity = this;
        fm = getSupportFragmentManager();
        ButterKnife.bind(this);
        // The room title comes from the launching intent's "title" extra and is shown after "#".
        setTitle(getResources().getString(R.string.room) + " #" + getIntent().getStringExtra("title"));
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setAuthToken(userDetails.get("auth_token"));

        s3Url = getString(R.string.s3);
        host = getString(R.string.api_url);

        // The request is asynchronous, so the header and list stay empty until fillList runs on a
        // successful reply.
        loadRoom(getIntent().getStringExtra("cuarto_id"));
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only if it still points to this instance, so destroying an older
        // activity does not unregister a newer one that has since registered itself.
        if (unomas.viewRoomActivity == this) {
            unomas.viewRoomActivity = null;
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
        int id = item.getItemId();
        // The Up/home button closes this screen instead of navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_edit) {
            // The intent carries no room id or extras; the null check skips the launch when no
            // room is stored on the application object.
            if (unomas.currentRoom != null) {
                startActivity(new Intent(getApplicationContext(), EditCuartoActivity.class));
            }
        }
        // Reached for the edit item too, so its result is whatever the superclass returns, not
        // true.
        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.photo)
    public void showPhotos() {
        if (unomas.currentRoom != null) {
            Intent intent = new Intent(getApplicationContext(), SliderActivity.class);
            // The "album" type tells the slider which set of photos to show; no room id is passed.
            intent.putExtra("type", "album");
            startActivity(intent);
        }
    }

    public void showProgress(String msg) {
        // getWindow() is dereferenced before show(); a NullPointerException anywhere in this setup
        // is caught and ignored, and no dialog is shown then.
        try {
            progressDialog = new ProgressDialog(ViewRoomActivity.this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(msg);
            // Neither Back nor an outside touch closes the dialog, so it stays up until code
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException e) {
        }
    }

    public void loadRoom(final String cuarto_id) {
        RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(this);

        String url = host + "cuartos/" + cuarto_id;

        // Uses POST so that the token and business id travel in the form body built by getParams.
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Flattens every top-level value to a string with Android's coercing
                    // getString; nested objects become their JSON text, which is parsed again
                    // below.
                    JSONObject object = new JSONObject(response);
                    Iterator<String> keys = object.keys();
                    Map<String, String> main = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        main.put(key, object.getString(key));
                    }
                    // A response without "status" is handled as an error.
                    if ("OK".equals(main.get("status"))) {
                        // Re-parses the room's JSON text; a missing or malformed object throws
                        // JSONException and ends in the connection-error toast.
                        JSONObject cuarto = new JSONObject(main.get("cuarto"));
                        Iterator<String> keysCuarto = cuarto.keys();
                        Map<String, String> cuartoHash = new HashMap<>();
                        while (keysCuarto.hasNext()) {
                            String key = keysCuarto.next();
                            cuartoHash.put(key, cuarto.getString(key));
                        }

                        Cuarto c = new Cuarto();
                        c.setId(cuartoHash.get("id"));
                        c.setNro(cuartoHash.get("nro"));
                        c.setFrom(cuartoHash.get("from"));
                        c.setUntil(cuartoHash.get("until"));
                        // Only the text "true", in any case, gives an active room; a missing key
                        // gives null, which parseBoolean turns into false.
                        c.setIsActive(Boolean.parseBoolean(cuartoHash.get("is_active")));

                        // The owner is nested inside the room object and is flattened the same
                        // way.
                        JSONObject user = new JSONObject(cuartoHash.get("user"));
                        Iterator<String> keysUser = user.keys();
                        Map<String, String> userHash = new HashMap<>();
                        while (keysUser.hasNext()) {
                            String key = keysUser.next();
                            userHash.put(key, user.getString(key));
                        }

                        User u = new User();
                        u.setId(userHash.get("id"));
                        u.setUsername(userHash.get("username"));

                        Profile p = new Profile();

                        // Keys absent from the reply leave these Profile fields null.
                        p.setAvatar(userHash.get("avatar"));
                        p.setGender(userHash.get("gender"));
                        p.setPhone(userHash.get("phone"));

                        p.setDateOfBirth(userHash.get("date_of_birth"));
                        p.setEdad(userHash.get("edad"));
                        // "rank" is read with Utils.toDouble; a missing or non-numeric
                        // value leaves the Profile default in place.
                        p.setRank(Utils.toDouble(userHash.get("rank")));

                        // The reply carries the city only as a name, which is wrapped in a City
                        // object.
                        City city = new City();
                        city.setName(userHash.get("city"));

                        p.setCity(city);

                        u.setProfile(p);

                        c.setUser(u);

                        List<Photo> list = new ArrayList<>();
                        JSONArray photoArray = new JSONArray(cuartoHash.get("photos"));
                        for (int i = 0; i < photoArray.length(); i++) {
                            // Every array element must be an object; getJSONObject throws
                            // otherwise, and that aborts the whole load rather than skipping the
                            // photo.
                            JSONObject photo = photoArray.getJSONObject(i);
                            Iterator<String> keysP = photo.keys();
                            Map<String, String> photoHash = new HashMap<>();
                            while (keysP.hasNext()) {
                                String key = keysP.next();
                                photoHash.put(key, photo.getString(key));
                            }
                            Photo p2 = new Photo();
                            p2.setFilename(photoHash.get("filename"));
                            p2.setDescription(photoHash.get("description"));
                            list.add(p2);
                        }

                        c.setPhotos(list);

                        // Called only after all parsing succeeded, so currentRoom is never set to
                        // a half-built room.
                        fillList(c);
                    } else {
                        // The server's "error" text is shown as the toast message.
                        Toast.makeText(ViewRoomActivity.this, main.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures show the same message as network failures, so the two look
                    // alike to the user.
                    Toast.makeText(ViewRoomActivity.this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ViewRoomActivity.this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so myBiz is read then and
                // must be non-null at that moment.
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                return params;
            }
        };
        // The retry count of zero means one failed attempt goes straight to onErrorResponse.
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
        MyRequestQueue.add(MyStringRequest);
    }

    /**
     * Stores the room for the edit and album screens first, then fills the header and detail list.
     * It expects a non-null gender, profile and city.
     */
    private void fillList(Cuarto cuarto) {
        unomas.currentRoom = cuarto;
        // A non-empty avatar name is loaded from the image server; null or "" falls back to a
        // bundled image chosen by gender.
        if (cuarto.getUser().getProfile().getAvatar() != null && !cuarto.getUser().getProfile().getAvatar().equals("")) {
            Picasso.get().load(s3Url + "/avatars/" + cuarto.getUser().getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_camera_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_photo);
        } else {
            // Any gender other than exactly "m", such as "M" or "f", gets the female image.
            int avatar = cuarto.getUser().getProfile().getGender().equals("m") ?
                    R.mipmap.avatar_male : R.mipmap.avatar_female;
            Picasso.get().load(avatar).into(_photo);
        }

        _username.setText(cuarto.getUser().getUsername());

        // Passes the rank and the five star views in left-to-right order.
        new Stars().fillRank(cuarto.getUser().getProfile().getRank(), star1, star2, star3, star4, star5);

        ArrayList<Info> infos = new ArrayList<>();

        infos.add(new Info(String.valueOf(cuarto.getNro()), getResources().getString(R.string.room_nro)));
        infos.add(new Info(cuarto.getFrom(), getResources().getString(R.string.from)));
        infos.add(new Info(cuarto.getUntil(), getResources().getString(R.string.until)));

        infos.add(new Info(cuarto.getUser().getProfile().getPhone(), getResources().getString(R.string.phone)));
        infos.add(new Info(cuarto.getUser().getProfile().getCity().getName(), getResources().getString(R.string.city)));
        infos.add(new Info(cuarto.getUser().getProfile().getEdad() + " " + getResources().getString(R.string.years_old), getResources().getString(R.string.age)));

        // The status row shows the active label for an active room and the pending label
        // otherwise.
        if (cuarto.getIsActive()) {
            infos.add(new Info(getResources().getString(R.string.activo), getResources().getString(R.string.estado)));
        } else {
            infos.add(new Info(getResources().getString(R.string.pendiente), getResources().getString(R.string.estado)));
        }

        // Each successful load builds a new adapter, replacing any rows shown before.
        CustomListAdapter adapter = new CustomListAdapter(this, infos);
        list_data.setAdapter(adapter);
    }

    /**
     * Read-only adapter over a fixed list of Info rows; it has no methods to change the list after
     * construction.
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
            // The position doubles as the row id.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses recycled rows: a fresh row is inflated and its two TextViews cached in a
            // ViewHolder tag, while a recycled row reuses the cached views without calling
            // findViewById.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_data, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.valueView = (TextView) convertView.findViewById(R.id.value);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The name view shows getName() and the value view shows getValue() of the same Info.
            holder.nameView.setText(listData.get(position).getName());
            holder.valueView.setText(listData.get(position).getValue());

            return convertView;
        }

        /**
         * Holds the two text views of one row so getView can reach them through the row's tag.
         */
        class ViewHolder {
            TextView nameView;
            TextView valueView;
        }
    }
}
