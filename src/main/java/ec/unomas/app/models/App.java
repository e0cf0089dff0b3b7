/*
 * Holds an app entry with code, name, description, active flag, id, link and package name, plus an
 * int image and a separate image name.
 */
package ec.unomas.app.models;

public class App {

    private String description;
    /**
     * Set only by the three-argument constructor; setImage stores its string in image_name and
     * leaves this int as it is.
     */
    private int image;
    private String image_name;
    private String code;
    private String name;
    private boolean active;
    private String id;
    private String link;
    private String package_name;

    /**
     * Leaves every field at its default: null strings, image 0 and active false.
     */
    public App() {
    }

    public App(int image, String code, String name) {
        this.image = image;
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getImage() {
        return image;
    }

    public void setImage(String image_name) {
        this.image_name = image_name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setPackageName(String package_name) {
        this.package_name = package_name;
    }

    public String getPackageName() {
        return package_name;
    }
}
