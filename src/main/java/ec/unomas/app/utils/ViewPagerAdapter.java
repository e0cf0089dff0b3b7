/*
 * Supplies one ImageView page per file name, loaded by Picasso from the s3 string resource plus
 * "/photos/" plus the name. Each page shows a waiting icon while loading and the placeholder image
 * if the load fails.
 */
package ec.unomas.app.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import java.util.List;

import ec.unomas.app.R;

/**
 * Pages of photos, one per file name under the photos folder of the storage.
 */
public class ViewPagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<String> filenames;

    public ViewPagerAdapter(Context context, List<String> filenames) {
        this.context = context;
        this.filenames = filenames;
    }

    @Override
    public int getCount() {
        return filenames.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the ImageView itself, since instantiateItem returns the view it
        // adds, so identity is the match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Picasso.get()
                .load(context.getString(R.string.s3) + "/photos/" + filenames.get(position))
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .error(R.drawable.placeholder)
                .into(image);
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // ViewPager passes back the object instantiateItem returned, which is the ImageView to
        // take off the container.
        container.removeView((View) object);
    }
}
