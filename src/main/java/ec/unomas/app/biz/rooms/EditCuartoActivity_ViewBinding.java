/*
 * Connects EditCuartoActivity's seven view fields to its layout. The constructor looks up each
 * view by id under a source view and assigns it to the matching field, and unbind sets them all
 * back to null. A view that is missing or of the wrong class fails at lookup, with the field's
 * name in the description string.
 */
package ec.unomas.app.biz.rooms;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.CircularImageView;

import ec.unomas.app.R;

public class EditCuartoActivity_ViewBinding implements Unbinder {
  private EditCuartoActivity target;

  /**
   * Searches the window's decor view, so setContentView must already have run.
   */
  public EditCuartoActivity_ViewBinding(EditCuartoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public EditCuartoActivity_ViewBinding(EditCuartoActivity target, View source) {
    this.target = target;

    target._photo = Utils.findRequiredViewAsType(source, R.id.photo, "field '_photo'", CircularImageView.class);
    target._username = Utils.findRequiredViewAsType(source, R.id.username, "field '_username'", TextView.class);
    target._phone = Utils.findRequiredViewAsType(source, R.id.phone, "field '_phone'", TextView.class);
    target._nroText = Utils.findRequiredViewAsType(source, R.id.nro_txt, "field '_nroText'", EditText.class);
    target._from_btn = Utils.findRequiredViewAsType(source, R.id.from_btn, "field '_from_btn'", Button.class);
    target._until_btn = Utils.findRequiredViewAsType(source, R.id.until_btn, "field '_until_btn'", Button.class);
    target._update_btn = Utils.findRequiredViewAsType(source, R.id.update_btn, "field '_update_btn'", Button.class);
  }

  @Override
  public void unbind() {
    EditCuartoActivity target = this.target;
    // target is cleared on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._photo = null;
    target._username = null;
    target._phone = null;
    target._nroText = null;
    target._from_btn = null;
    target._until_btn = null;
    target._update_btn = null;
  }
}
