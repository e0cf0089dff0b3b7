/*
 * Stand-in for the Paymentez SDK, written for this project: the card typed into
 * CardMultilineWidget, with its brand guessed from the number and a local check of the number
 * (Luhn), the expiry date and the CVC.
 */
package com.paymentez.android.model;

import java.util.Calendar;

public class Card {

    private final String number;
    private final String cvc;
    private final Integer expiryMonth;
    private final Integer expiryYear;
    private final String holderName;

    public Card(String number, Integer expiryMonth, Integer expiryYear, String cvc, String holderName) {
        this.number = number == null ? "" : number.replaceAll("[\\s-]", "");
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvc = cvc == null ? "" : cvc.trim();
        this.holderName = holderName == null ? "" : holderName.trim();
    }

    public String getNumber() {
        return number;
    }

    public String getCVC() {
        return cvc;
    }

    public Integer getExpiryMonth() {
        return expiryMonth;
    }

    public Integer getExpiryYear() {
        return expiryYear;
    }

    public String getHolderName() {
        return holderName;
    }

    /** Brand code: vi, mc, ax, di, dc or empty when unknown. */
    public String getType() {
        if (number.startsWith("4"))
            return "vi";
        if (number.matches("^(5[1-5]|2[2-7]).*"))
            return "mc";
        if (number.matches("^3[47].*"))
            return "ax";
        if (number.matches("^3(0[0-5]|[68]).*"))
            return "dc";
        if (number.matches("^6(011|5).*"))
            return "di";
        return "";
    }

    /** No card is authorised here, since the payment service cannot be reached. */
    public String getCard_auth() {
        return "";
    }

    public boolean validateCard() {
        return validateNumber() && validateExpiryDate() && validateCVC() && !holderName.isEmpty();
    }

    private boolean validateNumber() {
        if (!number.matches("\\d{12,19}"))
            return false;
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int d = number.charAt(i) - '0';
            if (doubled) {
                d *= 2;
                if (d > 9)
                    d -= 9;
            }
            sum += d;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    private boolean validateExpiryDate() {
        if (expiryMonth == null || expiryYear == null || expiryMonth < 1 || expiryMonth > 12)
            return false;
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        return expiryYear > year || (expiryYear == year && expiryMonth >= month);
    }

    private boolean validateCVC() {
        return cvc.matches("ax".equals(getType()) ? "\\d{4}" : "\\d{3,4}");
    }
}
