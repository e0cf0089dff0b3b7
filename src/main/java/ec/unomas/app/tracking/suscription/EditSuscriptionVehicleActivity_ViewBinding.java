/*
 * Binds the activity's five view fields to views found by id, and clears them again. The
 * one-argument constructor searches the activity's window decor view, so the content view must
 * already be set. Each lookup uses findRequiredViewAsType, which fails when the id is absent or
 * the view has another type. unbind clears the stored target first and throws on a second call, so
 * the bindings can be cleared only once.
 */
package ec.unomas.app.tracking.suscription;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class EditSuscriptionVehicleActivity_ViewBinding implements Unbinder {
  private EditSuscriptionVehicleActivity target;

  public EditSuscriptionVehicleActivity_ViewBinding(EditSuscriptionVehicleActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public EditSuscriptionVehicleActivity_ViewBinding(EditSuscriptionVehicleActivity target,
      View source) {
    this.target = target;

    // The quoted description names the field in the error raised if this view cannot be found or
    // cast.
    target._payment_method_btn = Utils.findRequiredViewAsType(source, R.id.payment_method_btn, "field '_payment_method_btn'", Button.class);
    target._forma_de_pago_btn = Utils.findRequiredViewAsType(source, R.id.forma_de_pago_btn, "field '_forma_de_pago_btn'", Button.class);
    target._payment_cicle = Utils.findRequiredViewAsType(source, R.id.payment_cicle, "field '_payment_cicle'", EditText.class);
    target._tarifa = Utils.findRequiredViewAsType(source, R.id.tarifa, "field '_tarifa'", TextView.class);
    target._update_btn = Utils.findRequiredViewAsType(source, R.id.update_btn, "field '_update_btn'", Button.class);
  }

  @Override
  public void unbind() {
    EditSuscriptionVehicleActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._payment_method_btn = null;
    target._forma_de_pago_btn = null;
    target._payment_cicle = null;
    target._tarifa = null;
    target._update_btn = null;
  }
}
