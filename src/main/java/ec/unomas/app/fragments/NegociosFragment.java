/*
 * Hosts two swipeable pages, city and country business lists, and drives their shared search from
 * the toolbar. onCreateView builds the pager and opens the city page, and onPrepareOptionsMenu
 * leaves only the search-topic action visible among the items it touches. Selecting that action
 * wires a SearchView: a submitted query is written into _search on the city and country fragments
 * the application object references, and both are reloaded. Collapsing the search view clears the
 * query and reloads them again.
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
import ec.unomas.app.negocios.NegociosCityFragment;
import ec.unomas.app.negocios.NegociosCountryFragment;

import java.util.ArrayList;
import java.util.List;

public class NegociosFragment extends Fragment {
    private ViewPager viewPager;
    private FragmentActivity activity;
    private UNOMAS unomas;
    private SearchView searchView;
    /**
     * Kept from onPrepareOptionsMenu so that onOptionsItemSelected and addFragment can reach the
     * same menu item and its action view.
     */
    private MenuItem mSearchTopic;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_negocios, container, false);

        unomas = (UNOMAS) getActivity().getApplication();
        activity = getActivity();
        viewPager = rootView.findViewById(R.id.pager);
        // The adapter must exist before changeTab runs, because setCurrentItem selects a page of
        // the adapter that was just set.
        setupViewPager(viewPager);
        changeTab("C");
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Shows action_search_topic and hides every other item it looks up; each id must exist in the
     * host menu because the findItem results are used without a check.
     */
    @Override
    public void onPrepareOptionsMenu (Menu menu) {
        MenuItem mSearch = menu.findItem(R.id.action_search);
        MenuItem mAddPublication = menu.findItem(R.id.action_add_publication);
        MenuItem mAddFriend = menu.findItem(R.id.action_add_friend);
        MenuItem mEditProfile = menu.findItem(R.id.action_edit_profile);
        MenuItem mSuscribirNegocio = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem mDatosCliente = menu.findItem(R.id.action_datos_cliente);
        MenuItem mSend = menu.findItem(R.id.action_send);
        MenuItem mScann = menu.findItem(R.id.action_scann);
        MenuItem mBankAccounts = menu.findItem(R.id.bank_accounts);
        MenuItem mShippingAddresses = menu.findItem(R.id.shipping_addresses);
        MenuItem mFollow = menu.findItem(R.id.follow);
        MenuItem mAddClient= menu.findItem(R.id.action_add_client);
        MenuItem mFiles= menu.findItem(R.id.files);
        MenuItem mListeners= menu.findItem(R.id.action_listeners);
        MenuItem mAddListening= menu.findItem(R.id.action_add_listening);
        MenuItem mAddAlbum= menu.findItem(R.id.action_add_album);

        menu.findItem(R.id.action_near_me).setVisible(false);
        menu.findItem(R.id.action_notifications).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);


        mSearchTopic = menu.findItem(R.id.action_search_topic);
        mSearchTopic.setVisible(true);
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_add_topic).setVisible(false);
        menu.findItem(R.id.action_advanced_search).setVisible(false);


        mAddAlbum.setVisible(false);
        mAddListening.setVisible(false);
        mListeners.setVisible(false);
        mFiles.setVisible(false);
        mAddClient.setVisible(false);
        mFollow.setVisible(false);
        mShippingAddresses.setVisible(false);
        mBankAccounts.setVisible(false);
        mScann.setVisible(false);
        mSend.setVisible(false);
        mSuscribirNegocio.setVisible(false);
        mDatosCliente.setVisible(false);
        mSearch.setVisible(false);
        mAddPublication.setVisible(false);
        mAddFriend.setVisible(false);
        mEditProfile.setVisible(false);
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The listeners are attached only after the search action is first selected, and each
        // later selection replaces the previous ones.
        if(item.getItemId() == R.id.action_search_topic) {
            SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
            searchView = (SearchView) mSearchTopic.getActionView();
            // Links the SearchView to the host activity's searchable configuration.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));

            searchView.setQueryHint(getResources().getString(R.string.search) + "...");
            searchView.setIconifiedByDefault(true);

            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
                public boolean onQueryTextSubmit(String query) {
                    // Each page is updated only if the application object currently holds it, so a
                    // page that is not set there is skipped.
                    if (unomas.negociosCityFragment != null) {
                        unomas.negociosCityFragment._search = query;
                        unomas.negociosCityFragment.reload();
                    }
                    if (unomas.negociosCountryFragment != null) {
                        unomas.negociosCountryFragment._search = query;
                        unomas.negociosCountryFragment.reload();
                    }
                    // Returning false lets the SearchView also carry out its default submit
                    // handling.
                    return false;
                }

                public boolean onQueryTextChange(String newText) {
                    // Typing is consumed without any effect; a search runs only on submit.
                    return true;
                }
            };
            searchView.setOnQueryTextListener(queryTextListener);
            mSearchTopic.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing resets both pages to an empty query and reloads them, which
                    // undoes any submitted search.
                    if (unomas.negociosCityFragment != null) {
                        unomas.negociosCityFragment._search = "";
                        unomas.negociosCityFragment.reload();
                    }
                    if (unomas.negociosCountryFragment != null) {
                        unomas.negociosCountryFragment._search = "";
                        unomas.negociosCountryFragment.reload();
                    }
                    return true;  // Return true to collapse action view
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
            });
        }
        // Every item, including the search action, also goes through the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps "C" to page 0 (city) and "P" to page 1 (country); any other text falls back to page 0.
     */
    public void changeTab(String tab) {
        int viewPagerPosition;
        if (tab.equals("C")) {viewPagerPosition = 0;}
        else {
            if (tab.equals("P")) {viewPagerPosition = 1;}
            else {viewPagerPosition = 0;}
        }
        viewPager.setCurrentItem(viewPagerPosition);
    }

    private void setupViewPager(ViewPager viewPager) {
        // The pages are child fragments of this fragment, managed by its child fragment manager.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        Fragment fragment;
        Bundle b;

        fragment = new NegociosCityFragment();
        // A single empty Bundle is given to both pages as their arguments.
        b = new Bundle();
        fragment.setArguments(b);
        // The order of addition fixes the positions: city is 0 and country is 1, matching
        // changeTab.
        adapter.addFragment(fragment, getResources().getString(R.string.city).toUpperCase());
        fragment = new NegociosCountryFragment();
        fragment.setArguments(b);
        adapter.addFragment(fragment, getResources().getString(R.string.country).toUpperCase());

        viewPager.setAdapter(adapter);
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * The two lists share an index, so position n has fragment n and title n.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        private ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance rather than creating a new one.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        private void addFragment(Fragment fragment, String title) {
            // close search
            if (searchView != null) {
                searchView.clearFocus();
                mSearchTopic.collapseActionView();
            }
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are the uppercased strings that were passed to addFragment.
            return mFragmentTitleList.get(position);
        }
    }
}
