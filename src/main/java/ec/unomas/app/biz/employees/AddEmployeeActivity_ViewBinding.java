/*
 * Connects the layout views of AddEmployeeActivity to its fields by id, using the activity's decor
 * view when no source view is given. The photo view also gets a debounced click listener that
 * calls showAddFotoDialog, and that view is kept so unbind can remove the listener. Each lookup is
 * required: a missing id or a wrong view type fails while binding. unbind clears every field once
 * and throws if it is called again.
 */
package ec.unomas.app.biz.employees;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.CircularImageView;

import ec.unomas.app.R;

public class AddEmployeeActivity_ViewBinding implements Unbinder {
  private AddEmployeeActivity target;

  private View photoView;

  public AddEmployeeActivity_ViewBinding(AddEmployeeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public AddEmployeeActivity_ViewBinding(final AddEmployeeActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.photo, "field '_photo' and method 'showAddFotoDialog'");
    target._photo = Utils.castView(view, R.id.photo, "field '_photo'", CircularImageView.class);
    photoView = view;
    // The debouncing listener drops repeated taps that arrive before the current click is handled,
    // so one fast double tap opens one dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showAddFotoDialog();
      }
    });
    target._fullname = Utils.findRequiredViewAsType(source, R.id.fullname, "field '_fullname'", TextView.class);
    target._profession = Utils.findRequiredViewAsType(source, R.id.profession, "field '_profession'", TextView.class);
    target._department_btn = Utils.findRequiredViewAsType(source, R.id.department_btn, "field '_department_btn'", Button.class);
    target._tipoidentificacion_btn = Utils.findRequiredViewAsType(source, R.id.tipoidentificacion_btn, "field '_tipoidentificacion_btn'", Button.class);
    target._identificationText = Utils.findRequiredViewAsType(source, R.id.identification_txt, "field '_identificationText'", EditText.class);
    target._titleText = Utils.findRequiredViewAsType(source, R.id.title_txt, "field '_titleText'", EditText.class);
    target._cargoText = Utils.findRequiredViewAsType(source, R.id.cargo_txt, "field '_cargoText'", EditText.class);
    target._save_btn = Utils.findRequiredViewAsType(source, R.id.save_btn, "field '_save_btn'", Button.class);
  }

  @Override
  public void unbind() {
    AddEmployeeActivity target = this.target;
    // A second unbind finds target already null and throws, so each binding can be released only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._photo = null;
    target._fullname = null;
    target._profession = null;
    target._department_btn = null;
    target._tipoidentificacion_btn = null;
    target._identificationText = null;
    target._titleText = null;
    target._cargoText = null;
    target._save_btn = null;

    // The listener is removed because photoView is the one view this object still holds a
    // reference to.
    photoView.setOnClickListener(null);
    photoView = null;
  }
}
