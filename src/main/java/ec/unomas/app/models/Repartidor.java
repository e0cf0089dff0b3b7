/*
 * Holds one repartidor record: its User and Business, id, photo, code, placa, a latitude/longitude
 * pair, an update string and a rank. Latitude and longitude have separate setters, so a caller
 * moving the position must call both.
 */
package ec.unomas.app.models;

public class Repartidor {
    private User user;
    private Business business;
    private String id;
    /**
     * Starts as an empty string, so getPhoto returns "" rather than null before setPhoto is
     * called.
     */
    private String photo = "";
    private String code;
    private String placa;
    private double lat;
    private double lng;
    /**
     * Kept as the raw string passed to setUpdated. Nothing here parses it.
     */
    private String updated;
    /**
     * A double defaulting to 0.0, so a record whose rank was never set looks the same as one set
     * to zero.
     */
    private double rank;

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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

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

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public double getRank() {
        return rank;
    }

    public void setRank(double rank) {
        this.rank = rank;
    }

}
