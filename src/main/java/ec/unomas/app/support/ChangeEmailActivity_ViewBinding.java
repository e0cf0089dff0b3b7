/*
 * Fills ChangeEmailActivity's email field and send button by view id when ButterKnife.bind runs,
 * and clears them again in unbind. A missing id or the wrong view type makes
 * findRequiredViewAsType fail. A second unbind throws, because target is already null.
 */
package ec.unomas.app.support;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class ChangeEmailActivity_ViewBinding implements Unbinder {
  private ChangeEmailActivity target;

  public ChangeEmailActivity_ViewBinding(ChangeEmailActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Writes the activity's fields directly, which works because they are package-private and this
   * class is in the same package.
   */
  public ChangeEmailActivity_ViewBinding(ChangeEmailActivity target, View source) {
    this.target = target;

    target._emailText = Utils.findRequiredViewAsType(source, R.id.email, "field '_emailText'", EditText.class);
    target._forgotButton = Utils.findRequiredViewAsType(source, R.id.send_button, "field '_forgotButton'", Button.class);
  }

  @Override
  public void unbind() {
    ChangeEmailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._emailText = null;
    target._forgotButton = null;
  }
}
