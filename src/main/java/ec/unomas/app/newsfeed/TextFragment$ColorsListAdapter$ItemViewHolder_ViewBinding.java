/*
 * Connects the ItemViewHolder's box field to the R.id.box view of one colour swatch, and
 * disconnects it again. The constructor fails if that view is absent or is not a RelativeLayout.
 * unbind clears the field and may run only once.
 */
package ec.unomas.app.newsfeed;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class TextFragment$ColorsListAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private TextFragment.ColorsListAdapter.ItemViewHolder target;

  @UiThread
  public TextFragment$ColorsListAdapter$ItemViewHolder_ViewBinding(
      TextFragment.ColorsListAdapter.ItemViewHolder target, View source) {
    this.target = target;

    target.box = Utils.findRequiredViewAsType(source, R.id.box, "field 'box'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TextFragment.ColorsListAdapter.ItemViewHolder target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.box = null;
  }
}
