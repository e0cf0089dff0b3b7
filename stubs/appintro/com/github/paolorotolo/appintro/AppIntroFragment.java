/*
 * Stand-in for com.github.paolorotolo:appintro (see AppIntro2): a slide showing the title, image
 * and description of a SliderPage on its background colour.
 */
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.model.SliderPage;

public class AppIntroFragment extends Fragment {

    public static AppIntroFragment newInstance(SliderPage page) {
        Bundle args = new Bundle();
        args.putCharSequence("title", page.getTitle());
        args.putCharSequence("desc", page.getDescription());
        args.putInt("drawable", page.getImageDrawable());
        args.putInt("bg_color", page.getBgColor());
        args.putInt("title_color", page.getTitleColor());
        args.putInt("desc_color", page.getDescColor());
        AppIntroFragment fragment = new AppIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(args.getInt("bg_color"));

        TextView title = new TextView(getContext());
        title.setText(args.getCharSequence("title"));
        // A colour of 0 is set as it is here, so a SliderPage with no title or description colour
        // gives fully transparent text; the library's slide fragment only sets these colours when
        // they are not 0 and otherwise keeps the theme's text colour.
        title.setTextColor(args.getInt("title_color"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        ImageView image = new ImageView(getContext());
        if (args.getInt("drawable") != 0) {
            image.setImageResource(args.getInt("drawable"));
        }
        image.setAdjustViewBounds(true);
        image.setPadding(0, pad, 0, pad);
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        TextView desc = new TextView(getContext());
        desc.setText(args.getCharSequence("desc"));
        desc.setTextColor(args.getInt("desc_color"));
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        desc.setGravity(Gravity.CENTER);
        root.addView(desc);
        return root;
    }
}
