/*
 * Holds a base: its id and name, the Business it belongs to, and its position as latitude and
 * longitude.
 */
package ec.unomas.app.models;

public class Base {

    private Business business;
    private String id;
    /**
     * Doubles default to 0.0, so a base whose coordinates were never set reports 0,0.
     */
    private double lat;
    private double lng;
    private String name;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
