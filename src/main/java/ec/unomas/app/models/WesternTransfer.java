/*
 * Holds one transfer as plain fields: name, transfer date, amount, status, a taken flag and ids.
 * Name, date, amount, status, taken and id have getters and setters. The number, transaction id
 * and employee id can be set but have no getter here.
 */
package ec.unomas.app.models;

public class WesternTransfer {
    private String name;
    private String transfered_at;
    /**
     * Kept as a double, so any formatting or rounding is left to whoever displays it.
     */
    private double amount;
    private String estado;
    private boolean taken;
    private String id;
    private String nro;
    private String transaction_id;
    private String employee_id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTransferedAt() {
        return transfered_at;
    }

    public void setTransferedAt(String transfered_at) {
        this.transfered_at = transfered_at;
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

    public void setNro(String nro) {
        this.nro = nro;
    }

    public void setTransactionId(String transaction_id) {
        this.transaction_id = transaction_id;
    }

    public void setEmployeeId(String employee_id) {
        this.employee_id = employee_id;
    }

}
