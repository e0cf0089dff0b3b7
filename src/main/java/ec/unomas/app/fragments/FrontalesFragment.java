/*
 * Hosts two pages, LadoAFragment and LadoBFragment, in a ViewPager whose titles come from the
 * lado_a and lado_b strings in upper case. onCreateView inflates the layout, fills the pager
 * through an adapter on the child fragment manager, and then selects page A. Afterwards, changeTab
 * switches pages by letter. When the options menu is prepared, the fragment hides each menu item
 * it looks up.
 */
package ec.unomas.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ec.unomas.app.R;
import ec.unomas.app.frontales.LadoAFragment;
import ec.unomas.app.frontales.LadoBFragment;

import java.util.ArrayList;
import java.util.List;

public class FrontalesFragment extends Fragment {

    /**
     * Set in onCreateView. changeTab depends on it, so changeTab must not be called before the
     * view exists.
     */
    private ViewPager viewPager;

    public static FrontalesFragment newInstance() {
        return new FrontalesFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_frontales, container, false);

        viewPager = rootView.findViewById(R.id.pager);
        // The adapter is attached before changeTab runs, so setCurrentItem already has pages to
        // choose from.
        setupViewPager(viewPager);

        changeTab("A");

        // Without this call the framework would not call onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        MenuItem advancedSearchMenuItem = menu.findItem(R.id.action_advanced_search);
        MenuItem nearMeMenuItem = menu.findItem(R.id.action_near_me);
        MenuItem resultsMenuItem = menu.findItem(R.id.action_results);
        MenuItem action_add_publicationMenuItem = menu.findItem(R.id.action_add_publication);
        MenuItem action_add_friendMenuItem = menu.findItem(R.id.action_add_friend);
        MenuItem editProfileMenuItem = menu.findItem(R.id.action_edit_profile);
        MenuItem suscribirNegocioMenuItem = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem datosClienteMenuItem = menu.findItem(R.id.action_datos_cliente);
        MenuItem sendMenuItem = menu.findItem(R.id.action_send);
        MenuItem scanMenuItem = menu.findItem(R.id.action_scann);
        MenuItem bankTransferMenuItem = menu.findItem(R.id.bank_transfer);
        MenuItem bankAccountsMenuItem = menu.findItem(R.id.bank_accounts);
        MenuItem shippingAddressesMenuItem = menu.findItem(R.id.shipping_addresses);
        MenuItem followMenuItem = menu.findItem(R.id.follow);
        MenuItem clientRegisterMenuItem = menu.findItem(R.id.action_add_client);
        MenuItem filesMenuItem = menu.findItem(R.id.files);
        MenuItem listenersMenuItem = menu.findItem(R.id.action_listeners);
        MenuItem addListeningMenuItem = menu.findItem(R.id.action_add_listening);
        MenuItem addAlbumMenuItem = menu.findItem(R.id.action_add_album);
        MenuItem friendTransferMenuItem = menu.findItem(R.id.friend_transfer);
        MenuItem componerMenuItem = menu.findItem(R.id.componer);
        MenuItem inviteMenuItem = menu.findItem(R.id.action_invite);
        MenuItem searchTopicMenuItem = menu.findItem(R.id.action_search_topic);
        MenuItem transferPaypal = menu.findItem(R.id.action_transfer_paypal);
        searchTopicMenuItem.setVisible(false);
        MenuItem filterlMenuItem = menu.findItem(R.id.action_filter);
        filterlMenuItem.setVisible(false);
        MenuItem addTopicMenuItem = menu.findItem(R.id.action_add_topic);
        transferPaypal.setVisible(false);

        addTopicMenuItem.setVisible(false);
        inviteMenuItem.setVisible(false);
        componerMenuItem.setVisible(false);
        friendTransferMenuItem.setVisible(false);
        addAlbumMenuItem.setVisible(false);
        addListeningMenuItem.setVisible(false);
        listenersMenuItem.setVisible(false);
        filesMenuItem.setVisible(false);
        clientRegisterMenuItem.setVisible(false);
        followMenuItem.setVisible(false);
        shippingAddressesMenuItem.setVisible(false);
        bankAccountsMenuItem.setVisible(false);
        bankTransferMenuItem.setVisible(false);
        scanMenuItem.setVisible(false);
        sendMenuItem.setVisible(false);
        suscribirNegocioMenuItem.setVisible(false);
        datosClienteMenuItem.setVisible(false);

        searchMenuItem.setVisible(false);
        advancedSearchMenuItem.setVisible(false);
        nearMeMenuItem.setVisible(false);
        resultsMenuItem.setVisible(false);
        action_add_publicationMenuItem.setVisible(false);
        action_add_friendMenuItem.setVisible(false);
        editProfileMenuItem.setVisible(false);
        MenuItem editMatchMenuItem = menu.findItem(R.id.action_edit_match);
        editMatchMenuItem.setVisible(false);
        MenuItem stopMatchMenuItem = menu.findItem(R.id.action_stop_match);
        stopMatchMenuItem.setVisible(false);
        MenuItem gameRegisterMenuItem = menu.findItem(R.id.action_add_game);
        gameRegisterMenuItem.setVisible(false);
        MenuItem transferBitcoin = menu.findItem(R.id.action_transfer_bitcoin);
        transferBitcoin.setVisible(false);
        MenuItem transferEthereum = menu.findItem(R.id.action_transfer_ethereum);
        transferEthereum.setVisible(false);
        MenuItem transferTron = menu.findItem(R.id.action_transfer_tron);
        transferTron.setVisible(false);
        MenuItem transferPaypalUnomas = menu.findItem(R.id.action_transfer_paypal);
        transferPaypalUnomas.setVisible(false);
        MenuItem transferAirtm = menu.findItem(R.id.action_transfer_airtm);
        transferAirtm.setVisible(false);
        MenuItem patrociarMenuItem = menu.findItem(R.id.action_patrocinar);
        patrociarMenuItem.setVisible(false);
        MenuItem transfersMenuItem = menu.findItem(R.id.action_transfers);
        transfersMenuItem.setVisible(false);
        MenuItem editSuscriptionMenuItem = menu.findItem(R.id.action_edit_suscription);
        editSuscriptionMenuItem.setVisible(false);
        MenuItem conyugeRegisterMenuItem = menu.findItem(R.id.action_conyuge);
        conyugeRegisterMenuItem.setVisible(false);
        MenuItem herederosMenuItem = menu.findItem(R.id.action_herederos);
        herederosMenuItem.setVisible(false);
        MenuItem facturasMenuItem = menu.findItem(R.id.action_facturas);
        facturasMenuItem.setVisible(false);
        MenuItem reportesMenuItem = menu.findItem(R.id.action_reportes);
        reportesMenuItem.setVisible(false);
        MenuItem activarPatrocinadorMenuItem = menu.findItem(R.id.action_activar_pactrocinado);
        activarPatrocinadorMenuItem.setVisible(false);
        MenuItem markAsReadMenuItem = menu.findItem(R.id.action_mark_as_read);
        markAsReadMenuItem.setVisible(false);
        MenuItem deletedPointsMenuItem = menu.findItem(R.id.action_deleted_points);
        deletedPointsMenuItem.setVisible(false);
        MenuItem configMenuItem = menu.findItem(R.id.action_config);
        configMenuItem.setVisible(false);
        MenuItem verifyAccountMenuItem = menu.findItem(R.id.action_verify_account);
        verifyAccountMenuItem.setVisible(false);
        MenuItem westernUnionMenuItem = menu.findItem(R.id.action_western_union);
        westernUnionMenuItem.setVisible(false);
        MenuItem winnerActionsMenuItem = menu.findItem(R.id.acciones_winner);
        winnerActionsMenuItem.setVisible(false);
        MenuItem profilelMenuItem = menu.findItem(R.id.action_view_my_profile);
        profilelMenuItem.setVisible(false);
        MenuItem solMenuItem = menu.findItem(R.id.action_solicitudes);
        solMenuItem.setVisible(false);
        MenuItem coinMenuItem = menu.findItem(R.id.action_coin);
        coinMenuItem.setVisible(false);
    }

    /**
     * "A" selects page 0 and "B" selects page 1. Any other letter falls back to page 0, and a null
     * argument throws on equals.
     */
    public void changeTab(String lado){
        int numTab = 0;
        if(lado.equals("A")){
        }else if(lado.equals("B")){
            numTab = 1;
        }
        viewPager.setCurrentItem(numTab);
    }

    private void setupViewPager(ViewPager viewPager) {
        // The pages live in the child fragment manager, so they belong to this fragment rather
        // than to the activity. Both pages receive the same empty Bundle as their arguments.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        Bundle bundle = new Bundle();

        Fragment ladoA = new LadoAFragment();
        ladoA.setArguments(bundle);
        // The order of the addFragment calls fixes the positions: A is 0 and B is 1, which is the
        // mapping changeTab relies on.
        adapter.addFragment(ladoA, getResources().getString(R.string.lado_a).toUpperCase());

        Fragment ladoB = new LadoBFragment();
        ladoB.setArguments(bundle);
        adapter.addFragment(ladoB, getResources().getString(R.string.lado_b).toUpperCase());

        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps pages and titles in two parallel lists, so the same index gives a page and its title.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        private ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance. FragmentPagerAdapter calls this only when its manager
            // has no fragment for that position yet.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        private void addFragment(Fragment fragment, String title) {
            // Both lists grow together so their indexes stay aligned. Positions follow the order
            // of the calls.
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
