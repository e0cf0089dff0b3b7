/*
 * Holds a contact's id, name, avatar, email, a single phone string and a phones list, plus a
 * checked flag that defaults to false; the single phone and the phones list are set independently,
 * and nothing keeps them consistent.
 */
package ec.unomas.app.models;

import java.util.List;

public class Contact {

    private String id;
    private String name;
    /**
     * setPhones stores the caller's list reference and getPhones returns that same reference, so
     * edits through either side change one shared list; it is null until set.
     */
    private List<Phone> phones;
    private String avatar;
    private String email;
    private String phone;
    private boolean checked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Phone> getPhones() {
        return phones;
    }

    public void setPhones(List<Phone> phones) {
        this.phones = phones;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAvatar() {
        return avatar;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
