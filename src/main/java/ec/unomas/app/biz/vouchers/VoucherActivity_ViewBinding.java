/*
 * Connects the seven annotated view fields of VoucherActivity to views found by id under a root
 * view, and clears them again on unbind. A missing view or one of the wrong type fails when the
 * binding is created, not later when the field is used.
 */
package ec.unomas.app.biz.vouchers;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class VoucherActivity_ViewBinding implements Unbinder {
  private VoucherActivity target;

  public VoucherActivity_ViewBinding(VoucherActivity target) {
    // With no root given, the search starts at the activity window's decor view, which covers the
    // whole content layout.
    this(target, target.getWindow().getDecorView());
  }

  public VoucherActivity_ViewBinding(VoucherActivity target, View source) {
    this.target = target;

    target._name = Utils.findRequiredViewAsType(source, R.id.name, "field '_name'", TextView.class);
    target._description = Utils.findRequiredViewAsType(source, R.id.description, "field '_description'", TextView.class);
    target._image = Utils.findRequiredViewAsType(source, R.id.image, "field '_image'", ImageView.class);
    target._amount = Utils.findRequiredViewAsType(source, R.id.amount, "field '_amount'", TextView.class);
    target._estado = Utils.findRequiredViewAsType(source, R.id.estado, "field '_estado'", TextView.class);
    target._rejectBtn = Utils.findRequiredViewAsType(source, R.id.reject, "field '_rejectBtn'", Button.class);
    target._verifiedBtn = Utils.findRequiredViewAsType(source, R.id.verified, "field '_verifiedBtn'", Button.class);
  }

  @Override
  public void unbind() {
    VoucherActivity target = this.target;
    // unbind works once; a second call throws because the target reference has already been set to
    // null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._name = null;
    target._description = null;
    target._image = null;
    target._amount = null;
    target._estado = null;
    target._rejectBtn = null;
    target._verifiedBtn = null;
  }
}
