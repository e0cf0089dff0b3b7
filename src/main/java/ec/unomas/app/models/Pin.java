/*
 * Holds one map marker: a latitude/longitude pair plus a title, identifier, description, picture
 * reference and user id. Every setter stores its argument as given, with no checks, so null or
 * out-of-range coordinates are kept unchanged.
 */
package ec.unomas.app.models;

public class Pin {
    private double lat;
    private double lng;
    private String title;
    private String id;
    private String description;
    /**
     * Starts as an empty string rather than null, so getPicture returns "" until setPicture stores
     * something else.
     */
    private String picture = "";
    private String user_id;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setUserId(String user_id) {
        this.user_id = user_id;
    }

}
