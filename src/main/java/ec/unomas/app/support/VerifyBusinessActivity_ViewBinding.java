/*
 * Looks up each view that VerifyBusinessActivity marks with @BindView inside a root view and
 * assigns it to the matching field; unbind later sets those fields back to null. The one-argument
 * constructor uses the activity window's decor view as that root.
 */
package ec.unomas.app.support;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class VerifyBusinessActivity_ViewBinding implements Unbinder {
  private VerifyBusinessActivity target;

  public VerifyBusinessActivity_ViewBinding(VerifyBusinessActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public VerifyBusinessActivity_ViewBinding(VerifyBusinessActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws an error naming the field if the id is absent or the view is
    // not of the given type.
    target._business_btn = Utils.findRequiredViewAsType(source, R.id.business, "field '_business_btn'", Button.class);
    target._ruc_add_photo_btn = Utils.findRequiredViewAsType(source, R.id.ruc_add_photo_btn, "field '_ruc_add_photo_btn'", Button.class);
    target._tax_add_photo_btn = Utils.findRequiredViewAsType(source, R.id.tax_add_photo_btn, "field '_tax_add_photo_btn'", Button.class);
    target._ruc_picture = Utils.findRequiredViewAsType(source, R.id.ruc_picture, "field '_ruc_picture'", ImageView.class);
    target._tax_picture = Utils.findRequiredViewAsType(source, R.id.tax_picture, "field '_tax_picture'", ImageView.class);
    target._sendButton = Utils.findRequiredViewAsType(source, R.id.send_button, "field '_sendButton'", Button.class);
  }

  @Override
  public void unbind() {
    VerifyBusinessActivity target = this.target;
    // Calling unbind a second time throws, because target was already set to null by the first
    // call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the reference first means this binding no longer holds on to the activity.
    this.target = null;

    target._business_btn = null;
    target._ruc_add_photo_btn = null;
    target._tax_add_photo_btn = null;
    target._ruc_picture = null;
    target._tax_picture = null;
    target._sendButton = null;
  }
}
