/*
 * Builds a two-page swipeable pager (juegos at position 0, concursos at 1) and a floating action
 * menu whose button opens AddConcursoActivity. onCreateView reads the session's has_biz flag,
 * fills the pager, selects page 0, requests an options menu and hides the floating menu for users
 * without that flag. onPrepareOptionsMenu then hides every toolbar item it looks up, so this
 * screen adds no toolbar actions of its own.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import ec.unomas.app.R;
import ec.unomas.app.games.AddConcursoActivity;
import ec.unomas.app.fragments.ConcursosFragment;
import ec.unomas.app.games.JuegosFragment;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChallengesAndContestsFragment extends Fragment {

    private ViewPager viewPager;

    /**
     * Created in onCreateView from the fragment's context and read only there.
     */
    SessionManager session;

    private FloatingActionMenu fMenu;

    /**
     * Local User whose profile carries only the has_biz flag read from the session.
     */
    private User usuario = new User();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_challenges_and_contensts, container, false);

        session = new SessionManager(getContext());
        HashMap<String, String> USER = session.getUserDetails();

        // Boolean.parseBoolean returns true only for "true", ignoring case; a missing key yields
        // null and therefore false, which hides the floating menu below.
        usuario.getProfile().setHasBiz(Boolean.parseBoolean(USER.get("has_biz")));

        viewPager = view.findViewById(R.id.pager);
        // The adapter is set before changeTab so that the page selection has pages to apply to.
        setupViewPager(viewPager);

        changeTab("J");

        setHasOptionsMenu(true);

        fMenu = view.findViewById(R.id.action_menu);

        if (!usuario.getProfile().hasBiz()) {
            // hideMenu(false) hides the menu without animation, so users without the has_biz flag
            // never see the create-contest button.
            fMenu.hideMenu(false);
        }

        FloatingActionButton intent_add_concurso = view.findViewById(R.id.crear_concurso);
        intent_add_concurso.setOnClickListener(v -> {
            // Launched on every tap with no extras; the new activity gets no data from this
            // screen.
            Intent intent = new Intent(getActivity().getApplicationContext(), AddConcursoActivity.class);
            startActivity(intent);
        });

        return view;
    }

    /**
     * Every findItem result is dereferenced, so the inflated menu must contain all of these ids;
     * unlike the ventas/arriendos screen, topic search and add publication are hidden here too.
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

        // Hidden because this fragment does not handle selection of the search item.
        menu.findItem(R.id.action_search_topic).setVisible(false);
        menu.findItem(R.id.action_filter).setVisible(false);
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

        add_publication.setVisible(false);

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
        menu.findItem(R.id.action_western_union).setVisible(false);
        menu.findItem(R.id.acciones_winner).setVisible(false);
        menu.findItem(R.id.action_view_my_profile).setVisible(false);
        menu.findItem(R.id.action_solicitudes).setVisible(false);
        menu.findItem(R.id.action_coin).setVisible(false);
    }

    /**
     * Maps "J" to 0 and "C" to 1; any other string selects 0, and null throws. For example,
     * changeTab("C") shows the concursos page.
     */
    public void changeTab(String tab) {
        int position = 0;

        if (tab.equals("J")) {

            position = 0;

        } else if (tab.equals("C")) {

            position = 1;
        }
        viewPager.setCurrentItem(position);
    }

    /**
     * The order of the addFragment calls fixes the positions that changeTab relies on.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        Fragment juegosFragment = new JuegosFragment();
        // One empty Bundle instance is shared as the arguments of both pages.
        Bundle bundle = new Bundle();
        juegosFragment.setArguments(bundle);
        adapter.addFragment(juegosFragment, getResources().getString(R.string.juegos).toUpperCase());

        Fragment fragment = new ConcursosFragment();
        fragment.setArguments(bundle);
        adapter.addFragment(fragment, getResources().getString(R.string.concursos).toUpperCase());

        viewPager.setAdapter(adapter);
    }

    /**
     * Parallel fragment and title lists indexed by page position; an out-of-range position throws
     * IndexOutOfBoundsException in getItem and getPageTitle.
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
         * Unlike the adapter on the ventas/arriendos screen, this one does not touch any search UI
         * when adding a page.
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
