/*
 * Holds one user's profile as plain fields with getters and setters, with no shared state and no
 * required call order beyond the field defaults. A few accessors reshape values on the way out:
 * the birth date getter cuts a timestamp containing a Z down to its yyyy-MM-dd date, the age
 * getter falls back to "18", and the social-link getters turn the text "null" into an empty
 * string. Setters for bhash, ehash, thash and uhash ignore null, so those four fields stay
 * non-null from their "" defaults, while setHash stores whatever it gets.
 */
package ec.unomas.app.models;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Profile {
    /**
     * Fields with no initializer read as null until set: id, the Country, Province, City and
     * Profession references, address, phone, cedula, aboutMe, dateOfBirth, edad, website, style
     * and lang. Fields given "" read as empty text instead.
     */
    private String id;
    private Country country;
    private Province province;
    private City city;
    private String address;
    private Profession profession;
    private String phone;
    private String cedula;
    private String avatar = "";
    private String aboutMe;
    private String dateOfBirth;
    private String gender = "";
    private String estado_civil = "";
    private String edad;
    private String website;
    /**
     * The six social-link fields start as "" because their getters call equals on the stored
     * value, which needs it to be non-null. Their setters do no null check, so that holds only
     * while callers pass non-null values.
     */
    private String facebook = "";
    private String linkedin = "";
    private String youtube = "";
    private String instagram = "";
    private String twitter = "";
    private String whatsapp = "";
    /**
     * The has_* and is_* flags default to false like any boolean field. Of the two notify flags,
     * only notify_speak starts true.
     */
    private boolean has_biz;
    private boolean has_domain;
    private boolean has_cab;
    private boolean has_bike;
    private boolean has_relationship;
    private boolean is_delivery_guy;
    private boolean is_agent;
    private boolean notify_cajeros = false;
    private boolean notify_speak = true;
    private String style;
    private double rank;
    /**
     * hash has a plain setter. bhash, ehash, thash and uhash only accept non-null values, so those
     * four never become null.
     */
    private String hash = "";
    private String bhash = "";
    private String ehash = "";
    private String thash = "";
    private String uhash = "";
    private String moneda = "";
    /**
     * Counts are kept as text, starting at "0" rather than null. Nothing here parses or checks
     * them.
     */
    private String followers = "0";
    private String following = "0";
    private String deviceId = "";
    /**
     * Both coordinates read 0,0 until set, so an unset position can't be told apart from a real
     * reading at 0,0.
     */
    private double lat = 0;
    private double lng = 0;
    private String lang;
    /**
     * This is a boxed Double starting at 0.0. setPuntos accepts null, and then getPuntos returns
     * null, which throws if a caller unboxes it into a double.
     */
    private Double puntos = 0.0;
    private boolean identified = false;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public Province getProvince() {
        return province;
    }

    public void setProvince(Province province) {
        this.province = province;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public Profession getProfession() {
        return profession;
    }

    public void setProfession(Profession profession) {
        this.profession = profession;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getCedula() {
        return cedula;
    }

    public void setCedula(String cedula) {
        this.cedula = cedula;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getEstadoCivil() {
        return estado_civil;
    }

    public void setEstadoCivil(String estado_civil) {
        this.estado_civil = estado_civil;
    }

    public String getDateOfBirth() {
        String dateOfBirth = this.dateOfBirth;
        // New formatters are built on each call, so no SimpleDateFormat instance is shared between
        // threads. The quoted 'Z' is matched as plain text, not as an offset, and both formatters
        // use the JVM default time zone. Example: "1990-05-14T00:00:00.000Z" becomes "1990-05-14".
        DateFormat inputFormat =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        DateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            // Returns null when no birth date was set, because the field has no
            // default.
            if (this.dateOfBirth != null && this.dateOfBirth.contains("Z")) {
                // This is reached only for strings that contain a Z. Any other value, such as
                // "1990-05-14", is returned exactly as stored.
                Date date = inputFormat.parse(this.dateOfBirth);
                dateOfBirth = outputFormat.format(date);
            }
        } catch (ParseException e) {
            // A string that contains a Z but doesn't fit the pattern lands here. For "2020Z",
            // parsing fails at the Z where '-' is expected; the stack trace is printed and the
            // stored text is returned unchanged.
            e.printStackTrace();
        }
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getEdad() {
        String edad = this.edad;
        // null or "" gives "18" without changing the stored field. Any other text, even whitespace
        // or a non-number, is returned as is.
        if (edad == null || edad.equals("")) {
            return "18";
        }
        return this.edad;
    }

    public void setEdad(String edad) {
        this.edad = edad;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getFacebook() {
        // Only the exact lowercase text "null" maps to "". "NULL" or " null" pass through
        // unchanged. The same rule applies in the other five social getters.
        if (facebook.equals("null")) return "";
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getLinkedin() {
        if (linkedin.equals("null")) return "";
        return linkedin;
    }

    public void setLinkedin(String linkedin) {
        this.linkedin = linkedin;
    }

    public String getYoutube() {
        if (youtube.equals("null")) return "";
        return youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public String getInstagram() {
        if (instagram.equals("null")) return "";
        return instagram;
    }

    public void setInstagram(String instagram) {
        this.instagram = instagram;
    }

    public String getTwitter() {
        if (twitter.equals("null")) return "";
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getWhatsapp() {
        if (whatsapp.equals("null")) return "";
        return whatsapp;
    }

    public void setWhatsapp(String whatsapp) {
        this.whatsapp = whatsapp;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getBhash() {
        return bhash;
    }

    public void setBhash(String bhash) {
        // A null argument is ignored and the current value is kept. A null from the caller
        // therefore leaves the previous value, initially "", in place. ethash, thash and uhash
        // follow the same rule.
        if (bhash != null) {
            this.bhash = bhash;
        }
    }

    public String getEhash() {
        return ehash;
    }

    public void setEhash(String ehash) {
        if (ehash != null) {
            this.ehash = ehash;
        }
    }

    public String getThash() {
        return thash;
    }

    public void setThash(String thash) {
        if (thash != null) {
            this.thash = thash;
        }
    }

    public String getUhash() {
        return uhash;
    }

    public void setUhash(String uhash) {
        if (uhash != null) {
            this.uhash = uhash;
        }
    }

    public String getMoneda() {
        return moneda;
    }

    public void setMoneda(String moneda) {
        this.moneda = moneda;
    }

    public String getFollowers() {
        return followers;
    }

    public void setFollowers(String followers) {
        this.followers = followers;
    }

    public String getFollowing() {
        return following;
    }

    public void setFollowing(String following) {
        this.following = following;
    }

    public boolean hasBiz() {
        return has_biz;
    }

    public void setHasBiz(boolean hasBiz) {
        this.has_biz = hasBiz;
    }

    public boolean hasDomain() {
        return has_domain;
    }

    public void setHasDomain(boolean hasDomain) {
        this.has_domain = hasDomain;
    }

    public boolean hasCab() {
        return has_cab;
    }

    public void setHasCab(boolean has_cab) {
        this.has_cab = has_cab;
    }

    public boolean hasBike() {
        return has_bike;
    }

    public void setHasBike(boolean has_bike) {
        this.has_bike = has_bike;
    }

    public boolean isDeliveryGuy() {
        return is_delivery_guy;
    }

    public void setDeliveryGuy(boolean is_delivery_guy) {
        this.is_delivery_guy = is_delivery_guy;
    }

    public boolean hasRelationship() {
        return has_relationship;
    }

    public void setHasRelationship(boolean has_relationship) {
        this.has_relationship = has_relationship;
    }

    public boolean isAgent() {
        return is_agent;
    }

    public void setIsAgent(boolean is_agent) {
        this.is_agent = is_agent;
    }

    public boolean isNotifyCajeros() {
        return notify_cajeros;
    }

    public void setNotifyCajeros(boolean notify_cajeros) {
        this.notify_cajeros = notify_cajeros;
    }

    public boolean isNotifySpeak() {
        return notify_speak;
    }

    public void setNotifySpeak(boolean notify_speak) {
        this.notify_speak = notify_speak;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public Double getPuntos() {
        return puntos;
    }

    public void setPuntos(Double puntos) {
        this.puntos = puntos;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public double getRank() {
        return rank;
    }

    public void setRank(double rank) {
        this.rank = rank;
    }

    public boolean isIdentified() {
        return identified;
    }

    public void setIdentified(boolean identified) {
        this.identified = identified;
    }
}
