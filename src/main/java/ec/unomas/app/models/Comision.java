/*
 * Holds one record's amount, created string, patrocinado User and id as plain mutable state; no
 * method validates or derives anything, so each value reads back exactly as it was last set.
 */
package ec.unomas.app.models;

public class Comision {

    private double amount;
    private String created;
    private User patrocinado;
    private String id;

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public User getPatrocinado() {
        return patrocinado;
    }

    public void setPatrocinado(User patrocinado) {
        this.patrocinado = patrocinado;
    }

    public void setId(String id) {
        this.id = id;
    }
}
