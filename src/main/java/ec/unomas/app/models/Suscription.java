/*
 * Holds one subscription record as fields with getters and setters: account, type, name, price,
 * estado, payment details, activation, suspension and expiry times, a renew flag and a day count.
 * Nothing is derived: the times stay strings, and days is not computed from them.
 */
package ec.unomas.app.models;

public class Suscription {
    private String account;
    private String type;
    private String name;
    /**
     * price starts at 0.0. payment and payment_each are strings, so nothing here ties them to
     * price.
     */
    private double price;
    private String estado;
    private String payment_method;
    private String payment;
    private String payment_each;
    /**
     * Timestamps are raw strings with no parsing, so their format is whatever the setter received.
     * Comparing them as dates needs parsing elsewhere.
     */
    private String activated_at;
    private String suspended_at;
    private String expire;
    /**
     * is_renew stays false until setIsRenew(true). days starts at 0, accepts any int and is stored
     * apart from expire, so the two can disagree.
     */
    private boolean is_renew;
    private int days;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getPaymentMethod() {
        return payment_method;
    }

    public void setPaymentMethod(String payment_method) {
        this.payment_method = payment_method;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getPaymentEach() {
        return payment_each;
    }

    public void setPaymentEach(String payment_each) {
        this.payment_each = payment_each;
    }

    public String getActivatedAt() {
        return activated_at;
    }

    public void setActivatedAt(String activated_at) {
        this.activated_at = activated_at;
    }

    public String getSuspendedAt() {
        return suspended_at;
    }

    public void setSuspendedAt(String suspended_at) {
        this.suspended_at = suspended_at;
    }

    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public boolean isRenew() {
        return is_renew;
    }

    public void setIsRenew(boolean is_renew) {
        this.is_renew = is_renew;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }
}
