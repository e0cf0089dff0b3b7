/*
 * Connects AboutActivity's four annotated fields to views found by id in a view tree, checking
 * each view's type, and ButterKnife.bind(this) in onCreate creates it. unbind nulls those fields
 * and the stored target, so the views are released and a second unbind fails.
 */
package ec.unomas.app.biz;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class AboutActivity_ViewBinding implements Unbinder {
  private AboutActivity target;

  public AboutActivity_ViewBinding(AboutActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public AboutActivity_ViewBinding(AboutActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has another type. The
    // quoted text names the field in that error.
    target._picture = Utils.findRequiredViewAsType(source, R.id.image_view, "field '_picture'", ImageView.class);
    target._add_photo_btn = Utils.findRequiredViewAsType(source, R.id.add_photo_btn, "field '_add_photo_btn'", Button.class);
    target._about_text = Utils.findRequiredViewAsType(source, R.id.about_us, "field '_about_text'", EditText.class);
    target._save_btn = Utils.findRequiredViewAsType(source, R.id.save_btn, "field '_save_btn'", Button.class);
  }

  @Override
  public void unbind() {
    AboutActivity target = this.target;
    // The nulled target marks the bindings as cleared, so calling unbind twice throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._picture = null;
    target._add_photo_btn = null;
    target._about_text = null;
    target._save_btn = null;
  }
}
