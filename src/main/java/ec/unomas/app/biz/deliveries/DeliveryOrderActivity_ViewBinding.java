/*
 * Connects the delivery order activity's view fields to the views of its layout, and clears them
 * again when asked. The constructors look up each view by id under a root view and assign it to
 * the matching field of the target. unbind nulls those fields and may run only once per binding,
 * because it clears its own target first.
 */
package ec.unomas.app.biz.deliveries;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class DeliveryOrderActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind and null afterwards; that null is what marks the bindings as cleared.
   */
  private DeliveryOrderActivity target;

  /**
   * Uses the window's decor view as the root, so the activity's layout must already be set or the
   * required lookups below fail.
   */
  public DeliveryOrderActivity_ViewBinding(DeliveryOrderActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup is required. A missing view, or one of another type, raises an exception whose
   * message names the field from the description string, so a layout that drops any of these ids
   * fails here at binding time.
   */
  public DeliveryOrderActivity_ViewBinding(DeliveryOrderActivity target, View source) {
    this.target = target;

    target._fecha_envio_wrapper = Utils.findRequiredViewAsType(source, R.id.fecha_envio_wrapper, "field '_fecha_envio_wrapper'", RelativeLayout.class);
    target._fecha_entrega_wrapper = Utils.findRequiredViewAsType(source, R.id.fecha_entrega_wrapper, "field '_fecha_entrega_wrapper'", RelativeLayout.class);
    target._bottom_wrapper = Utils.findRequiredViewAsType(source, R.id.bottom_wrapper, "field '_bottom_wrapper'", RelativeLayout.class);
    target._observacion = Utils.findRequiredViewAsType(source, R.id.observacion, "field '_observacion'", TextView.class);
    target._delivery = Utils.findRequiredViewAsType(source, R.id.delivery, "field '_delivery'", TextView.class);
    target._estado = Utils.findRequiredViewAsType(source, R.id.estado, "field '_estado'", TextView.class);
    target._fecha_txt = Utils.findRequiredViewAsType(source, R.id.fecha_txt, "field '_fecha_txt'", TextView.class);
    target._fecha = Utils.findRequiredViewAsType(source, R.id.fecha, "field '_fecha'", TextView.class);
    target._fecha_envio = Utils.findRequiredViewAsType(source, R.id.fecha_envio, "field '_fecha_envio'", TextView.class);
    target._fecha_entrega = Utils.findRequiredViewAsType(source, R.id.fecha_entrega, "field '_fecha_entrega'", TextView.class);
    target._total_pagar_txt = Utils.findRequiredViewAsType(source, R.id.total_pagar_txt, "field '_total_pagar_txt'", TextView.class);
    target._total_pagar = Utils.findRequiredViewAsType(source, R.id.total_pagar, "field '_total_pagar'", TextView.class);
    target._payment = Utils.findRequiredViewAsType(source, R.id.payment, "field '_payment'", TextView.class);
    target._asignar_btn = Utils.findRequiredViewAsType(source, R.id.asignar_btn, "field '_asignar_btn'", Button.class);
  }

  @Override
  public void unbind() {
    // Reading and clearing the target before touching the fields means a second unbind throws
    // instead of running again.
    DeliveryOrderActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._fecha_envio_wrapper = null;
    target._fecha_entrega_wrapper = null;
    target._bottom_wrapper = null;
    target._observacion = null;
    target._delivery = null;
    target._estado = null;
    target._fecha_txt = null;
    target._fecha = null;
    target._fecha_envio = null;
    target._fecha_entrega = null;
    target._total_pagar_txt = null;
    target._total_pagar = null;
    target._payment = null;
    target._asignar_btn = null;
  }
}
