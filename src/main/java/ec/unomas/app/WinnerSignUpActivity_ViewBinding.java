/*
 * Looks up eight views of WinnerSignUpActivity's layout by id, stores them in the activity's
 * fields, and clears those fields again on unbind. The two-argument constructor does every lookup
 * at once from a given root view. Butter Knife's findRequiredViewAsType fails if a view is absent
 * or is not of the expected type. After unbind the activity's fields are null, and a binding can
 * be unbound only once.
 */
package ec.unomas.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class WinnerSignUpActivity_ViewBinding implements Unbinder {
  private WinnerSignUpActivity target;

  /**
   * Searches the activity's whole window through its decor view, so the content view must already
   * be set when this runs.
   */
  public WinnerSignUpActivity_ViewBinding(WinnerSignUpActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public WinnerSignUpActivity_ViewBinding(WinnerSignUpActivity target, View source) {
    this.target = target;

    target._accion_left = Utils.findRequiredViewAsType(source, R.id.accion_left, "field '_accion_left'", RadioButton.class);
    target._accion_right = Utils.findRequiredViewAsType(source, R.id.accion_right, "field '_accion_right'", RadioButton.class);
    target._patrocinadorText = Utils.findRequiredViewAsType(source, R.id.patrocinador, "field '_patrocinadorText'", EditText.class);
    target._tipo_identificacion_btn = Utils.findRequiredViewAsType(source, R.id.tipo_identificacion, "field '_tipo_identificacion_btn'", Button.class);
    target._identificationText = Utils.findRequiredViewAsType(source, R.id.identification, "field '_identificationText'", EditText.class);
    target._addressText = Utils.findRequiredViewAsType(source, R.id.address, "field '_addressText'", EditText.class);
    target._estado_civil_btn = Utils.findRequiredViewAsType(source, R.id.estado_civil_btn, "field '_estado_civil_btn'", Button.class);
    target._registrar_btn = Utils.findRequiredViewAsType(source, R.id.save_btn, "field '_registrar_btn'", Button.class);
  }

  @Override
  public void unbind() {
    WinnerSignUpActivity target = this.target;
    // A second unbind throws here, because the first one already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference before nulling the views is what makes a repeated call fail at the
    // check above.
    this.target = null;

    target._accion_left = null;
    target._accion_right = null;
    target._patrocinadorText = null;
    target._tipo_identificacion_btn = null;
    target._identificationText = null;
    target._addressText = null;
    target._estado_civil_btn = null;
    target._registrar_btn = null;
  }
}
