/*
 * Holds a pub_id and filename string pair; setters store values as given, with no checks, so null
 * is accepted.
 */
package ec.unomas.app.models;

public class Image {
    private String pub_id;
    private String filename;

    public String getPub_id() {
        return pub_id;
    }

    public void setPub_id(String pub_id) {
        this.pub_id = pub_id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
