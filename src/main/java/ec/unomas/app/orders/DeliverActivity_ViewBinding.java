/*
 * Looks up sixteen views in a DeliverActivity layout by resource id and stores each one in a field
 * of that activity. unbind later clears the same fields. All lookups run in the constructor, which
 * stops at the first id that is missing or has the wrong view class, so the layout must already be
 * set. unbind can run only once per instance.
 */
package ec.unomas.app.orders;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class DeliverActivity_ViewBinding implements Unbinder {
  /**
   * Set only from construction until unbind and null afterwards, which is how unbind detects a
   * repeated call.
   */
  private DeliverActivity target;

  public DeliverActivity_ViewBinding(DeliverActivity target) {
    // The window's decor view is the search root, so each id is searched across the whole window;
    // calling this before the content view is set makes the first lookup throw.
    this(target, target.getWindow().getDecorView());
  }

  public DeliverActivity_ViewBinding(DeliverActivity target, View source) {
    this.target = target;

    // Each lookup throws IllegalStateException naming the quoted field if the id is absent or the
    // view cannot be cast. Fields earlier in this sequence stay assigned and later ones stay
    // unset.
    target._fecha_envio_wrapper = Utils.findRequiredViewAsType(source, R.id.fecha_envio_wrapper, "field '_fecha_envio_wrapper'", RelativeLayout.class);
    target._fecha_entrega_wrapper = Utils.findRequiredViewAsType(source, R.id.fecha_entrega_wrapper, "field '_fecha_entrega_wrapper'", RelativeLayout.class);
    target._bottom_wrapper = Utils.findRequiredViewAsType(source, R.id.bottom_wrapper, "field '_bottom_wrapper'", RelativeLayout.class);
    target._payment_wrapper = Utils.findRequiredViewAsType(source, R.id.payment_wrapper, "field '_payment_wrapper'", RelativeLayout.class);
    target._observacion = Utils.findRequiredViewAsType(source, R.id.observacion, "field '_observacion'", TextView.class);
    target._delivery = Utils.findRequiredViewAsType(source, R.id.delivery, "field '_delivery'", TextView.class);
    target._estado = Utils.findRequiredViewAsType(source, R.id.estado, "field '_estado'", TextView.class);
    target._fecha_txt = Utils.findRequiredViewAsType(source, R.id.fecha_txt, "field '_fecha_txt'", TextView.class);
    target._fecha = Utils.findRequiredViewAsType(source, R.id.fecha, "field '_fecha'", TextView.class);
    target._fecha_envio = Utils.findRequiredViewAsType(source, R.id.fecha_envio, "field '_fecha_envio'", TextView.class);
    target._fecha_entrega = Utils.findRequiredViewAsType(source, R.id.fecha_entrega, "field '_fecha_entrega'", TextView.class);
    target._total_pagar_txt = Utils.findRequiredViewAsType(source, R.id.total_pagar_txt, "field '_total_pagar_txt'", TextView.class);
    target._total_pagar = Utils.findRequiredViewAsType(source, R.id.total_pagar, "field '_total_pagar'", TextView.class);
    target._nota = Utils.findRequiredViewAsType(source, R.id.nota, "field '_nota'", TextView.class);
    target._payment = Utils.findRequiredViewAsType(source, R.id.payment, "field '_payment'", TextView.class);
    target._delivered_btn = Utils.findRequiredViewAsType(source, R.id.delivered_btn, "field '_delivered_btn'", Button.class);
  }

  @Override
  public void unbind() {
    DeliverActivity target = this.target;
    // The check must come before the reference is cleared on the next line, otherwise a second
    // call could not be told apart from the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each bound field drops the activity's view references at teardown, so any later read
    // of these fields yields null.
    target._fecha_envio_wrapper = null;
    target._fecha_entrega_wrapper = null;
    target._bottom_wrapper = null;
    target._payment_wrapper = null;
    target._observacion = null;
    target._delivery = null;
    target._estado = null;
    target._fecha_txt = null;
    target._fecha = null;
    target._fecha_envio = null;
    target._fecha_entrega = null;
    target._total_pagar_txt = null;
    target._total_pagar = null;
    target._nota = null;
    target._payment = null;
    target._delivered_btn = null;
  }
}
