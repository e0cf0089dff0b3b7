/*
 * Binds the seven views that UserVerificationActivity marks with @BindView, finding each by id in
 * the source view and casting it to its declared type; a missing or wrongly typed view makes the
 * constructor throw. unbind clears the same seven fields and the stored target.
 */
package ec.unomas.app.profiles;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class UserVerificationActivity_ViewBinding implements Unbinder {
  private UserVerificationActivity target;

  public UserVerificationActivity_ViewBinding(UserVerificationActivity target) {
    // With no source given, the window's decor view is searched, so the activity's layout must
    // already be set.
    this(target, target.getWindow().getDecorView());
  }

  public UserVerificationActivity_ViewBinding(UserVerificationActivity target, View source) {
    this.target = target;

    target._front_photo_btn = Utils.findRequiredViewAsType(source, R.id.front_photo_btn, "field '_front_photo_btn'", Button.class);
    target._back_photo_btn = Utils.findRequiredViewAsType(source, R.id.back_photo_btn, "field '_back_photo_btn'", Button.class);
    target._selfie_photo_btn = Utils.findRequiredViewAsType(source, R.id.selfie_photo_btn, "field '_selfie_photo_btn'", Button.class);
    target._identification_verified = Utils.findRequiredViewAsType(source, R.id.identification_verified, "field '_identification_verified'", ImageView.class);
    target._front_img = Utils.findRequiredViewAsType(source, R.id.front_img, "field '_front_img'", ImageView.class);
    target._back_img = Utils.findRequiredViewAsType(source, R.id.back_img, "field '_back_img'", ImageView.class);
    target._selfie_img = Utils.findRequiredViewAsType(source, R.id.selfie_img, "field '_selfie_img'", ImageView.class);
  }

  @Override
  public void unbind() {
    UserVerificationActivity target = this.target;
    // The target is cleared on the first unbind, so a second call throws instead of clearing the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._front_photo_btn = null;
    target._back_photo_btn = null;
    target._selfie_photo_btn = null;
    target._identification_verified = null;
    target._front_img = null;
    target._back_img = null;
    target._selfie_img = null;
  }
}
