/*
 * Binds EditItemActivity to its layout with Butter Knife. The constructor assigns fifteen views
 * found by id to the activity's fields, and connects the tax button and the add-image view to
 * showTaxDialog and showAddFotoDialog. unbind clears those fields and detaches both listeners. The
 * layout must already be set when binding runs, and unbind may be called once per binding.
 */
package ec.unomas.app.biz.items;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class EditItemActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound; unbind nulls this, so a later unbind can tell the bindings are gone.
   */
  private EditItemActivity target;

  /**
   * Kept so unbind can detach the tax listener.
   */
  private View view2131296622;

  /**
   * Kept so unbind can detach the add-image listener.
   */
  private View view2131296330;

  public EditItemActivity_ViewBinding(EditItemActivity target) {
    // Looks up views under the decor view, so this must run after setContentView or the required
    // lookups throw.
    this(target, target.getWindow().getDecorView());
  }

  public EditItemActivity_ViewBinding(final EditItemActivity target, View source) {
    this.target = target;

    View view;
    // A missing id or a view of the wrong type makes each lookup throw, with the quoted text
    // naming the field.
    target._product_type_btn = Utils.findRequiredViewAsType(source, R.id.product_type_btn, "field '_product_type_btn'", Button.class);
    target._category_btn = Utils.findRequiredViewAsType(source, R.id.category_btn, "field '_category_btn'", Button.class);
    target._unidad_btn = Utils.findRequiredViewAsType(source, R.id.unidad_btn, "field '_unidad_btn'", Button.class);
    target._code_txt = Utils.findRequiredViewAsType(source, R.id.code_txt, "field '_code_txt'", EditText.class);
    target._name = Utils.findRequiredViewAsType(source, R.id.name, "field '_name'", EditText.class);
    target._description = Utils.findRequiredViewAsType(source, R.id.description, "field '_description'", EditText.class);
    target._attachBtn = Utils.findRequiredViewAsType(source, R.id.attach, "field '_attachBtn'", Button.class);
    target._costo = Utils.findRequiredViewAsType(source, R.id.costo, "field '_costo'", EditText.class);
    target._precio_venta = Utils.findRequiredViewAsType(source, R.id.precio_venta, "field '_precio_venta'", EditText.class);
    target._moneda1 = Utils.findRequiredViewAsType(source, R.id.moneda1, "field '_moneda1'", TextView.class);
    target._moneda2 = Utils.findRequiredViewAsType(source, R.id.moneda2, "field '_moneda2'", TextView.class);
    target._puntos = Utils.findRequiredViewAsType(source, R.id.puntos, "field '_puntos'", EditText.class);
    target._descuento = Utils.findRequiredViewAsType(source, R.id.descuento, "field '_descuento'", EditText.class);
    // One lookup feeds both the _tax field and its click handler; castView checks the Button type
    // separately.
    view = Utils.findRequiredView(source, R.id.tax, "field '_tax' and method 'showTaxDialog'");
    target._tax = Utils.castView(view, R.id.tax, "field '_tax'", Button.class);
    view2131296622 = view;
    // Repeat clicks arriving before the main thread re-enables the listener are ignored, so one
    // quick double tap opens a single tax dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showTaxDialog();
      }
    });
    target._update_btn = Utils.findRequiredViewAsType(source, R.id.update_btn, "field '_update_btn'", Button.class);
    // The add-image view is wired only for clicks and is not stored on the activity.
    view = Utils.findRequiredView(source, R.id.addImage, "method 'showAddFotoDialog'");
    view2131296330 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAddFotoDialog();
      }
    });
  }

  @Override
  public void unbind() {
    EditItemActivity target = this.target;
    // Throws when this binding was already unbound.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._product_type_btn = null;
    target._category_btn = null;
    target._unidad_btn = null;
    target._code_txt = null;
    target._name = null;
    target._description = null;
    target._attachBtn = null;
    target._costo = null;
    target._precio_venta = null;
    target._moneda1 = null;
    target._moneda2 = null;
    target._puntos = null;
    target._descuento = null;
    target._tax = null;
    target._update_btn = null;

    // The listeners hold a reference to the activity, so they are removed before the view
    // references are dropped.
    view2131296622.setOnClickListener(null);
    view2131296622 = null;
    view2131296330.setOnClickListener(null);
    view2131296330 = null;
  }
}
