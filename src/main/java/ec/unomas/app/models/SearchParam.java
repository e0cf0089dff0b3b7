/*
 * Collects the settings for one search request: location strings, coordinates, type and tipo,
 * category, proximity, distance, speak flag, account, id, token, skip and limit. The constructor
 * calls init, so a new instance already has its defaults. init can be called again to reset the
 * same object before reuse, and addSkip moves the skip offset forward.
 */
package ec.unomas.app.models;

public class SearchParam {
    private String country;
    private String token;
    private String type;
    private String proximity;
    private boolean speak;
    private int distance;
    private int skip;
    /**
     * In the code shown, account and id are assigned only by init, which sets both to empty
     * strings.
     */
    private String account;
    private String id;
    private double lat;
    private double lng;
    private String tipo;
    private String category;
    private String province;
    private String city;
    private int limit;

    public SearchParam() {
        init();
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProximity() {
        return proximity;
    }

    public void setProximity(String proximity) {
        this.proximity = proximity;
    }

    public boolean isSpeak() {
        return speak;
    }

    public void setSpeak(boolean speak) {
        this.speak = speak;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public String getAccount() {
        return account;
    }

    public String getId() {
        return id;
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

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Puts every search field back to its starting value: no token, filters or coordinates, all
     * types, the first page.
     */
    public void init() {
        id = "";
        account = "";
        token = "";
        // Unlike the other string filters, which start empty, type defaults to "all".
        type = "all";
        tipo = "";
        category = "";
        proximity = "";
        // An int that starts at 2. Its unit is not fixed by this class.
        distance = 2;
        country = "";
        province = "";
        city = "";
        lat = 0;
        lng = 0;
        // Example: after init, skip is 0. addSkip(20) makes it 20, and a second addSkip(20) makes
        // it 40, while limit stays at 20.
        skip = 0;
        limit = 20;
        speak = false;
    }

    /**
     * Adds to the current skip rather than replacing it, so repeated calls add up. A negative
     * argument moves skip back, and nothing here keeps it at or above zero.
     */
    public void addSkip(int skip) {
        this.skip += skip;
    }
}
