/*
 * Carries one investment offering: the counts adquirido, disponible and total as ints, strings for
 * name, description, image, video and estado, a token link and symbol, and an active flag. Each
 * accessor reads or writes one field directly, with nothing computed or checked, so the three
 * counts are not kept consistent with each other here.
 */
package ec.unomas.app.models;

public class Investment {

    private int adquirido;
    private String description;
    private int disponible;
    private String estado;
    private String id;
    private String image;
    private String name;
    /**
     * The fields keep snake_case names while their accessors use camelCase, as token_link sits
     * behind getTokenLink and setTokenLink.
     */
    private String token_link;
    private String token_simbol;
    private int total;
    private String video;
    private boolean is_active;

    public int getAdquirido() {
        return adquirido;
    }

    public void setAdquirido(int adquirido) {
        this.adquirido = adquirido;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getDisponible() {
        return disponible;
    }

    public void setDisponible(int disponible) {
        this.disponible = disponible;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTokenLink() {
        return token_link;
    }

    public void setTokenLink(String token_link) {
        this.token_link = token_link;
    }

    public String getTokenSimbol() {
        return token_simbol;
    }

    public void setTokenSimbol(String token_simbol) {
        this.token_simbol = token_simbol;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    /**
     * Named after the field rather than with an is or get prefix; it returns false until
     * setIsActive(true) is called.
     */
    public boolean is_active() {
        return is_active;
    }

    public void setIsActive(boolean is_active) {
        this.is_active = is_active;
    }
}
