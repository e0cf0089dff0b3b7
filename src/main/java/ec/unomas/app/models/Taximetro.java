/*
 * Holds one set of fare rates: day and night variants of the minimo, inicial and distancia values,
 * plus a single tiempo rate. Each starts from its initializer and can be replaced through its
 * setter. The class only stores these values and computes no fare.
 */
package ec.unomas.app.models;

public class Taximetro {
    private String id;
    /**
     * A fresh instance already holds these defaults, for example getMinimoNoche() returns 1.25 and
     * getDistanciaDia() returns 0.30 before any setter runs.
     */
    private double minimo_dia = 1;
    private double minimo_noche = 1.25;
    private double inicial_dia = 0.50;
    private double inicial_noche = 0.65;
    private double distancia_dia = 0.30;
    private double distancia_noche = 0.40;
    private double tiempo = 0.10;

    public Taximetro() {
        // The id starts as "" rather than null, so a new instance has a non-null id until
        // setId(null) is called.
        this.id = "";
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getMinimoDia() {
        return minimo_dia;
    }

    public void setMinimoDia(double minimo_dia) {
        this.minimo_dia = minimo_dia;
    }

    public double getMinimoNoche() {
        return minimo_noche;
    }

    public void setMinimoNoche(double minimo_noche) {
        this.minimo_noche = minimo_noche;
    }

    public double getInicialDia() {
        return inicial_dia;
    }

    public void setInicialDia(double inicial_dia) {
        this.inicial_dia = inicial_dia;
    }

    public double getInicialNoche() {
        return inicial_noche;
    }

    public void setInicialNoche(double inicial_noche) {
        this.inicial_noche = inicial_noche;
    }

    public double getDistanciaDia() {
        return distancia_dia;
    }

    public void setDistanciaDia(double distancia_dia) {
        this.distancia_dia = distancia_dia;
    }

    public double getDistanciaNoche() {
        return distancia_noche;
    }

    public void setDistanciaNoche(double distancia_noche) {
        this.distancia_noche = distancia_noche;
    }

    public double getTiempo() {
        return tiempo;
    }

    public void setTiempo(double tiempo) {
        this.tiempo = tiempo;
    }
}
