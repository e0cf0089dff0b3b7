/*
 * Data holder for one topic message, carrying its text, sender details (user_id, username, color,
 * image), link preview strings, delivery flags, optional audio with duration, a lat/lng position,
 * and optional Video and Archivo attachments. Each accessor reads or writes a single field.
 * Nothing here derives one field from another or checks that they agree, so a message can carry
 * text, a link preview, audio, a location and attachments at once. Which parts are shown is up to
 * the calling code, based on tipo.
 */
package ec.unomas.app.models;

public class TopicMessage {
    private String msg;
    /**
     * thik is a primitive boolean that defaults to false; it is read through isThik.
     */
    private boolean thik;
    private String user_id;
    private String id;
    private String tipo;
    private String created;
    /**
     * The four link_* strings are independent and may be filled in part, for example a host with
     * no title.
     */
    private String link_host;
    private String link_title;
    private String link_description;
    private String link_image;
    /**
     * received and readed are separate flags that both default to false. The class does not
     * require readed to imply received, so any of the four combinations can be stored.
     */
    private boolean received;
    private boolean readed;
    private String username;
    private String color;
    private String image;
    /**
     * is_valid is exposed as isValid and setIsValid; it defaults to false until set.
     */
    private boolean is_valid;
    /**
     * audio and duration are both strings, so duration is not parsed or checked against the audio.
     */
    private String audio;
    private String duration;
    /**
     * lng and lat default to 0.0 and are set independently, so setting only one leaves the other
     * at 0.0.
     */
    private double lng;
    private double lat;
    /**
     * video and archivo stay null until set, and the getters may return null.
     */
    private Video video;
    private Archivo archivo;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isThik() {
        return thik;
    }

    public void setThik(boolean thik) {
        this.thik = thik;
    }

    public String getUserId() {
        return user_id;
    }

    public void setUserId(String user_id) {
        this.user_id = user_id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getLinkHost() {
        return link_host;
    }

    public void setLinkHost(String link_host) {
        this.link_host = link_host;
    }

    public String getLinkTitle() {
        return link_title;
    }

    public void setLinkTitle(String link_title) {
        this.link_title = link_title;
    }

    public String getLinkDescription() {
        return link_description;
    }

    public void setLinkDescription(String link_description) {
        this.link_description = link_description;
    }

    public String getLinkImage() {
        return link_image;
    }

    public void setLinkImage(String link_image) {
        this.link_image = link_image;
    }

    public boolean isReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public boolean isReaded() {
        return readed;
    }

    public void setReaded(boolean readed) {
        this.readed = readed;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isValid() {
        return is_valid;
    }

    public void setIsValid(boolean is_valid) {
        this.is_valid = is_valid;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public Archivo getArchivo() {
        return archivo;
    }

    public void setArchivo(Archivo archivo) {
        this.archivo = archivo;
    }

}
