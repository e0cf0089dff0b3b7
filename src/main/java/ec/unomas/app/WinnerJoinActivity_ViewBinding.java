/*
 * Looks up the join screen's views, puts them into the activity's fields, and attaches one
 * debounced click handler that sends profession-button taps to the activity. The constructor does
 * all lookups in order, and any missing or mistyped view stops it with an exception. The anonymous
 * listener captures the activity, so professionView is kept alongside the target until unbind.
 * Unbind sets every bound field to null, detaches that listener, and releases both references. A
 * second unbind throws.
 */
package ec.unomas.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.CircularImageView;

public class WinnerJoinActivity_ViewBinding implements Unbinder {
  private WinnerJoinActivity target;

  /**
   * Kept only so that unbind can remove the listener. It is not written into the activity.
   */
  private View professionView;

  public WinnerJoinActivity_ViewBinding(WinnerJoinActivity target) {
    // The activity's decor view is the search root, so its layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * target is final because the click listener below captures it.
   */
  public WinnerJoinActivity_ViewBinding(final WinnerJoinActivity target, View source) {
    this.target = target;

    // A missing id or a wrong view type throws here, and the rest of the binding is skipped.
    target._lang_btn = Utils.findRequiredViewAsType(source, R.id.lang_btn, "field '_lang_btn'", Button.class);
    target._sponsor_avatar = Utils.findRequiredViewAsType(source, R.id.sponsor_avatar, "field '_sponsor_avatar'", CircularImageView.class);
    target._sponsor_name = Utils.findRequiredViewAsType(source, R.id.sponsor_name, "field '_sponsor_name'", TextView.class);
    target._sponsor_code = Utils.findRequiredViewAsType(source, R.id.sponsor_code, "field '_sponsor_code'", TextView.class);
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
    target._country_btn = Utils.findRequiredViewAsType(source, R.id.country_btn, "field '_country_btn'", Button.class);
    target._province_btn = Utils.findRequiredViewAsType(source, R.id.province_btn, "field '_province_btn'", Button.class);
    target._city_btn = Utils.findRequiredViewAsType(source, R.id.city_btn, "field '_city_btn'", Button.class);
    target._addressText = Utils.findRequiredViewAsType(source, R.id.address, "field '_addressText'", EditText.class);
    target._phoneText = Utils.findRequiredViewAsType(source, R.id.phone, "field '_phoneText'", EditText.class);
    target._estado_civil_btn = Utils.findRequiredViewAsType(source, R.id.estado_civil_btn, "field '_estado_civil_btn'", Button.class);
    target._generoText = Utils.findRequiredViewAsType(source, R.id.genero_btn, "field '_generoText'", Button.class);
    // The view is fetched once as a plain View because it serves two uses: it is cast into the
    // field and it gets the click listener.
    View view = Utils.findRequiredView(source, R.id.profession_btn, "field '_profession_btn' and method 'selectProfession'");
    // The cast checks the type and throws if the view is not a Button.
    target._profession_btn = Utils.castView(view, R.id.profession_btn, "field '_profession_btn'", Button.class);
    professionView = view;
    // The debouncing listener drops repeated clicks that arrive before the previous one has
    // finished being handled, so fast taps do not call selectProfession again.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // This calls the activity directly, so selectProfession must be reachable from this
        // package.
        target.selectProfession();
      }
    });
    target._dateOfBirthText = Utils.findRequiredViewAsType(source, R.id.date_of_birth, "field '_dateOfBirthText'", Button.class);
    target._registrar_btn = Utils.findRequiredViewAsType(source, R.id.registrar_btn, "field '_registrar_btn'", Button.class);
  }

  @Override
  public void unbind() {
    WinnerJoinActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference first means a later unbind fails the null check instead of running
    // again.
    this.target = null;

    target._lang_btn = null;
    target._sponsor_avatar = null;
    target._sponsor_name = null;
    target._sponsor_code = null;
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

    // Removing the listener drops the anonymous class's reference to the activity, so the view no
    // longer holds it after unbind.
    professionView.setOnClickListener(null);
    professionView = null;
  }
}
