/*
 * Records one points entry: the User it belongs to, a description, a motivo string, a numeric
 * value, a comisionable flag and an id.
 */
package ec.unomas.app.models;

public class Punto {
    private User user;
    private String description;
    private String motivo;
    /**
     * A double, so fractional values are kept as given. There is no sign or range check, so
     * negative values are stored too.
     */
    private double value;
    /**
     * Stays false unless setComisionable(true) is called. It is read via isComisionable.
     */
    private boolean comisionable;
    private String id;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMotivo() {
        return motivo;
    }

    public void setMotivo(String motivo) {
        this.motivo = motivo;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public boolean isComisionable() {
        return comisionable;
    }

    public void setComisionable(boolean comisionable) {
        this.comisionable = comisionable;
    }

    public void setId(String id) {
        this.id = id;
    }

}
