/*
 * Shows search results as a scrolling list of cards and opens a detail popup for the card the user
 * taps. In onCreate the fragment registers itself on the UNOMAS application object, so other
 * screens can push results in through showResults and clear them through emptyResults. mItemList
 * is the list instance handed to the adapter, so changes to it appear after notifyDataSetChanged.
 * Pull-to-refresh asks the search fragment held by the application to prefilter again. Before
 * opening a popup, a tap records the chosen result in unomas.currentResult.
 */
package ec.unomas.app.fragments;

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

public class ResultFragment extends RecyclerFragment<Result> {


    private String host;
    /**
     * Base URL for images, read from resources in onCreate; bind puts a folder and a file name
     * after it.
     */
    private String s3;
    /**
     * Set first from getFragmentManager in onCreate, then replaced by the activity's support
     * manager in onViewCreated; popups are shown through whichever was assigned last.
     */
    private FragmentManager fm;
    /**
     * The adapter reads this list by reference, so showResults only needs to append and notify;
     * emptyResults must hand any new instance back to the adapter.
     */
    private List<Result> mItemList = new ArrayList<>();
    SessionManager session;
    /**
     * Only id, auth token and language are filled in; bind uses the language to choose the word
     * order of job descriptions.
     */
    private User usuario = new User();
    private UNOMAS unomas;

    public ResultFragment() {

    }

    public static ResultFragment newInstance() {
        return new ResultFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the activity's application to be UNOMAS; storing this fragment there
        // is what lets the search screen call showResults and emptyResults.
        this.unomas = ((UNOMAS) getActivity().getApplication());
        this.unomas.resultFragment = this;
        this.fm = getFragmentManager();
        // Session class instance
        session = new SessionManager(getActivity().getApplicationContext());
        // Missing keys come back as null from HashMap.get and are stored on the user as null.
        HashMap<String, String> user = session.getUserDetails();

        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getProfile().setLang(user.get("lang"));

        this.s3 = getString(R.string.s3);
        this.host = getString(R.string.api_url);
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
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Popups opened from cards go through the activity's support fragment manager from this
        // point on.
        this.fm = getActivity().getSupportFragmentManager();
        // The same list instance is passed in, so later addAll calls on mItemList reach the
        // adapter without setting it again.
        getOriginAdapter().setItemList(mItemList);
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }


    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Every Result row uses ItemViewHolder, created with the parent ViewGroup.
                addViewType(Result.class, Result -> new ItemViewHolder(Result));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }


    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // A refresh starts a search only once the search fragment has a map instance;
            // otherwise it just completes.
            if(unomas.searchFragment.getMapboxInstance() != null) {
                // Any other type resets all search parameters before the type is set to "biz", so
                // a refresh always searches businesses; an existing "biz" search keeps its other
                // parameters.
                if (!unomas.searchParameters.getType().equals("biz")) {
                    unomas.searchParameters.init();
                    unomas.searchParameters.setType("biz");
                }
                unomas.searchFragment.prefilter();
            }
            // Completion is signalled at once and does not wait for the results of prefilter.
            super.requestComplete();
        }

        @Override
        public void requestMore() {
            // There is no paging, so a request for more ends immediately.
            super.requestComplete();
        }
    }

    public void showResults(List<Result> resultList) {
        // Appends without clearing, so repeated calls add up; a fresh list needs emptyResults
        // first.
        this.mItemList.addAll(resultList);
        getHeaderAdapter().notifyDataSetChanged();
    }


    public void emptyResults() {
        // A new list replaces the old one instead of clearing it, so it must be passed to the
        // adapter on the next line or the adapter keeps showing the old items.
        this.mItemList = new ArrayList<Result>();
        getOriginAdapter().setItemList(this.mItemList);
        getHeaderAdapter().notifyDataSetChanged();
    }

    /**
     * Inflates result_card for each row and fills in the title, description, icon and click
     * handler according to the result type.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Result> {
        private final CircularImageView _image;
        private final TextView _title;
        private final RelativeLayout _item;
        private final TextView _description;

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.result_card, parent,
                    false));

            this._image = itemView.findViewById(R.id.image);
            this._item = itemView.findViewById(R.id.item);
            this._title = itemView.findViewById(R.id.name);
            this._description = itemView.findViewById(R.id.description);
        }

        @Override
        public void bind(final Result result, int pos) {
            // Defaults are the upper-cased name and the raw description; the branches below
            // override one or the other by type.
            String name = result.getSource().getName().toUpperCase();
            String description = result.getSource().getDescription();
            // For "pub", the tipo code chooses a localized prefix followed by the lower-cased
            // name, e.g. tipo "V" with name "Casa" gives the se_vende text + " casa"; any other
            // code keeps the upper-cased name.
            if (result.getType().equals("pub")) {
                if (result.getSource().getTipo().equals("V"))
                    name = getResources().getString(R.string.se_vende) + " " + result.getSource().getName().toLowerCase();
                else if (result.getSource().getTipo().equals("A"))
                    name = getResources().getString(R.string.se_arrienda) + " " + result.getSource().getName().toLowerCase();
                else if (result.getSource().getTipo().equals("N"))
                    name = getResources().getString(R.string.se_necesita) + " " + result.getSource().getName().toLowerCase();
                else if (result.getSource().getTipo().equals("O"))
                    name = getResources().getString(R.string.se_ofrece) + " " + result.getSource().getName().toLowerCase();
            } else if (result.getType().equals("events"))
                name = result.getSource().getTitle();
            else if (result.getType().equals("tour"))
                name = result.getSource().getTitle();
            else if (result.getType().equals("item"))
                name = result.getSource().getTitle();
            else if (result.getType().equals("job")) {
                // For "job", only the description changes: with language "EN" and cargo "Chef" it
                // becomes "CHEF " plus se_requiere in upper case, otherwise se_requiere + " chef".
                String se_requiere = getResources().getString(R.string.se_requiere);
                if (usuario.getProfile().getLang().equals("EN"))
                    description = result.getSource().getCargo().toUpperCase() + " " + se_requiere.toUpperCase();
                else
                    description = se_requiere + " " + result.getSource().getCargo().toLowerCase();
            }else if (result.getType().equals("biz"))
                description= result.getSource().getActivity();
            // "biz" results have already swapped their description for the source's activity by
            // this point.
            this._title.setText(name);
            this._description.setText(description);
            // The image path depends on type: pub uses /images/ + image; biz, job, taxis and
            // mototaxis use /companies/ + image; item, events and tour use /photos/ + photo; any
            // other type keeps the empty string.
            String image = "";
            if (result.getType().equals("pub"))
                image = s3 + "/images/" + result.getSource().getImage();
            else if (result.getType().equals("biz") || result.getType().equals("job") || result.getType().equals("taxis") || result.getType().equals("mototaxis"))
                image = s3 + "/companies/" + result.getSource().getImage();
            else if (result.getType().equals("item") || result.getType().equals("events") || result.getType().equals("tour"))
                image = s3 + "/photos/" + result.getSource().getPhoto();

            Log.e("foto", image);
            // Shows a timelapse icon while loading and the placeholder drawable if loading fails;
            // the image is scaled to 48×48 and center-cropped.
            Picasso.get().load(image).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.placeholder).resize(48, 48).centerCrop().into(this._image);
            // The tag carries the result bound to this row, so the click reads the current item
            // even after the recycler reuses the view for another position.
            _item.setTag(result);
            _item.setOnClickListener(
                    v -> {
                        // Kept on the application object so other screens can see which result was
                        // opened.
                        unomas.currentResult = ((Result) v.getTag());
                        // Each type opens its own popup with "id" and show_loc=true; item, job,
                        // events and tour also pass biz_id; taxis, mototaxis and unknown types
                        // open nothing.
                        if (unomas.currentResult.getType().equals("pub")) {
                            PubPopupFragment publicationPopup = new PubPopupFragment();
                            Bundle args = new Bundle();
                            args.putString("id", unomas.currentResult.getId());
                            args.putBoolean("show_loc", true);
                            publicationPopup.setArguments(args);
                            publicationPopup.show(fm, "publication_popup");
                        }
                        else if(unomas.currentResult.getType().equals("item")) {
                            ItemPopupFragment itemPopupFragment = new ItemPopupFragment();
                            Bundle args = new Bundle();
                            args.putString("id", unomas.currentResult.getId());
                            args.putString("biz_id", unomas.currentResult.getSource().getBizId());
                            args.putBoolean("show_loc", true);
                            itemPopupFragment.setArguments(args);
                            itemPopupFragment.show(fm, "item_popup");
                        }
                        else if(unomas.currentResult.getType().equals("job")){
                            JobPopupFragment jobPopupFragment = new JobPopupFragment();
                            Bundle args = new Bundle();
                            args.putString("id", unomas.currentResult.getId());
                            args.putString("biz_id", unomas.currentResult.getSource().getBizId());
                            args.putBoolean("show_loc",true);
                            jobPopupFragment.setArguments(args);
                            jobPopupFragment.show(fm, "job_popup");
                        }else if(unomas.currentResult.getType().equals("events")){
                            EventPopupFragment eventPopupFragment = new EventPopupFragment();
                            Bundle args = new Bundle();
                            args.putString("id", unomas.currentResult.getId());
                            args.putString("biz_id", unomas.currentResult.getSource().getBizId());
                            args.putBoolean("show_loc",true);
                            eventPopupFragment.setArguments(args);
                            eventPopupFragment.show(fm, "event_popup");
                        }
                        else if(unomas.currentResult.getType().equals("biz")){
                            BusinessPopupFragment businessPopupFragment = new BusinessPopupFragment();
                            Bundle args = new Bundle();
                            args.putString("id", unomas.currentResult.getId());
                            args.putBoolean("show_loc",true);
                            businessPopupFragment.setArguments(args);
                            businessPopupFragment.show(fm, "business_popup");
                        }else if(unomas.currentResult.getType().equals("tour")){
                            PlacePopupFragment placePopupFragment = new PlacePopupFragment();
                            Bundle args = new Bundle();
                            args.putString("id", unomas.currentResult.getId());
                            args.putString("biz_id", unomas.currentResult.getSource().getBizId());
                            args.putBoolean("show_loc",true);
                            placePopupFragment.setArguments(args);
                            placePopupFragment.show(fm, "place_popup");
                        }
                    }
            );
        }

    }
}
