/*
 * Shows a fixed informational alert about being in a relationship, styled with the app's alert
 * theme and offering a single close button.
 */
package ec.unomas.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ec.unomas.app.R;

public class RelationshipInfoDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.in_a_relationship);
        builder.setMessage(R.string.in_a_relationship_info);
        // The negative button is the only action; it dismisses through the fragment, so the
        // fragment manager stays in step with the dialog.
        builder.setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                RelationshipInfoDialogFragment.this.dismiss();
            }
        });

        return builder.create();
    }
}
