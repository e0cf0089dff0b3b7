/*
 * Copies the prompt screen's two buttons from a view tree into its fields and sets them back to
 * null on unbind, which may be called only once.
 */
package ec.unomas.app.notifications;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class Auth2ConfirmationActivity_ViewBinding implements Unbinder {
  private Auth2ConfirmationActivity target;

  public Auth2ConfirmationActivity_ViewBinding(Auth2ConfirmationActivity target) {
    // With no view given, the window's decor view is searched, so the whole layout is in scope.
    this(target, target.getWindow().getDecorView());
  }

  public Auth2ConfirmationActivity_ViewBinding(Auth2ConfirmationActivity target, View source) {
    this.target = target;

    // Fails at once if the id is missing or the view isn't a Button.
    target._noBtn = Utils.findRequiredViewAsType(source, R.id.no, "field '_noBtn'", Button.class);
    target._yesBtn = Utils.findRequiredViewAsType(source, R.id.yes, "field '_yesBtn'", Button.class);
  }

  @Override
  public void unbind() {
    Auth2ConfirmationActivity target = this.target;
    // A second unbind throws, since the target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._noBtn = null;
    target._yesBtn = null;
  }
}
