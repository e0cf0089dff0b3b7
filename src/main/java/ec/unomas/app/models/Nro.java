/*
 * Pairs a string value with an active flag that is false until setActive(true) is called.
 */
package ec.unomas.app.models;

public class Nro {
    private boolean active;
    private String value;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
