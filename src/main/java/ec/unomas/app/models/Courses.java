/*
 * Bundles a course's amount, puntos, Business and User references, a list of CursoVideo items and
 * descriptive strings, each reachable through its own accessor with no logic across fields.
 */
package ec.unomas.app.models;

import java.util.List;

public class Courses {

    /**
     * amount and puntos are doubles that default to 0.0, so an unset value reads the same as an
     * explicit zero.
     */
    private double amount;
    private Business biz;
    /**
     * curso_videos is stored by reference, so the list passed to setCursoVideos is the same one
     * getCursoVideos returns, and edits affect both holders.
     */
    private List<CursoVideo> curso_videos;
    private String id;
    private String image;
    private String name;
    private double puntos;
    private String tipo;
    private User user;
    /**
     * videos is an int set on its own; nothing here keeps it equal to the size of curso_videos, so
     * the two can disagree.
     */
    private int videos;
    /**
     * enabled defaults to false, so isEnabled returns false until setEnabled(true) is called.
     */
    private boolean enabled;
    private String category;

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public Business getBiz() {
        return biz;
    }

    public void setBiz(Business biz) {
        this.biz = biz;
    }

    public List<CursoVideo> getCursoVideos() {
        return curso_videos;
    }

    public void setCursoVideos(List<CursoVideo> curso_videos) {
        this.curso_videos = curso_videos;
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

    public double getPuntos() {
        return puntos;
    }

    public void setPuntos(double puntos) {
        this.puntos = puntos;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getVideos() {
        return videos;
    }

    public void setVideos(int videos) {
        this.videos = videos;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
