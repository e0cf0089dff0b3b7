/*
 * Assigns LoveMatchActivity's annotated view fields from the views found by id under a root view,
 * by default the window's decor view, and sets them back to null in unbind. Each field is looked
 * up with its layout id and expected class.
 */
package ec.unomas.app.love;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.RoundedImageView;

import ec.unomas.app.R;

public class LoveMatchActivity_ViewBinding implements Unbinder {
  private LoveMatchActivity target;

  public LoveMatchActivity_ViewBinding(LoveMatchActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public LoveMatchActivity_ViewBinding(LoveMatchActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws IllegalStateException, naming the field from the description
    // string, if the id is missing from the layout or the view has another type.
    target._avatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field '_avatar'", RoundedImageView.class);
    target._name = Utils.findRequiredViewAsType(source, R.id.name, "field '_name'", TextView.class);
    target._profession = Utils.findRequiredViewAsType(source, R.id.profession, "field '_profession'", TextView.class);
    target._city = Utils.findRequiredViewAsType(source, R.id.city, "field '_city'", TextView.class);
    target._distance = Utils.findRequiredViewAsType(source, R.id.distance, "field '_distance'", TextView.class);
    target._compatibility = Utils.findRequiredViewAsType(source, R.id.compatibility, "field '_compatibility'", TextView.class);
    target._aceptar_btn = Utils.findRequiredViewAsType(source, R.id.aceptar_btn, "field '_aceptar_btn'", TextView.class);
  }

  @Override
  public void unbind() {
    LoveMatchActivity target = this.target;
    // unbind may run only once. A second call finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to the layout's views.
    target._avatar = null;
    target._name = null;
    target._profession = null;
    target._city = null;
    target._distance = null;
    target._compatibility = null;
    target._aceptar_btn = null;
  }
}
