/*
 * Finds each view field of PostActivity by resource id inside a source view, or inside the
 * window's decor view when no source is given, and sets those fields to null again in unbind. The
 * required-view lookups throw an exception naming the field when an id is missing or the view has
 * the wrong type. unbind works only once, and a second call throws IllegalStateException.
 */
package ec.unomas.app.profiles;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.youtube.player.YouTubePlayerView;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import ec.unomas.app.R;

public class PostActivity_ViewBinding implements Unbinder {
  private PostActivity target;

  public PostActivity_ViewBinding(PostActivity target) {
    // Searches the whole window, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  public PostActivity_ViewBinding(PostActivity target, View source) {
    this.target = target;

    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", NestedScrollView.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", TextView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    // Bound as a plain View, so a widget of any type with this id fits.
    target.mProgressView = Utils.findRequiredView(source, R.id.loading_progress, "field 'mProgressView'");
    target._imageWrapper = Utils.findRequiredViewAsType(source, R.id.imageWrapper, "field '_imageWrapper'", RelativeLayout.class);
    target._sliderWrapper = Utils.findRequiredViewAsType(source, R.id.sliderWrapper, "field '_sliderWrapper'", RelativeLayout.class);
    target._quoteWrapper = Utils.findRequiredViewAsType(source, R.id.quoteWrapper, "field '_quoteWrapper'", RelativeLayout.class);
    target._sliderViewPager = Utils.findRequiredViewAsType(source, R.id.sliderViewPager, "field '_sliderViewPager'", ViewPager.class);
    target._dots_indicator = Utils.findRequiredViewAsType(source, R.id.dots_indicator, "field '_dots_indicator'", DotsIndicator.class);
    target._quote_text = Utils.findRequiredViewAsType(source, R.id.quote_text, "field '_quote_text'", TextView.class);
    target._quote_autor = Utils.findRequiredViewAsType(source, R.id.quote_autor, "field '_quote_autor'", TextView.class);
    target.youTubeView = Utils.findRequiredViewAsType(source, R.id.youtube_view, "field 'youTubeView'", YouTubePlayerView.class);
    target.vimeo_play = Utils.findRequiredViewAsType(source, R.id.vimeo_play, "field 'vimeo_play'", ImageView.class);
  }

  @Override
  public void unbind() {
    PostActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so the null check above rejects any repeat call.
    this.target = null;

    target.scrollView = null;
    target.content = null;
    target.image = null;
    target.mProgressView = null;
    target._imageWrapper = null;
    target._sliderWrapper = null;
    target._quoteWrapper = null;
    target._sliderViewPager = null;
    target._dots_indicator = null;
    target._quote_text = null;
    target._quote_autor = null;
    target.youTubeView = null;
    target.vimeo_play = null;
  }
}
