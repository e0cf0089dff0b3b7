package ec.unomas.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ec.unomas.app.R;

/**
 * Static information dialog on where a business finds its PayPal client id and secret, with a
 * single close button.
 */
public class BraintreeAccessTokenFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.paypal);
        builder.setMessage(R.string.braintree_access_token_info);
        builder.setNegativeButton(R.string.action_close, (dialog, which) -> dismiss());
        return builder.create();
    }
}
