/*
 * Shows a deposit voucher image picked earlier and asks the user for the voucher number. The image
 * path, the source screen, the bank id and, for investments, a "cantidad" amount all come from the
 * fragment arguments. Pressing send with a non-empty number passes path, number and bank id to the
 * upload method of the screen whose name matches "source". That screen is found through a field on
 * the application object, and then the dialog closes.
 */
package ec.unomas.app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.squareup.picasso.Picasso;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;

import java.io.File;

/**
 * Shows the picked deposit voucher and asks for its number. Send hands path, number and bank_id
 * back to the screen named by "source", whose upload method posts the voucher.
 */
public class AddVoucherFragment extends DialogFragment {

    /**
     * Voucher number input; read and validated when send is pressed.
     */
    private EditText _nro;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the dialog the app's alert style; setStyle has to run before the dialog is
        // created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_voucher, container, false);
        getDialog().setTitle(R.string.upload_voucher);

        ImageView voucher = view.findViewById(R.id.voucher);
        _nro = view.findViewById(R.id.nro);
        Button send = view.findViewById(R.id.send_btn);

        // The "path" argument is a local file; Picasso scales it to fit the image view without
        // cropping.
        Picasso.get().load(new File(getArguments().getString("path"))).fit().centerInside().into(voucher);

        send.setOnClickListener(v -> {
            String nro = _nro.getText().toString().trim();
            // An empty number marks the field with an error and keeps the dialog open.
            if (nro.isEmpty()) {
                _nro.setError(getString(R.string.error_field_required));
                return;
            }
            send(nro);
            dismiss();
        });
        return view;
    }

    /**
     * The number is handed to the screen named by the "source" argument; the bank id and path come
     * unchanged from the arguments.
     */
    private void send(String nro) {
        UNOMAS unomas = (UNOMAS) getActivity().getApplication();
        Bundle args = getArguments();
        String source = args.getString("source");
        String path = args.getString("path");
        String bank_id = args.getString("bank_id");

        // Each branch also needs that screen's application field to be set. When no branch
        // matches, for example an unknown source or a screen that is no longer registered, nothing
        // is sent, yet the dialog is still dismissed.
        if (source.equals("WalletFragment") && unomas.walletMultichainFragment != null) {
            unomas.walletMultichainFragment.uploadVoucher(path, nro, bank_id);
        } else if (source.equals("OrdersActivity") && unomas.ordersActivity != null) {
            unomas.ordersActivity.uploadVoucher(path, nro, bank_id);
        } else if (source.equals("PatrocinadosFragment") && unomas.patrocinadosFragment != null) {
            unomas.patrocinadosFragment.uploadVoucher(path, nro, bank_id);
        } else if (source.equals("BizWalletActivity") && unomas.bizWalletActivity != null) {
            unomas.bizWalletActivity.uploadBaucher(path, nro, bank_id);
        } else if (source.equals("InvestActivity") && unomas.investActivity != null) {
            // Only the investment screen also gets the "cantidad" integer argument; an absent key
            // gives 0.
            unomas.investActivity.uploadVoucher(path, nro, bank_id, args.getInt("cantidad"));
        } else if (source.equals("TransferRequestActivity") && unomas.transferRequestActivity != null) {
            unomas.transferRequestActivity.uploadVoucher(path, nro, bank_id);
        }
    }
}
