/*
 * Holds an employee profile: contact details, identification, City, Province and Country
 * references, a Department, a Tipoidentificacion and a linked User, plus pay and status fields.
 * Each accessor reads or writes one field with no validation. No field is derived from another, so
 * related values such as age and date_of_bird can disagree.
 */
package ec.unomas.app.models;

public class Employee {

    private String address;
    private String cargo;
    /**
     * city, province and country are set separately, and nothing checks that the City belongs to
     * the Province or the Province to the Country.
     */
    private City city;
    private Country country;
    /**
     * date_of_bird is an unparsed string exposed as getDateOfBird/setDateOfBird, and it is not
     * used to compute age.
     */
    private String date_of_bird;
    /**
     * departement keeps the given Department reference, so a later rename of that Department
     * object shows through getDepartement.
     */
    private Department departement;
    private String email;
    private String emergency_phone;
    private String estado_civil;
    private String facebook;
    private String gender;
    /**
     * hijos is an int that defaults to 0, and setHijos enforces no lower bound.
     */
    private int hijos;
    /**
     * horas_semana is a string, so hours are not summed or range-checked here.
     */
    private String horas_semana;
    private String id;
    /**
     * identification is a free string; tipoidentificacion is held separately, and nothing ties the
     * string's format to that type.
     */
    private String identification;
    private String mobile;
    private String nota;
    private String phone;
    /**
     * photo is the only field given an initializer, so getPhoto returns a non-null string unless
     * setPhoto is passed null.
     */
    private String photo = "";
    private String place_born;
    private Province province;
    /**
     * sueldo is a double that defaults to 0.0; as binary floating point, a value such as 0.1 is
     * stored approximately.
     */
    private double sueldo;
    private Tipoidentificacion tipoidentificacion;
    private String title;
    private String twitter;
    private String type;
    /**
     * user holds the same User reference that was passed to setUser.
     */
    private User user;
    private String whatsapp;
    /**
     * age is set directly through setAge and defaults to 0; it is stored, not calculated.
     */
    private int age;
    private String bio;
    /**
     * in_front and is_archive default to false and are written through setInFront and
     * setIsArchive.
     */
    private boolean in_front;
    private boolean is_archive;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCargo() {
        return cargo;
    }

    public void setCargo(String cargo) {
        this.cargo = cargo;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getDateOfBird() {
        return date_of_bird;
    }

    public void setDateOfBird(String date_of_bird) {
        this.date_of_bird = date_of_bird;
    }

    public Department getDepartement() {
        return departement;
    }

    public void setDepartement(Department departement) {
        this.departement = departement;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmergencyPhone() {
        return emergency_phone;
    }

    public void setEmergencyPhone(String emergency_phone) {
        this.emergency_phone = emergency_phone;
    }

    public String getEstadoCivil() {
        return estado_civil;
    }

    public void setEstadoCivil(String estado_civil) {
        this.estado_civil = estado_civil;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getHijos() {
        return hijos;
    }

    public void setHijos(int hijos) {
        this.hijos = hijos;
    }

    public String getHorasSemana() {
        return horas_semana;
    }

    public void setHorasSemana(String horas_semana) {
        this.horas_semana = horas_semana;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNota() {
        return nota;
    }

    public void setNota(String nota) {
        this.nota = nota;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPlaceBorn() {
        return place_born;
    }

    public void setPlaceBorn(String place_born) {
        this.place_born = place_born;
    }

    public Province getProvince() {
        return province;
    }

    public void setProvince(Province province) {
        this.province = province;
    }

    public double getSueldo() {
        return sueldo;
    }

    public void setSueldo(double sueldo) {
        this.sueldo = sueldo;
    }

    public Tipoidentificacion getTipoidentificacion() {
        return tipoidentificacion;
    }

    public void setTipoidentificacion(Tipoidentificacion tipoidentificacion) {
        this.tipoidentificacion = tipoidentificacion;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getWhatsapp() {
        return whatsapp;
    }

    public void setWhatsapp(String whatsapp) {
        this.whatsapp = whatsapp;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public void setInFront(boolean in_front) {
        this.in_front = in_front;
    }

    public void setIsArchive(boolean is_archive) {
        this.is_archive = is_archive;
    }

    public int getAge() {
        return age;
    }
}
