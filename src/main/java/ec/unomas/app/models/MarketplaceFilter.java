/*
 * ActiveAndroid entity in the MarketplaceFilter table, keyed by _id, storing a code, a name and a
 * checked flag, with the shared CursorModel cursor scheme.
 */
package ec.unomas.app.models;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "MarketplaceFilter", id = "_id")
public class MarketplaceFilter extends Model implements CursorModel {

    /**
     * Persisted as a column, so the checked state survives a save and reload; it starts false.
     */
    @Column(name = "checked")
    public boolean checked;
    @Column(name = "code")
    public String code;
    @Column(name = "name")
    public String name;

    private final String mCursor;

    public MarketplaceFilter() {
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
