/*
 * Connects FacturarActivity's @BindView fields to the views in its layout and clears them again.
 * The constructor looks up each id under a source view, by default the window's decor view, and
 * assigns it to the matching field. unbind nulls the same fields and the target reference.
 * ButterKnife.bind in the activity's onCreate creates this object.
 */
package ec.unomas.app.network;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class FacturarActivity_ViewBinding implements Unbinder {
  private FacturarActivity target;

  /**
   * Uses the decor view as the search root, so every view in the activity's window can be found.
   */
  public FacturarActivity_ViewBinding(FacturarActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup fails with an exception naming the field, using the description string, when the
   * id is missing or the view has another type. A layout without any of these eleven views
   * therefore fails at bind time.
   */
  public FacturarActivity_ViewBinding(FacturarActivity target, View source) {
    this.target = target;

    target._descripcion = Utils.findRequiredViewAsType(source, R.id.descripcion, "field '_descripcion'", TextView.class);
    target._total = Utils.findRequiredViewAsType(source, R.id.total, "field '_total'", TextView.class);
    target._subtotal = Utils.findRequiredViewAsType(source, R.id.subtotal, "field '_subtotal'", TextView.class);
    target._iva = Utils.findRequiredViewAsType(source, R.id.iva, "field '_iva'", TextView.class);
    target._importe_total = Utils.findRequiredViewAsType(source, R.id.importe_total, "field '_importe_total'", TextView.class);
    target._estado = Utils.findRequiredViewAsType(source, R.id.estado, "field '_estado'", TextView.class);
    target._impuesto_renta = Utils.findRequiredViewAsType(source, R.id.impuesto_renta, "field '_impuesto_renta'", TextView.class);
    target._impuesto_iva = Utils.findRequiredViewAsType(source, R.id.impuesto_iva, "field '_impuesto_iva'", TextView.class);
    target._total_recibir = Utils.findRequiredViewAsType(source, R.id.total_recibir, "field '_total_recibir'", TextView.class);
    target._upload_factura_btn = Utils.findRequiredViewAsType(source, R.id.upload_factura_btn, "field '_upload_factura_btn'", Button.class);
    target._descargar_retencion_btn = Utils.findRequiredViewAsType(source, R.id.descargar_retencion_btn, "field '_descargar_retencion_btn'", Button.class);
  }

  /**
   * Can run only once, because target is cleared before the fields are nulled.
   */
  @Override
  public void unbind() {
    FacturarActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._descripcion = null;
    target._total = null;
    target._subtotal = null;
    target._iva = null;
    target._importe_total = null;
    target._estado = null;
    target._impuesto_renta = null;
    target._impuesto_iva = null;
    target._total_recibir = null;
    target._upload_factura_btn = null;
    target._descargar_retencion_btn = null;
  }
}
