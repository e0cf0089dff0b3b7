/*
 * Holds a bank as four strings: id, name, code and image.
 */
package ec.unomas.app.models;

public class Bank {

    private String id;
    private String name;
    private String code;
    /**
     * Kept as a string here, unlike the int image of App.
     */
    private String image;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }
}
