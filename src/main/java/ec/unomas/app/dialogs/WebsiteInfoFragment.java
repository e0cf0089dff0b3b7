/*
 * Shows a fixed alert dialog with the link-domain title, the website info text and a close button.
 * The style is set in onCreate so it is in place before onCreateDialog builds the dialog.
 */
package ec.unomas.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ec.unomas.app.R;

public class WebsiteInfoFragment extends DialogFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.link_domain);
        builder.setMessage(R.string.website_info);
        builder.setNegativeButton(R.string.action_close, (dialog, which) -> dismiss());
        return builder.create();
    }
}
