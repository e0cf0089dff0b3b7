/*
 * Records one Rentabilidad entry linking a User and a Business. It also holds a type, a source, a
 * creation string, a usd amount, an id and a hash.
 */
package ec.unomas.app.models;

public class Rentabilidad {
    private String type;
    private User user;
    private Business business;
    private String source;
    private String created;
    /**
     * The amount is a String, not a number, so sums or comparisons need the caller to parse it. No
     * format is enforced here.
     */
    private String usd;
    private String id;
    /**
     * Stored exactly as passed to setHash. This class neither computes nor verifies it.
     */
    private String hash;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getUsd() {
        return usd;
    }

    public void setUsd(String usd) {
        this.usd = usd;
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

}
