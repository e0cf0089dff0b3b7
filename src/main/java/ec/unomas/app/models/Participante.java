/*
 * Holds one participant entry: the User, a creation time, a verified flag, lists of image and
 * video strings, votes as a list of strings, and a voted flag.
 */
package ec.unomas.app.models;

import java.util.List;

public class Participante {
    private User user;
    private String created;
    private boolean verified;
    private List<String> images;
    private List<String> videos;
    private String id;
    /**
     * votes is stored as given; nothing here removes repeated entries from the list.
     */
    private List<String> votes;
    /**
     * voted is independent of votes: setting one does not update the other.
     */
    private boolean voted;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public List<String> getVideos() {
        return videos;
    }

    public void setVideos(List<String> videos) {
        this.videos = videos;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<String> getVotes() {
        return votes;
    }

    public void setVotes(List<String> votes) {
        this.votes = votes;
    }

    public void setVoted(boolean voted) {
        this.voted = voted;
    }

}
