/*
 * Connects AddBankAccountActivity's annotated fields and click methods to its layout. The
 * constructor looks up each view by id, stores it in the matching field, and hooks the bank and
 * type buttons to selectBank and selectType. unbind reverses this by clearing the fields and
 * listeners, and it may run only once.
 */
package ec.unomas.app.banks;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class AddBankAccountActivity_ViewBinding implements Unbinder {
  private AddBankAccountActivity target;

  private View viewBankBtn;

  private View viewTypeBtn;

  public AddBankAccountActivity_ViewBinding(AddBankAccountActivity target) {
    // Searches from the window's decor view, so the content view must already be set; onCreate
    // does this before binding.
    this(target, target.getWindow().getDecorView());
  }

  public AddBankAccountActivity_ViewBinding(final AddBankAccountActivity target, View source) {
    this.target = target;

    View view;
    // Throws, naming the field and method, if the id is missing from the layout. The view is kept
    // so unbind can remove its listener.
    view = Utils.findRequiredView(source, R.id.bank_btn, "field '_bank_btn' and method 'selectBank'");
    target._bank_btn = Utils.castView(view, R.id.bank_btn, "field '_bank_btn'", Button.class);
    viewBankBtn = view;
    // DebouncingOnClickListener drops quick repeat taps, so one tap opens one dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.selectBank();
      }
    });
    view = Utils.findRequiredView(source, R.id.type_btn, "field '_type_btn' and method 'selectType'");
    target._type_btn = Utils.castView(view, R.id.type_btn, "field '_type_btn'", Button.class);
    viewTypeBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.selectType();
      }
    });
    target._account = Utils.findRequiredViewAsType(source, R.id.account, "field '_account'", EditText.class);
    target._beneficiario = Utils.findRequiredViewAsType(source, R.id.beneficiario, "field '_beneficiario'", EditText.class);
    target._identification = Utils.findRequiredViewAsType(source, R.id.identification, "field '_identification'", EditText.class);
    target._save_btn = Utils.findRequiredViewAsType(source, R.id.save_btn, "field '_save_btn'", Button.class);
  }

  @Override
  public void unbind() {
    AddBankAccountActivity target = this.target;
    // A second call throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._bank_btn = null;
    target._type_btn = null;
    target._account = null;
    target._beneficiario = null;
    target._identification = null;
    target._save_btn = null;

    // The two button listeners are detached so the views no longer call into the activity.
    viewBankBtn.setOnClickListener(null);
    viewBankBtn = null;
    viewTypeBtn.setOnClickListener(null);
    viewTypeBtn = null;
  }
}
