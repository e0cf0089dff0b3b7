/*
 * Builds a tabbed screen: onCreate sets the subclass's layout, lets addTabs fill a fragment
 * adapter, then binds that adapter to the "pager" and the "tabs" strip. Subclasses supply the
 * layout id and the tabs, and the action bar's home button closes the screen.
 */
package ec.unomas.app.utils;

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
 * A screen of fragments in tabs; each such screen says its layout (with a "pager" and "tabs") and
 * adds its tabs.
 */
public abstract class TabsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout());

        ViewPager viewPager = findViewById(R.id.pager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Tabs are added before setAdapter, so the pager reads the full count when it is first
        // attached; a tab added later would need notifyDataSetChanged to appear.
        addTabs(adapter);
        viewPager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    protected abstract int layout();

    protected abstract void addTabs(ViewPagerAdapter tabs);

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's up button, and here it simply finishes this
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Both lists grow together in addFragment, so one position picks the same tab's fragment
         * and its title.
         */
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

        public void addFragment(Fragment fragment, int title) {
            mFragmentList.add(fragment);
            // The title is read from the string resource and upper-cased with the default locale,
            // so a resource reading "Fotos" shows as "FOTOS".
            mFragmentTitleList.add(getResources().getString(title).toUpperCase());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
