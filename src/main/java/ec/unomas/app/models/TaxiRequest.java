/*
 * Data holder for a taxi request, linking a User, a Driver and a Business with pickup, destiny and
 * paid coordinate pairs, timestamps, distance, time, value, currency and state. No method derives
 * one field from another: distancia, tiempo and valor are stored as set and not computed from the
 * coordinates. Every accessor reads or writes one field directly.
 */
package ec.unomas.app.models;

public class TaxiRequest {
    private String id;
    private String address;
    /**
     * Pickup coordinates are primitive doubles, so an unset position reads as 0.0, 0.0 rather than
     * null and cannot be told apart from a real point at those coordinates.
     */
    private double lat;
    private double lng;
    private double destiny_lat;
    private double destiny_lng;
    /**
     * The user, driver and business references stay null until set, and the getters return the
     * same objects, so changes made through them are seen by every holder of this request.
     */
    private User user;
    private Driver driver;
    /**
     * A third coordinate pair, kept apart from lat/lng and destiny_lat/destiny_lng; it also
     * defaults to 0.0.
     */
    private double paid_lat;
    private double paid_lng;
    /**
     * arrived_at, paid_at and created_at are plain strings that are never parsed here, so their
     * format is whatever the caller sets.
     */
    private String arrived_at;
    /**
     * distancia is numeric while tiempo is a string, so only the distance can be used in
     * arithmetic without conversion.
     */
    private double distancia;
    private String tiempo;
    /**
     * valor carries no currency of its own; moneda holds that separately, and nothing keeps the
     * two consistent.
     */
    private double valor;
    private String moneda;
    private String paid_at;
    private String estado;
    private String created_at;
    private Business business;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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

    public void setDestinyLat(double destiny_lat) {
        this.destiny_lat = destiny_lat;
    }

    public void setDestinyLng(double destiny_lng) {
        this.destiny_lng = destiny_lng;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public double getPaidLat() {
        return paid_lat;
    }

    public void setPaidLat(double paid_lat) {
        this.paid_lat = paid_lat;
    }

    public double getPaidLng() {
        return paid_lng;
    }

    public void setPaidLng(double paid_lng) {
        this.paid_lng = paid_lng;
    }

    public String getArrivedAt() {
        return arrived_at;
    }

    public void setArrivedAt(String arrived_at) {
        this.arrived_at = arrived_at;
    }

    public double getDistancia() {
        return distancia;
    }

    public void setDistancia(double distancia) {
        this.distancia = distancia;
    }

    public String getTiempo() {
        return tiempo;
    }

    public void setTiempo(String tiempo) {
        this.tiempo = tiempo;
    }

    public double getValor() {
        return valor;
    }

    public void setValor(double valor) {
        this.valor = valor;
    }

    public String getMoneda() {
        return moneda;
    }

    public void setMoneda(String moneda) {
        this.moneda = moneda;
    }

    public String getPaidAt() {
        return paid_at;
    }

    public void setPaidAt(String paid_at) {
        this.paid_at = paid_at;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

}
