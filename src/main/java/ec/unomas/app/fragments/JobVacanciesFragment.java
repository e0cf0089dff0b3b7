/*
 * Shows job listings and classifieds as two swipeable tabs, with every toolbar action this screen
 * touches turned off. onCreateView builds the pager, selects the jobs tab and enables the menu
 * callback. onPrepareOptionsMenu then hides each listed item, including search and add friend,
 * which the friends screen leaves visible. No menu item is handled here.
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
import ec.unomas.app.job_vacancies.ClasificadosFragment;
import ec.unomas.app.job_vacancies.JobsFragment;

import java.util.ArrayList;
import java.util.List;

public class JobVacanciesFragment extends Fragment {
    /**
     * Assigned in onCreateView, which must happen before changeTab is called.
     */
    private ViewPager viewPager;
    public JobVacanciesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_job_vacancies, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // The adapter is attached first; changeTab("J") then selects the jobs tab at position 0.
        setupViewPager(viewPager);
        changeTab("J");
        // Without this, the framework does not call this fragment's onPrepareOptionsMenu.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The activity's menu must contain every id looked up here, since findItem returns null
        // for a missing one and the setVisible calls below would then throw a
        // NullPointerException.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItem addPublicationItem = menu.findItem(R.id.action_add_publication);
        MenuItem addFriendItem = menu.findItem(R.id.action_add_friend);
        MenuItem editProfileItem = menu.findItem(R.id.action_edit_profile);
        MenuItem suscribirNegocio = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem datosCliente = menu.findItem(R.id.action_datos_cliente);
        MenuItem send = menu.findItem(R.id.action_send);
        MenuItem scann = menu.findItem(R.id.action_scann);
        MenuItem bank_accounts = menu.findItem(R.id.bank_accounts);
        MenuItem shipping_addresses = menu.findItem(R.id.shipping_addresses);
        MenuItem follow = menu.findItem(R.id.follow);
        MenuItem addClient = menu.findItem(R.id.action_add_client);
        MenuItem files = menu.findItem(R.id.files);
        MenuItem action_listeners = menu.findItem(R.id.action_listeners);
        MenuItem action_add_listening = menu.findItem(R.id.action_add_listening);
        MenuItem action_add_album = menu.findItem(R.id.action_add_album);

        menu.findItem(R.id.action_near_me).setVisible(false);
        menu.findItem(R.id.action_notifications).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
        menu.findItem(R.id.action_search_topic).setVisible(false);
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_add_topic).setVisible(false);
        menu.findItem(R.id.action_advanced_search).setVisible(false);
        action_add_album.setVisible(false);
        action_add_listening.setVisible(false);
        action_listeners.setVisible(false);
        files.setVisible(false);
        addClient.setVisible(false);
        follow.setVisible(false);
        shipping_addresses.setVisible(false);
        bank_accounts.setVisible(false);
        scann.setVisible(false);
        send.setVisible(false);
        suscribirNegocio.setVisible(false);
        datosCliente.setVisible(false);
        // Search and add-friend are hidden as well, so none of the actions touched here stay
        // visible on this screen.
        searchItem.setVisible(false);
        addPublicationItem.setVisible(false);
        addFriendItem.setVisible(false);
        editProfileItem.setVisible(false);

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

    public void changeTab(String _fragment){
        // "J" maps to tab 0 and "C" to tab 1. Any other code falls back to 0.
        int _tab = 0;
        if(_fragment.equals("J")){
            _tab = 0;
        }
        else if(_fragment.equals("C")){
            _tab = 1;
        }
        viewPager.setCurrentItem(_tab);
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager is used so both tab fragments are held inside this fragment.
        JobVacanciesFragment.ViewPagerAdapter adapter = new JobVacanciesFragment.ViewPagerAdapter(getChildFragmentManager());
        // One empty Bundle is shared as the arguments of both tabs.
        Bundle bundle = new Bundle();
        Fragment jobsFragment = new JobsFragment();
        jobsFragment.setArguments(bundle);
        // The order of the addFragment calls fixes positions: jobs is 0 and classifieds is 1,
        // matching changeTab. Titles are upper-cased with the default locale.
        adapter.addFragment(jobsFragment, getResources().getString(R.string.job_vacancies).toUpperCase());

        Fragment clasificadosFragment = new ClasificadosFragment();
        clasificadosFragment.setArguments(bundle);
        adapter.addFragment(clasificadosFragment, getResources().getString(R.string.clasificados).toUpperCase());

        viewPager.setAdapter(adapter);
    }

    /**
     * Holds fragments and titles in two parallel lists, so index i in each describes the same tab.
     * getItem returns the instance created in setupViewPager, and getCount is the number of tabs
     * added.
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
