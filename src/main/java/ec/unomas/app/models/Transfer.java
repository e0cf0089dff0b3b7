/*
 * Data holder for a transfer to a BankAccount, with an amount, an estado, a transfered string, a
 * taken flag and an id. Each accessor reads or writes one field directly.
 */
package ec.unomas.app.models;

public class Transfer {
    private BankAccount bank_account;
    private String transfered;
    /**
     * amount is a primitive double that defaults to 0.0. No sign or range check is applied.
     */
    private double amount;
    private String estado;
    /**
     * taken defaults to false and is independent of estado; nothing keeps the two consistent.
     */
    private boolean taken;
    private String id;

    public BankAccount getBankAccount() {
        return bank_account;
    }

    public void setBankAccount(BankAccount bank_account) {
        this.bank_account = bank_account;
    }

    public String getTransfered() {
        return transfered;
    }

    public void setTransfered(String transfered) {
        this.transfered = transfered;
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
