/*
 * Holds one shipping address: two address lines, a referencia note, a postal code, coordinates,
 * Country, Province and City objects, an id and an int index. Every setter stores its argument as
 * given, with no validation.
 */
package ec.unomas.app.models;

public class ShippingAddress {
    private String id;
    private String address;
    private String address2;
    private String referencia;
    /**
     * A String, so leading zeros survive. No format check is applied.
     */
    private String postal_code;
    private double lat;
    private double lng;
    /**
     * The Country, Province and City objects are stored by reference. Their getters return the
     * same objects, so edits made through them change this address.
     */
    private Country country;
    private Province province;
    private City city;
    /**
     * An int defaulting to 0, so an unset index cannot be told apart from an explicit 0.
     */
    private int index;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getReferencia() {
        return referencia;
    }

    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }

    public String getPostalCode() {
        return postal_code;
    }

    public void setPostalCode(String postal_code) {
        this.postal_code = postal_code;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public Province getProvince() {
        return province;
    }

    public void setProvince(Province province) {
        this.province = province;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

}
