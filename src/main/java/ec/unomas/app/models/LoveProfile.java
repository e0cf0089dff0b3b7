/*
 * Holds a profile's settings: photo references, religion, type, bio, geo, gender, an int from and
 * until range, coordinates, tags and an active flag. Each accessor reads or writes one field with
 * no validation, so from and until are not checked against each other and lat, lng and geo are not
 * kept in step.
 */
package ec.unomas.app.models;

import java.util.ArrayList;
import java.util.List;

public class LoveProfile {
    /**
     * photos is declared as a List while tags requires an ArrayList, so setTags accepts only
     * ArrayList arguments at compile time.
     */
    private List<String> photos;
    private String id;
    private Religion religion;
    private String type;
    private String bio;
    private String geo;
    private String gender;
    /**
     * from and until are plain ints defaulting to 0; a range where from exceeds until is stored as
     * given.
     */
    private int from;
    private int until;
    private double lat;
    private double lng;
    private ArrayList<String> tags;
    private boolean is_active;

    public List<String> getPhotos() {
        return photos;
    }

    public void setPhotos(List<String> photos) {
        this.photos = photos;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Religion getReligion() {
        return religion;
    }

    public void setReligion(Religion religion) {
        this.religion = religion;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getGeo() {
        return geo;
    }

    public void setGeo(String geo) {
        this.geo = geo;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getUntil() {
        return until;
    }

    public void setUntil(int until) {
        this.until = until;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    /**
     * Reads is_active; a new profile returns false.
     */
    public boolean isActive() {
        return is_active;
    }

    public void setIsActive(boolean is_active) {
        this.is_active = is_active;
    }

}
