/*
 * Connects ResetPasswordActivity's six annotated view fields to the views in its layout and clears
 * them again. Each lookup requires the view to exist with the stated type, using the quoted field
 * description in the error if not. unbind() drops the activity reference first, so a second call
 * throws IllegalStateException instead of clearing fields twice.
 */
package ec.unomas.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

public class ResetPasswordActivity_ViewBinding implements Unbinder {
  private ResetPasswordActivity target;

  public ResetPasswordActivity_ViewBinding(ResetPasswordActivity target) {
    // Delegates to the two-argument form with the whole window decor view as the search root.
    this(target, target.getWindow().getDecorView());
  }

  public ResetPasswordActivity_ViewBinding(ResetPasswordActivity target, View source) {
    this.target = target;

    target.email_wrapper = Utils.findRequiredViewAsType(source, R.id.email_wrapper, "field 'email_wrapper'", TextInputLayout.class);
    target._emailText = Utils.findRequiredViewAsType(source, R.id.email, "field '_emailText'", EditText.class);
    target._codeText = Utils.findRequiredViewAsType(source, R.id.security_code, "field '_codeText'", EditText.class);
    target._passwordText = Utils.findRequiredViewAsType(source, R.id.password, "field '_passwordText'", EditText.class);
    target._confirmPasswordText = Utils.findRequiredViewAsType(source, R.id.confirm_password, "field '_confirmPasswordText'", EditText.class);
    target._resetButton = Utils.findRequiredViewAsType(source, R.id.reset_password_button, "field '_resetButton'", Button.class);
  }

  @Override
  public void unbind() {
    ResetPasswordActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.email_wrapper = null;
    target._emailText = null;
    target._codeText = null;
    target._passwordText = null;
    target._confirmPasswordText = null;
    target._resetButton = null;
  }
}
