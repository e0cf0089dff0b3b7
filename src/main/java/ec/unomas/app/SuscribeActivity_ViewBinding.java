/*
 * Connects the form views in SuscribeActivity's layout to the activity's fields, and later clears
 * them. A constructor looks up each view by resource id under a root view and casts it to the
 * field's type. unbind drops the reference to the activity and then nulls every field, so the
 * activity no longer holds the views. Binding has to come after the layout is set, because the
 * one-argument constructor searches the window's decor view. unbind can run only once per binding.
 */
package ec.unomas.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

public class SuscribeActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind; null here marks the bindings as already cleared.
   */
  private SuscribeActivity target;

  /**
   * Uses the window's decor view as the root, so setContentView must already have run or the
   * lookups below fail.
   */
  public SuscribeActivity_ViewBinding(SuscribeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * The source can be any view containing these ids, for example a root inflated separately from
   * the activity's window.
   */
  public SuscribeActivity_ViewBinding(SuscribeActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws IllegalStateException when the id is missing under source or
    // the view is not of the given class, and the quoted text names the field in that message.
    // Every id must therefore exist in the layout, including those in sections the screen hides.
    target._country_btn = Utils.findRequiredViewAsType(source, R.id.country_btn, "field '_country_btn'", Button.class);
    target._province_btn = Utils.findRequiredViewAsType(source, R.id.province_btn, "field '_province_btn'", Button.class);
    target._city_btn = Utils.findRequiredViewAsType(source, R.id.city_btn, "field '_city_btn'", Button.class);
    // The field and id names differ here (_business_type_btn, business_type), so renaming the id
    // in the layout means changing this line too.
    target._business_type_btn = Utils.findRequiredViewAsType(source, R.id.business_type, "field '_business_type_btn'", Button.class);
    target._businessNameText = Utils.findRequiredViewAsType(source, R.id.business_name, "field '_businessNameText'", EditText.class);
    target._orgNameText = Utils.findRequiredViewAsType(source, R.id.org_name, "field '_orgNameText'", EditText.class);
    target._matrix_wrapper = Utils.findRequiredViewAsType(source, R.id.matrix_wrapper, "field '_matrix_wrapper'", LinearLayout.class);
    target._cooperativa_wrapper = Utils.findRequiredViewAsType(source, R.id.cooperativa_wrapper, "field '_cooperativa_wrapper'", LinearLayout.class);
    target._matrix_btn = Utils.findRequiredViewAsType(source, R.id.matrix_btn, "field '_matrix_btn'", Button.class);
    target._cooperativa_btn = Utils.findRequiredViewAsType(source, R.id.cooperativa_btn, "field '_cooperativa_btn'", Button.class);
    target._ruc_wrapper = Utils.findRequiredViewAsType(source, R.id.ruc_wrapper, "field '_ruc_wrapper'", TextInputLayout.class);
    target._rucText = Utils.findRequiredViewAsType(source, R.id.ruc, "field '_rucText'", EditText.class);
    target._orgCodeText = Utils.findRequiredViewAsType(source, R.id.org_code, "field '_orgCodeText'", EditText.class);
    target._clasificacionText = Utils.findRequiredViewAsType(source, R.id.clasificacion, "field '_clasificacionText'", EditText.class);
    target._placaText = Utils.findRequiredViewAsType(source, R.id.placa, "field '_placaText'", EditText.class);
    target._licenceText = Utils.findRequiredViewAsType(source, R.id.licence, "field '_licenceText'", EditText.class);
    // _marcaText is bound to vehicle_marca, not to an id named after the field.
    target._marcaText = Utils.findRequiredViewAsType(source, R.id.vehicle_marca, "field '_marcaText'", EditText.class);
    target._activity_wrapper = Utils.findRequiredViewAsType(source, R.id.activity_wrapper, "field '_activity_wrapper'", TextInputLayout.class);
    target._activityText = Utils.findRequiredViewAsType(source, R.id.activity, "field '_activityText'", EditText.class);
    target._accountText = Utils.findRequiredViewAsType(source, R.id.account, "field '_accountText'", EditText.class);
    target._orgAccountText = Utils.findRequiredViewAsType(source, R.id.org_account, "field '_orgAccountText'", EditText.class);
    target._delivery_wrapper = Utils.findRequiredViewAsType(source, R.id.delivery_wrapper, "field '_delivery_wrapper'", LinearLayout.class);
    target._biz_info = Utils.findRequiredViewAsType(source, R.id.biz_info, "field '_biz_info'", LinearLayout.class);
    target._org_info = Utils.findRequiredViewAsType(source, R.id.org_info, "field '_org_info'", LinearLayout.class);
    target._taxista_info = Utils.findRequiredViewAsType(source, R.id.taxista_info, "field '_taxista_info'", LinearLayout.class);
    // The wrappers are bound as RelativeLayout, so changing their container type in the layout XML
    // without changing the class here makes binding throw.
    target._id_card_wrapper = Utils.findRequiredViewAsType(source, R.id.id_card_wrapper, "field '_id_card_wrapper'", RelativeLayout.class);
    target._licence_wrapper = Utils.findRequiredViewAsType(source, R.id.licence_wrapper, "field '_licence_wrapper'", RelativeLayout.class);
    target._id_card_picture = Utils.findRequiredViewAsType(source, R.id.id_card_picture, "field '_id_card_picture'", ImageView.class);
    target._licence_picture = Utils.findRequiredViewAsType(source, R.id.licence_picture, "field '_licence_picture'", ImageView.class);
    target._id_card_btn = Utils.findRequiredViewAsType(source, R.id.id_card_btn, "field '_id_card_btn'", Button.class);
    target._licence_btn = Utils.findRequiredViewAsType(source, R.id.licence_btn, "field '_licence_btn'", Button.class);
    target._addressText = Utils.findRequiredViewAsType(source, R.id.address, "field '_addressText'", EditText.class);
    target._orgAddressText = Utils.findRequiredViewAsType(source, R.id.org_address, "field '_orgAddressText'", EditText.class);
    target._emailText = Utils.findRequiredViewAsType(source, R.id.email, "field '_emailText'", EditText.class);
    target._phoneText = Utils.findRequiredViewAsType(source, R.id.phone, "field '_phoneText'", EditText.class);
    // _locateBtn maps to the id locate.
    target._locateBtn = Utils.findRequiredViewAsType(source, R.id.locate, "field '_locateBtn'", Button.class);
    target._tarifa_wrapper = Utils.findRequiredViewAsType(source, R.id.tarifa_wrapper, "field '_tarifa_wrapper'", RelativeLayout.class);
    target._tarifa = Utils.findRequiredViewAsType(source, R.id.tarifa, "field '_tarifa'", TextView.class);
    target._currency_btn = Utils.findRequiredViewAsType(source, R.id.currency_btn, "field '_currency_btn'", Button.class);
    target._subscription_contract = Utils.findRequiredViewAsType(source, R.id.subscription_contract, "field '_subscription_contract'", TextView.class);
    target._suscribe_btn = Utils.findRequiredViewAsType(source, R.id.suscribe_btn, "field '_suscribe_btn'", Button.class);
  }

  /**
   * Takes a local copy of the target because the field is cleared before the view fields are
   * nulled.
   */
  @Override
  public void unbind() {
    SuscribeActivity target = this.target;
    // A second unbind on the same binding throws rather than doing nothing.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Cleared first, so the binding no longer keeps the activity reachable.
    this.target = null;

    // After this point the activity's view fields read as null, so code in the activity must not
    // touch them after unbinding.
    target._country_btn = null;
    target._province_btn = null;
    target._city_btn = null;
    target._business_type_btn = null;
    target._businessNameText = null;
    target._orgNameText = null;
    target._matrix_wrapper = null;
    target._cooperativa_wrapper = null;
    target._matrix_btn = null;
    target._cooperativa_btn = null;
    target._ruc_wrapper = null;
    target._rucText = null;
    target._orgCodeText = null;
    target._clasificacionText = null;
    target._placaText = null;
    target._licenceText = null;
    target._marcaText = null;
    target._activity_wrapper = null;
    target._activityText = null;
    target._accountText = null;
    target._orgAccountText = null;
    target._delivery_wrapper = null;
    target._biz_info = null;
    target._org_info = null;
    target._taxista_info = null;
    target._id_card_wrapper = null;
    target._licence_wrapper = null;
    target._id_card_picture = null;
    target._licence_picture = null;
    target._id_card_btn = null;
    target._licence_btn = null;
    target._addressText = null;
    target._orgAddressText = null;
    target._emailText = null;
    target._phoneText = null;
    target._locateBtn = null;
    target._tarifa_wrapper = null;
    target._tarifa = null;
    target._currency_btn = null;
    target._subscription_contract = null;
    target._suscribe_btn = null;
  }
}
