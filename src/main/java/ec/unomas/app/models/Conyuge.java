/*
 * Stores a Conyuge's personal details as strings, each accessor reading or writing one field
 * verbatim with no format validation.
 */
package ec.unomas.app.models;

public class Conyuge {

    private String avatar;
    /**
     * born is a raw string with no date parsing, so its format is whatever the setter received.
     */
    private String born;
    private String cedula;
    private String email;
    /**
     * The snake_case fields first_name and last_name are exposed through the camelCase accessors
     * getFirstName/setFirstName and getLastName/setLastName.
     */
    private String first_name;
    private String last_name;
    private String phone;
    private String id;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getBorn() {
        return born;
    }

    public void setBorn(String born) {
        this.born = born;
    }

    public String getCedula() {
        return cedula;
    }

    public void setCedula(String cedula) {
        this.cedula = cedula;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return first_name;
    }

    public void setFirstName(String first_name) {
        this.first_name = first_name;
    }

    public String getLastName() {
        return last_name;
    }

    public void setLastName(String last_name) {
        this.last_name = last_name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setId(String id) {
        this.id = id;
    }
}
