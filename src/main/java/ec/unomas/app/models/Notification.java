/*
 * Holds one notification for a user: title, description, image, a list of Dict entries as data,
 * the user id, an archive flag and a creation time.
 */
package ec.unomas.app.models;

import java.util.List;

public class Notification {
    private String id;
    private String title;
    private String description;
    /**
     * image starts as an empty string rather than null, so getImage stays non-null unless
     * setImage(null) is called.
     */
    private String image = "";
    /**
     * data stays null until setData is called; getData returns that same list reference.
     */
    private List<Dict> data;
    private String user_id;
    private boolean is_archive;
    private String created_at;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public List<Dict> getData() {
        return data;
    }

    public void setData(List<Dict> data) {
        this.data = data;
    }

    public String getUserId() {
        return user_id;
    }

    public void setUserId(String user_id) {
        this.user_id = user_id;
    }

    /**
     * Returns false for a new notification.
     */
    public boolean getIsArchive() {
        return is_archive;
    }

    public void setIsArchive(boolean is_archive) {
        this.is_archive = is_archive;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }

}
