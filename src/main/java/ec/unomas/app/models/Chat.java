/*
 * Represents one chat record by pairing raw ids (business, user, usuario, sender, room and
 * reference) with optional nested Business, Employee and User objects. Ids and objects are set
 * independently, so setBizId does not change business and setUser does not change user_id; callers
 * must keep them consistent. Two flags and the text fields estado, tipo and type describe its
 * state, and updated is kept as text.
 */
package ec.unomas.app.models;

public class Chat {

    private String biz_id;
    /**
     * Nested objects default to null, so getBusiness, getEmployee and getUser return null until
     * set, even when the matching id is filled.
     */
    private Business business;
    private Employee employee;
    private String estado;
    private String id;
    private String msg;
    private boolean received;
    private String ref_id;
    /**
     * tipo and type are two distinct strings; setTipo and setType each change only their own
     * field.
     */
    private String tipo;
    private String type;
    /**
     * updated is text, so ordering chats by it compares characters rather than times unless it is
     * parsed first.
     */
    private String updated;
    private User user;
    /**
     * user_id and usuario_id are separate fields with separate accessors; neither is filled from
     * the other.
     */
    private String user_id;
    private String usuario_id;
    private boolean readed;
    private String sender_id;
    private String room_id;

    public String getBizId() {
        return biz_id;
    }

    public void setBizId(String biz_id) {
        this.biz_id = biz_id;
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean getReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public String getRefId() {
        return ref_id;
    }

    public void setRefId(String ref_id) {
        this.ref_id = ref_id;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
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

    public String getUsuarioId() {
        return usuario_id;
    }

    public void setUsuarioId(String usuario_id) {
        this.usuario_id = usuario_id;
    }

    public void setReaded(boolean readed) {
        this.readed = readed;
    }

    public void setSenderId(String sender_id) {
        this.sender_id = sender_id;
    }

    public String getRoomId() {
        return room_id;
    }

    public void setRoomId(String room_id) {
        this.room_id = room_id;
    }
}
