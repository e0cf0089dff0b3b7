/*
 * Holds an album: its id, is_public flag and name, and its lists of Photo and Video.
 */
package ec.unomas.app.models;

import java.util.List;

public class Album {

    private String id;
    private boolean is_public;
    private String name;
    /**
     * getPhotos returns this same list, so removing from the result, as the photos page does,
     * changes the album itself; the field is null until setPhotos runs.
     */
    private List<Photo> photos;
    private List<Video> videos;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean getIsPublic() {
        return is_public;
    }

    public void setIsPublic(boolean is_public) {
        this.is_public = is_public;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public void setVideos(List<Video> videos) {
        this.videos = videos;
    }

    public List<Video> getVideos() {
        return videos;
    }
}
