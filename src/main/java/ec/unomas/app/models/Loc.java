/*
 * Records one location sample: lat and lng as doubles, with creation time and speed kept as
 * strings.
 */
package ec.unomas.app.models;

public class Loc {

    private String created;
    /**
     * A new Loc reports 0.0 for both lat and lng until they are set.
     */
    private double lat;
    private double lng;
    private String speed;

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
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

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }
}
