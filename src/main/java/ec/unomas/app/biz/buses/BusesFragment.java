/*
 * Shows a single TextView holding the hello_blank_fragment string as the fragment's entire view,
 * built in code with the host activity as its context instead of being inflated from a layout.
 */
package ec.unomas.app.biz.buses;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ec.unomas.app.R;

public class BusesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Placeholder view built in code instead of an inflated layout
        TextView mTextView = new TextView(getActivity());
        mTextView.setText(R.string.hello_blank_fragment);
        return mTextView;
    }
}
