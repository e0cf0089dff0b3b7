/*
 * Fetches the friend list from the API's friends endpoint with the stored auth token and shows it
 * in a searchable list. When the user taps a friend and confirms, it passes that friend and the
 * lat/lng from the fragment arguments to the application's search fragment. onCreateView reads the
 * session and arguments, wires the search box and starts loadFriends. The response handler turns
 * the JSON into Friend objects and hands them to fillList, which creates the two lists the filter
 * works on: lstCp backs the adapter and lstBkp keeps the full set. Tapping a row opens the
 * confirmation and closes this dialog right away.
 */
package ec.unomas.app.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Friend;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Diálogo para elegir el amigo con quien compartir la ubicación.
 */
public class ShareLocationFragment extends DialogFragment {

    private Handler handler = new Handler();
    private ListView list_friends_to_share;
    private TextView _info_txt;
    private EditText search;
    private UNOMAS unomas;

    private String host;
    private String s3Url;

    /**
     * Coordinates to share, read once from the arguments and passed unchanged to shareLocation
     * when the user confirms.
     */
    private Double lat;
    private Double lng;
    /**
     * Only the id and auth token are filled from the session; the token is the single POST
     * parameter of the friends request.
     */
    private User usuario = new User();

    // the main list of friends
    private ArrayList<Friend> lstCp;
    /**
     * Full, unfiltered copy of the loaded friends. lstCp is the adapter's own list and is cleared
     * and refilled in place, so it must stay the same instance and this list must stay separate
     * from it.
     */
    private ArrayList<Friend> lstBkp;
    /**
     * Stays null until fillList receives a non-empty list; filter is safe because lstCp is set in
     * the same step.
     */
    private FriendsListAdapter adapterNormal;

    SessionManager session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_share_location, container, false);
        // Kept so the confirmation callback can reach searchFragment on the application object.
        unomas = (UNOMAS) getActivity().getApplication();

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        // Needs arguments set by the caller: a missing key makes getDouble return 0.0, and a null
        // bundle throws here.
        lat = this.getArguments().getDouble("lat");
        lng = this.getArguments().getDouble("lng");

        host = getString(R.string.api_url);
        s3Url = getString(R.string.s3);
        list_friends_to_share = (ListView) v.findViewById(R.id.list_friends_to_share);
        _info_txt = (TextView) v.findViewById(R.id.info_txt);
        // Hidden until loadFriends shows the loading text.
        _info_txt.setVisibility(View.GONE);

        search = (EditText) v.findViewById(R.id.search);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke re-filters the in-memory list; no network call is made.
                filter(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // request data from server
        loadFriends();

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title is set here because the dialog created by DialogFragment is available by this
        // point.
        getDialog().setTitle(getResources().getString(R.string.share_location_with));
    }

    // Refresca la lista tras el filtrado
    private Runnable runnable = new Runnable() {
        // filter calls run() directly rather than posting it, so the refresh happens synchronously
        // on the calling thread.
        public void run() {
            adapterNormal.notifyDataSetChanged();
        }
    };

    /**
     * Wraps the list it is given without copying it, so changes filter makes to lstCp show up
     * after notifyDataSetChanged.
     */
    private class FriendsListAdapter extends BaseAdapter {
        private List<Friend> listData;

        private LayoutInflater layoutInflater;

        private FriendsListAdapter(Context context, List<Friend> listData) {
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

            // Rows are recycled: the holder is created once per inflated view and found again
            // through the tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_friends_to_share, null);
                holder = new ViewHolder();
                holder.avatar = (RoundedImageView) convertView
                        .findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.message = (TextView) convertView.findViewById(R.id.message);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The friend is stored in the holder so the click listener, which reads the tag at
            // click time, acts on the friend currently bound to this recycled row.
            holder.friend = listData.get(position);
            holder.name.setText(listData.get(position).getUser().getFullname());
            holder.message.setText(listData.get(position).getUser().getProfile().getProfession().getName());

            // A non-empty avatar name is loaded from s3Url + "/avatars/" + name. RGB_565 uses 2
            // bytes per pixel instead of 4, and fit with centerCrop scales the image to the view's
            // size.
            if (listData.get(position).getUser().getProfile().getAvatar() != null && !listData.get(position).getUser().getProfile().getAvatar().equals("")) {
                Picasso.get()
                        .load(s3Url + "/avatars/" + holder.friend.getUser().getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_image_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                // Without an avatar, gender "m" gets the male default and every other value gets
                // the female one; a null gender throws here.
                if (listData.get(position).getUser().getProfile().getGender().equals("m")) {
                    Picasso.get()
                            .load(R.mipmap.avatar_male)
                            .into(holder.avatar);
                } else {
                    Picasso.get()
                            .load(R.mipmap.avatar_female)
                            .into(holder.avatar);
                }
            }

            // Opens the confirmation dialog, then dismisses this list at once, so sharing runs
            // after this fragment is gone.
            convertView.setOnClickListener(v -> {
                ViewHolder tag = (ViewHolder) v.getTag();
                confirmShareDialog(tag.friend);
                dismiss();
            });

            return convertView;
        }

        class ViewHolder {
            ImageView avatar;
            TextView name;
            TextView message;
            Friend friend;
        }
    }

    private void loadFriends() {
        _info_txt.setVisibility(View.VISIBLE);
        _info_txt.setText(getResources().getString(R.string.loading));

        // Plain concatenation, so the api_url resource must end with a slash.
        String url = host + "friends";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this.getActivity());
        // Passed as the initial timeout of the retry policy below, together with 0 retries and a 0
        // backoff multiplier.
        int MY_SOCKET_TIMEOUT_MS = 0;

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Responses that arrive after the fragment is detached are dropped, because
                    // the toasts and resources below need an activity.
                    if (getActivity() == null) return;
                    try {
                        JSONObject jsonres = new JSONObject(response);

                        // Every top-level value is flattened to a string with getString, so the
                        // nested "friends" array becomes JSON text that is parsed again below. The
                        // friend and user objects are handled the same way.
                        Iterator<String> iter = jsonres.keys();
                        Map jsonResponse = new HashMap();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = jsonres.getString(key);
                            jsonResponse.put(key, value);
                        }
                        // A missing status gives null and the equals call throws, which the catch
                        // below reports as a connection error.
                        String status = (String) jsonResponse.get("status");
                        if (status.equals("OK")) {
                            List<Friend> friendList = new ArrayList<>();
                            JSONArray lesFriends = new JSONArray((String) jsonResponse.get("friends"));
                            for (int i = 0; i < lesFriends.length(); i++) {
                                JSONObject jsonObject = lesFriends.getJSONObject(i);

                                Iterator<String> iterFriend = jsonObject.keys();
                                Map friendData = new HashMap();
                                while (iterFriend.hasNext()) {
                                    String key = iterFriend.next();
                                    String value = jsonObject.getString(key);
                                    friendData.put(key, value);
                                }

                                Friend friend = new Friend();
                                friend.setId((String) friendData.get("id"));
                                friend.setUserId((String) friendData.get("user_id"));
                                friend.setEstado((String) friendData.get("estado"));

                                JSONObject userInfo = new JSONObject((String) friendData.get("user"));

                                Iterator<String> iterUser = userInfo.keys();
                                Map userData = new HashMap();
                                while (iterUser.hasNext()) {
                                    String key = iterUser.next();
                                    String value = userInfo.getString(key);
                                    userData.put(key, value);
                                }

                                User user = new User();
                                Profile profile = new Profile();

                                user.setFirstName((String) userData.get("first_name"));
                                user.setLastName((String) userData.get("last_name"));
                                user.setEmail((String) userData.get("email"));

                                profile.setAvatar((String) userData.get("avatar"));
                                profile.setPhone((String) userData.get("phone"));
                                profile.setGender((String) userData.get("gender"));
                                // A missing rank makes parseDouble throw NullPointerException and
                                // a non-numeric one throws NumberFormatException. Either way the
                                // whole list is discarded and the catch shows the connection
                                // error.
                                profile.setRank(Double.parseDouble((String) userData.get("rank")));

                                Profession profession = new Profession();
                                profession.setName((String) userData.get("profession"));
                                profile.setProfession(profession);

                                user.setProfile(profile);
                                friend.setUser(user);
                                friendList.add(friend);
                            }

                            fillList(friendList);
                        } else {
                            // When status is not "OK", the server's "error" value is shown as the
                            // toast text.
                            Toast.makeText(getActivity().getApplicationContext(), (String) jsonResponse.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException | NumberFormatException | NullPointerException e) {
                        // One malformed friend aborts the whole load, because the loop runs inside
                        // this single try.
                        e.printStackTrace();
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }

                }, error -> { if (getActivity() != null) Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show(); }) {

            @Override
            protected Map<String, String> getParams() {
                // the POST parameters:
                Map<String, String> params = new HashMap<>();
                // Volley sends these as form-encoded POST body parameters.
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // No retries are made; the request is sent once with the timeout value above.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                0,
                0.0F));
        queue.add(postRequest);
    }

    /**
     * Fill the list of friends.
     */
    public void fillList(List<Friend> friends) {
        // If the fragment is detached, getResources throws IllegalStateException, which is
        // swallowed and leaves the list unchanged.
        try {
            // An empty result leaves lstCp null, so filter does nothing and the "no friend found"
            // text stays visible.
            if (friends.size() > 0) {
                _info_txt.setVisibility(View.GONE);

                // Both lists hold the same Friend objects but are distinct containers, so clearing
                // lstCp during filtering never loses data.
                lstCp = new ArrayList<>();
                lstBkp = new ArrayList<>();

                for (Friend friend : friends) {
                    lstCp.add(friend);
                    lstBkp.add(friend);
                }

                // The application context is used only to inflate rows here.
                adapterNormal = new FriendsListAdapter(getActivity().getApplicationContext(), lstCp);
                list_friends_to_share.setAdapter(adapterNormal);
            } else {
                _info_txt.setVisibility(View.VISIBLE);
                _info_txt.setText(getResources().getString(R.string.no_friend_found));
            }
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Filtrado en vivo etre datos cargados ya en memoria del dispositivo.
     */
    public void filter(String text) {
        // Null before the first non-empty load; typing then has no effect.
        if (lstCp != null) {
            // Lowercased with the default locale, and the names and professions are lowercased the
            // same way, so the match ignores case.
            String newText = text.toLowerCase();

            // Borrar los old datos pero sin hacer update en el UI aun.
            lstCp.clear();

            // Example: the text "Ana" becomes "ana". It matches a friend named "Mariana Lopez"
            // through the name and a friend whose profession is "Analista", and keeps each friend
            // at most once because the two tests are joined by OR.
            if (newText.length() != 0) {
                // instead (al reves) now add the matching data
                for (int j = 0; j < lstBkp.size(); j++) {
                    // Both the full name and the profession name must be non-null, or this
                    // comparison throws.
                    if (lstBkp.get(j).getUser().getFullname().toLowerCase().contains(newText) || lstBkp.get(j).getUser().getProfile().getProfession().getName().toLowerCase().contains(newText)) {
                        lstCp.add(lstBkp.get(j));
                    }
                }

                //Ahora hacer el update
                runnable.run();

            } else { //No hay texto en el filtrado, entonces mostrar todos los datos.
                // Empty text restores every friend in the order it was loaded.
                lstCp.addAll(lstBkp);

                runnable.run();
            }
        }
    }

    private void confirmShareDialog(Friend friend) {
        // Built from the context while this fragment is still attached, since dismiss runs right
        // after this call returns.
        new MaterialDialog.Builder(getContext())
                .title(R.string.share_location)
                .content(R.string.confirm_share_your_location)
                .positiveText(R.string.share)
                .onPositive((dialog, which) -> {
                    // Runs after this fragment has been dismissed, using the friend captured by
                    // the lambda and the lat/lng fields read in onCreateView.
                    unomas.searchFragment.shareLocation(friend, lat, lng);
                })
                .negativeText(R.string.cancel)
                .show();
    }
}
