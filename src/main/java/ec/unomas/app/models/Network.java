/*
 * Mutable record of one network entry: its ids, code and level, two Combo values, a Rango, four
 * related users each kept both as an id string and a User object, side strings, point totals, a
 * sponsored count, boolean flags and a creation string. Every member is a private field behind a
 * getter and setter that store or return the value directly, with no validation or derived values.
 * Accessors use camelCase while the fields keep snake_case names, for example getPuntosLeft reads
 * puntos_left.
 */
package ec.unomas.app.models;

public class Network {

    private String id;
    private String user_id;
    private String code;
    private String nivel;
    /**
     * plan and combo share the Combo type but are independent fields, set through setPlan and
     * setCombo.
     */
    private Combo plan;
    private Combo combo;
    private Rango rango;
    /**
     * Each id string and its User object are set separately, so nothing keeps patrocinador_id in
     * step with patrocinador; the same holds for padre, hijo1 and hijo2.
     */
    private String patrocinador_id;
    private User patrocinador;
    private String padre_id;
    private User padre;
    private String hijo1_id;
    private User hijo1;
    private String hijo2_id;
    private User hijo2;
    /**
     * side and lado are separate strings; setting one leaves the other unchanged.
     */
    private String side;
    private String lado;
    /**
     * Three independent doubles; puntos is stored as given and is not computed from puntos_left
     * and puntos_right here.
     */
    private double puntos_left;
    private double puntos_right;
    private double puntos;
    /**
     * Boxed Integer, so it can be null, unlike the primitive fields; unboxing a null result from
     * getPatrocinados into an int throws NullPointerException.
     */
    private Integer patrocinados;
    private String directo;
    /**
     * These flags start false explicitly; registered, declared without an initializer, is also
     * false by default.
     */
    private boolean active = false;
    private boolean is_web_active = false;
    /**
     * Boolean accessors drop the is_ prefix from the field name, so isWebActive and setWebActive
     * reach is_web_active.
     */
    private boolean is_taxi_active = false;
    private boolean is_mototaxi_active = false;
    private boolean is_delivery_active = false;
    private boolean is_tracking_active = false;
    private boolean is_deluxe_active = false;
    private boolean registered;
    /**
     * Kept as a raw string; no date parsing happens in this class.
     */
    private String created;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return user_id;
    }

    public void setUserId(String user_id) {
        this.user_id = user_id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNivel() {
        return nivel;
    }

    public void setNivel(String nivel) {
        this.nivel = nivel;
    }

    public Combo getCombo() {
        return combo;
    }

    public void setCombo(Combo combo) {
        this.combo = combo;
    }

    public Combo getPlan() {
        return plan;
    }

    public void setPlan(Combo plan) {
        this.plan = plan;
    }

    public Rango getRango() {
        return rango;
    }

    public void setRango(Rango rango) {
        this.rango = rango;
    }

    public String getPatrocinadorId() {
        return patrocinador_id;
    }

    public void setPatrocinadorId(String patrocinador_id) {
        this.patrocinador_id = patrocinador_id;
    }

    public User getPatrocinador() {
        return patrocinador;
    }

    public void setPatrocinador(User patrocinador) {
        this.patrocinador = patrocinador;
    }

    public String getPadreId() {
        return padre_id;
    }

    public void setPadreId(String padre_id) {
        this.padre_id = padre_id;
    }

    public User getPadre() {
        return padre;
    }

    public void setPadre(User padre) {
        this.padre = padre;
    }

    public String getHijo1Id() {
        return hijo1_id;
    }

    public void setHijo1Id(String hijo1_id) {
        this.hijo1_id = hijo1_id;
    }

    public User getHijo1() {
        return hijo1;
    }

    public void setHijo1(User hijo1) {
        this.hijo1 = hijo1;
    }

    public String getHijo2Id() {
        return hijo2_id;
    }

    public void setHijo2Id(String hijo2_id) {
        this.hijo2_id = hijo2_id;
    }

    public User getHijo2() {
        return hijo2;
    }

    public void setHijo2(User hijo2) {
        this.hijo2 = hijo2;
    }

    public String getSide() {
        return side;
    }

    public void setSide(String side) {
        this.side = side;
    }

    public String getLado() {
        return lado;
    }

    public void setLado(String lado) {
        this.lado = lado;
    }

    /**
     * Returns the stored value; a new instance reads 0.0 until setPuntosLeft is called.
     */
    public double getPuntosLeft() {
        return puntos_left;
    }

    public void setPuntosLeft(double puntos_left) {
        this.puntos_left = puntos_left;
    }

    public double getPuntosRight() {
        return puntos_right;
    }

    public void setPuntosRight(double puntos_right) {
        this.puntos_right = puntos_right;
    }

    public double getPuntos() {
        return puntos;
    }

    public void setPuntos(double puntos) {
        this.puntos = puntos;
    }

    /**
     * May return null when no count has been set.
     */
    public Integer getPatrocinados() {
        return patrocinados;
    }

    public void setPatrocinados(Integer patrocinados) {
        this.patrocinados = patrocinados;
    }

    public String getDirecto() {
        return directo;
    }

    public void setDirecto(String directo) {
        this.directo = directo;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isWebActive() {
        return is_web_active;
    }

    public void setWebActive(boolean is_web_active) {
        this.is_web_active = is_web_active;
    }

    public boolean isTaxiActive() {
        return is_taxi_active;
    }

    public void setTaxiActive(boolean is_taxi_active) {
        this.is_taxi_active = is_taxi_active;
    }

    public boolean isMototaxiActive() {
        return is_mototaxi_active;
    }

    public void setMototaxiActive(boolean is_mototaxi_active) {
        this.is_mototaxi_active = is_mototaxi_active;
    }

    public boolean isDeliveryActive() {
        return is_delivery_active;
    }

    public void setDeliveryActive(boolean is_delivery_active) {
        this.is_delivery_active = is_delivery_active;
    }

    public boolean isTrackingActive() {
        return is_tracking_active;
    }

    public void setTrackingActive(boolean is_tracking_active) {
        this.is_tracking_active = is_tracking_active;
    }

    public boolean isDeluxeActive() {
        return is_deluxe_active;
    }

    public void setDeluxeActive(boolean is_deluxe_active) {
        this.is_deluxe_active = is_deluxe_active;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

}
