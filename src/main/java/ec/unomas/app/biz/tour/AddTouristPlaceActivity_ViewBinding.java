/*
 * Connects AddTouristPlaceActivity's annotated fields to the views in its layout, and routes
 * clicks on the add-image view to showAddFotoDialog. The constructor looks up each view by id and
 * fails if a view is absent or of the wrong type. unbind reverses all of it.
 */
package ec.unomas.app.biz.tour;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class AddTouristPlaceActivity_ViewBinding implements Unbinder {
  private AddTouristPlaceActivity target;

  /**
   * Kept so that unbind can detach the click listener.
   */
  private View view7f0900c4;

  public AddTouristPlaceActivity_ViewBinding(AddTouristPlaceActivity target) {
    // Without a given source view, lookups start from the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public AddTouristPlaceActivity_ViewBinding(final AddTouristPlaceActivity target, View source) {
    this.target = target;

    View view;
    target._country_btn = Utils.findRequiredViewAsType(source, R.id.country_btn, "field '_country_btn'", Button.class);
    target._province_btn = Utils.findRequiredViewAsType(source, R.id.province_btn, "field '_province_btn'", Button.class);
    target._city_btn = Utils.findRequiredViewAsType(source, R.id.city_btn, "field '_city_btn'", Button.class);
    target._nameText = Utils.findRequiredViewAsType(source, R.id.name, "field '_nameText'", EditText.class);
    target._descriptionText = Utils.findRequiredViewAsType(source, R.id.description_txt, "field '_descriptionText'", EditText.class);
    target._place_location_btn = Utils.findRequiredViewAsType(source, R.id.place_location_btn, "field '_place_location_btn'", Button.class);
    target._save_btn = Utils.findRequiredViewAsType(source, R.id.save_btn, "field '_save_btn'", Button.class);
    view = Utils.findRequiredView(source, R.id.addImage, "method 'showAddFotoDialog'");
    view7f0900c4 = view;
    // The debouncing listener drops rapid repeated clicks, so the chooser is not opened twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAddFotoDialog();
      }
    });
  }

  @Override
  public void unbind() {
    AddTouristPlaceActivity target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._country_btn = null;
    target._province_btn = null;
    target._city_btn = null;
    target._nameText = null;
    target._descriptionText = null;
    target._place_location_btn = null;
    target._save_btn = null;

    view7f0900c4.setOnClickListener(null);
    view7f0900c4 = null;
  }
}
