/*
 * Binds the activity's views by id and wires a click on the photo view to showAddFotoDialog, then
 * clears all of it on unbind. The one-argument constructor searches the window's decor view, while
 * the other searches any given root. Each lookup is required, so a missing id or wrong view type
 * fails at bind time with the quoted field name in the message.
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

public class AddDealerActivity_ViewBinding implements Unbinder {
  private AddDealerActivity target;

  /**
   * Kept only so unbind can remove the click listener from the photo view.
   */
  private View viewPhoto;

  public AddDealerActivity_ViewBinding(AddDealerActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public AddDealerActivity_ViewBinding(final AddDealerActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.photo, "field '_photo' and method 'showAddFotoDialog'");
    target._photo = Utils.castView(view, R.id.photo, "field '_photo'", CircularImageView.class);
    viewPhoto = view;
    // ButterKnife's debouncing listener ignores rapid repeated taps, so one burst opens one
    // dialog.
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
    target._save_btn = Utils.findRequiredViewAsType(source, R.id.save_btn, "field '_save_btn'", Button.class);
  }

  @Override
  public void unbind() {
    AddDealerActivity target = this.target;
    // A second unbind throws, because target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._photo = null;
    target._fullname = null;
    target._profession = null;
    target._codeText = null;
    target._placa_txt = null;
    target._save_btn = null;

    viewPhoto.setOnClickListener(null);
    viewPhoto = null;
  }
}
