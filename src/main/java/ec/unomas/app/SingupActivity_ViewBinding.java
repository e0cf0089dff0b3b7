/*
 * Connects SingupActivity's annotated fields to its layout views and wires a click handler for the
 * profession button, then undoes both in unbind(). The profession view is looked up once, cast to
 * Button for the field, and kept in professionBtnView so unbind() can later remove its listener.
 * Every other lookup requires the view to exist with the given type and fails with the quoted
 * field description otherwise.
 */
package ec.unomas.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SingupActivity_ViewBinding implements Unbinder {
  private SingupActivity target;

  private View professionBtnView;

  public SingupActivity_ViewBinding(SingupActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SingupActivity_ViewBinding(final SingupActivity target, View source) {
    this.target = target;

    target._lang_btn = Utils.findRequiredViewAsType(source, R.id.lang_btn, "field '_lang_btn'", Button.class);
    target._country_btn = Utils.findRequiredViewAsType(source, R.id.country_btn, "field '_country_btn'", Button.class);
    target._province_btn = Utils.findRequiredViewAsType(source, R.id.province_btn, "field '_province_btn'", Button.class);
    target._city_btn = Utils.findRequiredViewAsType(source, R.id.city_btn, "field '_city_btn'", Button.class);
    // One lookup serves both the field and the click binding, so the description names both; the
    // cast below then checks the Button type separately.
    View view = Utils.findRequiredView(source, R.id.profession_btn, "field '_profession_btn' and method 'selectProfession'");
    target._profession_btn = Utils.castView(view, R.id.profession_btn, "field '_profession_btn'", Button.class);
    professionBtnView = view;
    // DebouncingOnClickListener drops taps that come too quickly after an accepted one; each
    // accepted tap calls selectProfession() on the activity, which is why target is final here.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.selectProfession();
      }
    });
    target._firstNameText = Utils.findRequiredViewAsType(source, R.id.first_name, "field '_firstNameText'", EditText.class);
    target._lastNameText = Utils.findRequiredViewAsType(source, R.id.last_name, "field '_lastNameText'", EditText.class);
    target._emailText = Utils.findRequiredViewAsType(source, R.id.email, "field '_emailText'", EditText.class);
    target._usernameText = Utils.findRequiredViewAsType(source, R.id.username, "field '_usernameText'", EditText.class);
    target._passwordText = Utils.findRequiredViewAsType(source, R.id.password, "field '_passwordText'", EditText.class);
    // _show_passt is bound as an ImageView, unlike the surrounding text inputs and buttons.
    target._show_passt = Utils.findRequiredViewAsType(source, R.id.show_pass, "field '_show_passt'", ImageView.class);
    target._generoText = Utils.findRequiredViewAsType(source, R.id.genero_btn, "field '_generoText'", Button.class);
    target._dateOfBirthText = Utils.findRequiredViewAsType(source, R.id.date_of_birth, "field '_dateOfBirthText'", Button.class);
    target._singUpButton = Utils.findRequiredViewAsType(source, R.id.sign_up_button, "field '_singUpButton'", Button.class);
    target._termsOfUseLink = Utils.findRequiredViewAsType(source, R.id.link_terms_of_use, "field '_termsOfUseLink'", TextView.class);
    target._privacyPolicy = Utils.findRequiredViewAsType(source, R.id.link_privacy_policy, "field '_privacyPolicy'", TextView.class);
  }

  @Override
  public void unbind() {
    SingupActivity target = this.target;
    // The target reference is cleared first, so a second unbind() throws rather than running
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._lang_btn = null;
    target._country_btn = null;
    target._province_btn = null;
    target._city_btn = null;
    target._profession_btn = null;
    target._firstNameText = null;
    target._lastNameText = null;
    target._emailText = null;
    target._usernameText = null;
    target._passwordText = null;
    target._show_passt = null;
    target._generoText = null;
    target._dateOfBirthText = null;
    target._singUpButton = null;
    target._termsOfUseLink = null;
    target._privacyPolicy = null;

    // Removing the listener stops the view from holding the activity through it; the saved view
    // reference is then dropped too.
    professionBtnView.setOnClickListener(null);
    professionBtnView = null;
  }
}
