/*
 * Plain holder for an identification type with an id, a code and a name, each a string stored as
 * given, with no checks.
 */
package ec.unomas.app.models;

public class Tipoidentificacion {
    private String id;
    private String code;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

}
