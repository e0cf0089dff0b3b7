package ec.unomas.app.profiles;

import androidx.fragment.app.Fragment;

/**
 * The fragment ListPhotosFragment.newInstance and ListVideosFragment.newInstance return.
 */
public class ListGalleryFragment extends Fragment {
}
