/*
 * Holds a name and an id; both start null and are stored exactly as passed to their setters.
 */
package ec.unomas.app.models;

public class Cooperativa {

    private String name;
    private String id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }
}
