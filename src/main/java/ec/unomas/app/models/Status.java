/*
 * Holds one status record: an id, name and grupo, point thresholds, a new-direct count, viajes and
 * premios as text, and nine bono amounts, each behind a getter and setter. No method computes or
 * checks anything, so every value comes back exactly as it was set. Numeric fields read 0 and
 * strings read null until set.
 */
package ec.unomas.app.models;

public class Status {
    /**
     * The id is stored as a String with no parsing, unlike the int id in Secuencia.
     */
    private String id;
    private String name;
    private String grupo;
    private double puntos_grupal;
    /**
     * Nothing keeps puntos_minimo at or below puntos_maximo. The setters store any pair, for
     * example minimo 500 with maximo 100.
     */
    private double puntos_maximo;
    private double puntos_minimo;
    /**
     * An int count starting at 0. The setter accepts any int, including negatives.
     */
    private int nuevo_directo;
    /**
     * viajes and premios are free text, not numbers, and start as null, so callers must handle
     * null before using them.
     */
    private String viajes;
    private String premios;
    /**
     * Each bono_* value is a plain double with default 0.0, so an unset bono reads the same as one
     * set to zero. Doubles also carry binary rounding: 0.1 is stored as the nearest double, not
     * exactly.
     */
    private double bono_binario_global;
    private double bono_constructor;
    private double bono_reconocimiento;
    private double bono_por_linea;
    private double bono_desafio;
    private double bono_igualacion;
    private double bono_aplicacion;
    private double bono_crecimiento;
    private double bono_unilevel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGrupo() {
        return grupo;
    }

    public void setGrupo(String grupo) {
        this.grupo = grupo;
    }

    /**
     * Getters return the raw double, so any rounding or formatting for display is left to the
     * caller.
     */
    public double getPuntosGrupal() {
        return puntos_grupal;
    }

    public void setPuntosGrupal(double puntos_grupal) {
        this.puntos_grupal = puntos_grupal;
    }

    public double getPuntosMaximo() {
        return puntos_maximo;
    }

    public void setPuntosMaximo(double puntos_maximo) {
        this.puntos_maximo = puntos_maximo;
    }

    public double getPuntosMinimo() {
        return puntos_minimo;
    }

    public void setPuntosMinimo(double puntos_minimo) {
        this.puntos_minimo = puntos_minimo;
    }

    public int getNuevoDirecto() {
        return nuevo_directo;
    }

    public void setNuevoDirecto(int nuevo_directo) {
        this.nuevo_directo = nuevo_directo;
    }

    public String getViajes() {
        return viajes;
    }

    public void setViajes(String viajes) {
        this.viajes = viajes;
    }

    public String getPremios() {
        return premios;
    }

    public void setPremios(String premios) {
        this.premios = premios;
    }

    public double getBonoBinarioGlobal() {
        return bono_binario_global;
    }

    public void setBonoBinarioGlobal(double bono_binario_global) {
        this.bono_binario_global = bono_binario_global;
    }

    public double getBonoConstructor() {
        return bono_constructor;
    }

    public void setBonoConstructor(double bono_constructor) {
        this.bono_constructor = bono_constructor;
    }

    public double getBonoReconocimiento() {
        return bono_reconocimiento;
    }

    public void setBonoReconocimiento(double bono_reconocimiento) {
        this.bono_reconocimiento = bono_reconocimiento;
    }

    public double getBonoPorLinea() {
        return bono_por_linea;
    }

    public void setBonoPorLinea(double bono_por_linea) {
        this.bono_por_linea = bono_por_linea;
    }

    public double getBonoDesafio() {
        return bono_desafio;
    }

    public void setBonoDesafio(double bono_desafio) {
        this.bono_desafio = bono_desafio;
    }

    public double getBonoIgualacion() {
        return bono_igualacion;
    }

    public void setBonoIgualacion(double bono_igualacion) {
        this.bono_igualacion = bono_igualacion;
    }

    public double getBonoAplicacion() {
        return bono_aplicacion;
    }

    public void setBonoAplicacion(double bono_aplicacion) {
        this.bono_aplicacion = bono_aplicacion;
    }

    public double getBonoCrecimiento() {
        return bono_crecimiento;
    }

    public void setBonoCrecimiento(double bono_crecimiento) {
        this.bono_crecimiento = bono_crecimiento;
    }

    public double getBonoUnilevel() {
        return bono_unilevel;
    }

    public void setBonoUnilevel(double bono_unilevel) {
        this.bono_unilevel = bono_unilevel;
    }
}
