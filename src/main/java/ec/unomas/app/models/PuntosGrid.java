/*
 * Holds three strings, bono, pts_izq and pts_der, each with a getter and setter; they start as
 * null and stay text exactly as set.
 */
package ec.unomas.app.models;

public class PuntosGrid {
    private String bono;
    private String pts_izq;
    private String pts_der;

    public String getBono() {
        return bono;
    }

    public void setBono(String bono) {
        this.bono = bono;
    }

    public String getPtsIzq() {
        return pts_izq;
    }

    public void setPtsIzq(String pts_izq) {
        this.pts_izq = pts_izq;
    }

    public String getPtsDer() {
        return pts_der;
    }

    public void setPtsDer(String pts_der) {
        this.pts_der = pts_der;
    }
}
