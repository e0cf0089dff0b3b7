/*
 * Holds one route record: id, name, code, an integer radio and a latitude/longitude pair.
 */
package ec.unomas.app.models;

public class Ruta {
    private String id;
    private String name;
    private String code;
    /**
     * An int, so fractional values cannot be stored. It defaults to 0 when never set.
     */
    private int radio;
    private double lat;
    private double lng;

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

    public void setCode(String code) {
        this.code = code;
    }

    public int getRadio() {
        return radio;
    }

    public void setRadio(int radio) {
        this.radio = radio;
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

}
