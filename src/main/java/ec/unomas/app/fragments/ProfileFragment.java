/*
 * Shows the signed-in user's profile. onCreateView caches the views and the session, hides the
 * verification widgets and calls loadList. loadList copies the session map into a User, fills a
 * ListView of label and value rows through CustomListAdapter, and loads the avatar with Picasso.
 * It then calls loadVerification, which posts the stored auth token to the account verification
 * endpoint; from the reply it shows the member badge, the verified badge or a verify button in one
 * of several states. While it lives, the fragment registers itself on the UNOMAS application
 * object, and it trims the options menu to edit profile, shipping addresses and verify account,
 * each of which opens its own activity.
 */
package ec.unomas.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.ClientDataActivity;
import ec.unomas.app.EditProfileActivity;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Info;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.UserVerificationActivity;
import ec.unomas.app.shipping.ShippingAddressesActivity;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    /**
     * Application object on which this fragment publishes itself as profileFragment; it is kept so
     * onDestroy can clear that reference.
     */
    private UNOMAS unomas;
    /**
     * Host activity captured in onCreateView; the Volley callbacks and menu handlers use it for
     * contexts, strings and colours after creation.
     */
    private FragmentActivity activity;
    SessionManager session;
    /**
     * API base from R.string.api_url; loadVerification appends its path with no separator, so any
     * slash must already be at the end of this value.
     */
    private String host;
    private CircularImageView avatar;
    private ListView list_data;
    private Button verificar_btn;
    private ImageView verification_crt;
    private ImageView socio_crt;
    /**
     * A single User instance reused by every loadList call; its setters overwrite the previous
     * values, and getParams reads its auth token when the request is sent.
     */
    private User usuario = new User();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        unomas = (UNOMAS) getActivity().getApplication();
        // Publishes this instance on the application object; onDestroy undoes it.
        unomas.profileFragment = this;

        activity = getActivity();
        host = getString(R.string.api_url);

        list_data = (ListView) view.findViewById(R.id.list_data);

        verificar_btn = (Button) view.findViewById(R.id.verificar_btn);
        verification_crt = (ImageView) view.findViewById(R.id.verification_crt);
        socio_crt = (ImageView) view.findViewById(R.id.socio_crt);

        session = new SessionManager(activity.getApplicationContext());
        avatar = (CircularImageView) view.findViewById(R.id.avatar);

        // The three verification widgets start hidden, and only a parsed reply in loadVerification
        // makes any of them visible, so a failed or unanswered request leaves none of them on
        // screen.
        verificar_btn.setVisibility(View.GONE);
        verification_crt.setVisibility(View.GONE);
        socio_crt.setVisibility(View.GONE);

        // Without this the host does not call onPrepareOptionsMenu and onOptionsItemSelected on
        // this fragment.
        setHasOptionsMenu(true);

        // Runs on every view creation, so returning to this fragment rebuilds the list and fetches
        // the verification status again.
        loadList();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the reference only while it still points here, so a newer instance that
        // registered itself afterwards is not unset.
        if (unomas != null && unomas.profileFragment == this) unomas.profileFragment = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Every id looked up here must exist in the host's menu, because each result is used
        // without a null check; adding or removing a menu item elsewhere means keeping this list
        // in step.
        MenuItem search = menu.findItem(R.id.action_search);
        MenuItem add_publicacion = menu.findItem(R.id.action_add_publication);
        MenuItem addFriend = menu.findItem(R.id.action_add_friend);
        MenuItem editProfile = menu.findItem(R.id.action_edit_profile);
        MenuItem subscribir = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem clientData = menu.findItem(R.id.action_datos_cliente);
        MenuItem send = menu.findItem(R.id.action_send);
        MenuItem scann = menu.findItem(R.id.action_scann);
        MenuItem bank_accounts = menu.findItem(R.id.bank_accounts);
        MenuItem shipping_addresses = menu.findItem(R.id.shipping_addresses);
        MenuItem follow = menu.findItem(R.id.follow);
        MenuItem add_client = menu.findItem(R.id.action_add_client);
        MenuItem files = menu.findItem(R.id.files);
        MenuItem listeners = menu.findItem(R.id.action_listeners);
        MenuItem add_listening = menu.findItem(R.id.action_add_listening);
        MenuItem add_album = menu.findItem(R.id.action_add_album);
        MenuItem near_me = menu.findItem(R.id.action_near_me);
        MenuItem notificaciones = menu.findItem(R.id.action_notifications);
        MenuItem chat = menu.findItem(R.id.action_chat);
        MenuItem search_topic = menu.findItem(R.id.action_search_topic);
        MenuItem action_filter = menu.findItem(R.id.action_filter);
        MenuItem add_topic = menu.findItem(R.id.action_add_topic);
        MenuItem advance_search = menu.findItem(R.id.action_advanced_search);

        // On this screen only shipping addresses, edit profile and verify account end up visible.
        near_me.setVisible(false);
        notificaciones.setVisible(false);
        chat.setVisible(false);
        search_topic.setVisible(false);
        action_filter.setVisible(false);
        add_topic.setVisible(false);
        advance_search.setVisible(false);

        add_album.setVisible(false);
        add_listening.setVisible(false);
        listeners.setVisible(false);
        files.setVisible(false);
        add_client.setVisible(false);
        follow.setVisible(false);
        shipping_addresses.setVisible(true);
        bank_accounts.setVisible(false);
        scann.setVisible(false);
        send.setVisible(false);
        subscribir.setVisible(false);
        clientData.setVisible(false);
        search.setVisible(false);
        add_publicacion.setVisible(false);
        addFriend.setVisible(false);
        editProfile.setVisible(true);

        MenuItem edit = menu.findItem(R.id.action_edit_match);
        MenuItem stop = menu.findItem(R.id.action_stop_match);
        MenuItem add_game = menu.findItem(R.id.action_add_game);
        MenuItem config = menu.findItem(R.id.action_config);
        MenuItem verify_account = menu.findItem(R.id.action_verify_account);
        MenuItem view_profile = menu.findItem(R.id.action_view_my_profile);
        MenuItem solicitudes = menu.findItem(R.id.action_solicitudes);
        MenuItem facebook = menu.findItem(R.id.action_facebook);
        MenuItem tron = menu.findItem(R.id.action_tron);
        MenuItem search_image = menu.findItem(R.id.action_search_image);

        edit.setVisible(false);
        stop.setVisible(false);
        add_game.setVisible(false);
        config.setVisible(false);
        verify_account.setVisible(true);
        view_profile.setVisible(false);
        solicitudes.setVisible(false);
        facebook.setVisible(false);
        tron.setVisible(false);
        search_image.setVisible(false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        int id = item.getItemId();

        // Each branch only starts an activity and none returns true, so every item, handled or
        // not, returns the superclass result.
        if (id == R.id.action_edit_profile) {
            intent = new Intent(activity.getApplicationContext(), EditProfileActivity.class);
            startActivity(intent);
        }

        else if (id == R.id.action_datos_cliente) {
            intent = new Intent(activity.getApplicationContext(), ClientDataActivity.class);

            // An empty stored identification sends "save" to the client data screen; any other
            // value sends "update".
            if (session.getIdentification().equals("")) {
                intent.putExtra("btn", "save");
            } else {
                intent.putExtra("btn", "update");
            }
            startActivity(intent);
        }

        else if (id == R.id.shipping_addresses) {
            activity.startActivity(new Intent(activity.getApplicationContext(), ShippingAddressesActivity.class));
        }

        else if (id == R.id.action_verify_account) {
            activity.startActivity(new Intent(activity.getApplicationContext(), UserVerificationActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the session map into the User model and fills the list and the avatar. Any exception
     * in this block is swallowed and leaves the screen partly filled. That includes a null gender,
     * where equals is called on null. loadVerification runs either way.
     */
    public void loadList() {

        int resource;
        String genero;

        try {

            // Keys that the session map lacks come back null from the HashMap and are stored as
            // null, and that null reaches the rows and the avatar check below.
            HashMap<String, String> user = session.getUserDetails();

            usuario.setId(user.get("_id"));
            usuario.setAuthToken(user.get("auth_token"));
            usuario.getProfile().setAvatar(user.get("avatar"));

            Country country = new Country();
            country.setId(user.get("country_id"));
            country.setName(user.get("country_name"));
            usuario.getProfile().setCountry(country);

            Province province = new Province();
            province.setId(user.get("province_id"));
            province.setName(user.get("province_name"));
            usuario.getProfile().setProvince(province);

            City city = new City();
            city.setId(user.get("city_id"));
            city.setName(user.get("city_name"));
            usuario.getProfile().setCity(city);

            Profession profession = new Profession();
            profession.setId(user.get("profession_id"));
            profession.setName(user.get("profession_name"));
            usuario.getProfile().setProfession(profession);

            usuario.setFirstName(user.get("first_name"));
            usuario.setLastName(user.get("last_name"));
            usuario.setUsername(user.get("username"));
            usuario.setEmail(user.get("email"));
            usuario.getProfile().setPhone(user.get("phone"));
            usuario.getProfile().setCedula(user.get("cedula"));
            usuario.getProfile().setAboutMe(user.get("about_me"));
            usuario.getProfile().setGender(user.get("gender"));
            usuario.getProfile().setDateOfBirth(user.get("date_of_birth"));
            usuario.getProfile().setWebsite(user.get("website"));
            usuario.getProfile().setFacebook(user.get("facebook"));
            usuario.getProfile().setLinkedin(user.get("linkedin"));
            usuario.getProfile().setTwitter(user.get("twitter"));
            usuario.getProfile().setYoutube(user.get("youtube"));
            usuario.getProfile().setInstagram(user.get("instagram"));
            usuario.getProfile().setWhatsapp(user.get("whatsapp"));

            // Any gender other than exactly "m", such as "f", "" or "M", gives the female label
            // and the female placeholder; the chosen resource is also used as the avatar fallback
            // below.
            if (usuario.getProfile().getGender().equals("m")) {
                genero = getResources().getString(R.string.masculino);
                resource = R.mipmap.avatar_male;
            } else {
                genero = getResources().getString(R.string.femenino);
                resource = R.mipmap.avatar_female;
            }

            // Twenty rows in a fixed display order, each pairing a profile value with its
            // localized label; the adapter shows them in this order.
            ArrayList<Info> results = new ArrayList<>();
            results.add(new Info(usuario.getProfile().getCountry().getName(), getResources().getString(R.string.country)));
            results.add(new Info(usuario.getProfile().getProvince().getName(), getResources().getString(R.string.province)));
            results.add(new Info(usuario.getProfile().getCity().getName(), getResources().getString(R.string.city)));
            results.add(new Info(usuario.getFirstName(), getResources().getString(R.string.prompt_first_name)));
            results.add(new Info(usuario.getLastName(), getResources().getString(R.string.prompt_last_name)));
            results.add(new Info(usuario.getUsername(), getResources().getString(R.string.prompt_username)));
            results.add(new Info(usuario.getEmail(), getResources().getString(R.string.prompt_email)));
            results.add(new Info(usuario.getProfile().getPhone(), getResources().getString(R.string.prompt_phone)));
            results.add(new Info(usuario.getProfile().getAboutMe(), getResources().getString(R.string.about_me)));
            results.add(new Info(usuario.getProfile().getProfession().getName(), getResources().getString(R.string.profession)));
            results.add(new Info(usuario.getProfile().getCedula(), getResources().getString(R.string.cedula)));
            results.add(new Info(genero, getResources().getString(R.string.genero)));
            results.add(new Info(usuario.getProfile().getDateOfBirth(), getResources().getString(R.string.born_date)));
            results.add(new Info(usuario.getProfile().getWebsite(), getResources().getString(R.string.website)));
            results.add(new Info(usuario.getProfile().getFacebook(), getResources().getString(R.string.facebook)));
            results.add(new Info(usuario.getProfile().getLinkedin(), getResources().getString(R.string.linkedin)));
            results.add(new Info(usuario.getProfile().getTwitter(), getResources().getString(R.string.twitter)));
            results.add(new Info(usuario.getProfile().getYoutube(), getResources().getString(R.string.youtube)));
            results.add(new Info(usuario.getProfile().getInstagram(), getResources().getString(R.string.instagram)));
            results.add(new Info(usuario.getProfile().getWhatsapp(), getResources().getString(R.string.whatsapp)));
            // Each call builds a new adapter, so a reload replaces the whole list instead of
            // changing the rows in place.
            list_data.setAdapter(new CustomListAdapter(getContext(), results));

            String urlFile = getString(R.string.s3);

            // A null or empty avatar name uses the gender placeholder directly. Otherwise the name
            // is appended to the storage base: for example "pic.jpg" loads urlFile +
            // "/avatars/pic.jpg", and the placeholder is shown if that load fails.
            if (usuario.getProfile().getAvatar() == null || usuario.getProfile().getAvatar().equals("")) {
                Picasso.get().load(resource).into(avatar);
            } else {
                Picasso.get().load(urlFile + "/avatars/" + usuario.getProfile().getAvatar()).error(resource).into(avatar);
            }

        } catch (Exception e) {
        }

        loadVerification();
    }

    /**
     * Sends one POST with the auth token as a form field and maps the reply onto the three
     * widgets. Apart from setting the verify button to GONE in the VERIFICADO case, it only ever
     * shows widgets and never hides one that an earlier reply made visible.
     */
    private void loadVerification() {

        String url = host + "account/verification";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);

        // Volley delivers this callback on the main thread once the body is a string, so the
        // widgets can be changed directly here.
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {

            try {

                JSONObject json = new JSONObject(response);

                Iterator<String> keys = json.keys();
                // Every value is flattened to a string so each field below is compared as text. A
                // reply without "socio" or "status" (an error object) is neither a member nor OK.
                Map<String, String> respuesta = new HashMap<>();
                while (keys.hasNext()) {
                    String next = keys.next();
                    respuesta.put(next, json.getString(next));
                }

                // The member badge depends only on "socio" and is set before the status check, so
                // it appears even when status is not OK.
                if ("SI".equals(respuesta.get("socio"))) {
                    socio_crt.setVisibility(View.VISIBLE);
                }

                // With status OK, the "verified" value picks one of four button states. Any other
                // status, including a missing one, goes to the last branch, which offers a fresh
                // verification.
                if ("OK".equals(respuesta.get("status"))) {

                    if ("PENDIENTE".equals(respuesta.get("verified"))) {

                        // Pending: the button is shown but disabled, so taps do nothing, and it is
                        // gray with the pending text.
                        verificar_btn.setVisibility(View.VISIBLE);
                        verificar_btn.setEnabled(false);
                        verificar_btn.setBackgroundColor(activity.getResources().getColor(R.color.gray));
                        verificar_btn.setText(activity.getString(R.string.verificacion_pendiente));

                    } else if ("VERIFICADO".equals(respuesta.get("verified"))) {

                        // Verified: the button is removed and the verified badge is shown instead.
                        verificar_btn.setVisibility(View.GONE);
                        verification_crt.setVisibility(View.VISIBLE);

                    } else if ("NUEVO".equals(respuesta.get("verified"))) {

                        // New: the button is enabled with its layout text and opens the
                        // verification screen.
                        verificar_btn.setVisibility(View.VISIBLE);
                        verificar_btn.setEnabled(true);
                        verificar_btn.setOnClickListener(view -> startActivity(new Intent(getActivity().getApplicationContext(), UserVerificationActivity.class)));

                    } else {

                        // Any other value, including a missing one, counts as a failed
                        // verification. The reason is read now and captured by the click handler,
                        // and it is null when the reply has no "motivo".
                        String motivo = respuesta.get("motivo");
                        verificar_btn.setVisibility(View.VISIBLE);
                        verificar_btn.setEnabled(true);
                        verificar_btn.setBackgroundColor(activity.getResources().getColor(R.color.red));
                        verificar_btn.setText(activity.getString(R.string.verificacion_fallida));
                        verificar_btn.setOnClickListener(view -> showMotivo(motivo));
                    }

                } else {

                    // The same action as the NUEVO case, used when status is not OK.
                    verificar_btn.setVisibility(View.VISIBLE);
                    verificar_btn.setEnabled(true);
                    verificar_btn.setOnClickListener(view -> startActivity(new Intent(getActivity().getApplicationContext(), UserVerificationActivity.class)));

                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A body that is not a JSON object gets the same connection error toast as a
                // network failure.
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());

                return params;
            }

        };

        // No timeout and no retries
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(request);
    }

    /**
     * Shows the failure reason in a dialog that has only a close button.
     */
    private void showMotivo(String motivo) {

        new MaterialDialog.Builder(activity)
                .title(R.string.motivo)
                .content(motivo)
                .negativeText(R.string.close)
                .show();
    }

    /**
     * Read-only adapter over the Info rows built in loadList; it reuses row views through a
     * ViewHolder kept in each view's tag.
     */
    private class CustomListAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;
        private ArrayList<Info> listData;

        private CustomListAdapter(Context aContext, ArrayList<Info> data) {

            this.listData = data;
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
            // The position doubles as the row id; the shown code never changes the list after the
            // adapter is built.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Only new rows are inflated and searched for their two TextViews; a recycled row
            // brings its holder in its tag, so findViewById runs once per row view.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_data, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.name);
                holder.valueView = (TextView) convertView
                        .findViewById(R.id.value);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The holder is updated on every bind, so the click handler below reads the Info now
            // shown and not the one from an earlier position.
            holder.info = listData.get(position);
            holder.nameView.setText(listData.get(position).getName());
            holder.valueView.setText(listData.get(position).getValue());

            try {

                // Rows whose getName() text contains "http" open that text with ACTION_VIEW. A
                // null name throws here and the catch skips setting a listener.
                if (listData.get(position).getName().contains("http")) {
                    convertView.setOnClickListener(v -> {

                        ViewHolder holderr = (ViewHolder) v.getTag();
                        if (!holderr.info.getName().isEmpty()) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(holderr.info.getName())));
                        }
                    });
                } else {
                    // The empty listener replaces any link listener left on a recycled row, so a
                    // plain row does not open another row's address.
                    convertView.setOnClickListener(v -> {
                    });
                }

            } catch (Exception ignored) {

            }

            return convertView;
        }

        /**
         * Holds the row's two views and its current Info so the click listener can reach the data
         * through the view's tag.
         */
        class ViewHolder {
            TextView nameView;
            TextView valueView;
            Info info;
        }
    }
}
