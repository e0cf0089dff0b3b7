/*
 * Holds one earnings record as plain mutable state: the Business and User it links to, plus
 * created, hash, source, type, umc, usd and id, all kept as strings. Each setter stores its
 * argument as given and each getter returns the stored reference, with no parsing or checks, so
 * every field stays null until it is set.
 */
package ec.unomas.app.models;

public class Ganancia {

    private Business business;
    private String created;
    private String hash;
    private String source;
    private String type;
    private String umc;
    /**
     * usd is stored as text, so any arithmetic on it needs the caller to parse it first.
     */
    private String usd;
    private User user;
    private String id;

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

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUmc() {
        return umc;
    }

    public void setUmc(String umc) {
        this.umc = umc;
    }

    public String getUsd() {
        return usd;
    }

    public void setUsd(String usd) {
        this.usd = usd;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setId(String id) {
        this.id = id;
    }
}
