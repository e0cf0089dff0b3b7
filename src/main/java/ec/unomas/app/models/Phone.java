/*
 * Holds a phone number as a string and an int type code, both stored as given.
 */
package ec.unomas.app.models;

public class Phone {
    private String number;
    private int type;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setType(int type) {
        this.type = type;
    }

}
