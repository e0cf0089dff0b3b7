/*
 * Fragment whose view is only the inflated fragment_tracking_users layout, with no data loading,
 * state or event handling of its own.
 */
package ec.unomas.app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ec.unomas.app.R;

public class TrackingUsersFragment extends Fragment {
  public TrackingUsersFragment() {
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_tracking_users, container, false);
  }
}
