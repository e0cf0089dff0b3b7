/*
 * Looks up the security code field and the reset button of a ConfirmEmailActivity by id inside a
 * source view and stores them in its fields; unbind nulls them again and may run only once.
 */
package ec.unomas.app.support;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class ConfirmEmailActivity_ViewBinding implements Unbinder {
  private ConfirmEmailActivity target;

  public ConfirmEmailActivity_ViewBinding(ConfirmEmailActivity target) {
    // With no explicit source view, the activity window's decor view is searched, so the content
    // view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public ConfirmEmailActivity_ViewBinding(ConfirmEmailActivity target, View source) {
    this.target = target;

    target._codeText = Utils.findRequiredViewAsType(source, R.id.security_code, "field '_codeText'", EditText.class);
    target._resetButton = Utils.findRequiredViewAsType(source, R.id.reset_password_button, "field '_resetButton'", Button.class);
  }

  @Override
  public void unbind() {
    ConfirmEmailActivity target = this.target;
    // A second unbind finds target null and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._codeText = null;
    target._resetButton = null;
  }
}
