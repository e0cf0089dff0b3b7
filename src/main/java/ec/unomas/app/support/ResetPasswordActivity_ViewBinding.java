/*
 * Looks up the seven views of a ResetPasswordActivity by id in a source view and stores them in
 * its fields: the two scroll panels, the code and two password fields, and the send-code and reset
 * buttons. unbind nulls them again and may run only once.
 */
package ec.unomas.app.support;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class ResetPasswordActivity_ViewBinding implements Unbinder {
  private ResetPasswordActivity target;

  public ResetPasswordActivity_ViewBinding(ResetPasswordActivity target) {
    // Searches the activity window's decor view, so the layout must be set before binding.
    this(target, target.getWindow().getDecorView());
  }

  public ResetPasswordActivity_ViewBinding(ResetPasswordActivity target, View source) {
    this.target = target;

    // Each lookup fails if the id is absent or the view has another type, and the message names
    // the field.
    target._send_code_scroll = Utils.findRequiredViewAsType(source, R.id.send_code_scroll, "field '_send_code_scroll'", ScrollView.class);
    target._reset_password_scroll = Utils.findRequiredViewAsType(source, R.id.reset_password_scroll, "field '_reset_password_scroll'", ScrollView.class);
    target._codeText = Utils.findRequiredViewAsType(source, R.id.security_code, "field '_codeText'", EditText.class);
    target._passwordText = Utils.findRequiredViewAsType(source, R.id.password, "field '_passwordText'", EditText.class);
    target._confirmPasswordText = Utils.findRequiredViewAsType(source, R.id.confirm_password, "field '_confirmPasswordText'", EditText.class);
    target._resetButton = Utils.findRequiredViewAsType(source, R.id.reset_password_button, "field '_resetButton'", Button.class);
    target._send_code_button = Utils.findRequiredViewAsType(source, R.id.send_code_button, "field '_send_code_button'", Button.class);
  }

  @Override
  public void unbind() {
    ResetPasswordActivity target = this.target;
    // A second unbind throws rather than clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views after unbind.
    target._send_code_scroll = null;
    target._reset_password_scroll = null;
    target._codeText = null;
    target._passwordText = null;
    target._confirmPasswordText = null;
    target._resetButton = null;
    target._send_code_button = null;
  }
}
