/*
 * Holds one order line: an Item with cantidad, precio_unitario, descuento and precio_total, all
 * doubles.
 */
package ec.unomas.app.models;

public class PedidoDetalle {
    private double cantidad;
    private double precio_unitario;
    private double descuento;
    /**
     * precio_total is stored, not computed: with cantidad 2 and precio_unitario 5.0 it stays 0.0
     * until setPrecioTotal is called, and it is not updated when the others change.
     */
    private double precio_total;
    private Item item;

    public double getCantidad() {
        return cantidad;
    }

    public void setCantidad(double cantidad) {
        this.cantidad = cantidad;
    }

    public double getPrecioUnitario() {
        return precio_unitario;
    }

    public void setPrecioUnitario(double precio_unitario) {
        this.precio_unitario = precio_unitario;
    }

    public double getDescuento() {
        return descuento;
    }

    public void setDescuento(double descuento) {
        this.descuento = descuento;
    }

    public double getPrecioTotal() {
        return precio_total;
    }

    public void setPrecioTotal(double precio_total) {
        this.precio_total = precio_total;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

}
