/*
 * Data holder for a user account: names, email, auth token, username, permission flags, login and
 * join dates, a password, a Network and a list of child Users. Profile, Cliente and Group
 * instances are created with each User. getFullname is the only method that computes anything.
 * Every other accessor reads or writes one field directly.
 */
package ec.unomas.app.models;

import java.util.Date;
import java.util.List;

public class User {
    private String auth_token;
    private String first_name;
    private String last_name;
    private String email;
    /**
     * profile, client and group are created when the User is built, so their getters return
     * non-null objects unless a setter has since been given null.
     */
    private Profile profile = new Profile();
    private Cliente client = new Cliente();
    private String id;
    private String username;
    private boolean is_staff;
    private boolean is_superuser;
    private boolean is_active;
    /**
     * java.util.Date is mutable, and last_login and date_joined are stored and returned as the
     * same instances. Changing a Date after passing it in, or after getting it back, alters this
     * User.
     */
    private Date last_login;
    private Group group = new Group();
    /**
     * network is not initialised, unlike profile, client and group, so getNetwork returns null
     * until setNetwork is called.
     */
    private Network network;
    private String password;
    /**
     * childrens is null until set. The getter returns the stored list itself, so edits through it
     * change this User.
     */
    private List<User> childrens;
    private Date date_joined;

    public String getAuthToken() {
        return auth_token;
    }

    public void setAuthToken(String auth_token) {
        this.auth_token = auth_token;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public Cliente getClient() {
        return client;
    }

    public void setClient(Cliente client) {
        this.client = client;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean getIsStaff() {
        return is_staff;
    }

    public void setIsStaff(boolean is_staff) {
        this.is_staff = is_staff;
    }

    public boolean getIsSuperuser() {
        return is_superuser;
    }

    public void setIsSuperuser(boolean is_superuser) {
        this.is_superuser = is_superuser;
    }

    public boolean getIsActive() {
        return is_active;
    }

    public void setIsActive(boolean is_active) {
        this.is_active = is_active;
    }

    public Date getLastLogin() {
        return last_login;
    }

    public void setLastLogin(Date last_login) {
        this.last_login = last_login;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public Network getNetwork() {
        return network;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<User> getChildrens() {
        return childrens;
    }

    public void setChildrens(List<User> childrens) {
        this.childrens = childrens;
    }

    public void setDateJoined(Date date_joined) {
        this.date_joined = date_joined;
    }

    /**
     * First and last name joined by a space.
     */
    public String getFullname() {
        // String concatenation turns a null part into the text "null", so first "A" with last null
        // gives "A null". No trimming is done, so an empty last name leaves a trailing space.
        return first_name + " " + last_name;
    }
}
