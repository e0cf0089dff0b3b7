/*
 * Links a User to a driver record with a rank and three flags; active, confirmed and owner all
 * default to false and are set independently, so any combination is possible.
 */
package ec.unomas.app.models;

public class Driver {

    private String id;
    /**
     * rank is a double that defaults to 0.0, and setRank applies no range limit.
     */
    private double rank;
    private User user;
    private boolean active;
    private boolean confirmed;
    private boolean owner;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getRank() {
        return rank;
    }

    public void setRank(double rank) {
        this.rank = rank;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }
}
