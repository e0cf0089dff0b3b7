package ec.unomas.app.models;

public class Info {

    private String name;
    private String value;

    public Info(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
