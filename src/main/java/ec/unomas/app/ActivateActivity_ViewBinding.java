/*
 * Connects ActivateActivity's four view fields to the views with the matching ids, and clears them
 * again on unbind.
 */
package ec.unomas.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ActivateActivity_ViewBinding implements Unbinder {
  private ActivateActivity target;

  @UiThread
  public ActivateActivity_ViewBinding(ActivateActivity target) {
    // Looks the views up in the activity's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActivateActivity_ViewBinding(ActivateActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view has a different type, and names the field
    // in the message.
    target._codeText = Utils.findRequiredViewAsType(source, R.id.code, "field '_codeText'", EditText.class);
    target._smsNote = Utils.findRequiredViewAsType(source, R.id.sms_note, "field '_smsNote'", TextView.class);
    target._resend_sms = Utils.findRequiredViewAsType(source, R.id.resend_sms, "field '_resend_sms'", TextView.class);
    target._activateButton = Utils.findRequiredViewAsType(source, R.id.activate_button, "field '_activateButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ActivateActivity target = this.target;
    // A second unbind throws, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._codeText = null;
    target._smsNote = null;
    target._resend_sms = null;
    target._activateButton = null;
  }
}
