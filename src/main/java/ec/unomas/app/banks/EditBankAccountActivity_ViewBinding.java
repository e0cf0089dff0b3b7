/*
 * Connects EditBankAccountActivity's fields to views found under a root view and routes taps on
 * the bank and type buttons to selectBank and selectType; unbind later undoes all of it. The
 * one-argument constructor uses the activity window's decor view as that root.
 */
package ec.unomas.app.banks;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class EditBankAccountActivity_ViewBinding implements Unbinder {
    private EditBankAccountActivity target;

    /**
     * The two tappable views are kept so unbind can remove their listeners.
     */
    private View view7f090141;
    private View view7f090877;

    public EditBankAccountActivity_ViewBinding(EditBankAccountActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public EditBankAccountActivity_ViewBinding(final EditBankAccountActivity target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.bank_btn, "field '_bank_btn' and method 'selectBank'");
        target._bank_btn = Utils.castView(view, R.id.bank_btn, "field '_bank_btn'", Button.class);
        view7f090141 = view;
        // Taps pass through DebouncingOnClickListener, whose doClick calls the activity method.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.selectBank();
            }
        });
        view = Utils.findRequiredView(source, R.id.type_btn, "field '_type_btn' and method 'selectType'");
        target._type_btn = Utils.castView(view, R.id.type_btn, "field '_type_btn'", Button.class);
        view7f090877 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.selectType();
            }
        });
        // The update button is only bound here; its click handler is set in the activity's
        // onCreate.
        target._account = Utils.findRequiredViewAsType(source, R.id.account, "field '_account'", EditText.class);
        target._beneficiario = Utils.findRequiredViewAsType(source, R.id.beneficiario, "field '_beneficiario'", EditText.class);
        target._identification = Utils.findRequiredViewAsType(source, R.id.identification, "field '_identification'", EditText.class);
        target._update_btn = Utils.findRequiredViewAsType(source, R.id.update_btn, "field '_update_btn'", Button.class);
    }

    @Override
    public void unbind() {
        EditBankAccountActivity target = this.target;
        // A second unbind throws, because the first one clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target._bank_btn = null;
        target._type_btn = null;
        target._account = null;
        target._beneficiario = null;
        target._identification = null;
        target._update_btn = null;

        // Listeners are removed so these views stop calling into the activity.
        view7f090141.setOnClickListener(null);
        view7f090141 = null;
        view7f090877.setOnClickListener(null);
        view7f090877 = null;
    }
}
