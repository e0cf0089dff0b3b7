/*
 * Describes a country by its code, id, iso, name and ext strings plus a paymentez flag, all stored
 * verbatim with no validation.
 */
package ec.unomas.app.models;

public class Country {

    private String code;
    private String id;
    private String iso;
    private String name;
    private String ext;
    /**
     * paymentez defaults to false, so isPaymentez returns false on a Country built without a call
     * to setPaymentez.
     */
    private boolean paymentez;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setPaymentez(boolean paymentez) {
        this.paymentez = paymentez;
    }

    public String getExt() {
        return ext;
    }

    public boolean isPaymentez() {
        return paymentez;
    }
}
