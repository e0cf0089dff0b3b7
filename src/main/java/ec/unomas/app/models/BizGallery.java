/*
 * Holds one gallery entry's file name and identifier as mutable strings, each null until its
 * setter runs.
 */
package ec.unomas.app.models;

public class BizGallery {

    private String filename;
    private String id;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setId(String id) {
        this.id = id;
    }
}
