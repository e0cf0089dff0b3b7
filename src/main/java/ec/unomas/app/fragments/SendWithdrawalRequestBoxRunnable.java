/*
 * Holds a CajerosFragment, a seek bar, two edit texts, two text views and two doubles. When run,
 * it calls that fragment's _lambda$showSendWithdrawalRequestBox$25$CajerosFragment with the other
 * seven values. The values are fixed at construction.
 */
package ec.unomas.app.fragments;

import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

public final class SendWithdrawalRequestBoxRunnable implements Runnable {
    private final CajerosFragment f$0;
    private final SeekBar f$1;
    private final EditText f$2;
    private final TextView f$3;
    private final double f$4;
    private final TextView f$5;
    private final double f$6;
    private final EditText f$7;

    public SendWithdrawalRequestBoxRunnable(CajerosFragment cajerosFragment, SeekBar seekBar, EditText editText, TextView textView, double d, TextView textView2, double d2, EditText editText2) {
        this.f$0 = cajerosFragment;
        this.f$1 = seekBar;
        this.f$2 = editText;
        this.f$3 = textView;
        this.f$4 = d;
        this.f$5 = textView2;
        this.f$6 = d2;
        this.f$7 = editText2;
    }

    @Override
    public final void run() {
        // The fragment is the receiver, not an argument. The remaining seven values keep their
        // constructor order, and every run repeats the same call.
        this.f$0._lambda$showSendWithdrawalRequestBox$25$CajerosFragment(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
