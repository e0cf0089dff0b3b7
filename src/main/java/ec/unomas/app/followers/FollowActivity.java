/*
 * Shows the signed-in user's followers and followed accounts as two swipeable pages under a
 * TabLayout. onCreate fills a ViewPagerAdapter with a FollowersFragment and a FollowingFragment,
 * each with an upper-cased tab title. It then binds the tabs to the pager. The action bar's up
 * arrow finishes the activity.
 */
package ec.unomas.app.followers;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ec.unomas.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's followers and the accounts the user follows, in two tabs.
 */
public class FollowActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The bar title stays "followers" whichever tab is selected.
            getSupportActionBar().setTitle(R.string.followers);
        }

        ViewPager viewPager = findViewById(R.id.pager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Pages and tabs follow the order of the addFragment calls, so followers is page 0 and
        // following is page 1.
        adapter.addFragment(new FollowersFragment(), getString(R.string.followers).toUpperCase());
        adapter.addFragment(new FollowingFragment(), getString(R.string.following).toUpperCase());
        viewPager.setAdapter(adapter);
        TabLayout tabs = findViewById(R.id.tabs);
        // setupWithViewPager builds one tab per page from getPageTitle, so it needs the adapter to
        // be set first.
        tabs.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply finishes this activity, which returns to whatever screen is below
        // it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter over two parallel lists, where index i of each belongs to the same page. Adding
     * pages only through addFragment keeps the two lists the same length.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            // The page count is the number of fragments added, which is two here.
            return mFragmentList.size();
        }

        void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
