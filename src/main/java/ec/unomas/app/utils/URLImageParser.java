/*
 * Acts as the Html.ImageGetter for a TextView: getDrawable returns an empty placeholder at once
 * and starts a Picasso load for the source. When the bitmap arrives it is scaled to the view's
 * width and put inside that placeholder, and the text is set again so the view measures and draws
 * it. The parser tags itself on the view, and its targets list keeps every load it started
 * reachable while Picasso runs.
 */
package ec.unomas.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the images of an HTML text from their addresses and redraws the TextView as each one
 * arrives, scaled to the width of the view.
 */
public class URLImageParser implements Html.ImageGetter {

    private final TextView container;
    private final Context context;
    /** Picasso keeps its targets weakly: they are held here, and this parser by the view. */
    private final List<Target> targets = new ArrayList<>();

    public URLImageParser(TextView container, Context context) {
        this.container = container;
        this.context = context;
        container.setTag(this);
    }

    @Override
    public Drawable getDrawable(String source) {
        final UrlDrawable urlDrawable = new UrlDrawable();
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                // Before the view has been laid out its width is 0, so the bitmap's own width is
                // used instead.
                int width = container.getWidth() > 0 ? container.getWidth() : bitmap.getWidth();
                // Integer math keeps the aspect ratio: an 800×600 bitmap in a 400-pixel view gives
                // 400×300, and Math.max stops a zero-width bitmap from dividing by zero.
                int height = bitmap.getHeight() * width / Math.max(1, bitmap.getWidth());
                drawable.setBounds(0, 0, width, height);
                urlDrawable.setBounds(0, 0, width, height);
                urlDrawable.drawable = drawable;
                // Setting the same text again makes the view measure the placeholder's new bounds
                // and redraw.
                container.setText(container.getText());
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        targets.add(target);
        Picasso.get().load(source).into(target);
        return urlDrawable;
    }

    private static class UrlDrawable extends BitmapDrawable {
        Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            // Nothing is drawn until the bitmap arrives, and nothing at all if onBitmapFailed is
            // the one called, since it leaves this field null.
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }
}
