/*
 * Carries a single type string, which the constructor sets to empty by calling init. Calling init
 * again resets it to empty.
 */
package ec.unomas.app.models;

public class ResponseParam {
    private String type;

    public ResponseParam() {
        init();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void init() {
        type = "";
    }
}
