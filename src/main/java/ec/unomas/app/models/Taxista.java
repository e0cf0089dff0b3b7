/*
 * Data holder for a Taxista record, linking a Business and a User with an image, placa, code,
 * marca, estado and a numeric rank. Each accessor reads or writes one field directly, with no
 * validation.
 */
package ec.unomas.app.models;

public class Taxista {
    private String id;
    /**
     * business and user are null until set; the getters return the stored objects themselves, not
     * copies, so edits made through them are shared.
     */
    private Business business;
    private User user;
    private String image;
    private String placa;
    private String code;
    private String marca;
    private String estado;
    /**
     * rank is a primitive double that defaults to 0.0, and the setter enforces no bounds, so
     * negative or very large values are stored unchanged.
     */
    private double rank;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public double getRank() {
        return rank;
    }

    public void setRank(double rank) {
        this.rank = rank;
    }

}
