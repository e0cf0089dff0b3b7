/*
 * ActiveAndroid entity in the NewsfeedItem table holding a line with its newsfeed_id, item_id,
 * name, image, cantidad and precio, keyed by _id, with the shared CursorModel cursor scheme.
 */
package ec.unomas.app.models;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "NewsfeedItem", id = "_id")
public class NewsfeedItem extends Model implements CursorModel {

    @Column(name = "id")
    public String id;
    /**
     * Stored as a plain string with no relation annotation, so no link to a Newsfeed row is
     * enforced.
     */
    @Column(name = "newsfeed_id")
    public String newsfeed_id;
    @Column(name = "item_id")
    public String item_id;
    @Column(name = "name")
    public String name;
    @Column(name = "image")
    public String image;
    /**
     * Doubles default to 0.0.
     */
    @Column(name = "cantidad")
    public double cantidad;
    @Column(name = "precio")
    public double precio;

    private final String mCursor;

    public NewsfeedItem() {
        this.mCursor = MORE_CURSOR;
    }

    @Override
    public boolean hasMore() {
        return !TextUtils.isEmpty(MORE_CURSOR);
    }

    public static final String MORE_CURSOR = "more_cursor";

    public static String getMoreCursor() {
        return MORE_CURSOR;
    }

    public String getmCursor() {
        return mCursor;
    }

}
