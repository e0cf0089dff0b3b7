/*
 * Holds a code, a name and an enable flag that the constructor sets once and that are only read
 * back afterwards, as no setters exist.
 */
package ec.unomas.app.models;

public class CarConfig {

    private String code;
    private boolean enable;
    private String name;

    /**
     * Arguments come as code, name, then enable; swapping the two strings still compiles, so call
     * sites must keep this order.
     */
    public CarConfig(String code, String name, boolean enable) {
        this.code = code;
        this.name = name;
        this.enable = enable;
    }

    public String getCode() {
        return code;
    }

    public boolean getEnable() {
        return enable;
    }

    public String getName() {
        return name;
    }
}
