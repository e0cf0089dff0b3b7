/*
 * Stand-in for the image slider library, written for this project: one slide, an image (URL,
 * loaded with Glide) with a description; tapping it calls back the listener set.
 */
package in.myinnos.imagesliderwithswipeslibrary.SliderTypes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public abstract class BaseSliderView {

    public enum ScaleType { CenterCrop, CenterInside, Fit, FitCenterCrop }

    public interface OnSliderClickListener {
        void onSliderClick(BaseSliderView slider);
    }

    protected final Context mContext;
    private String description;
    private int descriptionSize = 14;
    private String url;
    private ScaleType scaleType = ScaleType.Fit;
    private OnSliderClickListener listener;

    protected BaseSliderView(Context context) {
        mContext = context;
    }

    public BaseSliderView description(String description) {
        this.description = description;
        return this;
    }

    public BaseSliderView descriptionSize(int size) {
        this.descriptionSize = size;
        return this;
    }

    public BaseSliderView image(String url) {
        this.url = url;
        return this;
    }

    public BaseSliderView setScaleType(ScaleType type) {
        this.scaleType = type;
        return this;
    }

    public BaseSliderView setOnSliderClickListener(OnSliderClickListener listener) {
        this.listener = listener;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public int getDescriptionSize() {
        return descriptionSize;
    }

    public Context getContext() {
        return mContext;
    }

    /** The view of the slide, made each time it is shown. */
    public abstract View getView();

    protected void bindImage(View root, ImageView target) {
        switch (scaleType) {
            case CenterCrop:
            case FitCenterCrop:
                target.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
            case CenterInside:
                target.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                break;
            default:
                target.setScaleType(ImageView.ScaleType.FIT_XY);
                break;
        }
        // Only URL images are loaded here, with no progress bar and no empty or error image, which
        // the library's slides show while loading or when loading fails.
        if (url != null)
            Glide.with(mContext).load(url).into(target);
        root.setOnClickListener(v -> {
            if (listener != null)
                listener.onSliderClick(this);
        });
    }
}
