/*
 * Stand-in for the image slider library, written for this project: pages through the slides it is
 * given, shows "n / total" where the preset indicator asks, and turns to the next slide every
 * duration until stopAutoCycle().
 */
package in.myinnos.imagesliderwithswipeslibrary;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import in.myinnos.imagesliderwithswipeslibrary.Animations.DescriptionAnimation;
import in.myinnos.imagesliderwithswipeslibrary.SliderTypes.BaseSliderView;

public class SliderLayout extends FrameLayout {

    /**
     * Only two of the library's preset page transformers exist here; the library's enum also
     * offers others such as Accordion, CubeIn, Fade and ZoomOut, which this stub cannot apply.
     */
    public enum Transformer { Default, Stack }

    public enum PresetIndicators { Center_Bottom, Right_Bottom, Left_Bottom, Center_Top, Right_Top, Left_Top }

    private final List<BaseSliderView> slides = new ArrayList<>();
    private final ViewPager pager;
    /**
     * The library marks the current slide with dots in a page indicator view; this stub writes a
     * text count such as "2 / 5" instead, and setPresetIndicator only moves that text to another
     * corner.
     */
    private final TextView indicator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (slides.size() > 1)
                pager.setCurrentItem((pager.getCurrentItem() + 1) % slides.size(), true);
            handler.postDelayed(this, duration);
        }
    };
    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = slides.get(position).getView();
            pages.put(position, view);
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            pages.remove(position);
            container.removeView((View) object);
        }
    };
    private final SparseArray<View> pages = new SparseArray<>();
    private DescriptionAnimation animation;
    private long duration = 4000L;
    private boolean cycling = true;

    public SliderLayout(Context context) {
        this(context, null);
    }

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        pager.setAdapter(adapter);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new TextView(context);
        indicator.setTextColor(Color.WHITE);
        indicator.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        indicator.setPadding(pad, pad, pad, pad);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator();
                // Of the library's description animation callbacks, only onNextItemAppear is
                // called, and only when the new page holds a view tagged description; nothing is
                // called for the page that leaves.
                View page = pages.get(position) != null ? pages.get(position).findViewWithTag("description") : null;
                if (animation != null && page != null)
                    animation.onNextItemAppear(page);
            }
        });
    }

    public void addSlider(BaseSliderView slider) {
        slides.add(slider);
        adapter.notifyDataSetChanged();
        updateIndicator();
    }

    public void setPresetTransformer(Transformer transformer) {
        if (transformer == Transformer.Stack) {
            pager.setPageTransformer(true, (page, position) ->
                    page.setTranslationX(position < 0 ? 0f : -page.getWidth() * position));
        } else {
            pager.setPageTransformer(false, null);
        }
    }

    public void setPresetTransformer(String name) {
        for (Transformer t : Transformer.values()) {
            if (t.name().equalsIgnoreCase(name)) {
                setPresetTransformer(t);
                return;
            }
        }
    }

    public void setPresetIndicator(PresetIndicators preset) {
        int vertical = preset.name().endsWith("Top") ? Gravity.TOP : Gravity.BOTTOM;
        int horizontal = preset.name().startsWith("Right") ? Gravity.END
                : preset.name().startsWith("Left") ? Gravity.START : Gravity.CENTER_HORIZONTAL;
        indicator.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                vertical | horizontal));
    }

    public void setCustomAnimation(DescriptionAnimation animation) {
        this.animation = animation;
    }

    public void setDuration(long duration) {
        this.duration = duration;
        if (cycling)
            startCycle();
    }

    public void stopAutoCycle() {
        cycling = false;
        handler.removeCallbacks(next);
    }

    private void startCycle() {
        handler.removeCallbacks(next);
        if (isAttachedToWindow())
            handler.postDelayed(next, duration);
    }

    private void updateIndicator() {
        indicator.setText(slides.isEmpty() ? "" : (pager.getCurrentItem() + 1) + " / " + slides.size());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (cycling)
            startCycle();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
