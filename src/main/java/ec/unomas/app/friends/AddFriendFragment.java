/*
 * Looks up one account by the typed username or phone and lets the user send it a friend request.
 * The search button posts the text to account/search. On "OK", the reply and its nested "user"
 * object are flattened to strings by toMap and built into `found`, which showFound draws on the
 * result card. The add button posts found's id to friends/store, and tapping the card opens that
 * account's profile. `found` is shared by these steps and is set only by a successful search. The
 * fragment is registered as the application's addFriendFragment from onCreateView until
 * onDestroyView.
 */
package ec.unomas.app.friends;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.UserProfileActivity;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds an account by username or phone (account/search) and sends it a friend request
 * (friends/store); the found account's profile opens from its card.
 */
public class AddFriendFragment extends Fragment {

    private UNOMAS unomas;
    private User usuario = new User();
    /**
     * Account from the latest successful search. It is null until then and replaced by each later
     * success.
     */
    private User found;
    private String host;
    /**
     * Base URL for avatar images, which showFound joins with "/avatars/" and the file name.
     */
    private String s3;
    /**
     * Latest progress dialog. showProgress replaces it, and the search listeners dismiss whichever
     * dialog it points to when they run.
     */
    private ProgressDialog progressDialog;
    private EditText username;
    private View result_card;
    private ImageView avatar;
    private TextView name;
    private TextView profession;
    private Button add_btn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_friend, container, false);
        unomas = (UNOMAS) getActivity().getApplication();
        // Registers this fragment with the application until onDestroyView removes it.
        unomas.addFriendFragment = this;

        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The user's own id, compared in showFound to hide the add button on the user's own
        // account.
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        username = view.findViewById(R.id.username);
        result_card = view.findViewById(R.id.result_card);
        avatar = view.findViewById(R.id.avatar);
        name = view.findViewById(R.id.name);
        profession = view.findViewById(R.id.profession);
        add_btn = view.findViewById(R.id.add_btn);
        Button search_btn = view.findViewById(R.id.search_btn);

        // The card stays hidden until a search succeeds, so a tap on it always finds found set.
        result_card.setVisibility(View.GONE);
        search_btn.setOnClickListener(v -> {
            // Input is trimmed, so whitespace alone counts as empty and shows the field error
            // instead of searching.
            String text = username.getText().toString().trim();
            if (text.equals("")) {
                username.setError(getString(R.string.input_username_phone));
            } else {
                search(text);
            }
        });
        add_btn.setOnClickListener(v -> addFriend());
        result_card.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), UserProfileActivity.class);
            intent.putExtra("user_id", found.getId());
            startActivity(intent);
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared when the view is torn down, and only if no newer instance has registered since.
        if (unomas.addFriendFragment == this) unomas.addFriendFragment = null;
    }

    /**
     * The dialog cannot be cancelled by the user or by a touch outside it, so only a search
     * listener closes it. Its window background is transparent.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void search(final String text) {
        showProgress(getString(R.string.searching));
        String url = host + "account/search";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed before the activity check, so the dialog closes even when the fragment has
            // lost its activity.
            progressDialog.dismiss();
            if (getActivity() == null) return;
            try {
                Map<String, String> map = toMap(new JSONObject(response));
                // The status must be the string "OK"; any other value, or a missing one, goes to
                // the failure branch.
                if ("OK".equals(map.get("status"))) {
                    // toMap stored the nested user object as its JSON text, so it is parsed again
                    // here.
                    Map<String, String> u = toMap(new JSONObject(map.get("user")));
                    found = new User();
                    found.setId(u.get("id"));
                    found.setFirstName(u.get("first_name"));
                    found.setLastName(u.get("last_name"));
                    found.setUsername(u.get("username"));
                    Profile profile = new Profile();
                    Profession prof = new Profession();
                    // The profession name is wrapped in Profession and Profile objects, so
                    // showFound reads it through the same getters as any other profile.
                    prof.setName(u.get("profession"));
                    profile.setProfession(prof);
                    profile.setAvatar(u.get("avatar"));
                    found.setProfile(profile);
                    showFound();
                } else {
                    // Hides the card so an earlier result does not stay on screen next to the
                    // error.
                    result_card.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("username", text);
                return params;
            }
        };
        // Volley's default timeout with no retries, so a search is sent once.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
        queue.add(request);
    }

    private void showFound() {
        result_card.setVisibility(View.VISIBLE);
        name.setText(found.getFullname());
        profession.setText(found.getProfile().getProfession().getName());
        String file = found.getProfile().getAvatar();
        // A null or empty file name shows the default avatar. Otherwise the image loads from s3 +
        // "/avatars/" + file, so "a.jpg" is fetched from s3 + "/avatars/a.jpg", with the default
        // avatar shown while loading and on error.
        if (file != null && !file.equals("")) {
            Picasso.get().load(s3 + "/avatars/" + file).placeholder(R.mipmap.avatar).error(R.mipmap.avatar).fit().centerCrop().into(avatar);
        } else {
            avatar.setImageResource(R.mipmap.avatar);
        }
        // Nobody befriends their own account.
        add_btn.setVisibility(found.getId() != null && found.getId().equals(usuario.getId()) ? View.GONE : View.VISIBLE);
        // Re-enabled because an earlier addFriend may have left it disabled.
        add_btn.setEnabled(true);
    }

    private void addFriend() {
        // Disabled at once so repeated taps cannot send duplicate requests. Every failure path
        // enables it again.
        add_btn.setEnabled(false);
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, host + "friends/store", response -> {
            if (getActivity() == null) return;
            try {
                Map<String, String> map = toMap(new JSONObject(response));
                if ("OK".equals(map.get("status"))) {
                    // After a successful request the button stays hidden until the next search
                    // shows it again.
                    add_btn.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), getString(R.string.request_sent), Toast.LENGTH_SHORT).show();
                } else {
                    add_btn.setEnabled(true);
                    Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                add_btn.setEnabled(true);
                Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (getActivity() == null) return;
            add_btn.setEnabled(true);
            Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // The friend is the account from the latest search.
                params.put("friend_id", found.getId());
                return params;
            }
        };
        // No retries, so one tap sends at most one request.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    /**
     * Copies the top-level keys into a string map. getString turns numbers and booleans into text
     * and nested objects into their JSON text, which is how search reads the "user" object. An
     * empty object gives an empty map.
     */
    private Map<String, String> toMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        return map;
    }
}
