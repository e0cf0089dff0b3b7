/*
 * Looks up each of the activity's nine bound views by id under a given root view and assigns it to
 * the matching field, then clears those fields again on unbind. The one-argument constructor uses
 * the activity window's decor view as that root, so it must run after setContentView. unbind may
 * run only once: a second call throws IllegalStateException because target is already null.
 */
package ec.unomas.app.tracking;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class SuscribeVehicleActivity_ViewBinding implements Unbinder {
  /**
   * Non-null between construction and unbind; unbind uses null as its already-cleared marker.
   */
  private SuscribeVehicleActivity target;

  @UiThread
  public SuscribeVehicleActivity_ViewBinding(SuscribeVehicleActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SuscribeVehicleActivity_ViewBinding(SuscribeVehicleActivity target, View source) {
    this.target = target;

    // Each lookup is required: a missing id or a view of another type fails here, and the quoted
    // field name goes into that failure's message.
    target._vehicle_name = Utils.findRequiredViewAsType(source, R.id.vehicle_name, "field '_vehicle_name'", EditText.class);
    target._vehicle_marca = Utils.findRequiredViewAsType(source, R.id.vehicle_marca, "field '_vehicle_marca'", EditText.class);
    target._have_tracker = Utils.findRequiredViewAsType(source, R.id.have_tracker, "field '_have_tracker'", CheckBox.class);
    target._tracker_info_wrapper = Utils.findRequiredViewAsType(source, R.id.tracker_info_wrapper, "field '_tracker_info_wrapper'", LinearLayout.class);
    target._phone = Utils.findRequiredViewAsType(source, R.id.phone, "field '_phone'", EditText.class);
    target._tracker_imei = Utils.findRequiredViewAsType(source, R.id.tracker_imei, "field '_tracker_imei'", EditText.class);
    target._tracker_password = Utils.findRequiredViewAsType(source, R.id.tracker_password, "field '_tracker_password'", EditText.class);
    target._subscription_contract = Utils.findRequiredViewAsType(source, R.id.subscription_contract, "field '_subscription_contract'", TextView.class);
    target._suscribe_btn = Utils.findRequiredViewAsType(source, R.id.suscribe_btn, "field '_suscribe_btn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SuscribeVehicleActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Target is cleared before its fields, so a repeat call throws at the check above.
    this.target = null;

    target._vehicle_name = null;
    target._vehicle_marca = null;
    target._have_tracker = null;
    target._tracker_info_wrapper = null;
    target._phone = null;
    target._tracker_imei = null;
    target._tracker_password = null;
    target._subscription_contract = null;
    target._suscribe_btn = null;
  }
}
