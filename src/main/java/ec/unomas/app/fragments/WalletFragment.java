/*
 * Shows the user's wallets as two pages in a ViewPager, USDT first and FIAT second, and asks at
 * runtime for any missing permissions. onCreateView copies the token, hash and country from the
 * session into usuario, and stores the fragment on the application object. It then builds the
 * pages through setupViewPager and selects USDT through changeTab. changeTab uses viewPager, so
 * outside callers may use it only after the view has been created.
 */
package ec.unomas.app.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.wallets.WalletMultichainFragment;
import ec.unomas.app.wallets.WalletUsdtFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WalletFragment extends Fragment {

  /**
   * Request code passed with the permission request; the result is delivered to the host activity
   * with this code.
   */
  private static final int PERMISSION_REQUESTS = 1;

  SessionManager session;

  private FragmentActivity activity;

  private ViewPager viewPager;
  private UNOMAS unomas;
  private User usuario = new User();

  public WalletFragment() {
    // Required empty public constructor
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.fragment_wallet, container, false);
    unomas = (UNOMAS) getActivity().getApplication();
    unomas.walletFragment = this;

    activity = getActivity();

    session = new SessionManager(activity.getApplicationContext());
    // The token comes from "auth_token", the profile hash from "hash", and the country from three
    // "country_" keys.
    HashMap<String, String> userDetails = session.getUserDetails();
    usuario.setAuthToken(userDetails.get("auth_token"));
    usuario.getProfile().setHash(userDetails.get("hash"));

    // The country is rebuilt from the session values instead of being fetched.
    Country country = new Country();
    country.setId(userDetails.get("country_id"));
    country.setCode(userDetails.get("country_code"));
    country.setIso(userDetails.get("country_iso"));

    usuario.getProfile().setCountry(country);

    viewPager = rootView.findViewById(R.id.pager);
    setupViewPager(viewPager);
    // Page 0 is the pager's default anyway; the explicit call makes USDT the selected page.
    changeTab("USDT");
    if (!allPermissionsGranted()) {
      getRuntimePermissions();
    }

    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (unomas != null && unomas.walletFragment == this) unomas.walletFragment = null;
  }


  private static boolean isPermissionGranted(Context context, String permission) {
    return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
  }


  /**
   * INTERNET is a normal permission granted at install, so in practice only camera and storage can
   * be missing.
   */
  private String[] getRequiredPermissions() {
    return new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.INTERNET,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
  }

  private boolean allPermissionsGranted() {
    for (String permission : getRequiredPermissions()) {
      if (!isPermissionGranted(activity, permission)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Requests only the permissions still missing. The request goes through the activity, so the
   * answer reaches the activity and not this fragment.
   */
  private void getRuntimePermissions() {
    List<String> allNeededPermissions = new ArrayList<>();
    for (String permission : getRequiredPermissions()) {
      if (!isPermissionGranted(activity, permission)) {
        allNeededPermissions.add(permission);
      }
    }

    if (!allNeededPermissions.isEmpty()) {
      ActivityCompat.requestPermissions(
              activity, allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
    }
  }

  /**
   * Maps "USDT" to page 0 and "FIAT" to page 1; any other name falls back to page 0.
   */
  public void changeTab(String wallet) {
    int item = 0;

    if (wallet.equals("USDT")) {
      item = 0;
    } else if (wallet.equals("FIAT")) {
      item = 1;
    }

    viewPager.setCurrentItem(item);
  }

  private void setupViewPager(ViewPager viewPager) {
    // Child fragment manager, because the pages are nested inside this fragment.
    ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

    // The same empty Bundle instance is set as the arguments of both pages.
    Bundle bundle = new Bundle();

    WalletUsdtFragment walletUsdtFragment = new WalletUsdtFragment();
    walletUsdtFragment.setArguments(bundle);
    adapter.addFragment(walletUsdtFragment, "USDT");

    WalletMultichainFragment walletMultichainFragment = new WalletMultichainFragment();
    walletMultichainFragment.setArguments(bundle);
    adapter.addFragment(walletMultichainFragment, "FIAT");

    viewPager.setAdapter(adapter);
  }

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

    /**
     * Both lists grow together, so index i in each describes the same page, and the order of the
     * addFragment calls sets the page order.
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
