/*
 * Shows two pages of activation plans, technology plans and combos, in a tabbed pager and trims
 * the host's options menu down to a single sponsored-activation action. `onCreateView` reads the
 * session, fills the pager, selects the first page and opts into menu callbacks.
 * `onPrepareOptionsMenu` then hides each listed item except the sponsored-activation entry.
 * `onOptionsItemSelected` opens the activation screen when that entry is tapped. The menu itself
 * is inflated by the host activity, so every item ID looked up here must exist in it.
 */
package ec.unomas.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ec.unomas.app.R;
import ec.unomas.app.activaciones.ActivarPatrocinadoActivity;
import ec.unomas.app.activaciones.CombosFragment;
import ec.unomas.app.activaciones.TecnologicosFragment;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivacionesFragment extends Fragment {

    private ViewPager viewPager;
    private User usuario = new User();
    private FragmentActivity activity;

    SessionManager session;

    public static ActivacionesFragment newInstance() {
        return new ActivacionesFragment();
    }

    public ActivacionesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_activaciones, container, false);

        activity = getActivity();

        session = new SessionManager(activity.getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();
        // Only the auth token is copied from the session details into the local user object.
        usuario.setAuthToken(user.get("auth_token"));

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        // The adapter must be installed before `changeTab`, since selecting a page needs the
        // pager's pages to exist.
        setupViewPager(viewPager);

        changeTab("T");

        // Without this call the host never routes `onPrepareOptionsMenu` or
        // `onOptionsItemSelected` to this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onPrepareOptionsMenu (Menu menu) {
        // `findItem` returns null for an ID the menu lacks, and the matching `setVisible` call
        // below would then throw, so the host menu must contain every one of these items.
        MenuItem action_search = menu.findItem(R.id.action_search);
        MenuItem action_advanced_search = menu.findItem(R.id.action_advanced_search);
        MenuItem action_near_me = menu.findItem(R.id.action_near_me);
        MenuItem action_results = menu.findItem(R.id.action_results);
        MenuItem action_add_publication = menu.findItem(R.id.action_add_publication);
        MenuItem action_add_friend = menu.findItem(R.id.action_add_friend);
        MenuItem action_edit_profile = menu.findItem(R.id.action_edit_profile);
        MenuItem action_suscribir_negocio = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem action_datos_cliente = menu.findItem(R.id.action_datos_cliente);
        MenuItem action_send = menu.findItem(R.id.action_send);
        MenuItem action_scann = menu.findItem(R.id.action_scann);
        MenuItem bank_transfer = menu.findItem(R.id.bank_transfer);
        MenuItem bank_accounts = menu.findItem(R.id.bank_accounts);
        MenuItem shipping_addresses = menu.findItem(R.id.shipping_addresses);
        MenuItem follow = menu.findItem(R.id.follow);
        MenuItem addClient = menu.findItem(R.id.action_add_client);
        MenuItem files = menu.findItem(R.id.files);
        MenuItem action_listeners = menu.findItem(R.id.action_listeners);
        MenuItem action_add_listening = menu.findItem(R.id.action_add_listening);
        MenuItem action_add_album = menu.findItem(R.id.action_add_album);
        MenuItem friend_transfer = menu.findItem(R.id.friend_transfer);
        MenuItem action_componer = menu.findItem(R.id.componer);
        MenuItem action_invite = menu.findItem(R.id.action_invite);
        MenuItem action_search_topic = menu.findItem(R.id.action_search_topic);
        action_search_topic.setVisible(false);
        MenuItem action_filter = menu.findItem(R.id.action_filter);
        action_filter.setVisible(false);
        MenuItem action_add_topic = menu.findItem(R.id.action_add_topic);
        MenuItem action_transfer_paypal = menu.findItem(R.id.action_transfer_paypal);
        action_transfer_paypal.setVisible(false);
        action_add_topic.setVisible(false);

        action_invite.setVisible(false);
        action_componer.setVisible(false);
        friend_transfer.setVisible(false);
        action_add_album.setVisible(false);
        action_add_listening.setVisible(false);
        action_listeners.setVisible(false);
        files.setVisible(false);
        addClient.setVisible(false);
        follow.setVisible(false);
        shipping_addresses.setVisible(false);
        bank_accounts.setVisible(false);
        bank_transfer.setVisible(false);
        action_scann.setVisible(false);
        action_send.setVisible(false);
        action_suscribir_negocio.setVisible(false);
        action_datos_cliente.setVisible(false);
        action_search.setVisible(false);
        action_advanced_search.setVisible(false);
        action_near_me.setVisible(false);
        action_results.setVisible(false);
        action_add_publication.setVisible(false);
        action_add_friend.setVisible(false);
        action_edit_profile.setVisible(false);
        menu.findItem(R.id.action_edit_match).setVisible(false);
        menu.findItem(R.id.action_stop_match).setVisible(false);
        menu.findItem(R.id.action_add_game).setVisible(false);
        menu.findItem(R.id.action_transfer_bitcoin).setVisible(false);
        menu.findItem(R.id.action_transfer_ethereum).setVisible(false);
        menu.findItem(R.id.action_transfer_tron).setVisible(false);
        menu.findItem(R.id.action_transfer_paypal).setVisible(false);
        menu.findItem(R.id.action_transfer_airtm).setVisible(false);
        menu.findItem(R.id.action_patrocinar).setVisible(false);
        menu.findItem(R.id.action_transfers).setVisible(false);
        menu.findItem(R.id.action_edit_suscription).setVisible(false);
        menu.findItem(R.id.action_conyuge).setVisible(false);
        menu.findItem(R.id.action_herederos).setVisible(false);
        menu.findItem(R.id.action_facturas).setVisible(false);
        menu.findItem(R.id.action_reportes).setVisible(false);
        // This is the only item made visible; everything else in the shared menu is hidden while
        // this fragment is shown.
        menu.findItem(R.id.action_activar_pactrocinado).setVisible(true);
        menu.findItem(R.id.action_mark_as_read).setVisible(false);
        menu.findItem(R.id.action_deleted_points).setVisible(false);
        menu.findItem(R.id.action_config).setVisible(false);
        menu.findItem(R.id.action_verify_account).setVisible(false);
        menu.findItem(R.id.action_western_union).setVisible(false);
        menu.findItem(R.id.acciones_winner).setVisible(false);
        menu.findItem(R.id.action_view_my_profile).setVisible(false);
        menu.findItem(R.id.action_solicitudes).setVisible(false);
        menu.findItem(R.id.action_coin).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Other items pass straight to `super` with no action here. Even the activation item
        // returns `super`'s result, so it is not reported as consumed by this method.
        if (id == R.id.action_activar_pactrocinado) {
            Intent intent = new Intent(activity.getApplicationContext(), ActivarPatrocinadoActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    public void changeTab(String tab) {
        int position;
        // The condition reduces to tab equals "C": "C" selects page 1 (combos), while "T" and any
        // other non-null value select page 0; a null tab throws.
        if (!tab.equals("T") && tab.equals("C")) {
            position = 1;
        } else {
            position = 0;
        }
        viewPager.setCurrentItem(position);
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        // Both pages receive the same empty `Bundle` instance as their arguments.
        Bundle bundle = new Bundle();

        Fragment tecnologicos = new TecnologicosFragment();
        tecnologicos.setArguments(bundle);
        // Tab titles are the localized strings upper-cased with the device's default locale.
        adapter.addFragment(tecnologicos, getResources().getString(R.string.plan_tecnologico).toUpperCase());

        Fragment combos = new CombosFragment();
        combos.setArguments(bundle);
        adapter.addFragment(combos, getResources().getString(R.string.combos).toUpperCase());

        viewPager.setAdapter(adapter);
    }

    /**
     * Pages and titles are kept in two parallel lists, so index i in both gives one page and its
     * tab title. `getItem` returns the instance that was added rather than creating a new one.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        private ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Call order sets tab order: technology plans at 0 and combos at 1, matching the positions
         * `changeTab` uses.
         */
        private void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
