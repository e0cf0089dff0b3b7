/*
 * Generated ButterKnife binder that finds the send button in a view tree, assigns it to the
 * activity's field and clears that field on unbind.
 */
package ec.unomas.app.support;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class VerifyEmailActivity_ViewBinding implements Unbinder {
  private VerifyEmailActivity target;

  public VerifyEmailActivity_ViewBinding(VerifyEmailActivity target) {
    // The one-argument form binds against the activity's whole window.
    this(target, target.getWindow().getDecorView());
  }

  public VerifyEmailActivity_ViewBinding(VerifyEmailActivity target, View source) {
    this.target = target;

    target._forgotButton = Utils.findRequiredViewAsType(source, R.id.send_button, "field '_forgotButton'", Button.class);
  }

  @Override
  public void unbind() {
    VerifyEmailActivity target = this.target;
    // A second unbind call throws, because target has already been set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._forgotButton = null;
  }
}
