/*
 * Holds an id and a name as plain strings, with no checks on either.
 */
package ec.unomas.app.models;

public class Unidad {
    private String id;
    private String name;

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
