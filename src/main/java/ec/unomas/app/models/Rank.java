/*
 * Holds an int value, a creation string, a my_rank double and an int total.
 */
package ec.unomas.app.models;

public class Rank {
    private int value;
    private String created;
    /**
     * A double while value and total are ints, so fractional ranks are kept. It defaults to 0.0
     * when unset.
     */
    private double my_rank;
    private int total;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public double getMyRank() {
        return my_rank;
    }

    public void setMyRank(double my_rank) {
        this.my_rank = my_rank;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

}
