/*
 * Describes a business category by code, name, price and id; price is a double defaulting to 0.0,
 * and the strings stay null until their setters run.
 */
package ec.unomas.app.models;

public class BusinessType {

    private String code;
    private String name;
    private double price;
    private String id;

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

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
