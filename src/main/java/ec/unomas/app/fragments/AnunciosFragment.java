/*
 * Builds a three-page swipeable pager of child fragments (ventas at 0, arriendos at 1, servicios
 * at 2) and drives a toolbar search that feeds the submitted text into those pages. onCreateView
 * fills the pager, selects page 0 and asks for an options menu, after which onPrepareOptionsMenu
 * leaves only the topic-search and add-publication items visible. Selecting the topic-search item
 * wires a SearchView whose submit and collapse callbacks write the query, or an empty string, into
 * each page's _search field and call reload. The pages are reached through fields on the shared
 * application object rather than through the adapter, so any of those fields that is null is
 * simply skipped.
 */
package ec.unomas.app.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.anuncios.ArriendosFragment;
import ec.unomas.app.anuncios.ServiciosFragment;
import ec.unomas.app.anuncios.VentasFragment;

import java.util.ArrayList;
import java.util.List;

public class AnunciosFragment extends Fragment {

    /**
     * Application instance cast to UNOMAS; its arriendosFragment, serviciosFragment and
     * ventasFragment fields are the only route by which search text reaches the pager's pages.
     */
    private UNOMAS unomas;
    private FragmentActivity activity;
    /**
     * Kept as a field so changeTab can switch pages after the view has been created.
     */
    private ViewPager viewPager;

    /**
     * Stays null until the topic-search item is first selected; addFragment checks it for null
     * before touching the search UI.
     */
    private SearchView searchView;
    /**
     * Assigned in onPrepareOptionsMenu, so onOptionsItemSelected and addFragment rely on the menu
     * having been prepared before they use it.
     */
    private MenuItem mSearchTopic;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_anuncios, container, false);

        // The cast throws ClassCastException if the hosting application is not a UNOMAS instance.
        unomas = (UNOMAS) getActivity().getApplication();
        activity = getActivity();

        viewPager = view.findViewById(R.id.pager);
        // The adapter must be set before changeTab runs, because ViewPager ignores a page
        // selection while it has no adapter.
        setupViewPager(viewPager);

        // "V" maps to position 0, the ventas page.
        changeTab("V");

        // Without this call the host would not route onPrepareOptionsMenu and
        // onOptionsItemSelected to this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Every findItem result is dereferenced, so the menu inflated by the activity must contain all
     * of these ids or a NullPointerException is thrown; the net effect is that only
     * action_search_topic and action_add_publication stay visible.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem search = menu.findItem(R.id.action_search);
        MenuItem advanced_search = menu.findItem(R.id.action_advanced_search);
        MenuItem near_me= menu.findItem(R.id.action_near_me);
        MenuItem results = menu.findItem(R.id.action_results);
        MenuItem add_publication = menu.findItem(R.id.action_add_publication);
        MenuItem add_friend = menu.findItem(R.id.action_add_friend);
        MenuItem edit_profile = menu.findItem(R.id.action_edit_profile);
        MenuItem suscribir_negocio = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem datos_cliente = menu.findItem(R.id.action_datos_cliente);
        MenuItem send = menu.findItem(R.id.action_send);
        MenuItem scann = menu.findItem(R.id.action_scann);
        MenuItem bank_transfer = menu.findItem(R.id.bank_transfer);
        MenuItem bank_accounts = menu.findItem(R.id.bank_accounts);
        MenuItem shipping_addresses = menu.findItem(R.id.shipping_addresses);
        MenuItem follow = menu.findItem(R.id.follow);
        MenuItem add_client = menu.findItem(R.id.action_add_client);
        MenuItem files = menu.findItem(R.id.files);
        MenuItem listeners = menu.findItem(R.id.action_listeners);
        MenuItem add_listening = menu.findItem(R.id.action_add_listening);
        MenuItem add_album = menu.findItem(R.id.action_add_album);
        MenuItem friend_transfer = menu.findItem(R.id.friend_transfer);
        MenuItem componer = menu.findItem(R.id.componer);
        MenuItem invite = menu.findItem(R.id.action_invite);
        // The reference is kept because onOptionsItemSelected later takes the SearchView from this
        // item's action view.
        mSearchTopic = menu.findItem(R.id.action_search_topic);
        mSearchTopic.setVisible(true);
        MenuItem filter = menu.findItem(R.id.action_filter);
        filter.setVisible(false);
        MenuItem add_topic = menu.findItem(R.id.action_add_topic);


        menu.findItem(R.id.action_transfer_paypal).setVisible(false);

        add_topic.setVisible(false);

        invite.setVisible(false);

        componer.setVisible(false);

        friend_transfer.setVisible(false);

        add_album.setVisible(false);

        add_listening.setVisible(false);
        listeners.setVisible(false);

        files.setVisible(false);

        add_client.setVisible(false);

        follow.setVisible(false);

        shipping_addresses.setVisible(false);

        bank_accounts.setVisible(false);

        bank_transfer.setVisible(false);

        scann.setVisible(false);

        send.setVisible(false);

        suscribir_negocio.setVisible(false);

        datos_cliente.setVisible(false);

        search.setVisible(false);
        advanced_search.setVisible(false);

        near_me.setVisible(false);

        results.setVisible(false);

        // The only item besides topic search that this screen shows.
        add_publication.setVisible(true);

        add_friend.setVisible(false);

        edit_profile.setVisible(false);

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
        menu.findItem(R.id.action_activar_pactrocinado).setVisible(false);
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

        // The listeners are attached on every selection of this item, each time replacing the
        // previous ones; before the first selection the SearchView has no listener at all.
        if (id == R.id.action_search_topic) {
            SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
            searchView = (SearchView) mSearchTopic.getActionView();
            // Search configuration is taken from the hosting activity's component.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));

            searchView.setQueryHint(getResources().getString(R.string.search) + "...");
            searchView.setIconifiedByDefault(true);
            SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (unomas.arriendosFragment != null) {
                        unomas.arriendosFragment._search = query;
                        unomas.arriendosFragment.reload();
                    }
                    if (unomas.serviciosFragment != null) {
                        unomas.serviciosFragment._search = query;
                        unomas.serviciosFragment.reload();
                    }
                    if (unomas.ventasFragment != null) {
                        unomas.ventasFragment._search = query;
                        unomas.ventasFragment.reload();
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning true marks each keystroke as handled without doing anything, so
                    // pages are filtered only on submit.
                    return true;
                }
            };
            searchView.setOnQueryTextListener(listener);

            mSearchTopic.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {

                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing clears the query in each page and reloads it; returning true
                    // allows the collapse to proceed.
                    if (unomas.arriendosFragment != null) {
                        unomas.arriendosFragment._search = "";
                        unomas.arriendosFragment.reload();
                    }

                    if (unomas.serviciosFragment != null) {
                        unomas.serviciosFragment._search = "";
                        unomas.serviciosFragment.reload();
                    }

                    if (unomas.ventasFragment != null) {
                        unomas.ventasFragment._search = "";
                        unomas.ventasFragment.reload();
                    }
                    return true;
                }
            });
        }

        // Every item, including the search item, still goes to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps "V" to 0, "A" to 1 and "S" to 2; any other string selects 0, and null throws. For
     * example, changeTab("S") shows the servicios page.
     */
    public void changeTab(String tab) {
        int position = 0;

        if (tab.equals("V")) {
            position = 0;
        } else if (tab.equals("A")) {
            position = 1;
        } else if (tab.equals("S")) {
            position = 2;
        }
        viewPager.setCurrentItem(position);
    }

    /**
     * The order of addFragment calls fixes the page positions that changeTab depends on.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        Fragment ventas = new VentasFragment();
        // One empty Bundle instance is set as the arguments of all three pages.
        Bundle bundle = new Bundle();
        ventas.setArguments(bundle);
        adapter.addFragment(ventas, getResources().getString(R.string.ventas).toUpperCase());

        Fragment arriendos = new ArriendosFragment();
        arriendos.setArguments(bundle);
        adapter.addFragment(arriendos, getResources().getString(R.string.arriendos).toUpperCase());

        Fragment servicios = new ServiciosFragment();
        servicios.setArguments(bundle);
        adapter.addFragment(servicios, getResources().getString(R.string.servicios).toUpperCase());

        viewPager.setAdapter(adapter);
    }

    /**
     * Inner (non-static) class, so addFragment can reach searchView and mSearchTopic; the two
     * lists are parallel and indexed by page position, and an out-of-range position throws
     * IndexOutOfBoundsException.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        private ViewPagerAdapter(FragmentManager fm) {
            super(fm);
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
         * Any open search is collapsed first, but only when searchView was set by an earlier
         * selection of the search item; on a first view creation it is still null and only the
         * lists grow.
         */
        private void addFragment(Fragment fragment, String title) {

            if (searchView != null) {
                searchView.clearFocus();
                mSearchTopic.collapseActionView();
            }

            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
