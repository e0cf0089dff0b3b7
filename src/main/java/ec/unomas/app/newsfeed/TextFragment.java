/*
 * Builds the text page of the new-post pager: a message box over a background whose colour the
 * user picks from a horizontal row of swatches. onCreateView registers the fragment on the
 * application object, and PostNewsfeedActivity calls getMensaje and getColor from there when Send
 * is tapped. A swatch tap stores the colour and recolours the background, text and hint. A text
 * watcher switches between a large centred style and a plain style with the picker hidden,
 * depending on length. The swatch adapter is an inner class, so its click handlers write the
 * fragment's fields directly.
 */
package ec.unomas.app.newsfeed;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.util.ArrayUtils;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.utils.Utils;

import java.util.ArrayList;

public class TextFragment extends Fragment {

    /**
     * Value returned by getColor. It starts as white and changes only on a swatch tap, or when the
     * text passes 140 characters.
     */
    private String _color = "#FFFFFF";
    private EditText _message_txt;
    private RelativeLayout _message_wrapper;
    private RelativeLayout _coloresWrapper;
    private FragmentActivity activity;
    private RecyclerView colorsRecyclerView;
    private UNOMAS unomas;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text, container, false);

        activity = getActivity();

        unomas = (UNOMAS) activity.getApplication();
        // Reassigned on every view creation, so the activity always reads the newest instance.
        unomas.textFragment = this;

        _message_wrapper = (RelativeLayout) view.findViewById(R.id.message_wrapper);
        _message_txt = (EditText) view.findViewById(R.id.message_txt);
        _message_txt.requestFocus();
        _coloresWrapper = (RelativeLayout) view.findViewById(R.id.coloresWrapper);
        colorsRecyclerView = (RecyclerView) view.findViewById(R.id.colors_recycler_view);
        // to put the items in a horizontal list
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorsRecyclerView.setLayoutManager(linearLayoutManager);

        // Cuando cambie el texto
        _message_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Over 140 trimmed characters the colour picker is hidden and the style goes to
                // plain black on white, and _color goes back to white as well. Back at
                // 140 or fewer, the size and centring return, yet the earlier background and text
                // colour are not restored.
                if (s.toString().trim().length() > 140) {
                    _coloresWrapper.setVisibility(View.GONE);
                    _message_txt.setTextColor(getResources().getColor(R.color.black));
                    _message_txt.setTextSize(14);
                    _message_txt.setGravity(Gravity.START | Gravity.TOP);
                    _message_wrapper.setBackgroundColor(android.graphics.Color.parseColor("#FFFFFF"));
                    _color = "#FFFFFF";
                } else {
                    _message_txt.setTextSize(22);
                    _message_txt.setGravity(Gravity.CENTER);
                    _coloresWrapper.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Swatches appear left to right in this order. Each entry must be a #RRGGBB string,
        // because bind passes it to Color.parseColor, which throws on formats it does not know.
        ArrayList<String> list = new ArrayList<>();

        list.add("#FFFFFF");
        list.add("#1f2329");
        list.add("#2c333d");
        list.add("#464a53");
        list.add("#BDBDBD");
        list.add("#FE2E2E");
        list.add("#FE9A2E");
        list.add("#FACC2E");
        list.add("#F7FE2E");
        list.add("#C8FE2E");
        list.add("#9AFE2E");
        list.add("#64FE2E");
        list.add("#2EFE2E");
        list.add("#2EFEC8");
        list.add("#2EFEF7");
        list.add("#2ECCFA");
        list.add("#2E9AFE");
        list.add("#2E64FE");
        list.add("#2E2EFE");
        list.add("#9A2EFE");
        list.add("#CC2EFA");
        list.add("#FE2EF7");
        list.add("#FE2EC8");
        list.add("#FE2EC8");
        list.add("#FE2E9A");

        ColorsListAdapter adapter = new ColorsListAdapter(activity, list);
        colorsRecyclerView.setAdapter(adapter);

        return view;
    }

    public String getMensaje() {
        // Trimmed, so PostNewsfeedActivity sees whitespace-only input as empty.
        return _message_txt.getText().toString().trim();
    }
    public String getColor() {
        // Returns the stored hex string as is, for example "#2E9AFE" after tapping that swatch.
        return _color;
    }

    /**
     * One swatch per list entry; getItemCount is the list size, so every entry, repeats included,
     * gets its own swatch.
     */
    public class ColorsListAdapter extends RecyclerView.Adapter<ColorsListAdapter.ItemViewHolder> {
        private ArrayList<String> mListData;
        private Context mContext;

        public ColorsListAdapter(Context context, ArrayList<String> listData) {
            this.mListData = listData;
            this.mContext = context;
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            // ButterKnife fills the new holder's box field in the ItemViewHolder constructor.
            ItemViewHolder viewHolder = new ItemViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.colorsbg, viewGroup, false));

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            String color = mListData.get(position);
            holder.bind(color);
        }

        @Override
        public int getItemCount() {
            return mListData.size();
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            @BindView(R.id.box)
            RelativeLayout box;

            private Context mContext;

            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);

                ButterKnife.bind(this, itemView);

                mContext = itemView.getContext();
            }

            public void bind(String color) {

                // A new listener is set on every bind, replacing the one left from the colour a
                // recycled holder showed before, so a tap applies the colour now on screen.
                box.setBackgroundColor(android.graphics.Color.parseColor(color));
                box.setOnClickListener((View view) -> {
                    _color = color;
                    _message_wrapper.setBackgroundColor(android.graphics.Color.parseColor(color));

                    // Membership is an exact string match against the Utils lists, letter case
                    // included. A colour in neither list gets the oil hint and white text.
                    if (ArrayUtils.contains(Utils.darkColors(), color)) {
                        _message_txt.setHintTextColor(getResources().getColor(R.color.gray));
                    } else {
                        _message_txt.setHintTextColor(getResources().getColor(R.color.oil));
                    }

                    if (ArrayUtils.contains(Utils.lightColors(), color)) {
                        _message_txt.setTextColor(getResources().getColor(R.color.black));
                    } else {
                        _message_txt.setTextColor(getResources().getColor(R.color.white));
                    }
                });
            }
        }
    }
}
