/*
 * Holds one money-transfer record: an email, a transaction id, an amount, an estado string, a
 * taken flag, an employee id and a transfer time.
 */
package ec.unomas.app.models;

public class PayPalTransfer {
    private String id;
    private String email;
    private String transaction_id;
    /**
     * amount is a double and is stored without rounding or sign checks.
     */
    private double amount;
    private String estado;
    /**
     * taken is false on a new object and changes only through setTaken.
     */
    private boolean taken;
    private String employee_id;
    /**
     * transfered_at is a plain string; no parsing of the time happens here.
     */
    private String transfered_at;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setTransactionId(String transaction_id) {
        this.transaction_id = transaction_id;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public boolean isTaken() {
        return taken;
    }

    public void setTaken(boolean taken) {
        this.taken = taken;
    }

    public void setEmployeeId(String employee_id) {
        this.employee_id = employee_id;
    }

    public String getTransferedAt() {
        return transfered_at;
    }

    public void setTransferedAt(String transfered_at) {
        this.transfered_at = transfered_at;
    }

}
