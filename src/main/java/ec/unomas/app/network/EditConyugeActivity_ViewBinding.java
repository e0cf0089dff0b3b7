/*
 * Connects EditConyugeActivity's annotated fields and its avatar click method to views under a
 * root view, and undoes both in unbind. The one-argument constructor uses the window's decor view
 * as that root, and the two-argument one does the lookups.
 */
package ec.unomas.app.network;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class EditConyugeActivity_ViewBinding implements Unbinder {
  private EditConyugeActivity target;

  private View avatarView;

  @UiThread
  public EditConyugeActivity_ViewBinding(EditConyugeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EditConyugeActivity_ViewBinding(final EditConyugeActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view has a different type, and the
    // description string names the field in that error.
    target._cedulaText = Utils.findRequiredViewAsType(source, R.id.cedula, "field '_cedulaText'", EditText.class);
    target._firstNameText = Utils.findRequiredViewAsType(source, R.id.first_name, "field '_firstNameText'", EditText.class);
    target._lastNameText = Utils.findRequiredViewAsType(source, R.id.last_name, "field '_lastNameText'", EditText.class);
    target._emailText = Utils.findRequiredViewAsType(source, R.id.email, "field '_emailText'", EditText.class);
    target._phoneText = Utils.findRequiredViewAsType(source, R.id.phone, "field '_phoneText'", EditText.class);
    target._dateOfBirthText = Utils.findRequiredViewAsType(source, R.id.date_of_birth, "field '_dateOfBirthText'", Button.class);
    target._save_btn = Utils.findRequiredViewAsType(source, R.id.save_btn, "field '_save_btn'", Button.class);
    view = Utils.findRequiredView(source, R.id.avatar, "method 'showAddFotoDialog'");
    // The view is kept so unbind can remove its listener; DebouncingOnClickListener ignores rapid
    // repeat clicks.
    avatarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.showAddFotoDialog();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EditConyugeActivity target = this.target;
    // A second unbind finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._cedulaText = null;
    target._firstNameText = null;
    target._lastNameText = null;
    target._emailText = null;
    target._phoneText = null;
    target._dateOfBirthText = null;
    target._save_btn = null;

    // The activity's fields are cleared and the listener removed, so the binding stops referring
    // to views.
    avatarView.setOnClickListener(null);
    avatarView = null;
  }
}
