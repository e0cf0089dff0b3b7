/*
 * Aggregates a business profile into one mutable bean. It holds contact strings such as email,
 * phone and web handles; country, province and city references with coordinates; two cost amounts;
 * enable_ flags; counters; and nested records for type, employees, permissions and a cooperative.
 * Each private field has plain accessors that store or return the reference as given, so nothing
 * is validated, copied or derived, and no field depends on another. Two fields point back to
 * Business itself, linking one profile to a delivery business and to another profile held as
 * matrix. Fields use snake_case, while accessors use camelCase, and boolean getters mix get and is
 * prefixes.
 */
package ec.unomas.app.models;

import java.util.ArrayList;
import java.util.List;

public class Business {

    /**
     * Text fields below are plain references with no initial value, so each getter returns null
     * until its setter is called.
     */
    private String about_image;
    private String about_us;
    private String account;
    private String activity;
    private String address;
    /**
     * Nested type record, null until setBusinessType runs; a chained read such as
     * getBusinessType().getPrice() throws NullPointerException before that.
     */
    private BusinessType business_type;
    /**
     * City, country and province are separate references; setting one never updates the others, so
     * they can disagree unless callers keep them in step.
     */
    private City city;
    /**
     * Both costs are doubles defaulting to 0.0; binary floating point makes 0.1 + 0.2 come out as
     * 0.30000000000000004, so sums built from these may need rounding before display.
     */
    private double costo_interprovincial;
    private double costo_local;
    private Country country;
    private String currency;
    private String delivery_service_type;
    private String description;
    private String email;
    /**
     * Typed as the concrete ArrayList, so setEmployees accepts only an ArrayList, while permission
     * accepts any List.
     */
    private ArrayList<Employee> employees;
    private String estado;
    private String facebook;
    /**
     * followers, items and views are ints starting at 0 with a ceiling of 2147483647; the class
     * only stores them and never counts anything itself.
     */
    private int followers;
    private boolean home_delivery;
    private String id;
    private String image;
    private String instagram;
    private int items;
    /**
     * Coordinates default to 0.0 each, so a profile with no position set reads as latitude 0,
     * longitude 0 and cannot be told apart from a real point there.
     */
    private double lat;
    private double lng;
    private String logo;
    private String name;
    private List<BizPermission> permission;
    private String phone;
    private Province province;
    private String ruc;
    private boolean takes_cc;
    private String twitter;
    private int views;
    private String website;
    private String whatsapp;
    private String youtube;
    /**
     * Flags in this group default to false and are read through is-prefixed methods, unlike
     * home_delivery and takes_cc, which use get-prefixed ones.
     */
    private boolean biz_owner;
    private boolean close;
    private boolean wh247;
    private boolean winner;
    private String attends;
    /**
     * bhash, ehash, hash and thash are independent strings; nothing here computes or checks them,
     * so each holds whatever its setter was given.
     */
    private String bhash;
    private Cooperativa cooperativa;
    /**
     * delivery_biz and matrix hold other Business objects that can carry links of their own, and
     * nothing stops a profile from pointing at itself, so recursive walks over these links need
     * their own stop condition.
     */
    private Business delivery_biz;
    private String ehash;
    /**
     * The enable_ flags all start false and are independent of each other and of takes_cc.
     */
    private boolean enable_banks;
    private boolean enable_buy;
    private boolean enable_cash;
    private boolean enable_chat;
    private boolean enable_multichain;
    private boolean enable_usdt;
    private String google_plus;
    private boolean has_branches;
    private String hash;
    private Business matrix;
    /**
     * moneda sits beside currency as a separate field; neither setter touches the other, so the
     * two can hold different values.
     */
    private String moneda;
    /**
     * rank is a double starting at 0.0 and is stored without any range check.
     */
    private double rank;
    private String service_cc;
    private String thash;
    private boolean verified;

    public String getAboutImage() {
        return about_image;
    }

    public void setAboutImage(String about_image) {
        this.about_image = about_image;
    }

    public String getAboutUs() {
        return about_us;
    }

    public void setAboutUs(String about_us) {
        this.about_us = about_us;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public BusinessType getBusinessType() {
        return business_type;
    }

    public void setBusinessType(BusinessType business_type) {
        this.business_type = business_type;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public double getCostoInterprovincial() {
        return costo_interprovincial;
    }

    public void setCostoInterprovincial(double costo_interprovincial) {
        this.costo_interprovincial = costo_interprovincial;
    }

    public double getCostoLocal() {
        return costo_local;
    }

    public void setCostoLocal(double costo_local) {
        this.costo_local = costo_local;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDeliveryServiceType() {
        return delivery_service_type;
    }

    public void setDeliveryServiceType(String delivery_service_type) {
        this.delivery_service_type = delivery_service_type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing through the result changes
     * this profile's employees.
     */
    public ArrayList<Employee> getEmployees() {
        return employees;
    }

    /**
     * Keeps the caller's reference, so later changes the caller makes to that list show through
     * getEmployees; passing null makes getEmployees return null.
     */
    public void setEmployees(ArrayList<Employee> employees) {
        this.employees = employees;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public int getFollowers() {
        return followers;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    /**
     * Uses the get prefix for a boolean, as getTakesCc does below; both return false until set.
     */
    public boolean getHomeDelivery() {
        return home_delivery;
    }

    public void setHomeDelivery(boolean home_delivery) {
        this.home_delivery = home_delivery;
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

    public String getInstagram() {
        return instagram;
    }

    public void setInstagram(String instagram) {
        this.instagram = instagram;
    }

    public int getItems() {
        return items;
    }

    public void setItems(int items) {
        this.items = items;
    }

    /**
     * Latitude and longitude are stored without range checks, so values outside -90..90 or
     * -180..180 are kept as given.
     */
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

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The returned list is the stored one, as with employees, so edits made through it affect this
     * profile.
     */
    public List<BizPermission> getPermission() {
        return permission;
    }

    public void setPermission(List<BizPermission> permission) {
        this.permission = permission;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Province getProvince() {
        return province;
    }

    public void setProvince(Province province) {
        this.province = province;
    }

    public String getRuc() {
        return ruc;
    }

    public void setRuc(String ruc) {
        this.ruc = ruc;
    }

    public boolean getTakesCc() {
        return takes_cc;
    }

    public void setTakesCc(boolean takes_cc) {
        this.takes_cc = takes_cc;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getWhatsapp() {
        return whatsapp;
    }

    public void setWhatsapp(String whatsapp) {
        this.whatsapp = whatsapp;
    }

    public String getYoutube() {
        return youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public boolean isBizOwner() {
        return biz_owner;
    }

    public void setBizOwner(boolean biz_owner) {
        this.biz_owner = biz_owner;
    }

    public boolean isClose() {
        return close;
    }

    public void setClose(boolean close) {
        this.close = close;
    }

    public boolean isWh247() {
        return wh247;
    }

    public void setWh247(boolean wh247) {
        this.wh247 = wh247;
    }

    public boolean isWinner() {
        return winner;
    }

    public void setWinner(boolean winner) {
        this.winner = winner;
    }

    public void setAttends(String attends) {
        this.attends = attends;
    }

    public void setBhash(String bhash) {
        this.bhash = bhash;
    }

    public String getBhash() {
        return bhash;
    }

    public void setCooperativa(Cooperativa cooperativa) {
        this.cooperativa = cooperativa;
    }

    /**
     * Stores the reference only; the linked Business is not updated to point back, so the relation
     * is one-way.
     */
    public void setDeliveryBiz(Business delivery_biz) {
        this.delivery_biz = delivery_biz;
    }

    public void setEhash(String ehash) {
        this.ehash = ehash;
    }

    public String getEhash() {
        return ehash;
    }

    public void setEnableBanks(boolean enable_banks) {
        this.enable_banks = enable_banks;
    }

    public void setEnableBuy(boolean enable_buy) {
        this.enable_buy = enable_buy;
    }

    public void setEnableCash(boolean enable_cash) {
        this.enable_cash = enable_cash;
    }

    public void setEnableChat(boolean enable_chat) {
        this.enable_chat = enable_chat;
    }

    public void setEnableMultichain(boolean enable_multichain) {
        this.enable_multichain = enable_multichain;
    }

    public void setEnableUsdt(boolean enable_usdt) {
        this.enable_usdt = enable_usdt;
    }

    public void setGooglePlus(String google_plus) {
        this.google_plus = google_plus;
    }

    public void setHasBranches(boolean has_branches) {
        this.has_branches = has_branches;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * Keeps a one-way reference, as setDeliveryBiz does; passing this same object is accepted.
     */
    public void setMatrix(Business matrix) {
        this.matrix = matrix;
    }

    public void setMoneda(String moneda) {
        this.moneda = moneda;
    }

    public String getMoneda() {
        return moneda;
    }

    public void setRank(double rank) {
        this.rank = rank;
    }

    public void setServiceCc(String service_cc) {
        this.service_cc = service_cc;
    }

    public void setThash(String thash) {
        this.thash = thash;
    }

    public String getThash() {
        return thash;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public String getServiceCc() {
        return service_cc;
    }

    public Cooperativa getCooperativa() {
        return cooperativa;
    }

    /**
     * The getter for has_branches keeps the is prefix in front of Has, which gives isHasBranches.
     */
    public boolean isHasBranches() {
        return has_branches;
    }

    /**
     * Returns the linked Business, or null when none was set; callers chaining
     * getDeliveryBiz().getName() must check for null first.
     */
    public Business getDeliveryBiz() {
        return delivery_biz;
    }

    public Business getMatrix() {
        return matrix;
    }

    public String getGooglePlus() {
        return google_plus;
    }

    public String getHash() {
        return hash;
    }

    public double getRank() {
        return rank;
    }

    public boolean isEnableMultichain() {
        return enable_multichain;
    }

    public boolean isEnableUsdt() {
        return enable_usdt;
    }

    public boolean isEnableCash() {
        return enable_cash;
    }

    public boolean isEnableBanks() {
        return enable_banks;
    }
}
