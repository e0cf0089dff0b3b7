/*
 * Displays the staff of one room inside a tab of PersonalActivity. onCreateView reads its tab
 * position from the arguments, takes the room number at that index of unomas.rooms and keeps the
 * unomas.cuartos entries with that number. CustomPagerAdapter pages through those entries with a
 * dots indicator. The fragment registers itself in unomas.personalFragment so reload can later
 * swap in the updated unomas.currentUser. The rate button on each page sets that user and opens
 * ViewRateFragment.
 */
package ec.unomas.app.profiles;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.squareup.picasso.Picasso;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.ViewRateFragment;
import ec.unomas.app.models.Cuarto;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Stars;
import ec.unomas.app.utils.Utils;

import java.util.ArrayList;

public class PersonalFragment extends Fragment {
    private FragmentActivity activity;
    private UNOMAS unomas;
    private FragmentManager fm;
    SessionManager session;
    private ViewPager viewPager;
    private DotsIndicator dotsIndicator;
    private CustomPagerAdapter adapter;
    private ArrayList<Cuarto> girls;
    /**
     * Computed once each time the view is created; it stays false unless the business is near the
     * location stored in the session.
     */
    private boolean can_rate = false;
    private String s3;

    @Override
    public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_personal, container, false);

        activity = getActivity();
        unomas = (UNOMAS) activity.getApplication();
        // Each new view overwrites this slot, so it refers to whichever tab fragment created its
        // view last.
        unomas.personalFragment = this;
        fm = getFragmentManager();
        session = new SessionManager(activity.getApplicationContext());
        s3 = getString(R.string.s3);

        viewPager = rootView.findViewById(R.id.viewPager);
        dotsIndicator = rootView.findViewById(R.id.dots_indicator);

        // Compares the business coordinates with the location held in the session, in miles.
        double distance = Utils.distance(unomas.currentBiz.getLat(),unomas.currentBiz.getLng(),session.getLat(),session.getLng(),"M");
        if( distance <= 0.0310686 ){ // miles, about 50 m
            can_rate = true;
        }

        Bundle args = getArguments();
        int position = FragmentPagerItem.getPosition(args);
        // The position indexes unomas.rooms, which loadRooms fills in the same order as the tabs.
        String habitacion = unomas.rooms.get(position);

        girls = new ArrayList<>();
        for (Cuarto cuarto: unomas.cuartos) {
            // Matching is by string equality on nro. A staff entry whose number matches no room
            // appears on no tab.
            if ( cuarto.getNro().equals(habitacion) ) {
                girls.add( cuarto );
            }
        }

        adapter = new CustomPagerAdapter(getActivity(), girls);

        viewPager.setAdapter(adapter);

        dotsIndicator.setViewPager(viewPager);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the slot only if it still points here, so a newer fragment's registration is
        // kept.
        if (unomas != null && unomas.personalFragment == this) unomas.personalFragment = null;
    }

    /**
     * Replaces every entry whose user id equals unomas.currentUser's id with that object, so
     * changed fields such as rank show after the redraw. It relies on onCreateView having set
     * girls and adapter.
     */
    public void reload(){
        for (int i = 0; i < girls.size(); i++){
            if (girls.get(i).getUser().getId().equals(unomas.currentUser.getId()))
                girls.get(i).setUser(unomas.currentUser);
        }
        adapter.itemList = girls;
        // PagerAdapter does not redraw existing pages on this call unless getItemPosition returns
        // POSITION_NONE. The adapter below returns it, so already-instantiated pages are rebuilt.
        adapter.notifyDataSetChanged();
    }

    public class CustomPagerAdapter extends PagerAdapter {
        private Context mContext;
        private ArrayList<Cuarto> itemList;

        public CustomPagerAdapter(Context context, ArrayList<Cuarto> itemToPass) {
            mContext = context;
            itemList = itemToPass;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // A fresh holder is made for each page; it only groups the views for this call and is
            // not stored.
            ViewHolder holder = new ViewHolder();

            ViewGroup layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.item_personal, collection, false);

            holder.image = layout.findViewById(R.id.image);
            holder.rate = layout.findViewById(R.id.rate);
            holder.star1 = layout.findViewById(R.id.star1);
            holder.star2 = layout.findViewById(R.id.star2);
            holder.star3 = layout.findViewById(R.id.star3);
            holder.star4 = layout.findViewById(R.id.star4);
            holder.star5 = layout.findViewById(R.id.star5);
            holder.username = layout.findViewById(R.id.username);
            holder.times = layout.findViewById(R.id.times);

            // Rate button, shown only when near the business.
            if (can_rate) {
                holder.rate.setVisibility(View.VISIBLE);
                // The tag carries this page's user so the listener knows which user to set.
                holder.rate.setTag(itemList.get(position).getUser());
                holder.rate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores the user in the shared application slot before showing the
                        // dialog, using the fragment manager captured in onCreateView.
                        unomas.currentUser = (User) v.getTag();
                        new ViewRateFragment().show(fm, "view_rate");
                    }
                });
            } else {
                holder.rate.setVisibility(View.GONE);
            }

            // Image loading.
            if (itemList.get(position).getPhotos().size() > 0) {
                // Picks a random photo; for example, with 3 photos a random value of 0.7 gives
                // 2.1, which truncates to index 2. The index always stays below the size.
                int index = (int) (Math.random() * itemList.get(position).getPhotos().size());
                String mPhotoUrl = s3 + "/photos/" + itemList.get(position).getPhotos().get(index).getFilename();
                Picasso.get()
                        .load(mPhotoUrl)
                        .into(holder.image);
            }

            //Load the content into the item.
            holder.username.setText(itemList.get(position).getUser().getUsername());
            // Builds the line from the today, from and until strings, lowercasing the last two;
            // from "20:00" and until "23:00" give "<today>, <from> 20:00 <until> 23:00".
            String mk = getResources().getString(R.string.today) + ", " + getResources().getString(R.string.from).toLowerCase() +" "+ itemList.get(position).getFrom() +" "+ getResources().getString(R.string.until).toLowerCase() +" "+ itemList.get(position).getUntil();
            holder.times.setText(mk);
            Stars st = new Stars();
            st.fillRank(itemList.get(position).getUser().getProfile().getRank(),  holder.star1, holder.star2, holder.star3, holder.star4, holder.star5);

            // The inflated layout itself is the page key returned to the pager, which is why
            // isViewFromObject compares by identity and destroyItem removes it directly.
            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return itemList.get(position).getUser().getUsername();
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        /**
         * Every page is reported as changed, so each notifyDataSetChanged rebuilds all live pages
         * and may pick a new random photo for each.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        class ViewHolder {
            ImageView image;
            ImageView rate;
            ImageView star1;
            ImageView star2;
            ImageView star3;
            ImageView star4;
            ImageView star5;
            TextView username;
            TextView times;
        }
    }
}
