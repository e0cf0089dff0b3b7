/*
 * Finds the six views that EditSuscriptionActivity marks with @BindView under a root view and
 * stores them in its fields. unbind sets the fields to null again. The one-argument constructor
 * uses the activity window's decor view as the root.
 */
package ec.unomas.app.network;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class EditSuscriptionActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, so a second unbind throws instead of running again.
   */
  private EditSuscriptionActivity target;

  public EditSuscriptionActivity_ViewBinding(EditSuscriptionActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public EditSuscriptionActivity_ViewBinding(EditSuscriptionActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has another type, and the
    // quoted field name goes into that message.
    target._payment_method_btn = Utils.findRequiredViewAsType(source, R.id.payment_method_btn, "field '_payment_method_btn'", Button.class);
    target._forma_de_pago_btn = Utils.findRequiredViewAsType(source, R.id.forma_de_pago_btn, "field '_forma_de_pago_btn'", Button.class);
    target._payment_cicle = Utils.findRequiredViewAsType(source, R.id.payment_cicle, "field '_payment_cicle'", EditText.class);
    target._tarifa = Utils.findRequiredViewAsType(source, R.id.tarifa, "field '_tarifa'", TextView.class);
    target._enable_chk = Utils.findRequiredViewAsType(source, R.id.enable_chk, "field '_enable_chk'", CheckBox.class);
    target._update_btn = Utils.findRequiredViewAsType(source, R.id.update_btn, "field '_update_btn'", Button.class);
  }

  @Override
  public void unbind() {
    EditSuscriptionActivity target = this.target;
    // Only the first unbind finds a target, so a repeated call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._payment_method_btn = null;
    target._forma_de_pago_btn = null;
    target._payment_cicle = null;
    target._tarifa = null;
    target._enable_chk = null;
    target._update_btn = null;
  }
}
