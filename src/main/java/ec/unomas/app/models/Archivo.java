/*
 * Holds a file's ext and filename as plain strings, with a setter and a getter for each.
 */
package ec.unomas.app.models;

public class Archivo {

    private String ext;
    private String filename;

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getExt() {
        return ext;
    }

    public String getFilename() {
        return filename;
    }
}
