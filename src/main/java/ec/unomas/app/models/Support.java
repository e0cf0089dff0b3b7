/*
 * Holds one support ticket: subject, message, estado, creation string, attachment, and ids for the
 * ticket itself, an employee, a user and a support department. Related records are held only as id
 * strings, not objects, so looking them up is left to callers.
 */
package ec.unomas.app.models;

public class Support {
    private String subject;
    private String message;
    /**
     * Free text. No set of allowed values is enforced here.
     */
    private String estado;
    private String created_at;
    /**
     * The attachment reference is a string stored exactly as passed to setAttachment.
     */
    private String attachment;
    private String id;
    /**
     * Stays null until setEmployeeId is called, so callers of getEmployeeId must handle null.
     */
    private String employee_id;
    private String user_id;
    private String support_department_id;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmployeeId() {
        return employee_id;
    }

    public void setEmployeeId(String employee_id) {
        this.employee_id = employee_id;
    }

    public void setUserId(String user_id) {
        this.user_id = user_id;
    }

    public void setSupportDepartmentId(String support_department_id) {
        this.support_department_id = support_department_id;
    }

}
