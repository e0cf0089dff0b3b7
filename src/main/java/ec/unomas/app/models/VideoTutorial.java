/*
 * Data holder for a tutorial video with id, tipo, title, description, filename, thumbnail,
 * duration and youtube_id strings. Each accessor reads or writes one field directly.
 */
package ec.unomas.app.models;

public class VideoTutorial {
    private String id;
    private String tipo;
    private String title;
    private String description;
    /**
     * filename and youtube_id are independent, so a tutorial may carry either, both or neither.
     * The class does not choose which source applies.
     */
    private String filename;
    private String thumbnail;
    /**
     * duration is a plain string, set without any format check.
     */
    private String duration;
    private String youtube_id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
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

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getYoutubeId() {
        return youtube_id;
    }

    public void setYoutubeId(String youtube_id) {
        this.youtube_id = youtube_id;
    }

}
