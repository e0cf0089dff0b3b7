/*
 * Pairs a group id with its name; both fields start null and change only through the two setters.
 */
package ec.unomas.app.models;

public class Group {

    private String id;
    private String name;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
