/*
 * Inflates the digital market layout, reads the session's auth token and the API base, and hides
 * toolbar actions through the options menu. onCreateView sets up these fields and turns on the
 * menu callbacks, and onPrepareOptionsMenu hides each listed action. The class sends no requests
 * and wires no listeners to the view.
 */
package ec.unomas.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ec.unomas.app.R;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;

public class DigitalMarketFragment extends Fragment  {

    private String host;
    private User usuario = new User();
    /**
     * Created in each onCreateView call, and it supplies the stored user details.
     */
    SessionManager session;

    /**
     * Reads the session and resources on every view creation, so the token reflects the session as
     * it is at that moment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_digital_market, container, false);

        // Session manager
        session = new SessionManager(getActivity().getApplicationContext());
        // Only "auth_token" is copied, and usuario's id is not set here. A missing key leaves the
        // token null.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);

        // The host activity calls onPrepareOptionsMenu on this fragment only after this call.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Hides every listed action, so this screen shows none of them. Each id must be present in the
     * menu, because findItem returns null for a missing id and setVisible would then throw.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem search_item = menu.findItem(R.id.action_search);
        MenuItem add_publication_item = menu.findItem(R.id.action_add_publication);
        MenuItem add_friend_item = menu.findItem(R.id.action_add_friend);
        MenuItem edit_profile_item = menu.findItem(R.id.action_edit_profile);
        MenuItem action_suscribir_negocio = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem action_datos_cliente = menu.findItem(R.id.action_datos_cliente);
        MenuItem send_item = menu.findItem(R.id.action_send);
        MenuItem action_scann = menu.findItem(R.id.action_scann);

        MenuItem bank_accounts_item = menu.findItem(R.id.bank_accounts);
        MenuItem shipping_addresses_item = menu.findItem(R.id.shipping_addresses);

        MenuItem follow_item = menu.findItem(R.id.follow);
        MenuItem add_client_item = menu.findItem(R.id.action_add_client);
        MenuItem files_item = menu.findItem(R.id.files);

        MenuItem listeners_item = menu.findItem(R.id.action_listeners);
        MenuItem add_listening_item = menu.findItem(R.id.action_add_listening);
        MenuItem add_album_item = menu.findItem(R.id.action_add_album);

        menu.findItem(R.id.action_near_me).setVisible(false);
        menu.findItem(R.id.action_notifications).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);

        // The course search is hidden here, although CursosFragment shows it, and this class has
        // no onOptionsItemSelected override to handle it.
        menu.findItem(R.id.action_search_topic).setVisible(false);
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_add_topic).setVisible(false);
        menu.findItem(R.id.action_advanced_search).setVisible(false);

        add_album_item.setVisible(false);
        add_listening_item.setVisible(false);

        listeners_item.setVisible(false);
        files_item.setVisible(false);
        add_client_item.setVisible(false);
        follow_item.setVisible(false);
        shipping_addresses_item.setVisible(false);
        bank_accounts_item.setVisible(false);
        action_scann.setVisible(false);
        send_item.setVisible(false);
        action_suscribir_negocio.setVisible(false);
        action_datos_cliente.setVisible(false);
        search_item.setVisible(false);
        add_publication_item.setVisible(false);
        add_friend_item.setVisible(false);
        edit_profile_item.setVisible(false);

        menu.findItem(R.id.action_edit_match).setVisible(false);
        menu.findItem(R.id.action_stop_match).setVisible(false);
        menu.findItem(R.id.action_add_game).setVisible(false);
        menu.findItem(R.id.action_config).setVisible(false);
        menu.findItem(R.id.action_verify_account).setVisible(false);
        menu.findItem(R.id.action_view_my_profile).setVisible(false);
        menu.findItem(R.id.action_solicitudes).setVisible(false);
        menu.findItem(R.id.action_facebook).setVisible(false);
        menu.findItem(R.id.action_tron).setVisible(false);
        menu.findItem(R.id.action_search_image).setVisible(false);
    }
}
