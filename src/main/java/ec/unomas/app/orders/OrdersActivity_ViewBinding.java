/*
 * Binds twenty-three views of an OrdersActivity layout to fields of that activity, then releases
 * them in unbind. The constructor performs each lookup in turn and throws on the first id that is
 * missing or whose view has the wrong class. The one-argument form searches the activity's own
 * window, while the two-argument form accepts any root view holding the same ids. The binder owns
 * its target reference until unbind, which clears it first and then nulls each field. Any call
 * after that throws.
 */
package ec.unomas.app.orders;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ec.unomas.app.R;

public class OrdersActivity_ViewBinding implements Unbinder {
  /**
   * Cleared at unbind, after which this instance cannot bind or unbind again.
   */
  private OrdersActivity target;

  public OrdersActivity_ViewBinding(OrdersActivity target) {
    // The decor view covers the whole window, so ids are found anywhere in the activity's content
    // hierarchy once setContentView has run.
    this(target, target.getWindow().getDecorView());
  }

  public OrdersActivity_ViewBinding(OrdersActivity target, View source) {
    this.target = target;

    // Every lookup throws IllegalStateException with the quoted description if the id is absent or
    // the cast fails. Because lookups run in sequence, a failure leaves earlier fields set and
    // later ones unset.
    target._fecha_envio_wrapper = Utils.findRequiredViewAsType(source, R.id.fecha_envio_wrapper, "field '_fecha_envio_wrapper'", RelativeLayout.class);
    target._fecha_entrega_wrapper = Utils.findRequiredViewAsType(source, R.id.fecha_entrega_wrapper, "field '_fecha_entrega_wrapper'", RelativeLayout.class);
    target._bottom_wrapper = Utils.findRequiredViewAsType(source, R.id.bottom_wrapper, "field '_bottom_wrapper'", RelativeLayout.class);
    target._payment_wrapper = Utils.findRequiredViewAsType(source, R.id.payment_wrapper, "field '_payment_wrapper'", RelativeLayout.class);
    target._observacion = Utils.findRequiredViewAsType(source, R.id.observacion, "field '_observacion'", TextView.class);
    target._nota = Utils.findRequiredViewAsType(source, R.id.nota, "field '_nota'", TextView.class);
    target._delivery = Utils.findRequiredViewAsType(source, R.id.delivery, "field '_delivery'", TextView.class);
    target._estado = Utils.findRequiredViewAsType(source, R.id.estado, "field '_estado'", TextView.class);
    target._fecha_txt = Utils.findRequiredViewAsType(source, R.id.fecha_txt, "field '_fecha_txt'", TextView.class);
    target._fecha = Utils.findRequiredViewAsType(source, R.id.fecha, "field '_fecha'", TextView.class);
    target._fecha_envio = Utils.findRequiredViewAsType(source, R.id.fecha_envio, "field '_fecha_envio'", TextView.class);
    target._fecha_entrega = Utils.findRequiredViewAsType(source, R.id.fecha_entrega, "field '_fecha_entrega'", TextView.class);
    target._total_pagar_txt = Utils.findRequiredViewAsType(source, R.id.total_pagar_txt, "field '_total_pagar_txt'", TextView.class);
    target._total_puntos = Utils.findRequiredViewAsType(source, R.id.total_puntos, "field '_total_puntos'", TextView.class);
    // Unlike the text views around it, this id is cast to RelativeLayout, so the layout must
    // declare a RelativeLayout or subclass here.
    target._descuento_wrapper = Utils.findRequiredViewAsType(source, R.id.descuento_wrapper, "field '_descuento_wrapper'", RelativeLayout.class);
    target._total_descuento = Utils.findRequiredViewAsType(source, R.id.total_descuento, "field '_total_descuento'", TextView.class);
    target._total_pagar = Utils.findRequiredViewAsType(source, R.id.total_pagar, "field '_total_pagar'", TextView.class);
    target._payment = Utils.findRequiredViewAsType(source, R.id.payment, "field '_payment'", TextView.class);
    target._qr_btn = Utils.findRequiredViewAsType(source, R.id.qr_btn, "field '_qr_btn'", FloatingActionButton.class);
    // The two Buttons are fetched only as views. This binder attaches no click handling to them.
    target._payment_btn = Utils.findRequiredViewAsType(source, R.id.payment_btn, "field '_payment_btn'", Button.class);
    target._upload_voucher_btn = Utils.findRequiredViewAsType(source, R.id.upload_voucher_btn, "field '_upload_voucher_btn'", Button.class);
    target._courier_data = Utils.findRequiredViewAsType(source, R.id.courier_data, "field '_courier_data'", TextView.class);
    target._anular = Utils.findRequiredViewAsType(source, R.id.anular, "field '_anular'", TextView.class);
  }

  @Override
  public void unbind() {
    OrdersActivity target = this.target;
    // Fails fast on a second unbind instead of silently nulling fields of an activity it no longer
    // holds.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each field set in the constructor is nulled here, so the activity holds no view references
    // once unbinding finishes.
    target._fecha_envio_wrapper = null;
    target._fecha_entrega_wrapper = null;
    target._bottom_wrapper = null;
    target._payment_wrapper = null;
    target._observacion = null;
    target._nota = null;
    target._delivery = null;
    target._estado = null;
    target._fecha_txt = null;
    target._fecha = null;
    target._fecha_envio = null;
    target._fecha_entrega = null;
    target._total_pagar_txt = null;
    target._total_puntos = null;
    target._descuento_wrapper = null;
    target._total_descuento = null;
    target._total_pagar = null;
    target._payment = null;
    target._qr_btn = null;
    target._payment_btn = null;
    target._upload_voucher_btn = null;
    target._courier_data = null;
    // This is the last field cleared. A field added to the constructor must also be nulled in this
    // list or its view stays referenced after unbind.
    target._anular = null;
  }
}
