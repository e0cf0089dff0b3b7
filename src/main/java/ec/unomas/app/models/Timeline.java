/*
 * Data holder for one timeline entry. It combines the poster's details (account, picture, name),
 * references (rel_id, item_id, cat), text (title, description, slug), several media sources
 * (image, a Photo list, a Quote, YouTube and Vimeo ids, a Vimeo image, audio), a price with
 * currency, a created string and a lat/lng position. The class does not choose among the media
 * fields or check that they agree, so any combination may be filled. Code that renders an entry
 * must decide itself which fields to use, based on type or tipo.
 */
package ec.unomas.app.models;

import java.util.ArrayList;

public class Timeline {
    private String id;
    /**
     * type and tipo are two separate string fields with no link between them, and setting one
     * leaves the other unchanged.
     */
    private String type;
    private String code;
    private String account;
    private String picture;
    private String name;
    private String rel_id;
    private String cat;
    private String item_id;
    private String title;
    private String description;
    private String tipo;
    private String slug;
    private String image;
    /**
     * photos is null until set. getPhotos returns the stored list itself, so adding or removing
     * elements through it changes this Timeline.
     */
    private ArrayList<Photo> photos;
    /**
     * quote stays null until set, and nothing requires it to match type or tipo.
     */
    private Quote quote;
    private String youtube_id;
    private String vimeo_id;
    private String vimeo_image;
    private String audio;
    /**
     * price is a primitive double that defaults to 0.0, so an entry with no price reads as 0.0.
     * moneda holds its currency separately.
     */
    private double price;
    private String moneda;
    /**
     * created is kept as an unparsed string.
     */
    private String created;
    /**
     * lat and lng default to 0.0 when never set, which reads the same as a real position at 0.0,
     * 0.0.
     */
    private double lat;
    private double lng;

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRelId() {
        return rel_id;
    }

    public void setRelId(String rel_id) {
        this.rel_id = rel_id;
    }

    public String getCat() {
        return cat;
    }

    public void setCat(String cat) {
        this.cat = cat;
    }

    public String getItemId() {
        return item_id;
    }

    public void setItemId(String item_id) {
        this.item_id = item_id;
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

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public ArrayList<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<Photo> photos) {
        this.photos = photos;
    }

    public Quote getQuote() {
        return quote;
    }

    public void setQuote(Quote quote) {
        this.quote = quote;
    }

    public String getYoutubeId() {
        return youtube_id;
    }

    public void setYoutubeId(String youtube_id) {
        this.youtube_id = youtube_id;
    }

    public void setVimeoId(String vimeo_id) {
        this.vimeo_id = vimeo_id;
    }

    public String getVimeoImage() {
        return vimeo_image;
    }

    public void setVimeoImage(String vimeo_image) {
        this.vimeo_image = vimeo_image;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getMoneda() {
        return moneda;
    }

    public void setMoneda(String moneda) {
        this.moneda = moneda;
    }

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

}
