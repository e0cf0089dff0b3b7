/*
 * Carries one permission record made of an access flag plus code and module strings; the flag
 * reads false and the strings null until they are set.
 */
package ec.unomas.app.models;

public class BizPermission {

    private boolean access;
    private String code;
    private String module;

    public boolean getAccess() {
        return access;
    }

    public void setAccess(boolean access) {
        this.access = access;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setModule(String module) {
        this.module = module;
    }
}
