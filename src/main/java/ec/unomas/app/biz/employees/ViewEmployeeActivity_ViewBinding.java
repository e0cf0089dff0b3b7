/*
 * Assigns ViewEmployeeActivity's photo and list fields from views found in a given root, or the
 * window's decor view by default. unbind nulls both fields and drops the target.
 */
package ec.unomas.app.biz.employees;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.CircularImageView;

import ec.unomas.app.R;

public class ViewEmployeeActivity_ViewBinding implements Unbinder {
  private ViewEmployeeActivity target;

  @UiThread
  public ViewEmployeeActivity_ViewBinding(ViewEmployeeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ViewEmployeeActivity_ViewBinding(ViewEmployeeActivity target, View source) {
    this.target = target;

    // A missing id or a view of the wrong type makes this throw; the string names the field in
    // that error.
    target._photo = Utils.findRequiredViewAsType(source, R.id.photo, "field '_photo'", CircularImageView.class);
    target.list_data = Utils.findRequiredViewAsType(source, R.id.list_data, "field 'list_data'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewEmployeeActivity target = this.target;
    // Because target is nulled on the first call, a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._photo = null;
    target.list_data = null;
  }
}
