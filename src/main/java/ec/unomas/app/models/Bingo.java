/*
 * Holds a bingo round: estado, cartillas_gen and cartillas_ven, the start_at and end_at strings,
 * and year, month and week numbers.
 */
package ec.unomas.app.models;

public class Bingo {

    private String estado;
    /**
     * Plain ints that default to 0 until set.
     */
    private int cartillas_gen;
    private int cartillas_ven;
    private String end_at;
    private String id;
    private int month;
    /**
     * start_at and end_at are strings as given; nothing here parses them or checks their order.
     */
    private String start_at;
    private int week;
    private int year;

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public void setCartillasGen(int cartillas_gen) {
        this.cartillas_gen = cartillas_gen;
    }

    public void setCartillasVen(int cartillas_ven) {
        this.cartillas_ven = cartillas_ven;
    }

    public void setEndAt(String end_at) {
        this.end_at = end_at;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setStartAt(String start_at) {
        this.start_at = start_at;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String getId() {
        return id;
    }
}
