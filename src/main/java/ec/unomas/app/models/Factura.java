/*
 * Holds clave_acceso, code, fecha_emision, id and total as independent fields, and each accessor
 * reads or writes one of them verbatim.
 */
package ec.unomas.app.models;

public class Factura {

    private String clave_acceso;
    private String code;
    private String fecha_emision;
    private String id;
    /**
     * total is a double that defaults to 0.0; it is set directly, not computed here.
     */
    private double total;

    public String getClaveAcceso() {
        return clave_acceso;
    }

    public void setClaveAcceso(String clave_acceso) {
        this.clave_acceso = clave_acceso;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFechaEmision() {
        return fecha_emision;
    }

    public void setFechaEmision(String fecha_emision) {
        this.fecha_emision = fecha_emision;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }
}
