/*
 * Binds seventeen views of a DeliveryActivity layout to fields on that activity and clears them
 * again in unbind. Besides text views and RelativeLayout containers, the set includes a Material
 * FloatingActionButton and a Button. Lookups happen eagerly in the constructor, so a layout
 * missing any listed id makes construction fail. The binder keeps its target only until unbind,
 * and a second unbind throws rather than nulling fields on an activity it no longer tracks.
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

public class DeliveryActivity_ViewBinding implements Unbinder {
  /**
   * Non-null exactly while the bindings are live; unbind reads it and then clears it.
   */
  private DeliveryActivity target;

  public DeliveryActivity_ViewBinding(DeliveryActivity target) {
    // Delegates with the decor view as root, so setContentView must already have run or no id will
    // resolve.
    this(target, target.getWindow().getDecorView());
  }

  public DeliveryActivity_ViewBinding(DeliveryActivity target, View source) {
    this.target = target;

    // A failed lookup throws IllegalStateException whose message carries the quoted field
    // description. Any fields assigned above it keep their views.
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
    target._total_pagar = Utils.findRequiredViewAsType(source, R.id.total_pagar, "field '_total_pagar'", TextView.class);
    target._payment = Utils.findRequiredViewAsType(source, R.id.payment, "field '_payment'", TextView.class);
    // Matched by class against the Material Components FloatingActionButton, so the view under
    // this id must be that type or a subclass.
    target._qr_btn = Utils.findRequiredViewAsType(source, R.id.qr_btn, "field '_qr_btn'", FloatingActionButton.class);
    target._tracking_order_btn = Utils.findRequiredViewAsType(source, R.id.tracking_order_btn, "field '_tracking_order_btn'", Button.class);
  }

  @Override
  public void unbind() {
    DeliveryActivity target = this.target;
    // Rejects repeat calls. Clearing this.target right after the check makes any later call hit
    // this branch.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears every field set in the constructor so the activity keeps no references into its view
    // tree after teardown.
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
    target._total_pagar = null;
    target._payment = null;
    target._qr_btn = null;
    target._tracking_order_btn = null;
  }
}
