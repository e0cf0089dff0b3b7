/*
 * Connects EditDealerActivity's annotated fields to the views with matching ids and routes clicks
 * on the photo to showAddFotoDialog. unbind sets the same fields to null and removes that click
 * listener. ButterKnife.bind in the activity's onCreate runs this before the activity reads any of
 * the fields.
 */
package ec.unomas.app.biz.dealers;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.CircularImageView;

import ec.unomas.app.R;

public class EditDealerActivity_ViewBinding implements Unbinder {
  private EditDealerActivity target;

  /**
   * The photo view is kept so unbind can remove its listener.
   */
  private View view2131297849;

  public EditDealerActivity_ViewBinding(EditDealerActivity target) {
    // Uses the window's decor view as the root, so ids are searched across the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  public EditDealerActivity_ViewBinding(final EditDealerActivity target, View source) {
    this.target = target;

    View view;
    // The description string names the field and the method in the error raised when the id is
    // missing from the layout.
    view = Utils.findRequiredView(source, R.id.photo, "field '_photo' and method 'showAddFotoDialog'");
    target._photo = Utils.castView(view, R.id.photo, "field '_photo'", CircularImageView.class);
    view2131297849 = view;
    // A debouncing listener ignores rapid repeat taps, so a double tap opens the chooser only
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAddFotoDialog();
      }
    });
    target._fullname = Utils.findRequiredViewAsType(source, R.id.fullname, "field '_fullname'", TextView.class);
    target._profession = Utils.findRequiredViewAsType(source, R.id.profession, "field '_profession'", TextView.class);
    target._codeText = Utils.findRequiredViewAsType(source, R.id.code_txt, "field '_codeText'", EditText.class);
    target._placa_txt = Utils.findRequiredViewAsType(source, R.id.placa_txt, "field '_placa_txt'", EditText.class);
    target._update_btn = Utils.findRequiredViewAsType(source, R.id.update_btn, "field '_update_btn'", Button.class);
  }

  @Override
  public void unbind() {
    EditDealerActivity target = this.target;
    // A second unbind throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._photo = null;
    target._fullname = null;
    target._profession = null;
    target._codeText = null;
    target._placa_txt = null;
    target._update_btn = null;

    // Removing the listener stops the view from keeping a reference to the activity.
    view2131297849.setOnClickListener(null);
    view2131297849 = null;
  }
}
