/*
 * Assigns ViewOrderActivity's view fields from views found by id under a source view, and sets
 * them to null again on unbind. The one-argument constructor uses the activity window's decor view
 * as that source. Each lookup passes a field description that names the field when a view cannot
 * be bound.
 */
package ec.unomas.app.biz.orders;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class ViewOrderActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind; a null value marks the bindings as already cleared.
     */
    private ViewOrderActivity target;

    public ViewOrderActivity_ViewBinding(ViewOrderActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    /**
     * Every listed id must resolve under source to a view of the given class;
     * findRequiredViewAsType fails on a missing or mismatched view, naming the field in its
     * message.
     */
    public ViewOrderActivity_ViewBinding(ViewOrderActivity target, View source) {
        this.target = target;

        target._fecha_envio_wrapper = Utils.findRequiredViewAsType(source, R.id.fecha_envio_wrapper, "field '_fecha_envio_wrapper'", RelativeLayout.class);
        target._fecha_entrega_wrapper = Utils.findRequiredViewAsType(source, R.id.fecha_entrega_wrapper, "field '_fecha_entrega_wrapper'", RelativeLayout.class);
        target._bottom_wrapper = Utils.findRequiredViewAsType(source, R.id.bottom_wrapper, "field '_bottom_wrapper'", RelativeLayout.class);
        target._payment_wrapper = Utils.findRequiredViewAsType(source, R.id.payment_wrapper, "field '_payment_wrapper'", RelativeLayout.class);
        target._observacion = Utils.findRequiredViewAsType(source, R.id.observacion, "field '_observacion'", TextView.class);
        target._delivery = Utils.findRequiredViewAsType(source, R.id.delivery, "field '_delivery'", TextView.class);
        target._send_with_employee = Utils.findRequiredViewAsType(source, R.id.send_with_employee, "field '_send_with_employee'", TextView.class);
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
        target._courier_data = Utils.findRequiredViewAsType(source, R.id.courier_data, "field '_courier_data'", TextView.class);
    }

    @Override
    public void unbind() {
        ViewOrderActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target._fecha_envio_wrapper = null;
        target._fecha_entrega_wrapper = null;
        target._bottom_wrapper = null;
        target._payment_wrapper = null;
        target._observacion = null;
        target._delivery = null;
        target._send_with_employee = null;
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
        target._courier_data = null;
    }
}
