/*
 * Data holder for a voucher with id, filename, estado and name strings and a link to a Pedido.
 * Each accessor reads or writes one field directly.
 */
package ec.unomas.app.models;

public class Voucher {
    private String id;
    private String filename;
    private String estado;
    private String name;
    /**
     * pedido stays null until set, and the getter returns the stored object itself.
     */
    private Pedido pedido;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Pedido getPedido() {
        return pedido;
    }

    public void setPedido(Pedido pedido) {
        this.pedido = pedido;
    }

}
