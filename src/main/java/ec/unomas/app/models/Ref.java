/*
 * Describes one item: title, description, price, creation string, image reference and id. All are
 * stored without validation.
 */
package ec.unomas.app.models;

public class Ref {
    private String title;
    private String description;
    /**
     * A plain double with no rounding, so a price like 0.10 is held as a binary approximation.
     * Format it before display.
     */
    private double price;
    /**
     * Both created and image start as empty strings rather than null, so their getters return ""
     * until they are set.
     */
    private String created = "";
    private String image = "";
    private String id;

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

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setId(String id) {
        this.id = id;
    }

}
