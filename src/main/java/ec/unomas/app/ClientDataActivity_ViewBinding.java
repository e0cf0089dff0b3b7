/*
 * Assigns the activity's view fields by looking up each id in a source view and casting it to its
 * field type, and clears them all in unbind. The one-argument constructor searches the window's
 * decor view, and unbind may run only once.
 */
package ec.unomas.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ClientDataActivity_ViewBinding implements Unbinder {

  private ClientDataActivity target;

  public ClientDataActivity_ViewBinding(ClientDataActivity target) {
    // The decor view contains the whole window, so every id set through setContentView is within
    // reach.
    this(target, target.getWindow().getDecorView());
  }

  public ClientDataActivity_ViewBinding(ClientDataActivity target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, when the id is missing or has another view type.
    target._country_btn = Utils.findRequiredViewAsType(source, R.id.country_btn, "field '_country_btn'", Button.class);
    target._province_btn = Utils.findRequiredViewAsType(source, R.id.province_btn, "field '_province_btn'", Button.class);
    target._city_btn = Utils.findRequiredViewAsType(source, R.id.city_btn, "field '_city_btn'", Button.class);
    target._tipo_identificacion_btn = Utils.findRequiredViewAsType(source, R.id.tipo_identificacion, "field '_tipo_identificacion_btn'", Button.class);
    target._identificationText = Utils.findRequiredViewAsType(source, R.id.identification, "field '_identificationText'", EditText.class);
    target._razonSocialText = Utils.findRequiredViewAsType(source, R.id.razon_social, "field '_razonSocialText'", EditText.class);
    target._addressText = Utils.findRequiredViewAsType(source, R.id.address, "field '_addressText'", EditText.class);
    target._emailText = Utils.findRequiredViewAsType(source, R.id.email, "field '_emailText'", EditText.class);
    target._phoneText = Utils.findRequiredViewAsType(source, R.id.phone, "field '_phoneText'", EditText.class);
    target._save_btn = Utils.findRequiredViewAsType(source, R.id.save_btn, "field '_save_btn'", Button.class);
  }

  @Override
  public void unbind() {
    ClientDataActivity target = this.target;
    // A second call throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._country_btn = null;
    target._province_btn = null;
    target._city_btn = null;
    target._tipo_identificacion_btn = null;
    target._identificationText = null;
    target._razonSocialText = null;
    target._addressText = null;
    target._emailText = null;
    target._phoneText = null;
    target._save_btn = null;
  }
}
