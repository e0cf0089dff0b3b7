/*
 * Holds a Follower's Business and User references together with description, image, name, type and
 * id strings; business and user are set independently, so a record may carry either, both or
 * neither.
 */
package ec.unomas.app.models;

public class Follower {

    private Business business;
    private String description;
    private String image;
    private String name;
    /**
     * type is a free string, and no fixed set of allowed values is checked here.
     */
    private String type;
    private User user;
    private String id;

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setId(String id) {
        this.id = id;
    }
}
