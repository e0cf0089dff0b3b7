/*
 * Store screen with two swipeable tabs, a Winner store followed by a Unomas store, plus an options
 * menu in which nearly every action is hidden. onCreateView inflates the layout, reads the auth
 * token from the session, builds the pager, selects the first tab and turns on the options menu so
 * that onPrepareOptionsMenu runs. changeTab turns a one-letter store code into a pager index.
 */
package ec.unomas.app.fragments;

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
import ec.unomas.app.models.User;
import ec.unomas.app.store.UnomasStoreFragment;
import ec.unomas.app.store.WinnerStoreFragment;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TiendaFragment extends Fragment {

    private ViewPager viewPager;
    SessionManager session;
    private FragmentActivity activity;
    /**
     * Only the auth token is filled in, from the session in onCreateView.
     */
    private User usuario = new User();

    public TiendaFragment() {
    }

    public static TiendaFragment newInstance() {
        TiendaFragment fragment = new TiendaFragment();
        return fragment;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Each findItem result is used with no null check, so every one of these ids must exist in
        // the menu the activity inflates, or this method throws NullPointerException.
        MenuItem s = menu.findItem(R.id.action_search);
        MenuItem aS = menu.findItem(R.id.action_advanced_search);
        MenuItem nM = menu.findItem(R.id.action_near_me);
        MenuItem r = menu.findItem(R.id.action_results);
        MenuItem aP = menu.findItem(R.id.action_add_publication);
        MenuItem aF = menu.findItem(R.id.action_add_friend);
        MenuItem eP = menu.findItem(R.id.action_edit_profile);
        MenuItem aSN = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem aDC = menu.findItem(R.id.action_datos_cliente);
        MenuItem aS2 = menu.findItem(R.id.action_send);
        MenuItem aSC2 = menu.findItem(R.id.action_scann);
        MenuItem bankTransfer2 = menu.findItem(R.id.bank_transfer);
        MenuItem bankAccounts2 = menu.findItem(R.id.bank_accounts);
        MenuItem shippingAddresses2 = menu.findItem(R.id.shipping_addresses);
        MenuItem follow = menu.findItem(R.id.follow);
        MenuItem aC = menu.findItem(R.id.action_add_client);
        MenuItem fl = menu.findItem(R.id.files);
        MenuItem aL = menu.findItem(R.id.action_listeners);
        MenuItem aLis = menu.findItem(R.id.action_add_listening);
        MenuItem aAlbum = menu.findItem(R.id.action_add_album);
        MenuItem friendTransfer = menu.findItem(R.id.friend_transfer);
        MenuItem enviarC = menu.findItem(R.id.componer);
        MenuItem aI = menu.findItem(R.id.action_invite);
        MenuItem fT = menu.findItem(R.id.action_search_topic);
        fT.setVisible(false);
        MenuItem lM = menu.findItem(R.id.action_filter);
        lM.setVisible(false);
        MenuItem aT = menu.findItem(R.id.action_add_topic);
        MenuItem tP = menu.findItem(R.id.action_transfer_paypal);
        tP.setVisible(false);
        aT.setVisible(false);
        aI.setVisible(false);
        enviarC.setVisible(false);
        friendTransfer.setVisible(false);
        aAlbum.setVisible(false);
        aLis.setVisible(false);
        aL.setVisible(false);
        fl.setVisible(false);
        aC.setVisible(false);
        follow.setVisible(false);
        shippingAddresses2.setVisible(false);
        bankAccounts2.setVisible(false);
        bankTransfer2.setVisible(false);
        aSC2.setVisible(false);
        aS2.setVisible(false);
        aSN.setVisible(false);
        aDC.setVisible(false);
        s.setVisible(false);
        aS.setVisible(false);
        nM.setVisible(false);
        r.setVisible(false);
        aP.setVisible(false);
        aF.setVisible(false);
        eP.setVisible(false);
        MenuItem eM = menu.findItem(R.id.action_edit_match);
        eM.setVisible(false);
        MenuItem sM = menu.findItem(R.id.action_stop_match);
        sM.setVisible(false);
        MenuItem aG = menu.findItem(R.id.action_add_game);
        aG.setVisible(false);

        MenuItem aTB = menu.findItem(R.id.action_transfer_bitcoin);
        aTB.setVisible(false);

        MenuItem aTE = menu.findItem(R.id.action_transfer_ethereum);
        aTE.setVisible(false);

        MenuItem aTT = menu.findItem(R.id.action_transfer_tron);
        aTT.setVisible(false);

        MenuItem aTP = menu.findItem(R.id.action_transfer_paypal);
        aTP.setVisible(false);

        MenuItem aTA = menu.findItem(R.id.action_transfer_airtm);
        aTA.setVisible(false);

        MenuItem aP1 = menu.findItem(R.id.action_patrocinar);
        aP1.setVisible(false);
        MenuItem aT1 = menu.findItem(R.id.action_transfers);
        aT1.setVisible(false);
        MenuItem aES = menu.findItem(R.id.action_edit_suscription);
        aES.setVisible(false);
        MenuItem aEC = menu.findItem(R.id.action_conyuge);
        aEC.setVisible(false);
        MenuItem aH = menu.findItem(R.id.action_herederos);
        aH.setVisible(false);
        MenuItem aF2 = menu.findItem(R.id.action_facturas);
        aF2.setVisible(false);
        MenuItem aR = menu.findItem(R.id.action_reportes);
        aR.setVisible(false);
        MenuItem aPS = menu.findItem(R.id.action_activar_pactrocinado);
        // This is the only item the method makes visible; every other item it looks up is hidden.
        aPS.setVisible(true);

        MenuItem aMR = menu.findItem(R.id.action_mark_as_read);
        aMR.setVisible(false);

        MenuItem adp = menu.findItem(R.id.action_deleted_points);
        adp.setVisible(false);

        MenuItem action = menu.findItem(R.id.action_config);
        action.setVisible(false);

        MenuItem vA = menu.findItem(R.id.action_verify_account);
        vA.setVisible(false);

        MenuItem acWU = menu.findItem(R.id.action_western_union);
        acWU.setVisible(false);

        MenuItem aWi = menu.findItem(R.id.acciones_winner);
        aWi.setVisible(false);

        MenuItem viM = menu.findItem(R.id.action_view_my_profile);
        viM.setVisible(false);

        MenuItem viS = menu.findItem(R.id.action_solicitudes);
        viS.setVisible(false);

        MenuItem acCo = menu.findItem(R.id.action_coin);
        acCo.setVisible(false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tienda, container, false);
        // Kept so its application context can create the session; getActivity is non-null while
        // the view is being created.
        this.activity = getActivity();

        session = new SessionManager(this.activity.getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        this.usuario.setAuthToken(user.get("auth_token"));

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        // The adapter must be attached before changeTab, because setCurrentItem selects a page of
        // that adapter.
        setupViewPager(viewPager);

        // The screen always opens on the Winner tab, index 0.
        changeTab("W");

        // Without this the fragment's menu callbacks are not called and the menu items stay as the
        // activity left them.
        setHasOptionsMenu(true);

        return view;
    }
    public void changeTab(String model){
        // Starts at 0, so any code other than "W" or "U" also selects the first tab: "U" gives 1,
        // "X" gives 0.
        int itemIndex=0;
        switch (model){
            case "W":
                itemIndex=0;
                break;
            case "U":
                itemIndex=1;
                break;
        }
        this.viewPager.setCurrentItem(itemIndex);
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager makes the store pages belong to this fragment instead of the
        // activity.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        Fragment winnerStore = new WinnerStoreFragment();
        // One empty Bundle is used as the arguments for both store fragments.
        Bundle args = new Bundle();
        winnerStore.setArguments(args);
        // The order of these calls fixes the tab indices, Winner 0 and Unomas 1, which are the
        // ones changeTab relies on.
        adapter.addFragment(winnerStore, getResources().getString(R.string.winner).toUpperCase());
        Fragment unomasStore = new UnomasStoreFragment();
        unomasStore.setArguments(args);
        adapter.addFragment(unomasStore, getResources().getString(R.string.unomas).toUpperCase());
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps pages and titles in two parallel lists, where position i picks both the fragment and
     * its tab title.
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
         * Both lists grow together, which keeps getItem and getPageTitle pointing at the same
         * entry.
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
