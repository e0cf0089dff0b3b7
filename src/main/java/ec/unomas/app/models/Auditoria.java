/*
 * Holds one Auditoria record: action, created_at and description, the Employee and User involved,
 * and the record's and user's ids.
 */
package ec.unomas.app.models;

public class Auditoria {

    private String action;
    /**
     * Stored as the text given; no date parsing happens here.
     */
    private String created_at;
    private String description;
    /**
     * Employee and user are separate references, and either stays null when not set.
     */
    private Employee employee;
    private User user;
    private String id;
    private String user_id;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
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

    public void setUserId(String user_id) {
        this.user_id = user_id;
    }
}
