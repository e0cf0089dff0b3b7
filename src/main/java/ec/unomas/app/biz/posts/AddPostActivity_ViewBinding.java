/*
 * Connects the five annotated view fields of AddPostActivity to views in a layout. Each
 * constructor looks up the ids under a root view and assigns typed references, and fails at once
 * if an id is missing or has the wrong type. unbind clears those references and may run only once.
 */
package ec.unomas.app.biz.posts;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class AddPostActivity_ViewBinding implements Unbinder {
  private AddPostActivity target;

  public AddPostActivity_ViewBinding(AddPostActivity target) {
    // Searches the window's decor view, which contains the whole activity layout.
    this(target, target.getWindow().getDecorView());
  }

  public AddPostActivity_ViewBinding(AddPostActivity target, View source) {
    this.target = target;

    target._picture = Utils.findRequiredViewAsType(source, R.id.picture, "field '_picture'", ImageView.class);
    target._add_photo_btn = Utils.findRequiredViewAsType(source, R.id.add_photo_btn, "field '_add_photo_btn'", Button.class);
    target._titleText = Utils.findRequiredViewAsType(source, R.id.title, "field '_titleText'", EditText.class);
    target._descriptionText = Utils.findRequiredViewAsType(source, R.id.description_txt, "field '_descriptionText'", EditText.class);
    target._save_btn = Utils.findRequiredViewAsType(source, R.id.save_btn, "field '_save_btn'", Button.class);
  }

  @Override
  public void unbind() {
    AddPostActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._picture = null;
    target._add_photo_btn = null;
    target._titleText = null;
    target._descriptionText = null;
    target._save_btn = null;
  }
}
