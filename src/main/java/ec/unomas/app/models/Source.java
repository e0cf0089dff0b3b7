/*
 * Holds the field set that Result wraps: biz_id, activity, name, tipo, description, image,
 * coordinates, title, photo, cargo, category, country, city, account, tags, driver and an active
 * flag. Every setter stores its argument as given. The active flag's accessors keep the underscore
 * of the field name.
 */
package ec.unomas.app.models;

import java.util.List;

public class Source {
    private String biz_id;
    private String activity;
    private String name;
    private String tipo;
    private String description;
    private String image;
    /**
     * Coordinates default to 0.0, so a missing location reads as the pair 0, 0.
     */
    private double lat;
    private double lng;
    private String title;
    private String photo;
    private String cargo;
    private String category;
    /**
     * Country and city are plain strings here, unlike the Country and City objects in Place and
     * ShippingAddress. Code moving data between these models has to convert between the two forms.
     */
    private String country;
    private String city;
    private String account;
    /**
     * setTags keeps the list reference it is given, so later changes to that list show here.
     */
    private List<Tag> tags;
    private String driver;
    /**
     * Defaults to false. Its accessors are named isIs_active and setIs_active, unlike the
     * is_active() and setIsActive pair in Publication.
     */
    private boolean is_active;

    public String getBizId() {
        return biz_id;
    }

    public void setBizId(String biz_id) {
        this.biz_id = biz_id;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getCargo() {
        return cargo;
    }

    public void setCargo(String cargo) {
        this.cargo = cargo;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public boolean isIs_active() {
        return is_active;
    }

    public void setIs_active(boolean is_active) {
        this.is_active = is_active;
    }

}
