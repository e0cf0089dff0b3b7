/*
 * ActiveAndroid entity storing a category's code and name in the MarketplaceCat table, keyed by
 * the _id column, with the shared CursorModel cursor scheme.
 */
package ec.unomas.app.models;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "MarketplaceCat", id = "_id")
public class MarketplaceCat extends Model implements CursorModel {

    @Column(name = "code")
    public String code;
    @Column(name = "name")
    public String name;

    private final String mCursor;

    public MarketplaceCat() {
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
