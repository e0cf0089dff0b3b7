/*
 * Generated view binding that ButterKnife.bind creates for AddCuartoActivity: the constructor
 * fills the seven @BindView fields from the view tree and unbind clears them. Each lookup fails
 * with an exception naming the field when its id is missing or has another view type.
 */
package ec.unomas.app.biz.rooms;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.CircularImageView;

import ec.unomas.app.R;

public class AddCuartoActivity_ViewBinding implements Unbinder {
  private AddCuartoActivity target;

  @UiThread
  public AddCuartoActivity_ViewBinding(AddCuartoActivity target) {
    // Without an explicit root the window's decor view is searched, so setContentView must already
    // have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AddCuartoActivity_ViewBinding(AddCuartoActivity target, View source) {
    this.target = target;

    target._photo = Utils.findRequiredViewAsType(source, R.id.photo, "field '_photo'", CircularImageView.class);
    target._fullname = Utils.findRequiredViewAsType(source, R.id.fullname, "field '_fullname'", TextView.class);
    target._phone = Utils.findRequiredViewAsType(source, R.id.phone, "field '_phone'", TextView.class);
    target._nroText = Utils.findRequiredViewAsType(source, R.id.nro_txt, "field '_nroText'", EditText.class);
    target._from_btn = Utils.findRequiredViewAsType(source, R.id.from_btn, "field '_from_btn'", Button.class);
    target._until_btn = Utils.findRequiredViewAsType(source, R.id.until_btn, "field '_until_btn'", Button.class);
    target._save_btn = Utils.findRequiredViewAsType(source, R.id.save_btn, "field '_save_btn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AddCuartoActivity target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._photo = null;
    target._fullname = null;
    target._phone = null;
    target._nroText = null;
    target._from_btn = null;
    target._until_btn = null;
    target._save_btn = null;
  }
}
