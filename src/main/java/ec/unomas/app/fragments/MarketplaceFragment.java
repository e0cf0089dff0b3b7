/*
 * Builds the marketplace screen: search, results and wishlist pages in a ViewPager with tabs,
 * managed by the child fragment manager so the pages belong to this fragment. While it exists, it
 * is registered as the application's marketplaceFragment, and onDestroy removes the registration
 * only if it still points here.
 */
package ec.unomas.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.ecommerce.ResultFragment;
import ec.unomas.app.ecommerce.SearchFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The marketplace entry of MainActivity: the map search, its results and the user's wishlist in
 * three tabs, in that order (search is page 0, results page 1).
 */
public class MarketplaceFragment extends Fragment {

    private UNOMAS unomas;
    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_marketplace, container, false);
        unomas = (UNOMAS) getActivity().getApplication();
        // Other code reaches this screen through the application field set here.
        unomas.marketplaceFragment = this;

        viewPager = view.findViewById(R.id.pager);
        // The child fragment manager is used because these pages are nested inside this fragment,
        // not attached to the activity.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        // Order matters: search is page 0 and results page 1, as other code expects.
        adapter.addFragment(new SearchFragment(), getString(R.string.search).toUpperCase());
        adapter.addFragment(new ResultFragment(), getString(R.string.resultados).toUpperCase());
        adapter.addFragment(new WishlistFragment(), getString(R.string.wishlist).toUpperCase());
        viewPager.setAdapter(adapter);
        // All three are kept, as a product popup reloads the wishlist whenever it changes it.
        viewPager.setOffscreenPageLimit(2);
        // Tabs are bound after the adapter is set, so one tab is made per page with its
        // upper-cased title.
        TabLayout tabs = view.findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unomas is null if onCreateView never ran. The field is cleared only if no newer instance
        // has taken it over.
        if (unomas != null && unomas.marketplaceFragment == this) unomas.marketplaceFragment = null;
    }

    /**
     * Keeps fragments and titles in parallel lists, where index i of each is the same page, so
     * pages must be added only through addFragment.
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
