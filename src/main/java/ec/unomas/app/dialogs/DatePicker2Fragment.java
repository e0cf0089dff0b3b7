/*
 * Date picker dialog that opens on today's date and sends the chosen date to a listener supplied
 * through newInstance.
 */
package ec.unomas.app.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePicker2Fragment extends DialogFragment {

    /**
     * The listener is passed straight to the DatePickerDialog built in onCreateDialog.
     */
    public static DatePicker2Fragment newInstance(DatePickerDialog.OnDateSetListener d) {
        DatePicker2Fragment fragment = new DatePicker2Fragment();
        fragment.setListener(d);
        return fragment;
    }

    /**
     * Held only in this field, not in the arguments Bundle.
     */
    private DatePickerDialog.OnDateSetListener listener;

    public void setListener(DatePickerDialog.OnDateSetListener d){
        listener = d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar months are zero-based (January is 0), and DatePickerDialog takes the same
        // range.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), listener, year, month, day);
    }
}
