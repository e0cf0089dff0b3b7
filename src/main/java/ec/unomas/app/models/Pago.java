/*
 * Holds one payment record with cierre, tipo and estado strings and a bono amount as a double.
 */
package ec.unomas.app.models;

public class Pago {
    private String cierre;
    private String tipo;
    /**
     * bono defaults to 0.0 and is stored as given, with no sign or range check.
     */
    private double bono;
    private String estado;

    public String getCierre() {
        return cierre;
    }

    public void setCierre(String cierre) {
        this.cierre = cierre;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public double getBono() {
        return bono;
    }

    public void setBono(double bono) {
        this.bono = bono;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

}
