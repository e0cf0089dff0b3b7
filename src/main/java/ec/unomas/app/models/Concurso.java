/*
 * Carries a Concurso's data as independent mutable fields, each accessor reading or writing one
 * field with no checks and no derived values. Dates and states are kept as strings, and the class
 * itself never parses, compares or orders them.
 */
package ec.unomas.app.models;

public class Concurso {

    private Business business;
    /**
     * created_at and expire_at are raw strings behind the camelCase accessors
     * getCreatedAt/setCreatedAt and getExpireAt/setExpireAt, and nothing here checks that
     * expire_at comes after created_at.
     */
    private String created_at;
    private String description;
    private String estado;
    private String expire_at;
    private String id;
    private String name;
    /**
     * players is a String, so it is stored as given, without numeric parsing or range checks.
     */
    private String players;
    private String portada;
    /**
     * price is a double that defaults to 0.0 until setPrice runs, so an unset price reads the same
     * as an explicit zero.
     */
    private double price;
    private String hash;
    private String nota;
    private String type;
    /**
     * winner stays null until setWinner is called; the setter keeps the given reference, so later
     * changes made through that User object show through here.
     */
    private User winner;

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getExpireAt() {
        return expire_at;
    }

    public void setExpireAt(String expire_at) {
        this.expire_at = expire_at;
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

    public void setPlayers(String players) {
        this.players = players;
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

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setNota(String nota) {
        this.nota = nota;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getNota() {
        return nota;
    }

    public void setWinner(User winner) {
        this.winner = winner;
    }
}
