/*
 * Carries one chat message's content and status: text and tipo, optional Archivo, Contact and
 * Video objects, audio and image strings, a position, four link preview strings and the readed,
 * received, thik and is_valid flags. Each accessor stores or returns its field unchanged. Unlike
 * the other strings, the link_ fields are initialised at declaration, so their getters don't
 * return null unless a setter has stored null.
 */
package ec.unomas.app.models;

public class ChatMessage {

    /**
     * Nested objects stay null until set, so a message carrying only text returns null from
     * getArchivo, getContact and getVideo.
     */
    private Archivo archivo;
    private String audio;
    private Contact contact;
    /**
     * created and duration are kept as text, so sorting by created compares characters, and any
     * arithmetic on duration needs parsing first.
     */
    private String created;
    private String duration;
    private String id;
    private String image;
    /**
     * lat and lng default to 0.0, so a message without a position reads as 0,0.
     */
    private double lat;
    /**
     * Initialised at declaration; setLinkDescription(null) replaces that value with null, after
     * which getLinkDescription returns null.
     */
    private String link_description = "";
    private String link_host = "";
    private String link_image = "";
    private String link_title = "";
    private double lng;
    private String msg;
    private String tipo;
    private String user_id;
    private Video video;
    /**
     * Status flags start false and are independent: setting readed does not set received.
     */
    private boolean readed;
    private boolean received;
    private boolean thik;
    private boolean is_valid;

    public Archivo getArchivo() {
        return archivo;
    }

    public void setArchivo(Archivo archivo) {
        this.archivo = archivo;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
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

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public String getLinkDescription() {
        return link_description;
    }

    public void setLinkDescription(String link_description) {
        this.link_description = link_description;
    }

    public String getLinkHost() {
        return link_host;
    }

    public void setLinkHost(String link_host) {
        this.link_host = link_host;
    }

    public String getLinkImage() {
        return link_image;
    }

    public void setLinkImage(String link_image) {
        this.link_image = link_image;
    }

    public String getLinkTitle() {
        return link_title;
    }

    public void setLinkTitle(String link_title) {
        this.link_title = link_title;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getUserId() {
        return user_id;
    }

    /**
     * user_id is a plain string, and the message holds no User object.
     */
    public void setUserId(String user_id) {
        this.user_id = user_id;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public boolean isReaded() {
        return readed;
    }

    public void setReaded(boolean readed) {
        this.readed = readed;
    }

    public boolean isReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public boolean isThik() {
        return thik;
    }

    public void setThik(boolean thik) {
        this.thik = thik;
    }

    /**
     * Reads is_valid; the setter is named setIsValid, so the two accessor names differ.
     */
    public boolean isValid() {
        return is_valid;
    }

    public void setIsValid(boolean is_valid) {
        this.is_valid = is_valid;
    }
}
