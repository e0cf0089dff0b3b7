/*
 * Looks up ViewRepartidorActivity's photo, code and list views by id and stores them in its
 * fields; unbind sets them back to null. Unlike the editor's binding, it attaches no click
 * handler.
 */
package ec.unomas.app.biz.dealers;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.CircularImageView;

import ec.unomas.app.R;

public class ViewRepartidorActivity_ViewBinding implements Unbinder {
  private ViewRepartidorActivity target;

  public ViewRepartidorActivity_ViewBinding(ViewRepartidorActivity target) {
    // Searches the whole window by using the decor view as the root.
    this(target, target.getWindow().getDecorView());
  }

  public ViewRepartidorActivity_ViewBinding(ViewRepartidorActivity target, View source) {
    this.target = target;

    target._photo = Utils.findRequiredViewAsType(source, R.id.photo, "field '_photo'", CircularImageView.class);
    target._code = Utils.findRequiredViewAsType(source, R.id.code, "field '_code'", TextView.class);
    target.list_data = Utils.findRequiredViewAsType(source, R.id.list_data, "field 'list_data'", ListView.class);
  }

  @Override
  public void unbind() {
    ViewRepartidorActivity target = this.target;
    // A second unbind throws instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._photo = null;
    target._code = null;
    target.list_data = null;
  }
}
