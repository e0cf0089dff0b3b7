/*
 * Lists search results as cards in a pull-to-refresh recycler. onCreate registers the fragment on
 * the application object, and the search screen fills or clears the list through showResults and
 * emptyResults. Pull-to-refresh resets the shared search parameters to a first-page business
 * search and asks the search fragment to run it again. Load-more does no fetch. Each card's title,
 * description and image depend on the result type. Tapping a card stores the result in the
 * application object and opens the popup dialog for that type.
 */
package ec.unomas.app.ecommerce;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.dialogs.BusinessPopupFragment;
import ec.unomas.app.dialogs.EventPopupFragment;
import ec.unomas.app.dialogs.ItemPopupFragment;
import ec.unomas.app.dialogs.JobPopupFragment;
import ec.unomas.app.dialogs.PlacePopupFragment;
import ec.unomas.app.dialogs.PubPopupFragment;
import ec.unomas.app.models.Result;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The adapter and this fragment hold the same mItemList reference. Appends show up after a notify,
 * while replacing the list also needs setItemList.
 */
public class ResultFragment extends RecyclerFragment<Result> {
    /**
     * Base URL for result images. Paths below are added with a leading slash.
     */
    private String s3;
    /**
     * Set first from getFragmentManager and then replaced in onViewCreated by the activity's
     * support manager, which shows the popups.
     */
    private FragmentManager fm;
    private UNOMAS unomas;
    private String host;
    private User usuario = new User();
    SessionManager session;
    private List<Result> mItemList = new ArrayList<>();

    /**
     * Takes no arguments. All state comes from the application object and the session in onCreate.
     */
    public static ResultFragment newInstance() {
        ResultFragment f = new ResultFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();
        // Makes this instance reachable by other screens through the application object until
        // onDestroy.
        unomas.resultFragment = this;
        fm = getFragmentManager();
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        // The language is read in bind to order the words of job descriptions.
        usuario.getProfile().setLang(user.get("lang"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the registration only if it still points here, so a newer ResultFragment that
        // already registered is not unset.
        if (unomas != null && unomas.resultFragment == this) {
            unomas.resultFragment = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // Binds the adapter to the same list that showResults appends to.
        getOriginAdapter().setItemList(mItemList);
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Every Result item is rendered with ItemViewHolder.
                addViewType(Result.class,
                        group -> new ItemViewHolder(group));
            }
        };
    }

    @Override
    protected RecyclerFragment<Result>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    private class ItemInteractionListener extends RecyclerFragment<Result>.InteractionListener {
        @Override
        public void requestRefresh() {
            // Without a map instance the search is not restarted and only the refresh is
            // completed.
            if (unomas.searchFragment.getMapboxInstance() != null) {
                // Any non-business search has its parameters reset before switching to "biz". A
                // pull-to-refresh therefore always returns to a business search.
                if (!unomas.searchParameters.getType().equals("biz")) {
                    unomas.searchParameters.init();
                    unomas.searchParameters.setType("biz");
                }
                // Skip 0 restarts paging from the first page before the old results are cleared
                // and prefilter runs the search.
                unomas.searchParameters.setSkip(0);
                unomas.searchFragment.cleanResults();
                unomas.searchFragment.prefilter();

            }
            // Called right after starting the search, without waiting for results, which arrive
            // later through showResults.
            super.requestComplete();
        }


        @Override
        public void requestMore() {
            // No further page is fetched here. The request is completed immediately.
            super.requestComplete();
        }
    }

    /**
     * Appends rather than replaces. With 10 cards shown and 5 new results, 15 are listed.
     */
    public void showResults(List<Result> itemList) {
        mItemList.addAll(itemList);
        getHeaderAdapter().notifyDataSetChanged();
    }

    public void emptyResults() {
        // A new list is created and passed to the adapter. Reassigning the field alone would leave
        // the adapter showing the old items.
        mItemList = new ArrayList<Result>();
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Result> {

        private final CircularImageView _image;
        private final RelativeLayout _item;
        private final TextView _title;
        private final TextView _description;

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.result_card, parent, false));

            _image = (CircularImageView) itemView.findViewById(R.id.image);
            _item = (RelativeLayout) itemView.findViewById(R.id.item);
            _title = (TextView) itemView.findViewById(R.id.name);
            _description = (TextView) itemView.findViewById(R.id.description);
        }

        @Override
        public void bind(final Result item, final int position) {
            // The default title is the upper-cased name with the source description. The branches
            // below override one or the other by type.
            String title = item.getSource().getName().toUpperCase();
            String description = item.getSource().getDescription();
            // For publications the tipo code picks a prefix. Tipo "V" with name "Casa Azul" gives
            // the se_vende text plus " casa azul". Any other tipo keeps the upper-cased name.
            if (item.getType().equals("pub")) {
                if (item.getSource().getTipo().equals("V")) {
                    title = getResources().getString(R.string.se_vende) + " " + item.getSource().getName().toLowerCase();
                } else if (item.getSource().getTipo().equals("A")) {
                    title = getResources().getString(R.string.se_arrienda) + " " + item.getSource().getName().toLowerCase();
                } else if (item.getSource().getTipo().equals("N")) {
                    title = getResources().getString(R.string.se_necesita) + " " + item.getSource().getName().toLowerCase();
                } else if (item.getSource().getTipo().equals("O")) {
                    title = getResources().getString(R.string.se_ofrece) + " " + item.getSource().getName().toLowerCase();
                }
            } else if (item.getType().equals("events") || item.getType().equals("tour")) {
                title = item.getSource().getTitle();
            } else if (item.getType().equals("item")) {
                title = item.getSource().getTitle();
            } else if (item.getType().equals("job")) {
                // For cargo "Chef", an "EN" profile gives "CHEF " plus se_requiere in capitals.
                // Other languages give se_requiere plus " chef".
                String se_requiere = getResources().getString(R.string.se_requiere);
                if (usuario.getProfile().getLang().equals("EN")) {
                    description = item.getSource().getCargo().toUpperCase() + " " + se_requiere.toUpperCase();
                } else {
                    description = se_requiere + " " + item.getSource().getCargo().toLowerCase();
                }
            } else if (item.getType().equals("biz")) {
                description = item.getSource().getActivity();
            }

            _title.setText(title);
            _description.setText(description);

            // Types not listed below leave the empty path, so no image is loaded and Picasso shows
            // the placeholder for them.
            String foto = "";
            // Publications use images/ and the image field, companies and their jobs and taxis use
            // companies/, and items, events and tours use photos/ with the photo field.
            if (item.getType().equals("pub")) {
                foto = s3 + "/images/" + item.getSource().getImage();
            } else if (item.getType().equals("biz") || item.getType().equals("job") || item.getType().equals("taxis") || item.getType().equals("mototaxis")) {
                foto = s3 + "/companies/" + item.getSource().getImage();
            } else if (item.getType().equals("item") || item.getType().equals("events") || item.getType().equals("tour")) {
                foto = s3 + "/photos/" + item.getSource().getPhoto();
            }

            Log.e("foto", foto);

            // Loads a 48×48 center-cropped image, showing the timelapse icon while loading and the
            // placeholder drawable if the load fails.
            Picasso.get()
                    .load(foto.isEmpty() ? null : foto)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.placeholder)
                    .resize(48, 48)
                    .centerCrop()
                    .into(_image);
            // The tag carries the item last bound to this recycled view, and the click handler
            // reads it back from the view.
            _item.setTag(item);

            _item.setOnClickListener(v -> {
                // Stored in the application object before the popup opens, so other screens can
                // read the tapped result. Types without a branch below, such as taxis, only set
                // this field and open nothing.
                unomas.currentResult = (Result) v.getTag();
                if (unomas.currentResult.getType().equals("pub")) {
                    PubPopupFragment publicationPopup = new PubPopupFragment();
                    Bundle args = new Bundle();
                    args.putString("id", unomas.currentResult.getId());
                    // Each popup gets the result id and show_loc true. Items, jobs, events and
                    // tours also pass the business id.
                    args.putBoolean("show_loc", true);
                    publicationPopup.setArguments(args);
                    publicationPopup.show(fm, "publication_popup");
                } else if (unomas.currentResult.getType().equals("item")) {
                    ItemPopupFragment itemPopupFragment = new ItemPopupFragment();
                    Bundle args = new Bundle();
                    args.putString("id", unomas.currentResult.getId());
                    args.putString("biz_id", unomas.currentResult.getSource().getBizId());
                    args.putBoolean("show_loc", true);
                    itemPopupFragment.setArguments(args);
                    itemPopupFragment.show(fm, "item_popup");
                } else if (unomas.currentResult.getType().equals("job")) {
                    JobPopupFragment jobPopupFragment = new JobPopupFragment();
                    Bundle args = new Bundle();
                    args.putString("id", unomas.currentResult.getId());
                    args.putString("biz_id", unomas.currentResult.getSource().getBizId());
                    args.putBoolean("show_loc", true);
                    jobPopupFragment.setArguments(args);
                    jobPopupFragment.show(fm, "job_popup");
                } else if (unomas.currentResult.getType().equals("events")) {

                    EventPopupFragment eventPopupFragment = new EventPopupFragment();
                    Bundle args = new Bundle();
                    args.putString("id", unomas.currentResult.getId());
                    args.putString("biz_id", unomas.currentResult.getSource().getBizId());
                    args.putBoolean("show_loc", true);
                    eventPopupFragment.setArguments(args);
                    eventPopupFragment.show(fm, "event_popup");

                } else if (unomas.currentResult.getType().equals("biz")) {

                    BusinessPopupFragment businessPopupFragment = new BusinessPopupFragment();
                    Bundle args = new Bundle();
                    args.putString("id", unomas.currentResult.getId());
                    args.putBoolean("show_loc", true);
                    businessPopupFragment.setArguments(args);
                    businessPopupFragment.show(fm, "business_popup");

                } else if (unomas.currentResult.getType().equals("tour")) {

                    PlacePopupFragment placePopupFragment = new PlacePopupFragment();
                    Bundle args = new Bundle();
                    args.putString("id", unomas.currentResult.getId());
                    args.putString("biz_id",unomas.currentResult.getSource().getBizId());
                    args.putBoolean("show_loc", true);
                    placePopupFragment.setArguments(args);
                    placePopupFragment.show(fm, "place_popup");

                }

            });
        }


    }

}
