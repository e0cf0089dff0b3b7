/*
 * Data holder for a ticket, linking a User, a BizEvent and a Business with a total, a cantidad, a
 * hash, an id and a currency code. Each field is set and read directly.
 */
package ec.unomas.app.models;

public class Ticket {
    private User user;
    /**
     * total and cantidad are stored independently and neither is derived from the other, so, for
     * example, cantidad 3 and total 0.0 can coexist.
     */
    private double total;
    private int cantidad;
    private String hash;
    private String id;
    /**
     * event, user and business stay null until set, and a getter may return null.
     */
    private BizEvent event;
    private String moneda;
    private Business business;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public int getCantidad() {
        return cantidad;
    }

    public void setCantidad(int cantidad) {
        this.cantidad = cantidad;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public BizEvent getEvent() {
        return event;
    }

    public void setEvent(BizEvent event) {
        this.event = event;
    }

    public String getMoneda() {
        return moneda;
    }

    public void setMoneda(String moneda) {
        this.moneda = moneda;
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

}
