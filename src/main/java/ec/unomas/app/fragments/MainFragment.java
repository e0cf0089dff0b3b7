package ec.unomas.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;

/**
 * The home entry of MainActivity: holds the news feed. While it is shown, the application's
 * mainFragment is set, which lets MainActivity's home button open the drawer from then on.
 */
public class MainFragment extends Fragment {

    private UNOMAS unomas;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        unomas = (UNOMAS) getActivity().getApplication();
        unomas.mainFragment = this;

        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.news_feed_container, new NewsFeedFragment())
                    .commit();
        }
        return view;
    }
}
