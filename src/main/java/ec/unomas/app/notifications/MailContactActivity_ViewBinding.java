/*
 * Copies the contact screen's three text views and reply button from a view tree into its fields
 * and sets them back to null on unbind, which may be called only once.
 */
package ec.unomas.app.notifications;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class MailContactActivity_ViewBinding implements Unbinder {
  private MailContactActivity target;

  public MailContactActivity_ViewBinding(MailContactActivity target) {
    // With no view given, the window's decor view is searched for the four ids.
    this(target, target.getWindow().getDecorView());
  }

  public MailContactActivity_ViewBinding(MailContactActivity target, View source) {
    this.target = target;

    // Each lookup fails at once if the id is missing or the view has the wrong type, naming the
    // field in the error.
    target._asunto = Utils.findRequiredViewAsType(source, R.id.asunto, "field '_asunto'", TextView.class);
    target._name = Utils.findRequiredViewAsType(source, R.id.name, "field '_name'", TextView.class);
    target._mensaje = Utils.findRequiredViewAsType(source, R.id.mensaje, "field '_mensaje'", TextView.class);
    target._responder_btn = Utils.findRequiredViewAsType(source, R.id.responder_btn, "field '_responder_btn'", Button.class);
  }

  @Override
  public void unbind() {
    MailContactActivity target = this.target;
    // A second unbind throws, since the target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._asunto = null;
    target._name = null;
    target._mensaje = null;
    target._responder_btn = null;
  }
}
