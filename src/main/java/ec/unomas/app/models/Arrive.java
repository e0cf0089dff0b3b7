/*
 * Plain model for a place with in_at and out_at strings, plus the shared CursorModel cursor
 * scheme.
 */
package ec.unomas.app.models;

import android.text.TextUtils;

public class Arrive implements CursorModel {

    private String place;
    private String in_at;
    private String out_at;

    /**
     * Set in the constructor to MORE_CURSOR, the same value for every instance.
     */
    private final String mCursor;

    public Arrive() {
        this.mCursor = MORE_CURSOR;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getInAt() {
        return in_at;
    }

    public void setInAt(String in_at) {
        this.in_at = in_at;
    }

    public String getOutAt() {
        return out_at;
    }

    public void setOutAt(String out_at) {
        this.out_at = out_at;
    }

    /**
     * Tests the non-empty constant, not mCursor, so it returns true.
     */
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
