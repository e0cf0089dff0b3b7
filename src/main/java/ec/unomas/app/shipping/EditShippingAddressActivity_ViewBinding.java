/*
 * Fills each view field of EditShippingAddressActivity by looking up its id under a source view,
 * then clears the fields again in unbind. Each lookup needs the view to exist with the expected
 * type. unbind can run only once, because it drops its target reference before clearing.
 */
package ec.unomas.app.shipping;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class EditShippingAddressActivity_ViewBinding implements Unbinder {
  private EditShippingAddressActivity target;

  public EditShippingAddressActivity_ViewBinding(EditShippingAddressActivity target) {
    // With no source view given, the window's decor view is the root searched for every id.
    this(target, target.getWindow().getDecorView());
  }

  public EditShippingAddressActivity_ViewBinding(EditShippingAddressActivity target,
      View source) {
    this.target = target;

    // The description string names the field in the error raised when the id is missing or the
    // view has another type.
    target._country_btn = Utils.findRequiredViewAsType(source, R.id.country_btn, "field '_country_btn'", Button.class);
    target._province_btn = Utils.findRequiredViewAsType(source, R.id.province_btn, "field '_province_btn'", Button.class);
    target._city_btn = Utils.findRequiredViewAsType(source, R.id.city_btn, "field '_city_btn'", Button.class);
    target._addressText = Utils.findRequiredViewAsType(source, R.id.address, "field '_addressText'", EditText.class);
    target._address2Text = Utils.findRequiredViewAsType(source, R.id.address2, "field '_address2Text'", EditText.class);
    target._referencia = Utils.findRequiredViewAsType(source, R.id.referencia, "field '_referencia'", EditText.class);
    target._postalCodeText = Utils.findRequiredViewAsType(source, R.id.postal_code, "field '_postalCodeText'", EditText.class);
    target._location_btn = Utils.findRequiredViewAsType(source, R.id.location_btn, "field '_location_btn'", Button.class);
    target._update_btn = Utils.findRequiredViewAsType(source, R.id.update_btn, "field '_update_btn'", Button.class);
  }

  @Override
  public void unbind() {
    EditShippingAddressActivity target = this.target;
    // A second call finds target already null and throws, so bindings are cleared only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._country_btn = null;
    target._province_btn = null;
    target._city_btn = null;
    target._addressText = null;
    target._address2Text = null;
    target._referencia = null;
    target._postalCodeText = null;
    target._location_btn = null;
    target._update_btn = null;
  }
}
