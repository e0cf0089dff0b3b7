/*
 * Holds one PuntosEliminados record linked to a Cierre, with a type label, a value and an id.
 */
package ec.unomas.app.models;

public class PuntosEliminados {
    private String id;
    private Cierre cierre;
    private String type;
    /**
     * A String, unlike the double in Punto, so any arithmetic on it requires the caller to parse
     * it first.
     */
    private String value;

    public void setId(String id) {
        this.id = id;
    }

    public Cierre getCierre() {
        return cierre;
    }

    public void setCierre(Cierre cierre) {
        this.cierre = cierre;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
