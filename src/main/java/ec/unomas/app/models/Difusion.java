/*
 * Holds a Difusion's audience, title, message, image, created_at string and biz_id, each read or
 * written through its own accessor without checks.
 */
package ec.unomas.app.models;

public class Difusion {

    private String audience;
    /**
     * created_at is kept as an unparsed string behind the camelCase accessors
     * getCreatedAt/setCreatedAt.
     */
    private String created_at;
    private String id;
    private String image;
    private String message;
    private String title;
    /**
     * biz_id holds only an id string rather than a Business object, and this class never resolves
     * it to one.
     */
    private String biz_id;

    public String getAudience() {
        return audience;
    }

    public void setAudience(String audience) {
        this.audience = audience;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBizId(String biz_id) {
        this.biz_id = biz_id;
    }
}
