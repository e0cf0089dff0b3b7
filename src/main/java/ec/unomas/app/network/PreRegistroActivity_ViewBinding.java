/*
 * Connects the fields of PreRegistroActivity to the views of its layout through ButterKnife
 * lookups, and wires the sponsor and profession buttons to activity methods with debounced click
 * listeners. The constructor must run after the activity's content view exists, because each
 * lookup is required and fails if its id is missing or holds a view of another type. unbind then
 * clears each field that the constructor assigned and detaches both listeners, and it may be
 * called only once.
 */
package ec.unomas.app.network;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class PreRegistroActivity_ViewBinding implements Unbinder {
  /**
   * Kept so that unbind can clear the activity's fields; null means the bindings have already been
   * cleared.
   */
  private PreRegistroActivity target;

  /**
   * Kept only so unbind can remove the click listener that was set on this view.
   */
  private View view7f090615;

  private View view7f090673;

  /**
   * Uses the window's decor view as the search root, so any view in the activity's window can be
   * found by id.
   */
  public PreRegistroActivity_ViewBinding(PreRegistroActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PreRegistroActivity_ViewBinding(final PreRegistroActivity target, View source) {
    this.target = target;

    View view;
    target._accion_left = Utils.findRequiredViewAsType(source, R.id.accion_left, "field '_accion_left'", RadioButton.class);
    target._accion_right = Utils.findRequiredViewAsType(source, R.id.accion_right, "field '_accion_right'", RadioButton.class);
    target._firstNameText = Utils.findRequiredViewAsType(source, R.id.first_name, "field '_firstNameText'", EditText.class);
    target._lastNameText = Utils.findRequiredViewAsType(source, R.id.last_name, "field '_lastNameText'", EditText.class);
    target._tipo_identificacion_btn = Utils.findRequiredViewAsType(source, R.id.tipo_identificacion, "field '_tipo_identificacion_btn'", Button.class);
    target._identificationText = Utils.findRequiredViewAsType(source, R.id.identification, "field '_identificationText'", EditText.class);
    target._usernameText = Utils.findRequiredViewAsType(source, R.id.username, "field '_usernameText'", EditText.class);
    target._passwordText = Utils.findRequiredViewAsType(source, R.id.password, "field '_passwordText'", EditText.class);
    target._show_passt = Utils.findRequiredViewAsType(source, R.id.show_pass, "field '_show_passt'", ImageView.class);
    target._emailText = Utils.findRequiredViewAsType(source, R.id.email, "field '_emailText'", EditText.class);
    // Looked up as a plain View first, so the same instance can get the click listener and be
    // stored for unbinding; the description names both the field and the method for the error
    // message if the view is absent.
    view = Utils.findRequiredView(source, R.id.patrocinador_btn, "field '_patrocinador_btn' and method 'showPatrocinadorBox'");
    target._patrocinador_btn = Utils.castView(view, R.id.patrocinador_btn, "field '_patrocinador_btn'", Button.class);
    view7f090615 = view;
    // The debouncing listener drops repeat clicks that arrive before the first one has been
    // handled, so a quick double tap calls showPatrocinadorBox once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showPatrocinadorBox();
      }
    });
    target._country_btn = Utils.findRequiredViewAsType(source, R.id.country_btn, "field '_country_btn'", Button.class);
    target._province_btn = Utils.findRequiredViewAsType(source, R.id.province_btn, "field '_province_btn'", Button.class);
    target._city_btn = Utils.findRequiredViewAsType(source, R.id.city_btn, "field '_city_btn'", Button.class);
    target._addressText = Utils.findRequiredViewAsType(source, R.id.address, "field '_addressText'", EditText.class);
    target._phoneText = Utils.findRequiredViewAsType(source, R.id.phone, "field '_phoneText'", EditText.class);
    target._estado_civil_btn = Utils.findRequiredViewAsType(source, R.id.estado_civil_btn, "field '_estado_civil_btn'", Button.class);
    target._generoText = Utils.findRequiredViewAsType(source, R.id.genero_btn, "field '_generoText'", Button.class);
    // Same pattern as the sponsor button: cast for the field, then keep the view and attach a
    // debounced call to selectProfession.
    view = Utils.findRequiredView(source, R.id.profession_btn, "field '_profession_btn' and method 'selectProfession'");
    target._profession_btn = Utils.castView(view, R.id.profession_btn, "field '_profession_btn'", Button.class);
    view7f090673 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectProfession();
      }
    });
    target._dateOfBirthText = Utils.findRequiredViewAsType(source, R.id.date_of_birth, "field '_dateOfBirthText'", Button.class);
    target._registrar_btn = Utils.findRequiredViewAsType(source, R.id.registrar_btn, "field '_registrar_btn'", Button.class);
  }

  @Override
  public void unbind() {
    // The local copy lets the field be nulled first, so a second call finds null and throws
    // instead of touching views again.
    PreRegistroActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._accion_left = null;
    target._accion_right = null;
    target._firstNameText = null;
    target._lastNameText = null;
    target._tipo_identificacion_btn = null;
    target._identificationText = null;
    target._usernameText = null;
    target._passwordText = null;
    target._show_passt = null;
    target._emailText = null;
    target._patrocinador_btn = null;
    target._country_btn = null;
    target._province_btn = null;
    target._city_btn = null;
    target._addressText = null;
    target._phoneText = null;
    target._estado_civil_btn = null;
    target._generoText = null;
    target._profession_btn = null;
    target._dateOfBirthText = null;
    target._registrar_btn = null;

    // Removing the listeners drops their references to the activity, which each anonymous listener
    // holds through target.
    view7f090615.setOnClickListener(null);
    view7f090615 = null;
    view7f090673.setOnClickListener(null);
    view7f090673 = null;
  }
}
