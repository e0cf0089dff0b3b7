/*
 * Read-only entry holding a taxi request id, an id, a creation time and a price, exposed through
 * getters only.
 */
package ec.unomas.app.models;

public class Pasajero {
    private String taxi_request_id;
    private String id;
    private String created;
    private double price;

    public String getTaxiRequestId() {
        return taxi_request_id;
    }

    public String getId() {
        return id;
    }

    public String getCreated() {
        return created;
    }

    public double getPrice() {
        return price;
    }

}
