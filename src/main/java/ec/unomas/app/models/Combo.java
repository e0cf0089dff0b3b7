/*
 * Describes a combo through code, name, color, description and plan strings, a price and a value
 * as doubles, integer percentages and points, and flags for active, promo and renewal. Every field
 * has its own setter and stores exactly what it receives, so no total, discount or commission is
 * computed here.
 */
package ec.unomas.app.models;

public class Combo {

    /**
     * cantidad is a boxed Integer, so it stays null until set, and unboxing it into an int, as in
     * int n = getCantidad(), throws NullPointerException in that case.
     */
    private Integer cantidad;
    private String code;
    private String color;
    private String description;
    private String id;
    private String name;
    /**
     * The percentages are ints, so fractional values such as 12.5 cannot be held, and nothing here
     * limits them to 0..100.
     */
    private int porc_comision;
    private int porc_descuento;
    /**
     * precio_venta and valor are separate doubles starting at 0.0; neither is derived from the
     * other or from porc_descuento.
     */
    private double precio_venta;
    private int puntos;
    private double valor;
    private boolean active;
    /**
     * is_promo is read through isPromo and written through setIsPromo.
     */
    private boolean is_promo;
    private boolean renewal;
    private String plan;
    private int porc_binario;
    private int porc_invitado;

    public Integer getCantidad() {
        return cantidad;
    }

    public void setCantidad(Integer cantidad) {
        this.cantidad = cantidad;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPorcComision() {
        return porc_comision;
    }

    public void setPorcComision(int porc_comision) {
        this.porc_comision = porc_comision;
    }

    public int getPorcDescuento() {
        return porc_descuento;
    }

    public void setPorcDescuento(int porc_descuento) {
        this.porc_descuento = porc_descuento;
    }

    public double getPrecioVenta() {
        return precio_venta;
    }

    public void setPrecioVenta(double precio_venta) {
        this.precio_venta = precio_venta;
    }

    public int getPuntos() {
        return puntos;
    }

    public void setPuntos(int puntos) {
        this.puntos = puntos;
    }

    public double getValor() {
        return valor;
    }

    public void setValor(double valor) {
        this.valor = valor;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPromo() {
        return is_promo;
    }

    public boolean isRenewal() {
        return renewal;
    }

    public void setRenewal(boolean renewal) {
        this.renewal = renewal;
    }

    public void setIsPromo(boolean is_promo) {
        this.is_promo = is_promo;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public void setPorcBinario(int porc_binario) {
        this.porc_binario = porc_binario;
    }

    public void setPorcInvitado(int porc_invitado) {
        this.porc_invitado = porc_invitado;
    }
}
