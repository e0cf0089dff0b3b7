/*
 * Connects the three view fields that InviteActivity reads to views found by id, either in the
 * activity's window or in a given root view. Each lookup is required, so a missing view or a wrong
 * type fails at binding time with the field name in the message. unbind sets the fields back to
 * null and works once; a second call throws IllegalStateException.
 */
package ec.unomas.app.friends;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class InviteActivity_ViewBinding implements Unbinder {
  private InviteActivity target;

  public InviteActivity_ViewBinding(InviteActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public InviteActivity_ViewBinding(InviteActivity target, View source) {
    this.target = target;

    target._load_contacts_btn = Utils.findRequiredViewAsType(source, R.id.load_contacts_button, "field '_load_contacts_btn'", Button.class);
    target._load_contacts_form = Utils.findRequiredViewAsType(source, R.id.load_contacts_form, "field '_load_contacts_form'", LinearLayout.class);
    target._contacts_wrapper = Utils.findRequiredViewAsType(source, R.id.contacts_wrapper, "field '_contacts_wrapper'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    InviteActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._load_contacts_btn = null;
    target._load_contacts_form = null;
    target._contacts_wrapper = null;
  }
}
