/*
 * Holds a Cuarto's id, nro, from and until strings, an active flag, a Photo list and a User, all
 * set and read one field at a time.
 */
package ec.unomas.app.models;

import java.util.List;

public class Cuarto {

    /**
     * from and until are raw strings, and nothing checks that until comes after from.
     */
    private String from;
    private String id;
    /**
     * is_active defaults to false, and its accessors are named getIsActive/setIsActive rather than
     * isActive.
     */
    private boolean is_active;
    private String nro;
    /**
     * setPhotos keeps the caller's list reference, so getPhotos hands back that shared list, not a
     * copy.
     */
    private List<Photo> photos;
    private String until;
    private User user;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean getIsActive() {
        return is_active;
    }

    public void setIsActive(boolean is_active) {
        this.is_active = is_active;
    }

    public String getNro() {
        return nro;
    }

    public void setNro(String nro) {
        this.nro = nro;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public String getUntil() {
        return until;
    }

    public void setUntil(String until) {
        this.until = until;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
