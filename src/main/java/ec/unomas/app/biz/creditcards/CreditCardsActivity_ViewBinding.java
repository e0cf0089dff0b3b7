/*
 * Binds the fourteen annotated views of CreditCardsActivity to its fields and can clear them
 * again. The one-argument constructor searches the window's decor view, while the two-argument
 * form searches any given root. Each lookup checks the view's type and fails with the field named
 * in the message when the id is absent or the view is of another type. unbind drops the held
 * activity first and then nulls every view field, so a second call throws.
 */
package ec.unomas.app.biz.creditcards;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class CreditCardsActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind; it also serves as the flag that rejects a repeated unbind.
   */
  private CreditCardsActivity target;

  @UiThread
  public CreditCardsActivity_ViewBinding(CreditCardsActivity target) {
    // The decor view contains the content layout, so ids from setContentView are found there; the
    // activity must have called setContentView before this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CreditCardsActivity_ViewBinding(CreditCardsActivity target, View source) {
    this.target = target;

    // The string argument only names the field in the failure message.
    target._paypal_info = Utils.findRequiredViewAsType(source, R.id.paypal_info, "field '_paypal_info'", ImageView.class);
    target._clientAppText = Utils.findRequiredViewAsType(source, R.id.client_app, "field '_clientAppText'", EditText.class);
    target._clientKeyText = Utils.findRequiredViewAsType(source, R.id.client_key, "field '_clientKeyText'", EditText.class);
    target._serverAppText = Utils.findRequiredViewAsType(source, R.id.server_app, "field '_serverAppText'", EditText.class);
    target._serverKeyText = Utils.findRequiredViewAsType(source, R.id.server_key, "field '_serverKeyText'", EditText.class);
    target._client_id = Utils.findRequiredViewAsType(source, R.id.client_id, "field '_client_id'", EditText.class);
    target._secret_id = Utils.findRequiredViewAsType(source, R.id.secret_id, "field '_secret_id'", EditText.class);
    target._form_wrapper = Utils.findRequiredViewAsType(source, R.id.form_wrapper, "field '_form_wrapper'", LinearLayout.class);
    target._paymentez_rb = Utils.findRequiredViewAsType(source, R.id.paymentez_rb, "field '_paymentez_rb'", RadioButton.class);
    target._paypal_rb = Utils.findRequiredViewAsType(source, R.id.paypal_rb, "field '_paypal_rb'", RadioButton.class);
    target._paymentez_form = Utils.findRequiredViewAsType(source, R.id.paymentez_form, "field '_paymentez_form'", LinearLayout.class);
    target._paypal_form = Utils.findRequiredViewAsType(source, R.id.paypal_form, "field '_paypal_form'", LinearLayout.class);
    target._takesCcText = Utils.findRequiredViewAsType(source, R.id.takes_cc, "field '_takesCcText'", CheckBox.class);
    target._update_btn = Utils.findRequiredViewAsType(source, R.id.update_btn, "field '_update_btn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CreditCardsActivity target = this.target;
    // Copying the target into a local first lets the fields still be cleared after this.target is
    // set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing these references leaves the activity holding no views once unbind has run.
    target._paypal_info = null;
    target._clientAppText = null;
    target._clientKeyText = null;
    target._serverAppText = null;
    target._serverKeyText = null;
    target._client_id = null;
    target._secret_id = null;
    target._form_wrapper = null;
    target._paymentez_rb = null;
    target._paypal_rb = null;
    target._paymentez_form = null;
    target._paypal_form = null;
    target._takesCcText = null;
    target._update_btn = null;
  }
}
