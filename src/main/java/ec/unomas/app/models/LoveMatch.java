/*
 * Holds one candidate match: the matched User, their photos, compatibility and distance scores,
 * and enable and touched flags.
 */
package ec.unomas.app.models;

import java.util.ArrayList;

public class LoveMatch {

    /**
     * compatibility and distance are boxed Doubles, so their getters return null until set;
     * unboxing that null into a double throws NullPointerException.
     */
    private Double compatibility;
    private Double distance;
    private boolean enable;
    private ArrayList<Photo> photos;
    private boolean touched;
    private User user;

    public Double getCompatibility() {
        return compatibility;
    }

    /**
     * Takes a primitive double, so once set the value cannot go back to null through this setter.
     */
    public void setCompatibility(double compatibility) {
        this.compatibility = compatibility;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public ArrayList<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<Photo> photos) {
        this.photos = photos;
    }

    public boolean getTouched() {
        return touched;
    }

    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
