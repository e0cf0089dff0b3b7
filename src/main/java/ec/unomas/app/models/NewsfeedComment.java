/*
 * Holds one comment on a newsfeed entry: its id, the newsfeed and comment ids, tipo and type
 * strings, text, a preformatted time_ago string, a likes count kept as a string, and the author
 * User.
 */
package ec.unomas.app.models;

public class NewsfeedComment {
    private String id;
    private String newsfeed_id;
    private String comment_id;
    private String tipo;
    private String type;
    private String text;
    /**
     * time_ago is stored already formatted; nothing here computes it from a timestamp.
     */
    private String time_ago;
    /**
     * likes is text, not a number, so callers must parse it before counting or comparing.
     */
    private String likes;
    private User user;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNewsfeedId(String newsfeed_id) {
        this.newsfeed_id = newsfeed_id;
    }

    public void setCommentId(String comment_id) {
        this.comment_id = comment_id;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTimeAgo() {
        return time_ago;
    }

    public void setTimeAgo(String time_ago) {
        this.time_ago = time_ago;
    }

    public String getLikes() {
        return likes;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

}
