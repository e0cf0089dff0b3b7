package ec.unomas.app.models;

/**
 * A module of a tracked vehicle (vehicle, users, auditoria, historial, …) and whether the user may
 * open it.
 */
public class Module {
    private String id;
    private String code;
    private String name;
    private boolean access;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAccess() {
        return access;
    }

    public void setAccess(boolean access) {
        this.access = access;
    }
}
