/*
 * Holds a Game's Business, descriptive strings, expiry string and price and cost amounts, each
 * stored as given with no validation.
 */
package ec.unomas.app.models;

public class Game {

    private Business business;
    private String description;
    /**
     * expired_at is an unparsed string behind getExpiredAt/setExpiredAt, and no comparison to the
     * current time is made here.
     */
    private String expired_at;
    private String id;
    private String name;
    private String players;
    private String portada;
    /**
     * price and cost are doubles that default to 0.0; nothing here relates them, so cost can
     * exceed price.
     */
    private double price;
    private double cost;
    /**
     * estado and type are free strings that their setters accept without checking them against a
     * fixed list.
     */
    private String estado;
    private String type;

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExpiredAt() {
        return expired_at;
    }

    public void setExpiredAt(String expired_at) {
        this.expired_at = expired_at;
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

    public String getPlayers() {
        return players;
    }

    public String getPortada() {
        return portada;
    }

    public void setPortada(String portada) {
        this.portada = portada;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public void setType(String type) {
        this.type = type;
    }
}
