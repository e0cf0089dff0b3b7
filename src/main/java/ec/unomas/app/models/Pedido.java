/*
 * Holds one order as a flat set of state: identity and status strings, the ordering User and
 * Business, a courier, an employee and a delivering business, a shipping address, a location, a
 * list of PedidoDetalle lines, and money and points totals. Each accessor reads or writes one
 * field directly. No total is derived from the detail lines, so importe_total, total_descuento,
 * importe_total_usd, puntos and puntos_procesados hold whatever was set and can disagree with the
 * lines after either side changes. Timestamps such as created, fecha, sended_at and delivered_at
 * are strings, so ordering them needs parsing.
 */
package ec.unomas.app.models;

import java.util.ArrayList;

public class Pedido {
    private String id;
    private String observacion;
    private String fecha;
    /**
     * delivery, delivery_status and estado are independent strings; changing one does not move the
     * others.
     */
    private String delivery;
    private String estado;
    private String created;
    /**
     * detalles is null until setDetalles is called; getDetalles returns that list itself, so edits
     * through it change this order's lines.
     */
    private ArrayList<PedidoDetalle> detalles;
    private String code;
    private String image;
    private String description;
    private String delivery_status;
    /**
     * importe_total and importe_total_usd are separate fields; nothing here converts one into the
     * other using moneda.
     */
    private double importe_total;
    private String moneda;
    /**
     * lat and lng default to 0.0 until set, and are stored apart from shipping_address.
     */
    private double lat;
    private double lng;
    private Business business;
    private String payment;
    private String shipped_by;
    private String sended_at;
    private String delivered_at;
    /**
     * hash is stored as given and not computed from the order's fields.
     */
    private String hash;
    /**
     * puntos and puntos_procesados are independent doubles; nothing caps puntos_procesados at
     * puntos.
     */
    private double puntos;
    /**
     * total_descuento is not summed from each PedidoDetalle's descuento: with lines discounting
     * 1.5 and 2.0 it still reads 0.0 until setTotalDescuento(3.5) is called.
     */
    private double total_descuento;
    private double importe_total_usd;
    private Courier courier;
    private ShippingAddress shipping_address;
    /**
     * user and employee are both User objects, so the type alone does not tell them apart; the
     * field used decides the role.
     */
    private User user;
    /**
     * motivo is a free-text string with no link to estado in this class.
     */
    private String motivo;
    private User employee;
    private double puntos_procesados;
    /**
     * delivery_business is a second Business reference kept apart from business; the two may be
     * the same object or different ones.
     */
    private Business delivery_business;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObservacion() {
        return observacion;
    }

    public void setObservacion(String observacion) {
        this.observacion = observacion;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getDelivery() {
        return delivery;
    }

    public void setDelivery(String delivery) {
        this.delivery = delivery;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public ArrayList<PedidoDetalle> getDetalles() {
        return detalles;
    }

    public void setDetalles(ArrayList<PedidoDetalle> detalles) {
        this.detalles = detalles;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDeliveryStatus() {
        return delivery_status;
    }

    public void setDeliveryStatus(String delivery_status) {
        this.delivery_status = delivery_status;
    }

    public double getImporteTotal() {
        return importe_total;
    }

    public void setImporteTotal(double importe_total) {
        this.importe_total = importe_total;
    }

    public String getMoneda() {
        return moneda;
    }

    public void setMoneda(String moneda) {
        this.moneda = moneda;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getShippedBy() {
        return shipped_by;
    }

    public void setShippedBy(String shipped_by) {
        this.shipped_by = shipped_by;
    }

    public String getSendedAt() {
        return sended_at;
    }

    public void setSendedAt(String sended_at) {
        this.sended_at = sended_at;
    }

    public String getDeliveredAt() {
        return delivered_at;
    }

    public void setDeliveredAt(String delivered_at) {
        this.delivered_at = delivered_at;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public double getPuntos() {
        return puntos;
    }

    public void setPuntos(double puntos) {
        this.puntos = puntos;
    }

    public double getTotalDescuento() {
        return total_descuento;
    }

    public void setTotalDescuento(double total_descuento) {
        this.total_descuento = total_descuento;
    }

    public double getImporteTotalUsd() {
        return importe_total_usd;
    }

    public void setImporteTotalUsd(double importe_total_usd) {
        this.importe_total_usd = importe_total_usd;
    }

    public Courier getCourier() {
        return courier;
    }

    public void setCourier(Courier courier) {
        this.courier = courier;
    }

    public ShippingAddress getShippingAddress() {
        return shipping_address;
    }

    public void setShippingAddress(ShippingAddress shipping_address) {
        this.shipping_address = shipping_address;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getMotivo() {
        return motivo;
    }

    public void setMotivo(String motivo) {
        this.motivo = motivo;
    }

    public User getEmployee() {
        return employee;
    }

    public void setEmployee(User employee) {
        this.employee = employee;
    }

    public double getPuntosProcesados() {
        return puntos_procesados;
    }

    public void setPuntosProcesados(double puntos_procesados) {
        this.puntos_procesados = puntos_procesados;
    }

    public Business getDeliveryBusiness() {
        return delivery_business;
    }

    public void setDeliveryBusiness(Business delivery_business) {
        this.delivery_business = delivery_business;
    }

}
