/*
 * Connects TaximetroActivity's seven fare EditTexts and its update button to the views in its
 * layout, and clears them again on unbind. The constructor looks each id up under a root view, the
 * window's decor view by default. It throws if a view is missing or has another type, and the
 * error message names the field. No listeners are set here, because TaximetroActivity wires the
 * button itself after binding. unbind nulls every field and may run only once.
 */
package ec.unomas.app.biz.taxistas;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class TaximetroActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a second unbind then throws IllegalStateException.
   */
  private TaximetroActivity target;

  @UiThread
  public TaximetroActivity_ViewBinding(TaximetroActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TaximetroActivity_ViewBinding(TaximetroActivity target, View source) {
    this.target = target;

    // Each lookup is independent, but the first missing view throws and leaves the later fields
    // unassigned.
    target._minimo_dia = Utils.findRequiredViewAsType(source, R.id.minimo_dia, "field '_minimo_dia'", EditText.class);
    target._minimo_noche = Utils.findRequiredViewAsType(source, R.id.minimo_noche, "field '_minimo_noche'", EditText.class);
    target._inicial_dia = Utils.findRequiredViewAsType(source, R.id.inicial_dia, "field '_inicial_dia'", EditText.class);
    target._inicial_noche = Utils.findRequiredViewAsType(source, R.id.inicial_noche, "field '_inicial_noche'", EditText.class);
    target._distancia_dia = Utils.findRequiredViewAsType(source, R.id.distancia_dia, "field '_distancia_dia'", EditText.class);
    target._distancia_noche = Utils.findRequiredViewAsType(source, R.id.distancia_noche, "field '_distancia_noche'", EditText.class);
    target._tiempo = Utils.findRequiredViewAsType(source, R.id.tiempo, "field '_tiempo'", EditText.class);
    target._update_btn = Utils.findRequiredViewAsType(source, R.id.update_btn, "field '_update_btn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TaximetroActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // After this, every bound field in the activity is null, so only code that runs before unbind
    // can use them.
    this.target = null;

    target._minimo_dia = null;
    target._minimo_noche = null;
    target._inicial_dia = null;
    target._inicial_noche = null;
    target._distancia_dia = null;
    target._distancia_noche = null;
    target._tiempo = null;
    target._update_btn = null;
  }
}
