/*
 * Shows a screen with two pages you can swipe between, built from the fragment_pagos layout: a
 * commissions page at index 0 and a bonuses page at index 1. onCreateView inflates the layout,
 * keeps the found ViewPager in a field and attaches the inner adapter through setupViewPager.
 * After that, changeTab opens page 0; it relies on the field being set and the adapter being in
 * place. Once the options menu is enabled, onPrepareOptionsMenu hides each menu item it looks up.
 * The adapter stores pages and titles in two lists whose indexes match.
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
import ec.unomas.app.pagos.BonosFragment;
import ec.unomas.app.pagos.ComisionesFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pagos: comisiones y bonos
 */
public class PagosFragment extends Fragment {

    /**
     * Set only in onCreateView, so it is null before the view is created, and changeTab depends on
     * it.
     */
    private ViewPager viewPager;

    //Implementa el método onCreateView de la clase Fragment
    //Inflamos la vista para cargar la estructura utilizada por el fragment
    //Configuramos la paginación utilizando el método setupViewPager y mostramos la pestaña de comisiones
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pagos, container, false);
        // The layout must contain a ViewPager with id pager, since setupViewPager sets its adapter
        // right away.
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        setupViewPager(viewPager);
        // Runs after the adapter is set, so "C" resolves to page 0, the commissions page, which is
        // the first page shown.
        changeTab("C");
        // Without this flag the host would skip onPrepareOptionsMenu for this fragment, and the
        // items hidden there would stay as the host left them.
        setHasOptionsMenu(true);
        return view;
    }

    //Oculta todas las opciones del menú en la barra y en los tres (3) puntos
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Every findItem result below is dereferenced with no null check, so the menu must define
        // each of these ids. These first lookups are all hidden in the sequence of setVisible
        // calls that follows.
        MenuItem actionSearch = menu.findItem(R.id.action_search);
        MenuItem actionAdvancedSearch = menu.findItem(R.id.action_advanced_search);
        MenuItem actionNearMe = menu.findItem(R.id.action_near_me);
        MenuItem actionResults = menu.findItem(R.id.action_results);
        MenuItem actionAddPublication = menu.findItem(R.id.action_add_publication);
        MenuItem actionAddFriend = menu.findItem(R.id.action_add_friend);
        MenuItem actionEditProfile = menu.findItem(R.id.action_edit_profile);
        MenuItem actionSuscribirNegocio = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem actionDatosCliente = menu.findItem(R.id.action_datos_cliente);
        MenuItem actionSend = menu.findItem(R.id.action_send);
        MenuItem actionScann = menu.findItem(R.id.action_scann);
        MenuItem actionBankTransfer = menu.findItem(R.id.bank_transfer);
        MenuItem actionBankAccounts = menu.findItem(R.id.bank_accounts);
        MenuItem actionShippingAddresses = menu.findItem(R.id.shipping_addresses);
        MenuItem actionFollow = menu.findItem(R.id.follow);
        MenuItem actionAddClient = menu.findItem(R.id.action_add_client);
        MenuItem actionFiles = menu.findItem(R.id.files);
        MenuItem actionListeners = menu.findItem(R.id.action_listeners);
        MenuItem actionAddListen = menu.findItem(R.id.action_add_listening);
        MenuItem actionAddAlbum = menu.findItem(R.id.action_add_album);
        MenuItem actionTransferFriend = menu.findItem(R.id.friend_transfer);
        MenuItem actionComponer = menu.findItem(R.id.componer);
        MenuItem actionInvite = menu.findItem(R.id.action_invite);

        MenuItem actionSearchTopic = menu.findItem(R.id.action_search_topic);
        actionSearchTopic.setVisible(false);

        MenuItem actionFilter = menu.findItem(R.id.action_filter);
        actionFilter.setVisible(false);

        MenuItem actionAddTopic = menu.findItem(R.id.action_add_topic);
        MenuItem actionTransferPayPal = menu.findItem(R.id.action_transfer_paypal);
        actionTransferPayPal.setVisible(false);
        actionAddTopic.setVisible(false);
        actionInvite.setVisible(false);
        actionComponer.setVisible(false);
        actionTransferFriend.setVisible(false);
        actionAddAlbum.setVisible(false);
        actionAddListen.setVisible(false);
        actionListeners.setVisible(false);
        actionFiles.setVisible(false);
        actionAddClient.setVisible(false);
        actionFollow.setVisible(false);
        actionShippingAddresses.setVisible(false);
        actionBankAccounts.setVisible(false);
        actionBankTransfer.setVisible(false);
        actionScann.setVisible(false);
        actionSend.setVisible(false);
        actionSuscribirNegocio.setVisible(false);
        actionDatosCliente.setVisible(false);
        actionSearch.setVisible(false);
        actionAdvancedSearch.setVisible(false);
        actionNearMe.setVisible(false);
        actionResults.setVisible(false);
        actionAddPublication.setVisible(false);
        actionAddFriend.setVisible(false);
        actionEditProfile.setVisible(false);

        // From here each item is found and hidden immediately. No item looked up in this method
        // ends up visible.
        MenuItem actionEditMatch = menu.findItem(R.id.action_edit_match);
        actionEditMatch.setVisible(false);
        MenuItem actionStopMatch = menu.findItem(R.id.action_stop_match);
        actionStopMatch.setVisible(false);
        MenuItem actionAddGame = menu.findItem(R.id.action_add_game);
        actionAddGame.setVisible(false);
        MenuItem actionTransferBitcoin = menu.findItem(R.id.action_transfer_bitcoin);
        actionTransferBitcoin.setVisible(false);
        MenuItem actionTransferEthereum = menu.findItem(R.id.action_transfer_ethereum);
        actionTransferEthereum.setVisible(false);
        MenuItem actionTransferTron = menu.findItem(R.id.action_transfer_tron);
        actionTransferTron.setVisible(false);
        MenuItem actionTransferPaypal = menu.findItem(R.id.action_transfer_paypal);
        actionTransferPaypal.setVisible(false);
        MenuItem actionTransferAirtm = menu.findItem(R.id.action_transfer_airtm);
        actionTransferAirtm.setVisible(false);
        MenuItem actionPatrocinar = menu.findItem(R.id.action_patrocinar);
        actionPatrocinar.setVisible(false);
        MenuItem actionTransfers = menu.findItem(R.id.action_transfers);
        actionTransfers.setVisible(false);
        MenuItem actionEditSuscription = menu.findItem(R.id.action_edit_suscription);
        actionEditSuscription.setVisible(false);
        MenuItem actionConyuge= menu.findItem(R.id.action_conyuge);
        actionConyuge.setVisible(false);
        MenuItem actionHerederos= menu.findItem(R.id.action_herederos);
        actionHerederos.setVisible(false);
        MenuItem actionFacturas= menu.findItem(R.id.action_facturas);
        actionFacturas.setVisible(false);
        MenuItem actionReportes= menu.findItem(R.id.action_reportes);
        actionReportes.setVisible(false);
        MenuItem actionActivarPactrocinado= menu.findItem(R.id.action_activar_pactrocinado);
        actionActivarPactrocinado.setVisible(false);
        MenuItem actionMarkAsRead= menu.findItem(R.id.action_mark_as_read);
        actionMarkAsRead.setVisible(false);
        MenuItem actionDeletedPoints= menu.findItem(R.id.action_deleted_points);
        actionDeletedPoints.setVisible(false);
        MenuItem actionConfig= menu.findItem(R.id.action_config);
        actionConfig.setVisible(false);
        MenuItem actionVerify= menu.findItem(R.id.action_verify_account);
        actionVerify.setVisible(false);
        MenuItem actionWesternunion= menu.findItem(R.id.action_western_union);
        actionWesternunion.setVisible(false);
        MenuItem actionAccionesWinner= menu.findItem(R.id.acciones_winner);
        actionAccionesWinner.setVisible(false);
        MenuItem actionActionViewMyProfile= menu.findItem(R.id.action_view_my_profile);
        actionActionViewMyProfile.setVisible(false);

        MenuItem actionSolicitudes = menu.findItem(R.id.action_solicitudes);
        actionSolicitudes.setVisible(false);

        MenuItem actionActionCoin = menu.findItem(R.id.action_coin);
        actionActionCoin.setVisible(false);

    }
    /**
     * Turns a one-letter code into a page index: "C" is 0 and "B" is 1. Unknown codes keep the
     * default 0, so "Z" shows commissions. Passing null throws because equals is called on the
     * argument.
     */
    public void changeTab(String type) {
        int position = 0;
        if(type.equals("C")) position = 0;
        else if(type.equals("B")) position = 1;
        viewPager.setCurrentItem(position);
    }
    //Configura el adaptador interno de tipo FragmentPagerAdapter con las dos (2) paginas correspondientes
    //Comisiones y bonos
    //Ambas paginas comparten el mismo Bundle de argumentos
    private void setupViewPager(ViewPager viewPager)
    {
        // Pages are created under the child fragment manager, so they belong to this fragment and
        // follow its lifecycle.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        Fragment comisionesFragment = new ComisionesFragment();
        // An empty Bundle, so neither page gets any argument keys from here.
        Bundle arguments1 = new Bundle();
        comisionesFragment.setArguments(arguments1);
        // Added first, so commissions becomes index 0, which is what changeTab expects for "C".
        // The label is upper-cased with the device's default locale, because toUpperCase is called
        // without one.
        adapter.addFragment(comisionesFragment,getResources().getString(R.string.comisiones).toUpperCase());
        Fragment bonosFragment = new BonosFragment();
        bonosFragment.setArguments(arguments1);
        // Added second, so bonuses becomes index 1, the index changeTab uses for "B".
        adapter.addFragment(bonosFragment,getResources().getString(R.string.bonos).toUpperCase());
        viewPager.setAdapter(adapter);
    }

    /**
     * Holds two parallel, append-only lists filled by addFragment. Their sizes stay equal, so a
     * position valid for getItem is also valid for getPageTitle.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter
    {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
        private ViewPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }
        @Override
        public Fragment getItem(int position)
        {
            // Hands back the fragment created in setupViewPager. An index outside the list throws
            // IndexOutOfBoundsException.
            return mFragmentList.get(position);
        }
        @Override
        public int getCount()
        {
            // 2 once setupViewPager has added both pages.
            return mFragmentList.size();
        }
        private void addFragment(Fragment fragment, String title)
        {
            // Appending to both lists together keeps each page at the same index as its title.
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }
        @Override
        public CharSequence getPageTitle(int position)
        {
            // Uses the same index as getItem, so the tab titles match the pages they label.
            return mFragmentTitleList.get(position);
        }
    }
}
