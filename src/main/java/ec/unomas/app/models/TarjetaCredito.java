/*
 * Plain data holder for a card record with nine string fields: bin, status, token, holder name,
 * expiry year and month, transaction reference, type and number. Each setter stores its argument
 * as given, with no format, length or range checks, so an expiry month of "13" or a number
 * containing spaces is kept unchanged.
 */
package ec.unomas.app.models;

public class TarjetaCredito {
    private String bin;
    private String status;
    private String token;
    private String holder_name;
    /**
     * Expiry year and month are strings rather than ints, so a leading zero such as "07" survives,
     * and any ordering on them is textual unless the caller parses them first.
     */
    private String expiry_year;
    private String expiry_month;
    private String transaction_reference;
    private String type;
    private String number;

    public String getBin() {
        return bin;
    }

    public void setBin(String bin) {
        this.bin = bin;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getHolderName() {
        return holder_name;
    }

    public void setHolderName(String holder_name) {
        this.holder_name = holder_name;
    }

    public String getExpiryYear() {
        return expiry_year;
    }

    public void setExpiryYear(String expiry_year) {
        this.expiry_year = expiry_year;
    }

    public String getExpiryMonth() {
        return expiry_month;
    }

    public void setExpiryMonth(String expiry_month) {
        this.expiry_month = expiry_month;
    }

    public void setTransactionReference(String transaction_reference) {
        this.transaction_reference = transaction_reference;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

}
