/*
 * Holds two app identifiers and two key strings, each split into a client and a server value,
 * behind getters and setters that store and return them unchanged.
 */
package ec.unomas.app.models;

public class Paymentez {

    /**
     * Fields start null until their setters run.
     */
    private String client_app;
    private String server_app;
    private String client_key;
    private String server_key;

    public String getClientApp() {
        return client_app;
    }

    public void setClientApp(String client_app) {
        this.client_app = client_app;
    }

    public String getServerApp() {
        return server_app;
    }

    public void setServerApp(String server_app) {
        this.server_app = server_app;
    }

    public String getClientKey() {
        return client_key;
    }

    public void setClientKey(String client_key) {
        this.client_key = client_key;
    }

    public String getServerKey() {
        return server_key;
    }

    public void setServerKey(String server_key) {
        this.server_key = server_key;
    }
}
