/*
 * Holds a business event: its Business, title, description and photo, fecha and hora, the place by
 * country, province, city and coordinates, precio_entrada with moneda, creation time, and
 * assistants and views.
 */
package ec.unomas.app.models;

public class BizEvent {

    /**
     * Defaults to 0 until set, as views does.
     */
    private int assistants;
    private Business business;
    private City city;
    private Country country;
    private String created_at;
    private String description;
    /**
     * fecha and hora are kept as two separate strings; nothing here joins or parses them.
     */
    private String fecha;
    private String hora;
    private String id;
    /**
     * Each coordinate defaults to 0.0 when never set.
     */
    private double lat;
    private double lng;
    private String moneda;
    private String photo;
    /**
     * Stored as a double with no currency attached; moneda holds the currency separately.
     */
    private double precio_entrada;
    /**
     * Country, province and city are separate objects, each null until its setter runs, and
     * nothing here checks that they agree.
     */
    private Province province;
    private String title;
    private int views;

    public int getAssistants() {
        return assistants;
    }

    public void setAssistants(int assistants) {
        this.assistants = assistants;
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getHora() {
        return hora;
    }

    public void setHora(String hora) {
        this.hora = hora;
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

    public String getMoneda() {
        return moneda;
    }

    public void setMoneda(String moneda) {
        this.moneda = moneda;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public double getPrecioEntrada() {
        return precio_entrada;
    }

    public void setPrecioEntrada(double precio_entrada) {
        this.precio_entrada = precio_entrada;
    }

    public Province getProvince() {
        return province;
    }

    public void setProvince(Province province) {
        this.province = province;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }
}
