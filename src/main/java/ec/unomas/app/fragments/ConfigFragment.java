/*
 * Shows configuration screens as swipeable tabs for settings, devices and emergency contacts
 * inside one fragment. onCreateView inflates the layout, fills the pager through a
 * FragmentPagerAdapter on the child fragment manager, selects the starting tab and turns on menu
 * participation; onPrepareOptionsMenu then hides the host's menu entries. Tab positions follow the
 * order of addFragment calls, and changeTab depends on that order.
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
import ec.unomas.app.config.DevicesFragment;
import ec.unomas.app.config.EmergencyContactsFragment;
import ec.unomas.app.config.SettingsFragment;

import java.util.ArrayList;
import java.util.List;

public class ConfigFragment extends Fragment {

    /**
     * Set in onCreateView; changeTab uses it, so calling changeTab before the view exists would
     * throw.
     */
    private ViewPager viewPager;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_config, container, false);

        viewPager = v.findViewById(R.id.pager);
        setupViewPager(viewPager);
        // "A" matches neither case in changeTab, so the pager opens at position 0, the settings
        // tab.
        changeTab("A");

        setHasOptionsMenu(true);

        return v;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Each lookup is used without a null check, so the host's menu must contain every id
        // listed; every item found is hidden.
        MenuItem search = menu.findItem(R.id.action_search);
        MenuItem add_publication = menu.findItem(R.id.action_add_publication);
        MenuItem add_friend = menu.findItem(R.id.action_add_friend);
        MenuItem edit_profile = menu.findItem(R.id.action_edit_profile);
        MenuItem suscribir_negocio = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem datos_cliente = menu.findItem(R.id.action_datos_cliente);
        MenuItem mensaje_privado = menu.findItem(R.id.action_send);
        MenuItem scann = menu.findItem(R.id.action_scann);
        MenuItem bank_accounts = menu.findItem(R.id.bank_accounts);
        MenuItem shipping_addresses = menu.findItem(R.id.shipping_addresses);
        MenuItem follow = menu.findItem(R.id.follow);
        MenuItem add_clients = menu.findItem(R.id.action_add_client);
        MenuItem files = menu.findItem(R.id.files);
        MenuItem _listeners = menu.findItem(R.id.action_listeners);
        MenuItem _add_listening = menu.findItem(R.id.action_add_listening);
        MenuItem _add_album = menu.findItem(R.id.action_add_album);

        menu.findItem(R.id.action_near_me).setVisible(false);
        menu.findItem(R.id.action_notifications).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
        menu.findItem(R.id.action_search_topic).setVisible(false);
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_add_topic).setVisible(false);
        menu.findItem(R.id.action_advanced_search).setVisible(false);

        _add_album.setVisible(false);
        _add_listening.setVisible(false);
        _listeners.setVisible(false);
        files.setVisible(false);
        add_clients.setVisible(false);
        follow.setVisible(false);
        shipping_addresses.setVisible(false);
        bank_accounts.setVisible(false);
        scann.setVisible(false);
        mensaje_privado.setVisible(false);
        suscribir_negocio.setVisible(false);
        datos_cliente.setVisible(false);
        search.setVisible(false);
        add_publication.setVisible(false);
        add_friend.setVisible(false);
        edit_profile.setVisible(false);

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

    /**
     * "S" selects position 0 (settings) and "D" position 1 (devices); any other id falls back to
     * 0, so position 2 is reached only by swiping.
     */
    public void changeTab(String _id) {
        int position = 0;

        if(_id.equals("S")) {
            position = 0;
        }
        else if(_id.equals("D")) {
            position = 1;
        }

        viewPager.setCurrentItem(position);
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        ConfigFragment.ViewPagerAdapter adapter = new ConfigFragment.ViewPagerAdapter(getChildFragmentManager());

        // SETTINGS FRAGMENT
        Fragment settingsFragment = new SettingsFragment();
        // One empty Bundle is set as the arguments of all three pages.
        Bundle args = new Bundle();
        settingsFragment.setArguments(args);
        // Titles are upper-cased; the order of these three calls fixes positions 0, 1 and 2.
        adapter.addFragment(settingsFragment, getResources().getString(R.string.settings).toUpperCase());

        // DEVICES FRAGMENT
        Fragment devicesFragment = new DevicesFragment();
        devicesFragment.setArguments(args);
        adapter.addFragment(devicesFragment, getResources().getString(R.string.devices).toUpperCase());

        // EMERGENCY CONTACTS FRAGMENT
        Fragment emergencyContactsFragment = new EmergencyContactsFragment();
        emergencyContactsFragment.setArguments(args);
        adapter.addFragment(emergencyContactsFragment, getResources().getString(R.string.emergency_contacts).toUpperCase());

        viewPager.setAdapter(adapter);
    }

    /**
     * Pages and titles sit in two parallel lists, so a page and its title share the same index.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        private ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance built in setupViewPager; FragmentPagerAdapter calls this only
            // when it has no fragment yet for that position.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        private void addFragment(Fragment fragment, String title) {
            // Page and title are added together so both lists keep the same length and their
            // indices stay aligned.
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

}
