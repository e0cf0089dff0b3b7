/*
 * Holds a Friend's id, a User reference, a separate user_id string, an estado string and a checked
 * flag, each stored as given.
 */
package ec.unomas.app.models;

public class Friend {

    private String id;
    private User user;
    /**
     * user_id is kept apart from user, and nothing here ties the two together.
     */
    private String user_id;
    /**
     * checked defaults to false until setChecked is called.
     */
    private boolean checked;
    private String estado;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getUserId() {
        return user_id;
    }

    public void setUserId(String user_id) {
        this.user_id = user_id;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getEstado() {
        return estado;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
