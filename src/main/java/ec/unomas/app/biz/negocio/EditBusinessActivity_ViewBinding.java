/*
 * Connects EditBusinessActivity's view fields to the views in its layout and wires the logo click,
 * following ButterKnife's Unbinder contract. The constructor looks up each required view by id and
 * assigns it to the matching activity field. unbind then clears those fields and the click
 * listener, and may run only once per binding.
 */
package ec.unomas.app.biz.negocio;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

import ec.unomas.app.R;

public class EditBusinessActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind call is detected.
   */
  private EditBusinessActivity target;

  /**
   * Keeps the logo view so unbind can detach its click listener.
   */
  private View view7f0904cd;

  public EditBusinessActivity_ViewBinding(EditBusinessActivity target) {
    // Searches the whole window's decor view, so it has to run after the activity's content view
    // is set or every lookup fails.
    this(target, target.getWindow().getDecorView());
  }

  public EditBusinessActivity_ViewBinding(final EditBusinessActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws IllegalStateException when the id is missing or the view has
    // another type, and the quoted text names the field in that message. Every field here is
    // required, so any layout used with this activity must contain all of these ids, including the
    // org and matrix ones.
    target._account_txt = Utils.findRequiredViewAsType(source, R.id.account, "field '_account_txt'", TextView.class);
    target._country_btn = Utils.findRequiredViewAsType(source, R.id.country_btn, "field '_country_btn'", Button.class);
    target._province_btn = Utils.findRequiredViewAsType(source, R.id.province_btn, "field '_province_btn'", Button.class);
    target._city_btn = Utils.findRequiredViewAsType(source, R.id.city_btn, "field '_city_btn'", Button.class);
    target._business_type_btn = Utils.findRequiredViewAsType(source, R.id.business_type, "field '_business_type_btn'", Button.class);
    target._businessNameText = Utils.findRequiredViewAsType(source, R.id.business_name, "field '_businessNameText'", EditText.class);
    target._orgNameText = Utils.findRequiredViewAsType(source, R.id.org_name, "field '_orgNameText'", EditText.class);
    target._matrix_wrapper = Utils.findRequiredViewAsType(source, R.id.matrix_wrapper, "field '_matrix_wrapper'", LinearLayout.class);
    target._matrix_btn = Utils.findRequiredViewAsType(source, R.id.matrix_btn, "field '_matrix_btn'", Button.class);
    target._ruc_wrapper = Utils.findRequiredViewAsType(source, R.id.ruc_wrapper, "field '_ruc_wrapper'", TextInputLayout.class);
    target._rucText = Utils.findRequiredViewAsType(source, R.id.ruc, "field '_rucText'", EditText.class);
    target._orgCodeText = Utils.findRequiredViewAsType(source, R.id.org_code, "field '_orgCodeText'", EditText.class);
    target._clasificacionText = Utils.findRequiredViewAsType(source, R.id.clasificacion, "field '_clasificacionText'", EditText.class);
    target._biz_info = Utils.findRequiredViewAsType(source, R.id.biz_info, "field '_biz_info'", LinearLayout.class);
    target._org_info = Utils.findRequiredViewAsType(source, R.id.org_info, "field '_org_info'", LinearLayout.class);
    target._orgAddressText = Utils.findRequiredViewAsType(source, R.id.org_address, "field '_orgAddressText'", EditText.class);
    target._activity_wrapper = Utils.findRequiredViewAsType(source, R.id.activity_wrapper, "field '_activity_wrapper'", TextInputLayout.class);
    target._activityText = Utils.findRequiredViewAsType(source, R.id.activity, "field '_activityText'", EditText.class);
    target._descriptionText = Utils.findRequiredViewAsType(source, R.id.description, "field '_descriptionText'", EditText.class);
    target._addressText = Utils.findRequiredViewAsType(source, R.id.address, "field '_addressText'", EditText.class);
    target._emailText = Utils.findRequiredViewAsType(source, R.id.email, "field '_emailText'", EditText.class);
    target._phoneText = Utils.findRequiredViewAsType(source, R.id.phone, "field '_phoneText'", EditText.class);
    target._website = Utils.findRequiredViewAsType(source, R.id.website, "field '_website'", EditText.class);
    target._facebookText = Utils.findRequiredViewAsType(source, R.id.facebook, "field '_facebookText'", EditText.class);
    target._twitterText = Utils.findRequiredViewAsType(source, R.id.twitter, "field '_twitterText'", EditText.class);
    target._youtubeText = Utils.findRequiredViewAsType(source, R.id.youtube, "field '_youtubeText'", EditText.class);
    target._instagramText = Utils.findRequiredViewAsType(source, R.id.instagram, "field '_instagramText'", EditText.class);
    target._whatsappText = Utils.findRequiredViewAsType(source, R.id.whatsapp, "field '_whatsappText'", EditText.class);
    target._extra_txt = Utils.findRequiredViewAsType(source, R.id.extra_txt, "field '_extra_txt'", TextView.class);
    target._hasBranchesText = Utils.findRequiredViewAsType(source, R.id.has_branches, "field '_hasBranchesText'", CheckBox.class);
    target._homeDeliveryText = Utils.findRequiredViewAsType(source, R.id.home_delivery, "field '_homeDeliveryText'", CheckBox.class);
    target._delivery_service_type_wrapper = Utils.findRequiredViewAsType(source, R.id.delivery_service_type_wrapper, "field '_delivery_service_type_wrapper'", LinearLayout.class);
    target._third_party_service_wrapper = Utils.findRequiredViewAsType(source, R.id.third_party_service_wrapper, "field '_third_party_service_wrapper'", LinearLayout.class);
    target._costos_wrapper = Utils.findRequiredViewAsType(source, R.id.costos_wrapper, "field '_costos_wrapper'", LinearLayout.class);
    target._delivery_service_type_btn = Utils.findRequiredViewAsType(source, R.id.delivery_service_type_btn, "field '_delivery_service_type_btn'", Button.class);
    target._third_party_service_company_btn = Utils.findRequiredViewAsType(source, R.id.third_party_service_company_btn, "field '_third_party_service_company_btn'", Button.class);
    target._costoLocalText = Utils.findRequiredViewAsType(source, R.id.costo_local, "field '_costoLocalText'", EditText.class);
    target._costoInterprovincialText = Utils.findRequiredViewAsType(source, R.id.costo_interprovincial, "field '_costoInterprovincialText'", EditText.class);
    target._currency_btn = Utils.findRequiredViewAsType(source, R.id.currency_btn, "field '_currency_btn'", Button.class);
    target._update_btn = Utils.findRequiredViewAsType(source, R.id.update_btn, "field '_update_btn'", Button.class);
    // Only presence is checked here, because the view just needs to accept a click listener.
    view = Utils.findRequiredView(source, R.id.logo, "method 'showAddFotoDialog'");
    view7f0904cd = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so a double tap
    // calls showAddFotoDialog once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.showAddFotoDialog();
      }
    });
  }

  @Override
  public void unbind() {
    EditBusinessActivity target = this.target;
    // A second unbind on the same binding throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields lets the views be collected even if the activity object outlives its
    // layout.
    target._account_txt = null;
    target._country_btn = null;
    target._province_btn = null;
    target._city_btn = null;
    target._business_type_btn = null;
    target._businessNameText = null;
    target._orgNameText = null;
    target._matrix_wrapper = null;
    target._matrix_btn = null;
    target._ruc_wrapper = null;
    target._rucText = null;
    target._orgCodeText = null;
    target._clasificacionText = null;
    target._biz_info = null;
    target._org_info = null;
    target._orgAddressText = null;
    target._activity_wrapper = null;
    target._activityText = null;
    target._descriptionText = null;
    target._addressText = null;
    target._emailText = null;
    target._phoneText = null;
    target._website = null;
    target._facebookText = null;
    target._twitterText = null;
    target._youtubeText = null;
    target._instagramText = null;
    target._whatsappText = null;
    target._extra_txt = null;
    target._hasBranchesText = null;
    target._homeDeliveryText = null;
    target._delivery_service_type_wrapper = null;
    target._third_party_service_wrapper = null;
    target._costos_wrapper = null;
    target._delivery_service_type_btn = null;
    target._third_party_service_company_btn = null;
    target._costoLocalText = null;
    target._costoInterprovincialText = null;
    target._currency_btn = null;
    target._update_btn = null;

    // The anonymous listener holds target; removing it breaks the link from the logo view back to
    // the activity.
    view7f0904cd.setOnClickListener(null);
    view7f0904cd = null;
  }
}
