/*
 * Shows the signed-in user's conyuge record as a list of labelled rows with an avatar above it.
 * onCreate reads the auth token, and loadData POSTs it to network/conyuge behind a progress
 * dialog. An OK reply is parsed into a Conyuge and handed to fillList, which builds the rows and
 * the adapter. A non-OK reply shows the server error and opens EditConyugeActivity, which the edit
 * menu item also opens.
 */
package ec.unomas.app.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Conyuge;
import ec.unomas.app.models.Info;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConyugeActivity extends AppCompatActivity {

    SessionManager session;
    private String s3 = "";
    private String host;
    private ProgressDialog progressDialog;
    private ListView list_data;
    private CircularImageView avatar;
    private User usuario = new User();
    private UNOMAS unomas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conyuge);

        unomas = (UNOMAS) getApplication();
        unomas.conyugeActivity = this;
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        avatar = (CircularImageView) findViewById(R.id.avatar);
        list_data = (ListView) findViewById(R.id.list_data);

        loadData();
    }

    @Override
    protected void onDestroy() {
        HelperUtil.getRequestQueue(this).cancelAll(this);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (unomas.conyugeActivity == this) unomas.conyugeActivity = null;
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

        if(id == android.R.id.home) {
            finish();
            return true;
        }

        // Opens the editor on top of this screen, then falls through to the default handling.
        if(id == R.id.action_edit) {

            Intent intent = new Intent(getApplicationContext(), EditConyugeActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores a new non-cancelable spinner in progressDialog; loadData's reply and error handlers
     * both dismiss it.
     */
    public void showProgress(String message)
    {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void loadData() {

        showProgress(getResources().getString(R.string.loading));

        String uri = host + "network/conyuge";

        RequestQueue queue = HelperUtil.getRequestQueue(getApplicationContext());

        StringRequest postRequest = new StringRequest(Request.Method.POST, uri,
                (response) -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject res = new JSONObject(response);
                        Iterator<String> iter = res.keys();
                        Map responseMap = new HashMap();
                        while (iter.hasNext())
                        {
                            String key = iter.next();
                            responseMap.put(key, res.getString(key));
                        }

                        // The nested conyuge value arrives as JSON text because the top level was
                        // read with getString, so it is parsed a second time.
                        if("OK".equals(responseMap.get("status")))
                        {
                            JSONObject conyuge = new JSONObject((String) responseMap.get("conyuge"));
                            Iterator<String> iter2 = conyuge.keys();
                            Map responseMap2 = new HashMap();
                            while (iter2.hasNext())
                            {
                                String key = iter2.next();
                                responseMap2.put(key, conyuge.getString(key));
                            }

                            Conyuge conyuge_object = new Conyuge();
                            conyuge_object.setId((String) responseMap2.get("id"));
                            conyuge_object.setFirstName((String) responseMap2.get("first_name"));
                            conyuge_object.setLastName((String)responseMap2.get("last_name"));
                            conyuge_object.setAvatar((String) responseMap2.get("avatar"));
                            conyuge_object.setCedula((String) responseMap2.get("cedula"));
                            conyuge_object.setEmail((String) responseMap2.get("email"));
                            conyuge_object.setPhone((String) responseMap2.get("phone"));
                            conyuge_object.setBorn((String)responseMap2.get("born"));
                            fillList(conyuge_object);
                        }
                        else
                        {
                            // Any non-OK status shows the error and then opens the editor, with
                            // this screen left underneath it.
                            Toast.makeText(getApplicationContext(), (String) responseMap.get("error"), Toast.LENGTH_SHORT).show();

                            Intent refreshIntent = new Intent(getApplicationContext(), EditConyugeActivity.class);
                            startActivity(refreshIntent);
                        }

                    } catch (JSONException e) {
                        // A malformed reply only shows the connection error; the progress dialog
                        // was already dismissed before parsing.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }

                },
                (error) ->
                {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, (float) 0));
        postRequest.setTag(this);
        queue.add(postRequest);
    }



    /**
     * Builds six rows in fixed order (cedula, first name, last name, email, phone, born date),
     * each paired with its label string. The avatar is loaded only when its name is non-empty,
     * using default_photo if loading fails; otherwise the layout's own image stays.
     */
    public void fillList(Conyuge conyuge)
    {
        ArrayList<Info> items = new ArrayList<Info>();

        items.add(new Info(conyuge.getCedula(), getResources().getString(R.string.cedula)));
        items.add(new Info(conyuge.getFirstName(), getResources().getString(R.string.prompt_first_name)));
        items.add(new Info(conyuge.getLastName(), getResources().getString(R.string.prompt_last_name)));
        items.add(new Info(conyuge.getEmail(), getResources().getString(R.string.prompt_email)));
        items.add(new Info(conyuge.getPhone(), getResources().getString(R.string.prompt_phone)));
        items.add(new Info(conyuge.getBorn(), getResources().getString(R.string.born_date)));

        list_data.setAdapter(new CustomListAdapter(this, items));

        if(conyuge.getAvatar() != null && !conyuge.getAvatar().equals("")) {
            Picasso.get().load(s3 + "/avatars/" + conyuge.getAvatar()).error(R.mipmap.default_photo).into(avatar);
        }
    }

    /**
     * Adapts the Info list to list_data rows, reusing recycled rows through a ViewHolder stored as
     * the view's tag.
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
            // The position doubles as the id, since rows have no other key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and looks up the two text views only for new rows; recycled rows take the
            // cached holder from their tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_data, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.valueView = (TextView) convertView.findViewById(R.id.value);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The holder keeps the current Info, so the click listener reads the row's present
            // data even after the view is recycled.
            holder.info = listData.get(position);

            holder.nameView.setText(listData.get(position).getName());
            holder.valueView.setText(listData.get(position).getValue());

            // A listener is set on every bind, even a no-op one, because a recycled view may still
            // carry the URL listener from a row it showed before. Rows whose getName contains http
            // open that text with ACTION_VIEW, and any exception here is ignored.
            try {
                if (listData.get(position).getName().contains("http")) {
                    convertView.setOnClickListener(view -> {
                        ViewHolder vholder = (ViewHolder) view.getTag();
                        if (!vholder.info.getName().isEmpty()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(vholder.info.getName()));
                            startActivity(intent);
                        }
                    });
                } else {
                    convertView.setOnClickListener(view -> {

                    });
                }
            }
            catch (Exception ignored){}

            return convertView;
        }

        class ViewHolder {
            Info info;
            TextView nameView;
            TextView valueView;
        }

    }
}
