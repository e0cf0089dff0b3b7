/*
 * Holds a named closing entry with desde and hasta strings and an id; desde and hasta are plain
 * text, so any range check between them is left to callers, and all four fields start null.
 */
package ec.unomas.app.models;

public class Cierre {

    private String desde;
    private String hasta;
    private String id;
    private String name;

    public void setDesde(String desde) {
        this.desde = desde;
    }

    public void setHasta(String hasta) {
        this.hasta = hasta;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
