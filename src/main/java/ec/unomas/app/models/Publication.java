/*
 * Models one listing: title, description, type, images, tags, coordinates, owner, country and city
 * ids, slug, value with a moneda string, and a PDF reference. It also holds counters for views,
 * downloads, users and fabs, a creation string, an active flag, a User, a city name, a Category
 * and a fab flag. Lists and objects are stored and returned by reference. The class keeps both
 * user_id and a full User, and setting one does not update the other.
 */
package ec.unomas.app.models;

import java.util.List;

public class Publication {
    private String id;
    private String title;
    private String description;
    private String type;
    private List<Image> images;
    private double lat;
    private double lng;
    private String user_id;
    private String country_id;
    private String city_id;
    private String slug;
    /**
     * A plain double, with the currency held separately in moneda. The two are set independently,
     * so anything formatting a price must read both.
     */
    private double value;
    private String pdf;
    /**
     * The four int counters default to 0 and have no increment helpers. Callers change them by
     * replacing the whole value, for example setViews(getViews() + 1).
     */
    private int views;
    private int downloads;
    private int users;
    private int fabs;
    private String created;
    /**
     * Defaults to false. It is read through is_active() but written through setIsActive, so the
     * getter and setter names do not match.
     */
    private boolean is_active;
    /**
     * Stays null until setTags is called. getTags returns the same list reference.
     */
    private List<Tag> tags;
    private String moneda;
    private User user;
    /**
     * Held alongside city_id and set independently, so the name and the id can disagree.
     */
    private String city_name;
    private Category category;
    /**
     * A boolean read by getFab, defaulting to false. It is separate from the int fabs count, and
     * setting one does not change the other.
     */
    private boolean fab;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getUserId() {
        return user_id;
    }

    public void setUserId(String user_id) {
        this.user_id = user_id;
    }

    public void setCountryId(String country_id) {
        this.country_id = country_id;
    }

    public void setCityId(String city_id) {
        this.city_id = city_id;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getPdf() {
        return pdf;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public int getDownloads() {
        return downloads;
    }

    public void setDownloads(int downloads) {
        this.downloads = downloads;
    }

    public int getUsers() {
        return users;
    }

    public void setUsers(int users) {
        this.users = users;
    }

    public int getFabs() {
        return fabs;
    }

    public void setFabs(int fabs) {
        this.fabs = fabs;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public boolean is_active() {
        return is_active;
    }

    public void setIsActive(boolean is_active) {
        this.is_active = is_active;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public String getMoneda() {
        return moneda;
    }

    public void setMoneda(String moneda) {
        this.moneda = moneda;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getCity_name() {
        return city_name;
    }

    public void setCityName(String city_name) {
        this.city_name = city_name;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public boolean getFab() {
        return fab;
    }

    public void setFab(boolean fab) {
        this.fab = fab;
    }

}
