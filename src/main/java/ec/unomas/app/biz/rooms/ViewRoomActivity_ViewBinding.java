/*
 * Connects the activity's annotated fields to views found by id, where each required lookup fails
 * with an exception naming the field if the view is missing or has another type. It also attaches
 * a debounced click listener to the photo that calls showPhotos. unbind nulls every bound field
 * and removes that listener, and it may run only once.
 */
package ec.unomas.app.biz.rooms;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.CircularImageView;

import ec.unomas.app.R;

public class ViewRoomActivity_ViewBinding implements Unbinder {
  private ViewRoomActivity target;

  /**
   * Keeps the photo view so that unbind can detach its click listener.
   */
  private View view7f090639;

  public ViewRoomActivity_ViewBinding(ViewRoomActivity target) {
    // Looks views up under the window's decor view, so the content view must be set first, which
    // is why onCreate calls ButterKnife.bind after setContentView.
    this(target, target.getWindow().getDecorView());
  }

  public ViewRoomActivity_ViewBinding(final ViewRoomActivity target, View source) {
    this.target = target;

    View view;
    target.star1 = Utils.findRequiredViewAsType(source, R.id.star1, "field 'star1'", ImageView.class);
    target.star2 = Utils.findRequiredViewAsType(source, R.id.star2, "field 'star2'", ImageView.class);
    target.star3 = Utils.findRequiredViewAsType(source, R.id.star3, "field 'star3'", ImageView.class);
    target.star4 = Utils.findRequiredViewAsType(source, R.id.star4, "field 'star4'", ImageView.class);
    target.star5 = Utils.findRequiredViewAsType(source, R.id.star5, "field 'star5'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.photo, "field '_photo' and method 'showPhotos'");
    target._photo = Utils.castView(view, R.id.photo, "field '_photo'", CircularImageView.class);
    view7f090639 = view;
    // The debouncing listener drops rapid repeated clicks, so a double tap opens the slider once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showPhotos();
      }
    });
    target._username = Utils.findRequiredViewAsType(source, R.id.username, "field '_username'", TextView.class);
    target.list_data = Utils.findRequiredViewAsType(source, R.id.list_data, "field 'list_data'", ListView.class);
  }

  @Override
  public void unbind() {
    ViewRoomActivity target = this.target;
    // A second unbind finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.star1 = null;
    target.star2 = null;
    target.star3 = null;
    target.star4 = null;
    target.star5 = null;
    target._photo = null;
    target._username = null;
    target.list_data = null;

    view7f090639.setOnClickListener(null);
    view7f090639 = null;
  }
}
