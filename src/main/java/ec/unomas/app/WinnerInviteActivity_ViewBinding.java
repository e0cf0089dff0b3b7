/*
 * Looks up ten views in the invite screen's layout, puts them into the activity's fields, and can
 * later clear those fields. A binding is made once per activity, with the activity's window decor
 * view or a given view as the search root. The activity must not use these fields after unbind. No
 * click listeners are attached here, so unbinding only sets the fields to null and releases the
 * activity.
 */
package ec.unomas.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.CircularImageView;

public class WinnerInviteActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind, and is null afterwards so that a second unbind can be
   * detected.
   */
  private WinnerInviteActivity target;

  public WinnerInviteActivity_ViewBinding(WinnerInviteActivity target) {
    // The search root is the whole decor view, so the content view must be set before this runs,
    // or every lookup fails.
    this(target, target.getWindow().getDecorView());
  }

  public WinnerInviteActivity_ViewBinding(WinnerInviteActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing under source or the view has a different type. The
    // layout and these fields must change together.
    target._sponsor_avatar = Utils.findRequiredViewAsType(source, R.id.sponsor_avatar, "field '_sponsor_avatar'", CircularImageView.class);
    target._sponsor_name = Utils.findRequiredViewAsType(source, R.id.sponsor_name, "field '_sponsor_name'", TextView.class);
    target._sponsor_code = Utils.findRequiredViewAsType(source, R.id.sponsor_code, "field '_sponsor_code'", TextView.class);
    target._accion_left = Utils.findRequiredViewAsType(source, R.id.accion_left, "field '_accion_left'", RadioButton.class);
    target._accion_right = Utils.findRequiredViewAsType(source, R.id.accion_right, "field '_accion_right'", RadioButton.class);
    target._tipo_identificacion_btn = Utils.findRequiredViewAsType(source, R.id.tipo_identificacion, "field '_tipo_identificacion_btn'", Button.class);
    target._identificationText = Utils.findRequiredViewAsType(source, R.id.identification, "field '_identificationText'", EditText.class);
    target._addressText = Utils.findRequiredViewAsType(source, R.id.address, "field '_addressText'", EditText.class);
    target._estado_civil_btn = Utils.findRequiredViewAsType(source, R.id.estado_civil_btn, "field '_estado_civil_btn'", Button.class);
    // This field is filled from save_btn, not from an id that matches its name.
    target._registrar_btn = Utils.findRequiredViewAsType(source, R.id.save_btn, "field '_registrar_btn'", Button.class);
  }

  @Override
  public void unbind() {
    WinnerInviteActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so a repeat call fails the null check above
    // instead of clearing the fields twice.
    this.target = null;

    target._sponsor_avatar = null;
    target._sponsor_name = null;
    target._sponsor_code = null;
    target._accion_left = null;
    target._accion_right = null;
    target._tipo_identificacion_btn = null;
    target._identificationText = null;
    target._addressText = null;
    target._estado_civil_btn = null;
    target._registrar_btn = null;
  }
}
