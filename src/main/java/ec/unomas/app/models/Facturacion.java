/*
 * Holds a Facturacion record: a Cierre reference, a Cliente, descriptive strings and several
 * monetary doubles, each reached through its own accessor. No method derives one amount from
 * another. subtotal, iva, impuesto_iva, impuesto_renta, importe_total and total_recibir are kept
 * only as the caller sets them, so they need not add up.
 */
package ec.unomas.app.models;

public class Facturacion {

    private Cierre cierre;
    private String clave_acceso;
    private String descripcion;
    private String estado;
    private String filename;
    private String id;
    /**
     * Every amount field is a double that defaults to 0.0, so an amount that was never set reads
     * as zero, and no rounding to cents happens on set.
     */
    private double importe_total;
    private double impuesto_iva;
    private double impuesto_renta;
    private double iva;
    private double subtotal;
    private double total_recibir;
    /**
     * client and cierre keep the given references, so later changes to those objects show through
     * this record.
     */
    private Cliente client;
    /**
     * retenido defaults to false until setRetenido is called.
     */
    private boolean retenido;

    public Cierre getCierre() {
        return cierre;
    }

    public void setCierre(Cierre cierre) {
        this.cierre = cierre;
    }

    public String getClaveAcceso() {
        return clave_acceso;
    }

    public void setClaveAcceso(String clave_acceso) {
        this.clave_acceso = clave_acceso;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getImporteTotal() {
        return importe_total;
    }

    public void setImporteTotal(double importe_total) {
        this.importe_total = importe_total;
    }

    public double getImpuestoIva() {
        return impuesto_iva;
    }

    public void setImpuestoIva(double impuesto_iva) {
        this.impuesto_iva = impuesto_iva;
    }

    public double getImpuestoRenta() {
        return impuesto_renta;
    }

    public void setImpuestoRenta(double impuesto_renta) {
        this.impuesto_renta = impuesto_renta;
    }

    public double getIva() {
        return iva;
    }

    public void setIva(double iva) {
        this.iva = iva;
    }

    public double getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(double subtotal) {
        this.subtotal = subtotal;
    }

    public double getTotalRecibir() {
        return total_recibir;
    }

    public void setTotalRecibir(double total_recibir) {
        this.total_recibir = total_recibir;
    }

    public void setClient(Cliente client) {
        this.client = client;
    }

    public void setRetenido(boolean retenido) {
        this.retenido = retenido;
    }
}
