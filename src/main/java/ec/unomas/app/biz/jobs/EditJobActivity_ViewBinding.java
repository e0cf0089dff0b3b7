/*
 * Assigns the five view fields of `EditJobActivity` by looking up each required id under a root
 * view and casting it to the expected widget type. `unbind` clears those fields and the stored
 * target, and works only once.
 */
package ec.unomas.app.biz.jobs;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class EditJobActivity_ViewBinding implements Unbinder {
    private EditJobActivity target;

    public EditJobActivity_ViewBinding(EditJobActivity target) {
        // Uses the window's decor view as the root, so the layout must already be set with
        // `setContentView`.
        this(target,target.getWindow().getDecorView());
    }

    public  EditJobActivity_ViewBinding (EditJobActivity target, View view) {
        this.target = target;
        // The quoted field name is used in the exception this lookup throws when the id is missing
        // or the view has another type.
        target._cargoText = Utils.findRequiredViewAsType(view, R.id.cargo,"field '_cargoText'",EditText.class);
        target._descriptionText = Utils.findRequiredViewAsType(view,R.id.description_txt,"field '_descriptionText'",EditText.class);
        target._cantidadText = Utils.findRequiredViewAsType(view,R.id.cantidad,"field '_cantidadText'", EditText.class);
        target._salaryText = Utils.findRequiredViewAsType(view,R.id.salary,"field '_salaryText'",EditText.class);
        target._update_btn = Utils.findRequiredViewAsType(view,R.id.update_btn,"field '_update_btn'", Button.class);
    }

    @Override
    public void unbind() {
        EditJobActivity target = this.target;
        // A second `unbind` finds the target already cleared and throws.
        if(target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target._cargoText = null;
        target._descriptionText = null;
        target._cantidadText = null;
        target._salaryText = null;
        target._update_btn = null;
    }
}
