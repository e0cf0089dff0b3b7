/*
 * Holds one stream entry: id, type, text, view count, likes, target, validity flag, creation
 * string, photos string, a Video, audio, duration, coordinates and the posting User. Every setter
 * stores its argument as given, and lists and objects are kept by reference.
 */
package ec.unomas.app.models;

import java.util.List;

public class Stream {
    private String id;
    private String type;
    private String text;
    private int views;
    /**
     * The likes are strings, and setLikes keeps the list reference it receives. Changes to the
     * passed list therefore show here.
     */
    private List<String> likes;
    private String target;
    /**
     * Defaults to false when setIsValid is never called.
     */
    private boolean is_valid;
    private String created_at;
    /**
     * A single String, unlike the list of Photo objects in Post. Any splitting into separate
     * photos is left to callers.
     */
    private String photos;
    private Video video;
    private String audio;
    /**
     * Kept as text. No parsing or unit is applied here.
     */
    private String duration;
    private double lat;
    private double lng;
    private User user;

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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public void setLikes(List<String> likes) {
        this.likes = likes;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setIsValid(boolean is_valid) {
        this.is_valid = is_valid;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }

    public String getPhotos() {
        return photos;
    }

    public void setPhotos(String photos) {
        this.photos = photos;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

}
