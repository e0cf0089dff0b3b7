/*
 * Data holder for a tracked vehicle. It carries a position (lat, lng), speed and tracked_at time,
 * device details (phone, imei, operadora, password), descriptive fields (name, marca, photo), an
 * estado, an owning user_id and an online flag. Each accessor reads or writes one field directly,
 * with no parsing or validation.
 */
package ec.unomas.app.models;

public class Vehiculo {
    private String id;
    /**
     * engine is a String, not a boolean, so its possible values are whatever the caller stores.
     */
    private String engine;
    /**
     * lat, lng and speed are primitive doubles that default to 0.0, so a vehicle never updated
     * reads as stationary at 0.0, 0.0.
     */
    private double lat;
    private double lng;
    private double speed;
    /**
     * tracked_at is kept as an unparsed string, so no time comparison is possible without parsing
     * it.
     */
    private String tracked_at;
    private String phone;
    private String photo;
    private String name;
    private String marca;
    private String imei;
    private String operadora;
    private String password;
    /**
     * estado and is_online are separate, and nothing keeps them consistent.
     */
    private String estado;
    /**
     * user_id is a plain string id rather than a User reference.
     */
    private String user_id;
    /**
     * is_online is read through isOnline and written through setIsOnline; it defaults to false.
     */
    private boolean is_online;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEngine() {
        return engine;
    }

    public void setEngine(String engine) {
        this.engine = engine;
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

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public String getTrackedAt() {
        return tracked_at;
    }

    public void setTrackedAt(String tracked_at) {
        this.tracked_at = tracked_at;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getOperadora() {
        return operadora;
    }

    public void setOperadora(String operadora) {
        this.operadora = operadora;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getUserId() {
        return user_id;
    }

    public void setUserId(String user_id) {
        this.user_id = user_id;
    }

    public boolean isOnline() {
        return is_online;
    }

    public void setIsOnline(boolean is_online) {
        this.is_online = is_online;
    }

}
