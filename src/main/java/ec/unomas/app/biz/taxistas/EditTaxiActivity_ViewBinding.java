/*
 * Binds the views of an EditTaxiActivity layout into the activity's fields and makes a click on
 * the logo call showAddFotoDialog. unbind undoes both. The constructor looks up each id under a
 * root view and fails at once if a view is missing or has the wrong type. unbind clears the fields
 * and the logo's listener so the activity no longer holds the views. unbind may run only once per
 * binding, and a second call throws.
 */
package ec.unomas.app.biz.taxistas;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class EditTaxiActivity_ViewBinding implements Unbinder {
  /**
   * The bound activity; unbind sets it to null, and that null also marks the binding as already
   * cleared.
   */
  private EditTaxiActivity target;

  /**
   * Kept only so unbind can detach the click listener it set on the logo view.
   */
  private View view7f0904cd;

  @UiThread
  public EditTaxiActivity_ViewBinding(EditTaxiActivity target) {
    // Uses the window's decor view as the search root, so every id is looked up across the whole
    // activity window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EditTaxiActivity_ViewBinding(final EditTaxiActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent or the view is not a TextView; the quoted
    // text names the field in that error.
    target._account_txt = Utils.findRequiredViewAsType(source, R.id.account, "field '_account_txt'", TextView.class);
    target._country_btn = Utils.findRequiredViewAsType(source, R.id.country_btn, "field '_country_btn'", Button.class);
    target._province_btn = Utils.findRequiredViewAsType(source, R.id.province_btn, "field '_province_btn'", Button.class);
    target._city_btn = Utils.findRequiredViewAsType(source, R.id.city_btn, "field '_city_btn'", Button.class);
    target._cooperativa_btn = Utils.findRequiredViewAsType(source, R.id.cooperativa_btn, "field '_cooperativa_btn'", Button.class);
    target._placa = Utils.findRequiredViewAsType(source, R.id.placa, "field '_placa'", EditText.class);
    target._unidad = Utils.findRequiredViewAsType(source, R.id.unidad, "field '_unidad'", EditText.class);
    target._vehicle_marca = Utils.findRequiredViewAsType(source, R.id.vehicle_marca, "field '_vehicle_marca'", EditText.class);
    target._tracker_btn = Utils.findRequiredViewAsType(source, R.id.tracker_btn, "field '_tracker_btn'", Button.class);
    target._emailText = Utils.findRequiredViewAsType(source, R.id.email, "field '_emailText'", EditText.class);
    target._phoneText = Utils.findRequiredViewAsType(source, R.id.phone, "field '_phoneText'", EditText.class);
    target._update_btn = Utils.findRequiredViewAsType(source, R.id.update_btn, "field '_update_btn'", Button.class);
    // The logo gets only a click handler, not a field, so it is fetched as a plain View.
    view = Utils.findRequiredView(source, R.id.logo, "method 'showAddFotoDialog'");
    view7f0904cd = view;
    // DebouncingOnClickListener ignores further clicks until the main thread has run again after
    // one is handled, so a quick double tap opens the dialog once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.showAddFotoDialog();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EditTaxiActivity target = this.target;
    // Guards against a second unbind, after which target would already be null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._account_txt = null;
    target._country_btn = null;
    target._province_btn = null;
    target._city_btn = null;
    target._cooperativa_btn = null;
    target._placa = null;
    target._unidad = null;
    target._vehicle_marca = null;
    target._tracker_btn = null;
    target._emailText = null;
    target._phoneText = null;
    target._update_btn = null;

    // Removing the listener drops the anonymous listener's reference to target, so the view no
    // longer keeps the activity reachable.
    view7f0904cd.setOnClickListener(null);
    view7f0904cd = null;
  }
}
