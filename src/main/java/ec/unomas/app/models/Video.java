/*
 * Data holder for a video attachment with thumbnail, duration, filename, description and created
 * strings and a valid flag. Each accessor reads or writes one field directly.
 */
package ec.unomas.app.models;

public class Video {
    private String thumbnail;
    /**
     * duration is a string and is not parsed or checked against the file.
     */
    private String duration;
    private String filename;
    private String description;
    /**
     * valid is a primitive boolean that defaults to false until setValid(true) is called.
     */
    private boolean valid;
    private String created;

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

}
