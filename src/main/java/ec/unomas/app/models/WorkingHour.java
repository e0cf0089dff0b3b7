/*
 * Holds a business's working hours as a list of Horario entries; only the list can be read back.
 */
package ec.unomas.app.models;

import java.util.List;

public class WorkingHour {
    private String id;
    private String biz_id;
    private List<Horario> horario;

    public void setId(String id) {
        this.id = id;
    }

    public void setBizId(String biz_id) {
        this.biz_id = biz_id;
    }

    public List<Horario> getHorario() {
        return horario;
    }

    public void setHorario(List<Horario> horario) {
        this.horario = horario;
    }

}
