/*
 * Describes a place tied to a Business: its name and description, an image list, coordinates,
 * Country, Province and City objects, a view count and a creation string. The setters keep the
 * references they are given. A list or nested object passed in is therefore shared with the
 * caller, and changing it elsewhere changes this Place.
 */
package ec.unomas.app.models;

import java.util.List;

public class Place {
    private String id;
    private Business business;
    private String name;
    private String description;
    /**
     * Stays null until setImages is called. getImages returns the stored list itself, not a copy.
     */
    private List<Image> images;
    private double lat;
    private double lng;
    private Country country;
    private Province province;
    private City city;
    /**
     * Defaults to 0 when setViews is never called.
     */
    private int views;
    /**
     * Kept as the raw string passed to setCreatedAt. Nothing here parses it or checks its format.
     */
    private String created_at;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Image> getImages() {
        return images;
    }

    public void setImages(List<Image> images) {
        this.images = images;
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

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public Province getProvince() {
        return province;
    }

    public void setProvince(Province province) {
        this.province = province;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }

}
