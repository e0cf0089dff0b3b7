/*
 * Stand-in for the Paymentez SDK, written for this project: fields for the holder's name, the card
 * number, the expiry date (MM/AA) and the CVC. getCard() gives the card typed, or null while a
 * field is empty or the date cannot be read.
 */
package com.paymentez.android.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.paymentez.android.model.Card;

public class CardMultilineWidget extends LinearLayout {

    private final EditText holderName;
    private final EditText number;
    private final EditText expiry;
    private final EditText cvc;

    public CardMultilineWidget(Context context) {
        this(context, null);
    }

    public CardMultilineWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        holderName = field(context, "Nombre del titular", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, 60);
        number = field(context, "Número de tarjeta", InputType.TYPE_CLASS_NUMBER, 19);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        expiry = field(context, "MM/AA", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, 5);
        cvc = field(context, "CVC", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 4);
        addView(holderName, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(number, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        row.addView(expiry, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        row.addView(cvc, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static EditText field(Context context, String hint, int inputType, int maxLength) {
        EditText edit = new EditText(context);
        edit.setHint(hint);
        edit.setInputType(inputType);
        edit.setSingleLine(true);
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        return edit;
    }

    /**
     * The SDK widget gives null unless every field validates; this one returns the card as typed,
     * checking only that each field is filled and that the date parses, so the number, date and
     * CVC are checked only when validateCard is called on the result.
     */
    public Card getCard() {
        String name = holderName.getText().toString().trim();
        String num = number.getText().toString().trim();
        String code = cvc.getText().toString().trim();
        String[] date = expiry.getText().toString().trim().split("/");
        if (name.isEmpty() || num.isEmpty() || code.isEmpty() || date.length != 2)
            return null;
        try {
            int month = Integer.parseInt(date[0].trim());
            int year = Integer.parseInt(date[1].trim());
            if (year < 100)
                year += 2000;
            return new Card(num, month, year, code, name);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
