/*
 * Shows two swipeable pages, a followers list and a following list, in a ViewPager whose adapter
 * is built when the view is created. onCreateView inflates the layout, fills the pager through
 * setupViewPager and then selects the first page with changeTab, so changeTab relies on the pager
 * already having its adapter. The options menu is cut down to one visible action, which
 * onOptionsItemSelected turns into a launch of FollowActivity, using the activity reference
 * captured in onCreateView.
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
import ec.unomas.app.followers.FollowActivity;
import ec.unomas.app.followers.FollowersFragment;
import ec.unomas.app.followers.FollowingFragment;

import java.util.ArrayList;
import java.util.List;

public class SeguidoresFragment extends Fragment{
    /**
     * Set in onCreateView and used by onOptionsItemSelected to build its Intent, so it is null
     * until the view has been created.
     */
    private FragmentActivity activity;
    /**
     * Assigned in onCreateView before setupViewPager and changeTab run; changeTab calls
     * setCurrentItem on it, so it must not be null by then.
     */
    private ViewPager viewPager;

    public SeguidoresFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_followers, container, false);
        activity = getActivity();

        viewPager = rootView.findViewById(R.id.pager);
        setupViewPager(viewPager);

        // Must come after setupViewPager: "F" maps to page 0, the followers tab added first.
        changeTab("F");

        // Without this flag the host does not call this fragment's onPrepareOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Hides every action of the shared menu except follow. Each findItem result is used without a
     * null check, so the menu passed in must contain all of these ids or a NullPointerException is
     * thrown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // MENU
        MenuItem action_search = menu.findItem(R.id.action_search);
        MenuItem action_add_publication = menu.findItem(R.id.action_add_publication);
        MenuItem action_add_friend = menu.findItem(R.id.action_add_friend);
        MenuItem action_edit_profile = menu.findItem(R.id.action_edit_profile);
        MenuItem action_suscribir_negocio = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem action_datos_cliente = menu.findItem(R.id.action_datos_cliente);
        MenuItem action_send = menu.findItem(R.id.action_send);
        MenuItem action_scann = menu.findItem(R.id.action_scann);
        MenuItem bank_accounts = menu.findItem(R.id.bank_accounts);
        MenuItem shipping_addresses = menu.findItem(R.id.shipping_addresses);
        MenuItem follow = menu.findItem(R.id.follow);
        MenuItem action_add_client = menu.findItem(R.id.action_add_client);
        MenuItem files = menu.findItem(R.id.files);
        MenuItem action_listeners = menu.findItem(R.id.action_listeners);
        MenuItem action_add_listening = menu.findItem(R.id.action_add_listening);
        MenuItem action_add_album = menu.findItem(R.id.action_add_album);
        MenuItem action_near_me = menu.findItem(R.id.action_near_me);
        MenuItem action_notifications = menu.findItem(R.id.action_notifications);
        MenuItem action_chat = menu.findItem(R.id.action_chat);
        MenuItem action_search_topic = menu.findItem(R.id.action_search_topic);
        MenuItem action_filter = menu.findItem(R.id.action_filter);
        MenuItem action_add_topic = menu.findItem(R.id.action_add_topic);
        MenuItem action_advanced_search = menu.findItem(R.id.action_advanced_search);
        MenuItem action_edit_match = menu.findItem(R.id.action_edit_match);
        MenuItem action_stop_match = menu.findItem(R.id.action_stop_match);
        MenuItem action_add_match = menu.findItem(R.id.action_add_game);
        MenuItem action_config = menu.findItem(R.id.action_config);
        MenuItem action_verify_account = menu.findItem(R.id.action_verify_account);
        MenuItem action_view_my_profile = menu.findItem(R.id.action_view_my_profile);
        MenuItem action_requests = menu.findItem(R.id.action_solicitudes);
        MenuItem action_facebook = menu.findItem(R.id.action_facebook);
        MenuItem action_tron = menu.findItem(R.id.action_tron);
        MenuItem action_search_image = menu.findItem(R.id.action_search_image);

        action_near_me.setVisible(false);
        action_notifications.setVisible(false);
        action_chat.setVisible(false);
        action_search_topic.setVisible(false);
        action_filter.setVisible(false);
        action_add_topic.setVisible(false);
        action_advanced_search.setVisible(false);
        action_add_album.setVisible(false);
        action_add_listening.setVisible(false);
        action_listeners.setVisible(false);
        files.setVisible(false);
        action_add_client.setVisible(false);
        // The only action left visible on this screen; tapping it is handled in
        // onOptionsItemSelected.
        follow.setVisible(true);
        shipping_addresses.setVisible(false);
        bank_accounts.setVisible(false);
        action_scann.setVisible(false);
        action_send.setVisible(false);
        action_suscribir_negocio.setVisible(false);
        action_datos_cliente.setVisible(false);
        action_search.setVisible(false);
        action_add_publication.setVisible(false);
        action_add_friend.setVisible(false);
        action_edit_profile.setVisible(false);
        action_edit_match.setVisible(false);
        action_stop_match.setVisible(false);
        action_add_match.setVisible(false);
        action_config.setVisible(false);
        action_verify_account.setVisible(false);
        action_view_my_profile.setVisible(false);
        action_requests.setVisible(false);
        action_facebook.setVisible(false);
        action_tron.setVisible(false);
        action_search_image.setVisible(false);
    }

    /**
     * After starting FollowActivity the event is not marked as consumed: the superclass result is
     * returned for every item, the follow action included.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.follow){
            Intent intent = new Intent(activity.getApplicationContext(), FollowActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps a tab code to a page index: "F" gives 0, "FS" gives 1, and any other string also falls
     * back to 0. param must not be null, since equals is called on it.
     */
    public void changeTab(String param) {
        int item = 0;

        if(!param.equals("F")){
            if (param.equals("FS")) {
                item = 1;
            }
        }

        viewPager.setCurrentItem(item);
    }

    /**
     * Adds the followers page before the following page, and that order fixes the indices
     * changeTab selects (0 and 1). Titles come from string resources, upper-cased with the default
     * locale. Both fragments are given the same empty Bundle as arguments.
     */
    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager attaches the page fragments to this fragment instead of to
        // the activity.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        Bundle bundle = new Bundle();

        // Tab 1
        FollowersFragment followersFragment = new FollowersFragment();
        followersFragment.setArguments(bundle);
        adapter.addFragment(followersFragment, getResources().getString(R.string.followers).toUpperCase());

        // Tab 2
        FollowingFragment followingFragment = new FollowingFragment();
        followingFragment.setArguments(bundle);
        adapter.addFragment(followingFragment, getResources().getString(R.string.following).toUpperCase());

        viewPager.setAdapter(adapter);
    }

    /**
     * Pager adapter backed by two parallel lists; addFragment appends to both together, so index i
     * in each list describes the same page.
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
            // The page count is the number of fragments added, two after setupViewPager.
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
