/*
 * Shows a date picker preset from an optional "yyyy-MM-dd" argument and hands the chosen date back
 * to the activity that opened it. onCreateDialog reads the "activity" and "fecha" arguments, keeps
 * the activity name in a field and builds the dialog with this fragment as its listener. onDateSet
 * later uses that stored name to pick the host class to cast to and the setter to call. The
 * hosting activity must match the name passed in, otherwise the cast fails.
 */
package ec.unomas.app.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import ec.unomas.app.EditProfileActivity;
import ec.unomas.app.SingupActivity;
import ec.unomas.app.WinnerJoinActivity;
import ec.unomas.app.biz.employees.EditEmployeeActivity;
import ec.unomas.app.biz.events.AddEventActivity;
import ec.unomas.app.biz.events.EditEventActivity;
import ec.unomas.app.games.AddConcursoActivity;
import ec.unomas.app.network.EditConyugeActivity;
import ec.unomas.app.network.PreRegistroActivity;
import ec.unomas.app.tracking.historial.TrackingHistoryActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener  {

    /**
     * Host name from the arguments. It is set in onCreateDialog and read in onDateSet, so the
     * dialog must be built before a date can be delivered.
     */
    private String activity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must carry an "activity" string, because the equals checks below call a
        // method on it.
        activity = getArguments().getString("activity");
        final String fecha = getArguments().getString("fecha");
        final Calendar c;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        DateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.US);
        DateFormat monthFormat = new SimpleDateFormat("MM", Locale.US);
        DateFormat dayFormat = new SimpleDateFormat("dd", Locale.US);

        int year;
        int month;
        int day;
        try {
            // A null "fecha" is parsed as "", which throws ParseException and takes the fallback
            // path. For "2023-03-05" the year, month and day are read back out of the parsed Date
            // as 2023, 3 and 5.
            java.util.Date date = sdf.parse(fecha == null ? "" : fecha);
            year = Integer.parseInt(yearFormat.format(date));
            // DatePickerDialog counts months from zero, so "03" becomes 2.
            month = Integer.parseInt(monthFormat.format(date)) - 1;
            day = Integer.parseInt(dayFormat.format(date));
        } catch (ParseException ex) {
            // A missing or unparseable "fecha" falls back to today's date.
            c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        // These six hosts get the themed constructor. Every other host gets the default dialog
        // theme.
        if (activity.equals("EditConyugeActivity") || activity.equals("SingupActivity") || activity.equals("EditProfileActivity")
                || activity.equals("PreRegistroActivity") || activity.equals("EditEmployeeActivity") || activity.equals("WinnerJoinActivity")) {
            // Theme id 2: dark holo dialog theme
            return new DatePickerDialog(getActivity(), 2, this, year, month, day);
        } else {
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }
    }

    /**
     * Each branch casts to one host and calls its setter with the same "yyyy-MM-dd" text. A name
     * with no matching branch drops the picked date.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // month+1 with zero padding turns (2023, 2, 5) into "2023-03-05".
        if (activity.equals("SingupActivity")) {
            ((SingupActivity) getActivity()).setDateOfBirth((year)+"-"+String.format("%02d",month+1)+"-"+String.format("%02d",day));
        } else if (activity.equals("EditProfileActivity")) {
            ((EditProfileActivity) getActivity()).setDateOfBirth((year)+"-"+String.format("%02d",month+1)+"-"+String.format("%02d",day));
        } else if (activity.equals("TrackingHistoryActivity")) {
            ((TrackingHistoryActivity) getActivity()).setDate((year)+"-"+String.format("%02d",month+1)+"-"+String.format("%02d",day));
        } else if (activity.equals("AddConcursoActivity")) {
            ((AddConcursoActivity) getActivity()).setExpireDate((year)+"-"+String.format("%02d",month+1)+"-"+String.format("%02d",day));
        } else if (activity.equals("WinnerJoinActivity")) {
            ((WinnerJoinActivity) getActivity()).setDateOfBirth((year)+"-"+String.format("%02d",month+1)+"-"+String.format("%02d",day));
        } else if (activity.equals("EditConyugeActivity")) {
            ((EditConyugeActivity) getActivity()).setDateOfBirth((year)+"-"+String.format("%02d",month+1)+"-"+String.format("%02d",day));
        } else if (activity.equals("PreRegistroActivity")) {
            ((PreRegistroActivity) getActivity()).setDateOfBirth((year)+"-"+String.format("%02d",month+1)+"-"+String.format("%02d",day));
        } else if (activity.equals("EditEmployeeActivity")) {
            ((EditEmployeeActivity) getActivity()).setDateOfBirth((year)+"-"+String.format("%02d",month+1)+"-"+String.format("%02d",day));
        } else if (activity.equals("AddEventActivity")) {
            ((AddEventActivity) getActivity()).setEventDate((year)+"-"+String.format("%02d",month+1)+"-"+String.format("%02d",day));
        } else if (activity.equals("EditEventActivity")) {
            ((EditEventActivity) getActivity()).setEventDate((year)+"-"+String.format("%02d",month+1)+"-"+String.format("%02d",day));
        }
    }
}
