/*
 * Holds one feed post: id, type label, title, slug, description, creation string and view count.
 * Its content can sit in several fields: a photo, a list of photos, a quote, YouTube or Vimeo
 * references, or audio. Nothing in the class ties the type value to which content fields are
 * filled, so readers must check each of those fields for null themselves.
 */
package ec.unomas.app.models;

import java.util.ArrayList;

public class Post {
    private String id;
    private String type;
    private String title;
    private String slug;
    private String description;
    private String photo;
    /**
     * Declared as ArrayList, so setPhotos accepts only that class. The setter keeps the given
     * reference, so later changes to that list show through getPhotos.
     */
    private ArrayList<Photo> photos;
    private Quote quote;
    private String youtube_id;
    private String vimeo_id;
    /**
     * Set on its own through setVimeoImage. Neither Vimeo setter derives this value from vimeo_id
     * or the other way round.
     */
    private String vimeo_image;
    private String audio;
    private String created_at;
    /**
     * Defaults to 0 when setViews is never called.
     */
    private int views;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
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

    public String getVimeoId() {
        return vimeo_id;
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

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }

    public void setViews(int views) {
        this.views = views;
    }

}
