/*
 * Wraps a single name string with a getter and a setter.
 */
package ec.unomas.app.models;

public class Rango {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
