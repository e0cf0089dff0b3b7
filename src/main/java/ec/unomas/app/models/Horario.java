/*
 * Describes a schedule as integer start and end values, a list of HorarioDetalle entries and an
 * index.
 */
package ec.unomas.app.models;

import java.util.List;

public class Horario {

    private int end;
    /**
     * The list is kept by reference, so changes made to the list returned by getHoras show up in
     * this object.
     */
    private List<HorarioDetalle> horas;
    private int start;
    private int index;

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public List<HorarioDetalle> getHoras() {
        return horas;
    }

    public void setHoras(List<HorarioDetalle> horas) {
        this.horas = horas;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
