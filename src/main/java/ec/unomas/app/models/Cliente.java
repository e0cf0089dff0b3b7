/*
 * Describes a client record made of an identification with its type id, a razon_social, address,
 * email and phone strings, an owning user id and Country, Province and City references. Setters
 * store each value as given, so the three location references are independent, and nothing checks
 * that the city belongs to the province or the province to the country.
 */
package ec.unomas.app.models;

public class Cliente {

    /**
     * identification and tipoidentificacion_id are set separately, and nothing here checks the
     * identification against its type.
     */
    private String identification;
    private String tipoidentificacion_id;
    private String address;
    /**
     * Location objects default to null, so getCity().getName() throws NullPointerException before
     * setCity runs.
     */
    private City city;
    private Country country;
    private String email;
    private String id;
    private String phone;
    private Province province;
    private String razon_social;
    private String user_id;

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public String getTipoidentificacionId() {
        return tipoidentificacion_id;
    }

    public void setTipoidentificacionId(String tipoidentificacion_id) {
        this.tipoidentificacion_id = tipoidentificacion_id;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setProvince(Province province) {
        this.province = province;
    }

    public void setRazonSocial(String razon_social) {
        this.razon_social = razon_social;
    }

    public void setUserId(String user_id) {
        this.user_id = user_id;
    }

    public Country getCountry() {
        return country;
    }

    public Province getProvince() {
        return province;
    }

    public City getCity() {
        return city;
    }

    public String getRazonSocial() {
        return razon_social;
    }

    public String getAddress() {
        return address;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
