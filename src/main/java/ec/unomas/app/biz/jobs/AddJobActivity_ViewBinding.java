/*
 * Connects the activity's annotated fields to the views with matching ids, and clears them again
 * on unbind. The one-argument constructor searches the window's decor view, and each lookup fails
 * if a view is absent or has the wrong type. unbind may run once: it drops the target and nulls
 * every field, and a second call throws.
 */
package ec.unomas.app.biz.jobs;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class AddJobActivity_ViewBinding implements Unbinder {
  private AddJobActivity target;

  public AddJobActivity_ViewBinding(AddJobActivity target) {
    // Searches the whole window, so the activity's layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public AddJobActivity_ViewBinding(AddJobActivity target, View source) {
    this.target = target;

    target._cargoText = Utils.findRequiredViewAsType(source, R.id.cargo, "field '_cargoText'", EditText.class);
    target._descriptionText = Utils.findRequiredViewAsType(source, R.id.description_txt, "field '_descriptionText'", EditText.class);
    target._cantidadText = Utils.findRequiredViewAsType(source, R.id.cantidad, "field '_cantidadText'", EditText.class);
    target._salaryText = Utils.findRequiredViewAsType(source, R.id.salary, "field '_salaryText'", EditText.class);
    target._save_btn = Utils.findRequiredViewAsType(source, R.id.save_btn, "field '_save_btn'", Button.class);
  }

  @Override
  public void unbind() {
    AddJobActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._cargoText = null;
    target._descriptionText = null;
    target._cantidadText = null;
    target._salaryText = null;
    target._save_btn = null;
  }
}
