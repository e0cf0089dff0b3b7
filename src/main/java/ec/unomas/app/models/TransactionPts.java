/*
 * Data holder for a points movement, linking an Item and a Business with type, created, pts, id,
 * transaction_id and move strings. Each accessor reads or writes one field directly.
 */
package ec.unomas.app.models;

public class TransactionPts {
    private String type;
    /**
     * item and business stay null until set, and the getters return the stored objects themselves.
     */
    private Item item;
    private Business business;
    private String created;
    /**
     * pts is a string, so it must be parsed before any arithmetic, and it is not checked to be
     * numeric.
     */
    private String pts;
    private String id;
    /**
     * transaction_id holds an id as a string rather than a Transaction reference, so finding the
     * matching Transaction is left to the caller.
     */
    private String transaction_id;
    private String move;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getPts() {
        return pts;
    }

    public void setPts(String pts) {
        this.pts = pts;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTransactionId() {
        return transaction_id;
    }

    public void setTransactionId(String transaction_id) {
        this.transaction_id = transaction_id;
    }

    public void setMove(String move) {
        this.move = move;
    }

}
