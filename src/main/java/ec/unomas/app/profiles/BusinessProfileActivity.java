package ec.unomas.app.profiles;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.biz.BizInformationFragment;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A business's profile: header with logo and name, the information tab below it and a follow
 * action. BizInformationFragment loads the business from the "biz_id" or "biz_account" extra and
 * hands it back through fillData and toggleFollow.
 */
public class BusinessProfileActivity extends AppCompatActivity {

    public Business biz = null;

    private UNOMAS unomas;
    private User usuario = new User();
    private String host;
    private String s3;
    private boolean following = false;
    private ProgressDialog progressDialog;
    private ImageView logo;
    private TextView name;
    private TextView activity_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_profile);

        unomas = (UNOMAS) getApplication();
        SessionManager session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.profile_title);
        }

        logo = findViewById(R.id.logo);
        name = findViewById(R.id.name);
        activity_txt = findViewById(R.id.activity);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new BizInformationFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_business_profile, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.follow).setVisible(biz != null && !following);
        menu.findItem(R.id.action_unfollow).setVisible(biz != null && following);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.follow) {
            follow("follow");
            return true;
        } else if (id == R.id.action_unfollow) {
            follow("unfollow");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the loaded business in the header. It is also the application's current business,
     * which the list screens opened from the information tab read.
     */
    public void fillData(Business business) {
        biz = business;
        unomas.currentBiz = business;
        name.setText(business.getName());
        activity_txt.setText(business.getActivity());
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(business.getName());
        if (business.getLogo() != null && !business.getLogo().equals("")) {
            Picasso.get().load(s3 + "/companies/" + business.getLogo()).placeholder(R.mipmap.default_logo).error(R.mipmap.default_logo).fit().centerCrop().into(logo);
        }
        invalidateOptionsMenu();
    }

    public void toggleFollow(boolean following) {
        this.following = following;
        invalidateOptionsMenu();
    }

    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Posts to "follow" or "unfollow" for this business and flips the menu on success.
     */
    private void follow(final String action) {
        showProgress(getString(R.string.wait));
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, host + action, response -> {
            progressDialog.dismiss();
            try {
                JSONObject json = new JSONObject(response);
                Iterator<String> keys = json.keys();
                Map<String, String> map = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, json.getString(key));
                }
                if ("OK".equals(map.get("status"))) {
                    toggleFollow(action.equals("follow"));
                } else {
                    Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", biz.getId());
                params.put("type", "biz");
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }
}
