/*
 * Describes one video by its description, duration, filename, id, thumbnail and views count;
 * Courses holds these objects in its curso_videos list.
 */
package ec.unomas.app.models;

public class CursoVideo {

    private String description;
    /**
     * duration is a string, not a numeric time, so it stays in whatever format the setter
     * received.
     */
    private String duration;
    private String filename;
    private String id;
    private String thumbnail;
    /**
     * views is an int that defaults to 0 when setViews is never called.
     */
    private int views;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setViews(int views) {
        this.views = views;
    }
}
