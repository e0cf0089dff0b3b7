/*
 * Contact holder; the constructor fills phone and email with fixed literals.
 */
package ec.unomas.app.models;

public class MyContact {

    public String name;
    public String lastName;
    public String phone;
    public String email;
    /**
     * Stays 0 until assigned.
     */
    public long id;

    public MyContact(String name, String lastName) {
        this.name = name;
        this.lastName = lastName;
        this.phone = "0990000000";
        this.email = "contacto@mail.example";
    }

}
