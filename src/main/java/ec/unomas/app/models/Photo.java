/*
 * Describes one photo: filename, description, a valid flag and a creation time kept as a string.
 */
package ec.unomas.app.models;

public class Photo {
    /**
     * filename is stored as given; nothing here resolves it to a path or URL.
     */
    private String filename;
    private String description;
    private boolean valid;
    private String created;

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

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setCreated(String created) {
        this.created = created;
    }

}
