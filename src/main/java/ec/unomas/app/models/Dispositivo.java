/*
 * Records a device's identifiers, firebase token, location, platform and time strings as separate
 * fields. No method combines or checks them, so each accessor reads or writes only its own field.
 */
package ec.unomas.app.models;

public class Dispositivo {

    private String device_id;
    /**
     * firebase_token is stored as an opaque string; nothing here refreshes it or ties it to
     * device_id.
     */
    private String firebase_token;
    private String id;
    /**
     * lat and lng are doubles that default to 0.0, so an unset position reads as 0,0, and no range
     * check limits them to valid coordinates.
     */
    private double lat;
    private double lng;
    private String name;
    private String platform;
    private String updated;
    /**
     * active defaults to false; created, expire and updated are unparsed strings, and no order
     * between them is enforced.
     */
    private boolean active;
    private String created;
    private String expire;

    public String getDeviceId() {
        return device_id;
    }

    public void setDeviceId(String device_id) {
        this.device_id = device_id;
    }

    public String getFirebaseToken() {
        return firebase_token;
    }

    public void setFirebaseToken(String firebase_token) {
        this.firebase_token = firebase_token;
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

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }
}
