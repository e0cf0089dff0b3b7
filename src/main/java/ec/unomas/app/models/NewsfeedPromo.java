/*
 * ActiveAndroid entity in the NewsfeedPromo table with promo text, currency, amounts and expiry,
 * plus an in-memory NewsfeedItem list exposed as getProductos.
 */
package ec.unomas.app.models;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;

@Table(name = "NewsfeedPromo", id = "_id")
public class NewsfeedPromo extends Model implements CursorModel {

    @Column(name = "id")
    public String id;
    @Column(name = "newsfeed_id")
    public String newsfeed_id;
    @Column(name = "title")
    public String title;
    @Column(name = "description")
    public String description;
    @Column(name = "moneda")
    public String moneda;
    /**
     * total, descuento and puntos are independent doubles; none is derived from another here.
     */
    @Column(name = "total")
    public double total;
    @Column(name = "descuento")
    public double descuento;
    @Column(name = "puntos")
    public double puntos;
    @Column(name = "expire_at")
    public String expire_at;

    private ArrayList<NewsfeedItem> newsfeedItems;

    private final String mCursor;

    public NewsfeedPromo() {
        this.mCursor = MORE_CURSOR;
        this.newsfeedItems = new ArrayList<NewsfeedItem>();
    }

    @Override
    public boolean hasMore() {
        return !TextUtils.isEmpty(MORE_CURSOR);
    }

    /**
     * Returns the stored list itself, so changes the caller makes show up in this promo.
     */
    public ArrayList<NewsfeedItem> getProductos() {
        return newsfeedItems;
    }

    public void setProductos(ArrayList<NewsfeedItem> newsfeedItems) {
        this.newsfeedItems = newsfeedItems;
    }

    public static final String MORE_CURSOR = "more_cursor";

    public static String getMoreCursor() {
        return MORE_CURSOR;
    }

    public String getmCursor() {
        return mCursor;
    }

}
