/*
 * Stand-in for the image slider library, written for this project: a slide showing its image with
 * the description on a dark band at the bottom.
 */
package in.myinnos.imagesliderwithswipeslibrary.SliderTypes;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class TextSliderView extends BaseSliderView {

    public TextSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        FrameLayout root = new FrameLayout(mContext);
        ImageView image = new ImageView(mContext);
        root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (getDescription() != null) {
            TextView text = new TextView(mContext);
            // The description is found through this tag rather than the library's layout, and it
            // is left out when there is none, whereas the library's layout always has it.
            text.setTag("description");
            text.setText(getDescription());
            text.setTextSize(getDescriptionSize());
            text.setTextColor(Color.WHITE);
            text.setBackgroundColor(0x77000000);
            int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
            text.setPadding(pad, pad, pad, pad);
            root.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        bindImage(root, image);
        return root;
    }
}
