/*
 * Binds the three view fields of ViewTaxistaActivity by id from a source view and sets them back
 * to null on unbind. The one-argument constructor uses the window's decor view as the source.
 */
package ec.unomas.app.biz.taxistas;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.CircularImageView;

import ec.unomas.app.R;

public class ViewTaxistaActivity_ViewBinding implements Unbinder {
  private ViewTaxistaActivity target;

  public ViewTaxistaActivity_ViewBinding(ViewTaxistaActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ViewTaxistaActivity_ViewBinding(ViewTaxistaActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the view is missing or has another type, and names the
    // field in the message.
    target._photo = Utils.findRequiredViewAsType(source, R.id.photo, "field '_photo'", CircularImageView.class);
    target._username = Utils.findRequiredViewAsType(source, R.id.username, "field '_username'", TextView.class);
    target.list_data = Utils.findRequiredViewAsType(source, R.id.list_data, "field 'list_data'", ListView.class);
  }

  @Override
  public void unbind() {
    ViewTaxistaActivity target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._photo = null;
    target._username = null;
    target.list_data = null;
  }
}
