/*
 * Holds a client_id and secret_id pair of strings, stored and returned unchanged through getters
 * and setters.
 */
package ec.unomas.app.models;

public class PayPalKeys {

    private String client_id;
    private String secret_id;

    public String getClientId() {
        return client_id;
    }

    public void setClientId(String client_id) {
        this.client_id = client_id;
    }

    public String getSecretId() {
        return secret_id;
    }

    public void setSecretId(String secret_id) {
        this.secret_id = secret_id;
    }
}
