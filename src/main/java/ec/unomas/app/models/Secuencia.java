/*
 * Holds an int id and a nivel. The id arrives as text and goes through Integer.parseInt, which
 * throws NumberFormatException on null or non-numeric input such as "7a".
 */
package ec.unomas.app.models;

public class Secuencia {
    private int id;
    private int nivel;

    public Secuencia(String id, int nivel) {
        this.id = Integer.parseInt(id);
        this.nivel = nivel;
    }

    public int getId() {
        return id;
    }

    public void setId(String id) {
        this.id = Integer.parseInt(id);
    }

    public int getNivel() {
        return nivel;
    }

    public void setNivel(int nivel) {
        this.nivel = nivel;
    }
}
