/*
 * Holds one applicant: estado, the user and job ids, and the User object that getUser returns.
 */
package ec.unomas.app.models;

public class Applicant {

    private String estado;
    private String user_id;
    private String job_id;
    private User user;

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getUserId() {
        return user_id;
    }

    public void setUserId(String user_id) {
        this.user_id = user_id;
    }

    public void setJobId(String job_id) {
        this.job_id = job_id;
    }

    public User getUser() {
        return user;
    }
}
