/*
 * Holds a domain's estado, expire, id and name strings; expire is kept unparsed, so any expiry
 * comparison needs the string converted first.
 */
package ec.unomas.app.models;

public class Domain {

    private String estado;
    private String expire;
    private String id;
    private String name;

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
