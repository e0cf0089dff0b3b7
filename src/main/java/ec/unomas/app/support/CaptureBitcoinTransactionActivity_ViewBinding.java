/*
 * Fills the two @BindView fields of CaptureBitcoinTransactionActivity by view id when
 * ButterKnife.bind is called, and clears them in unbind. findRequiredViewAsType fails if an id is
 * missing or the view has another type. unbind works once; a second call throws
 * IllegalStateException.
 */
package ec.unomas.app.support;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class CaptureBitcoinTransactionActivity_ViewBinding implements Unbinder {
  private CaptureBitcoinTransactionActivity target;

  public CaptureBitcoinTransactionActivity_ViewBinding(CaptureBitcoinTransactionActivity target) {
    // Searches the window's decor view, which covers the whole activity layout.
    this(target, target.getWindow().getDecorView());
  }

  public CaptureBitcoinTransactionActivity_ViewBinding(CaptureBitcoinTransactionActivity target,
      View source) {
    this.target = target;

    target._transaction_id = Utils.findRequiredViewAsType(source, R.id.transaction_id, "field '_transaction_id'", EditText.class);
    target._captureButton = Utils.findRequiredViewAsType(source, R.id.send_button, "field '_captureButton'", Button.class);
  }

  @Override
  public void unbind() {
    CaptureBitcoinTransactionActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._transaction_id = null;
    target._captureButton = null;
  }
}
