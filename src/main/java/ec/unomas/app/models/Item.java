/*
 * Describes one catalog item of a business: identity and naming strings, a category, a unit, a
 * list of images, price-related doubles such as costo, precio_venta, descuento, iva and puntos,
 * plus flags and a view count. Values are stored exactly as given. No method derives a price from
 * the others, so the sale price, discount and tax fields hold whatever the caller set and are not
 * recomputed when one of them changes.
 */
package ec.unomas.app.models;

import java.util.List;

public class Item {

    private boolean active;
    private Business business;
    private AssetCategory category;
    private String code;
    /**
     * Money and quantity values are doubles, so sums of them can carry binary rounding; adding 0.1
     * and 0.2 gives 0.30000000000000004.
     */
    private double costo;
    private String created_at;
    private String description;
    private double descuento;
    private boolean fab;
    private String id;
    private List<Image> images;
    private double iva;
    private String name;
    /**
     * pdf starts as an empty string rather than null, so getPdf returns a non-null value even if
     * setPdf is never called; setPdf(null) still stores null.
     */
    private String pdf = "";
    private double precio_venta;
    private String product_type;
    private double puntos;
    /**
     * tax is a string kept apart from the numeric iva field; no method here ties the two together.
     */
    private String tax;
    private Unidad unidad;
    private int views;
    private boolean wnr_discount;

    /**
     * Uses the get prefix for a boolean, as getFab and getWnrDiscount do; all three return false
     * until set.
     */
    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public AssetCategory getCategory() {
        return category;
    }

    public void setCategory(AssetCategory category) {
        this.category = category;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double getCosto() {
        return costo;
    }

    public void setCosto(double costo) {
        this.costo = costo;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getDescuento() {
        return descuento;
    }

    public void setDescuento(double descuento) {
        this.descuento = descuento;
    }

    public boolean getFab() {
        return fab;
    }

    public void setFab(boolean fab) {
        this.fab = fab;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the stored list itself, so adding to it changes this item's images.
     */
    public List<Image> getImages() {
        return images;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    public double getIva() {
        return iva;
    }

    public void setIva(double iva) {
        this.iva = iva;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPdf() {
        return pdf;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public double getPrecioVenta() {
        return precio_venta;
    }

    public void setPrecioVenta(double precio_venta) {
        this.precio_venta = precio_venta;
    }

    public String getProductType() {
        return product_type;
    }

    public void setProductType(String product_type) {
        this.product_type = product_type;
    }

    public double getPuntos() {
        return puntos;
    }

    public void setPuntos(double puntos) {
        this.puntos = puntos;
    }

    public String getTax() {
        return tax;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    public Unidad getUnidad() {
        return unidad;
    }

    public void setUnidad(Unidad unidad) {
        this.unidad = unidad;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public boolean getWnrDiscount() {
        return wnr_discount;
    }

    public void setWnrDiscount(boolean wnr_discount) {
        this.wnr_discount = wnr_discount;
    }
}
