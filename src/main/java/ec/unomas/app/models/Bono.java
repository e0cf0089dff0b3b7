/*
 * Pairs a name with a numeric value; value starts at 0.0 and name at null until their setters are
 * called.
 */
package ec.unomas.app.models;

public class Bono {

    private String name;
    private double value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
