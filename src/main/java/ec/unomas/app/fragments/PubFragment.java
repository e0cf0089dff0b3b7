/*
 * Hosts the listings screen: a ViewPager whose four child pages are SeVendeFragment,
 * SeArriendaFragment, SeOfreceFragment and SeNecesitaFragment, in that order. That order fixes the
 * page indexes onto which changeTab maps its letter codes. onCreateView registers the fragment on
 * the UNOMAS application object, builds the pager, opens page 0 and enables the options menu. In
 * that menu only the add publication item is shown, and it launches PublishActivity. onDestroy
 * removes the registration while it still points at this instance.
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
import ec.unomas.app.UNOMAS;
import ec.unomas.app.pub.PublishActivity;
import ec.unomas.app.pub.SeArriendaFragment;
import ec.unomas.app.pub.SeNecesitaFragment;
import ec.unomas.app.pub.SeOfreceFragment;
import ec.unomas.app.pub.SeVendeFragment;

import java.util.ArrayList;
import java.util.List;

public class PubFragment extends Fragment {

    /**
     * Application object on which this fragment publishes itself as pubFragment; it is kept so
     * onDestroy can clear that reference.
     */
    private UNOMAS unomas;
    private FragmentActivity activity;

    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pub, container, false);

        activity = getActivity();
        unomas = (UNOMAS) activity.getApplication();
        // Publishes this instance on the application object; onDestroy undoes it.
        unomas.pubFragment = this;

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        // Must run before changeTab, because changeTab calls setCurrentItem on the pager set up
        // here.
        setupViewPager(viewPager);

        // Opens the first page; "V" maps to index 0.
        changeTab("V");

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the reference only while it still points here, so a newer instance that
        // registered itself afterwards is not unset.
        if (unomas != null && unomas.pubFragment == this) unomas.pubFragment = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Every id looked up here must exist in the host's menu, because each result is used
        // without a null check.
        MenuItem search = menu.findItem(R.id.action_search);
        MenuItem add_publicacion = menu.findItem(R.id.action_add_publication);
        MenuItem addFriend = menu.findItem(R.id.action_add_friend);
        MenuItem editProfile = menu.findItem(R.id.action_edit_profile);
        MenuItem subscribir = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem clientData = menu.findItem(R.id.action_datos_cliente);
        MenuItem send = menu.findItem(R.id.action_send);
        MenuItem scann = menu.findItem(R.id.action_scann);
        MenuItem bank_accounts = menu.findItem(R.id.bank_accounts);
        MenuItem shipping_addresses = menu.findItem(R.id.shipping_addresses);
        MenuItem follow = menu.findItem(R.id.follow);
        MenuItem add_client = menu.findItem(R.id.action_add_client);
        MenuItem files = menu.findItem(R.id.files);
        MenuItem listeners = menu.findItem(R.id.action_listeners);
        MenuItem add_listening = menu.findItem(R.id.action_add_listening);
        MenuItem add_album = menu.findItem(R.id.action_add_album);
        MenuItem near_me = menu.findItem(R.id.action_near_me);
        MenuItem notificaciones = menu.findItem(R.id.action_notifications);
        MenuItem chat = menu.findItem(R.id.action_chat);
        MenuItem search_topic = menu.findItem(R.id.action_search_topic);
        MenuItem action_filter = menu.findItem(R.id.action_filter);
        MenuItem add_topic = menu.findItem(R.id.action_add_topic);

        near_me.setVisible(false);
        notificaciones.setVisible(false);
        chat.setVisible(false);
        search_topic.setVisible(false);
        action_filter.setVisible(false);
        add_topic.setVisible(false);

        add_album.setVisible(false);
        add_listening.setVisible(false);
        listeners.setVisible(false);
        files.setVisible(false);
        add_client.setVisible(false);
        follow.setVisible(false);
        shipping_addresses.setVisible(false);
        bank_accounts.setVisible(false);
        scann.setVisible(false);
        send.setVisible(false);
        subscribir.setVisible(false);
        clientData.setVisible(false);
        search.setVisible(false);
        // Add publication is the only item left visible on this screen.
        add_publicacion.setVisible(true);
        addFriend.setVisible(false);
        editProfile.setVisible(false);

        MenuItem edit = menu.findItem(R.id.action_edit_match);
        MenuItem stop = menu.findItem(R.id.action_stop_match);
        MenuItem add_game = menu.findItem(R.id.action_add_game);
        MenuItem config = menu.findItem(R.id.action_config);
        MenuItem verify_account = menu.findItem(R.id.action_verify_account);
        MenuItem view_profile = menu.findItem(R.id.action_view_my_profile);
        MenuItem solicitudes = menu.findItem(R.id.action_solicitudes);
        MenuItem facebook = menu.findItem(R.id.action_facebook);
        MenuItem tron = menu.findItem(R.id.action_tron);
        MenuItem search_image = menu.findItem(R.id.action_search_image);

        edit.setVisible(false);
        stop.setVisible(false);
        add_game.setVisible(false);
        config.setVisible(false);
        verify_account.setVisible(false);
        view_profile.setVisible(false);
        solicitudes.setVisible(false);
        facebook.setVisible(false);
        tron.setVisible(false);
        search_image.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true to mark the item as consumed; every other item goes to the superclass.
        if (item.getItemId() == R.id.action_add_publication) {
            Intent intent = new Intent(activity.getApplicationContext(), PublishActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps a one-letter code to a page: "V" to 0, "A" to 1, "O" to 2, and any other string, such
     * as "N" or "", to 3. A null code throws on equals. The indexes follow the addFragment order
     * in setupViewPager, so reordering the pages there changes what each code opens.
     */
    public void changeTab(String tab) {

        int page;

        if (tab.equals("V")) {
            page = 0;
        }
        else if (tab.equals("A")) {
            page = 1;
        }
        else if (tab.equals("O")) {
            page = 2;
        }
        else {
            page = 3;
        }

        viewPager.setCurrentItem(page);
    }

    private void setupViewPager(ViewPager viewPager) {

        // Uses the child fragment manager because the pages live inside this fragment and not
        // directly in the activity.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        Fragment seVende = new SeVendeFragment();
        // The same empty Bundle instance is passed to all four pages.
        Bundle args = new Bundle();

        seVende.setArguments(args);
        // Titles are upper-cased with the default locale before they are stored.
        adapter.addFragment(seVende, getResources().getString(R.string.se_vende).toUpperCase());

        Fragment seArrienda = new SeArriendaFragment();
        seArrienda.setArguments(args);
        adapter.addFragment(seArrienda, getResources().getString(R.string.se_arrienda).toUpperCase());

        Fragment ofrece = new SeOfreceFragment();
        ofrece.setArguments(args);
        adapter.addFragment(ofrece, getResources().getString(R.string.se_ofrece).toUpperCase());

        Fragment necesita = new SeNecesitaFragment();
        necesita.setArguments(args);
        adapter.addFragment(necesita, getResources().getString(R.string.se_necesita).toUpperCase());

        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps fragments and titles in two lists that addFragment grows together, so index i of each
     * list describes the same page.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        private ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance created in setupViewPager instead of building a new one.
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
