/*
 * Holds one start and end pair of a schedule as strings, stored and returned unchanged with no
 * format check.
 */
package ec.unomas.app.models;

public class HorarioDetalle {

    private String end;
    private String start;

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }
}
