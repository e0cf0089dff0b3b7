/*
 * Connects EditVehicleActivity's annotated fields to the views with matching ids and routes taps
 * on the photo to showAddFotoDialog. unbind reverses this and may run only once per binding.
 */
package ec.unomas.app.tracking.vehicle;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.CircularImageView;

import ec.unomas.app.R;

public class EditVehicleActivity_ViewBinding implements Unbinder {
  private EditVehicleActivity target;

  private View viewPhoto;

  /**
   * Uses the activity window's decor view as the root that the ids are searched under.
   */
  public EditVehicleActivity_ViewBinding(EditVehicleActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public EditVehicleActivity_ViewBinding(final EditVehicleActivity target, View source) {
    this.target = target;

    View view;
    // A required lookup fails at bind time if the layout lacks the id, naming the field in its
    // message. The photo view is kept in viewPhoto so unbind can remove its listener.
    view = Utils.findRequiredView(source, R.id.photo, "field 'photo' and method 'showAddFotoDialog'");
    target.photo = Utils.castView(view, R.id.photo, "field 'photo'", CircularImageView.class);
    viewPhoto = view;
    // The debouncing listener drops taps that arrive in quick succession, so a double tap opens
    // one chooser dialog, not two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAddFotoDialog();
      }
    });
    target._vehicle_name = Utils.findRequiredViewAsType(source, R.id.vehicle_name, "field '_vehicle_name'", EditText.class);
    target._vehicle_marca = Utils.findRequiredViewAsType(source, R.id.vehicle_marca, "field '_vehicle_marca'", EditText.class);
    target._have_tracker = Utils.findRequiredViewAsType(source, R.id.have_tracker, "field '_have_tracker'", CheckBox.class);
    target._tracker_info_wrapper = Utils.findRequiredViewAsType(source, R.id.tracker_info_wrapper, "field '_tracker_info_wrapper'", LinearLayout.class);
    target._phone = Utils.findRequiredViewAsType(source, R.id.phone, "field '_phone'", EditText.class);
    target._tracker_imei = Utils.findRequiredViewAsType(source, R.id.tracker_imei, "field '_tracker_imei'", EditText.class);
    target._tracker_password = Utils.findRequiredViewAsType(source, R.id.tracker_password, "field '_tracker_password'", EditText.class);
    target._update_btn = Utils.findRequiredViewAsType(source, R.id.update_btn, "field '_update_btn'", Button.class);
  }

  @Override
  public void unbind() {
    EditVehicleActivity target = this.target;
    // A null target marks the binding as cleared, so a second unbind throws instead of clearing
    // the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.photo = null;
    target._vehicle_name = null;
    target._vehicle_marca = null;
    target._have_tracker = null;
    target._tracker_info_wrapper = null;
    target._phone = null;
    target._tracker_imei = null;
    target._tracker_password = null;
    target._update_btn = null;

    viewPhoto.setOnClickListener(null);
    viewPhoto = null;
  }
}
