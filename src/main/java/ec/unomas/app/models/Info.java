/*
 * Read-only name and value pair: both are fixed by the constructor and no setter exists to change
 * them.
 */
package ec.unomas.app.models;

public class Info {

    private String name;
    private String value;

    public Info(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
