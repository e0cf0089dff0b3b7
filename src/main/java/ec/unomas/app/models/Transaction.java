/*
 * Data holder for a transaction, carrying id, hash, type, value, currency, source and created
 * strings plus optional links to a User, a Business, a Ticket and a Pedido. Each accessor reads or
 * writes one field directly. Nothing checks which links are filled or whether they match type.
 */
package ec.unomas.app.models;

public class Transaction {
    private String id;
    private String hash;
    private String type;
    /**
     * value is a String, unlike numeric amounts such as Transfer.amount or Ticket.total. It must
     * be parsed before arithmetic, and Double.parseDouble throws NumberFormatException on
     * non-numeric text.
     */
    private String value;
    private String moneda;
    private String source;
    private String created;
    /**
     * user, business, ticket and pedido stay null until set, and any subset of them may be present
     * on one transaction.
     */
    private User user;
    private Business business;
    private Ticket ticket;
    private Pedido pedido;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getMoneda() {
        return moneda;
    }

    public void setMoneda(String moneda) {
        this.moneda = moneda;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }

    public Pedido getPedido() {
        return pedido;
    }

    public void setPedido(Pedido pedido) {
        this.pedido = pedido;
    }

}
