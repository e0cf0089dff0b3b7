/*
 * Holds a courier's code, name and retirement_at string; getRetirementAt/setRetirementAt are the
 * camelCase accessors for the snake_case field, which is kept unparsed.
 */
package ec.unomas.app.models;

public class Courier {

    private String code;
    private String name;
    private String retirement_at;

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRetirementAt(String retirement_at) {
        this.retirement_at = retirement_at;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getRetirementAt() {
        return retirement_at;
    }
}
