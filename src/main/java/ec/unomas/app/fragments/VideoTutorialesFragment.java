/*
 * Hosts a two-page swipeable screen of video tutorial lists, with one page for users and one for
 * businesses, and hides a long list of action bar items while it is shown. onCreateView inflates
 * the layout, builds the pager adapter through setupViewPager, and then opens the users page
 * through changeTab. The adapter must be attached before changeTab runs, because selecting a page
 * needs an adapter to select from. The page fragments are created once here and handed to the
 * adapter, which keeps a fragment list and a title list in step by index. setHasOptionsMenu makes
 * the host call onPrepareOptionsMenu, which only switches items off.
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
import ec.unomas.app.video_tutoriales.BusinessesFragment;
import ec.unomas.app.video_tutoriales.UsuariosFragment;

import java.util.ArrayList;
import java.util.List;

public class VideoTutorialesFragment extends Fragment {
    /**
     * Kept as a field so that changeTab, which is public and can be called from outside, can
     * switch pages. It is null until onCreateView has run.
     */
    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_tutoriales, container, false);

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);

        setupViewPager(viewPager);


        // Opens on the users page, which is index 0.
        changeTab("U");

        // Without this flag the host never calls onPrepareOptionsMenu for this fragment, and none
        // of the items below would be hidden.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Hides the shared action bar items for this screen. Every findItem result is used without a
     * null check, so the menu the host inflates must contain each of these ids. Nothing is made
     * visible here, so any item not named keeps whatever visibility the host gave it.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem action_search=menu.findItem(R.id.action_search);
        MenuItem action_advanced_search=menu.findItem(R.id.action_advanced_search);
        MenuItem action_near_me=menu.findItem(R.id.action_near_me);
        MenuItem action_results=menu.findItem(R.id.action_results);
        MenuItem action_add_publication=menu.findItem(R.id.action_add_publication);
        MenuItem action_add_friend=menu.findItem(R.id.action_add_friend);
        MenuItem action_edit_profile=menu.findItem(R.id.action_edit_profile);
        MenuItem action_suscribir_negocio=menu.findItem(R.id.action_suscribir_negocio);
        MenuItem action_datos_cliente=menu.findItem(R.id.action_datos_cliente);
        MenuItem action_send=menu.findItem(R.id.action_send);
        MenuItem action_scann=menu.findItem(R.id.action_scann);
        MenuItem bank_transfer=menu.findItem(R.id.bank_transfer);
        MenuItem bank_accounts=menu.findItem(R.id.bank_accounts);
        MenuItem shipping_addresses=menu.findItem(R.id.shipping_addresses);
        MenuItem follow=menu.findItem(R.id.follow);
        MenuItem add_client=menu.findItem(R.id.action_add_client);
        MenuItem files=menu.findItem(R.id.files);
        MenuItem action_listeners=menu.findItem(R.id.action_listeners);
        MenuItem add_listening=menu.findItem(R.id.action_add_listening);
        MenuItem add_album=menu.findItem(R.id.action_add_album);
        MenuItem friend_transfer=menu.findItem(R.id.friend_transfer);
        MenuItem componer=menu.findItem(R.id.componer);
        MenuItem action_invite = menu.findItem(R.id.action_invite);
        MenuItem actionSearchTopic = menu.findItem(R.id.action_search_topic);
        MenuItem actionFilter = menu.findItem(R.id.action_filter);

        MenuItem addTopic = menu.findItem(R.id.action_add_topic);
        MenuItem transferPaypal = menu.findItem(R.id.action_transfer_paypal);
        actionSearchTopic.setVisible(false);
        actionFilter.setVisible(false);
        transferPaypal.setVisible(false);
        addTopic.setVisible(false);
        action_invite.setVisible(false);
        componer.setVisible(false);
        friend_transfer.setVisible(false);
        add_album.setVisible(false);
        add_listening.setVisible(false);
        action_listeners.setVisible(false);
        files.setVisible(false);
        add_client.setVisible(false);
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

    /**
     * Maps a tab code to a page index. "U" gives 0 and "B" gives 1. Any other code falls through
     * to the starting value 0, so an unknown code shows the users page. id must not be null,
     * because equals is called on it.
     */
    public void changeTab(String id) {
        int i=0;
        if (id.equals("U")) {
            i = 0;
        }else if (id.equals("B")) {
            i = 1;
        }
        viewPager.setCurrentItem(i);
    }

    /**
     * Builds the adapter on the child fragment manager, so the pages live inside this fragment's
     * own lifecycle. The order of the adds fixes the page indexes: users at 0 and businesses at 1,
     * which is what changeTab expects.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        UsuariosFragment usuariosFragment = new UsuariosFragment();
        // One empty Bundle is given to both pages as their arguments, so neither page receives any
        // values from here.
        Bundle bundle = new Bundle();
        usuariosFragment.setArguments(bundle);
        // Titles are upper-cased with the device's default locale; for example, a title "users"
        // shows as "USERS".
        adapter.addFragment(usuariosFragment, getResources().getString(R.string.usuarios).toUpperCase());

        BusinessesFragment businessesFragment = new BusinessesFragment();
        businessesFragment.setArguments(bundle);
        adapter.addFragment(businessesFragment, getResources().getString(R.string.negocios).toUpperCase());

        viewPager.setAdapter(adapter);
    }

    /**
     * Serves pages from two parallel lists. The fragment and the title at the same index belong
     * together, and addFragment keeps this true by appending to both lists every time.
     * FragmentPagerAdapter asks getItem for a page only when its FragmentManager does not already
     * hold one for that position.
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
            // The page count is the fragment list's size, which is 2 after setupViewPager.
            return mFragmentList.size();
        }

        private void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns the tab title for a page. position must be within the lists' bounds, or get
            // throws IndexOutOfBoundsException.
            return mFragmentTitleList.get(position);
        }
    }
}
