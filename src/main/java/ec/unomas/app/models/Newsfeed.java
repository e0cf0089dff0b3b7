/*
 * ActiveAndroid entity for one feed entry in the Newsfeed table: each annotated public field maps
 * to a column of the same name, covering post content, video and audio media, counters, author,
 * business and usuario details, location, event data and timestamps. The table's primary key is
 * the _id column, so the String column named id is a separate value from the Long id that Model
 * keeps. Only the cursor field sits outside the mapping.
 */
package ec.unomas.app.models;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Newsfeed", id = "_id")
public class Newsfeed extends Model implements CursorModel {

    /**
     * Plain string column, distinct from the _id key ActiveAndroid manages; nothing declared here
     * makes it unique, so two rows can carry the same id value.
     */
    @Column(name = "id")
    public String id;
    @Column(name = "user_id")
    public String user_id;
    @Column(name = "type")
    public String type;
    @Column(name = "source")
    public String source;
    @Column(name = "title")
    public String title;
    @Column(name = "tags")
    public String tags;
    @Column(name = "text")
    public String text;
    @Column(name = "description")
    public String description;
    /**
     * photos is one string column rather than a collection.
     */
    @Column(name = "photos")
    public String photos;
    @Column(name = "video_filename")
    public String video_filename;
    @Column(name = "video_thumb")
    public String video_thumb;
    /**
     * Primitive int columns default to 0 when not set, while video_duration stays a string.
     */
    @Column(name = "video_width")
    public int video_width;
    @Column(name = "video_height")
    public int video_height;
    @Column(name = "video_duration")
    public String video_duration;
    @Column(name = "audio_filename")
    public String audio_filename;
    @Column(name = "audio_duration")
    public String audio_duration;
    @Column(name = "address")
    public String address;
    /**
     * likes is a string column while comments and shares are int columns defaulting to 0.
     */
    @Column(name = "likes")
    public String likes;
    @Column(name = "comments")
    public int comments;
    @Column(name = "shares")
    public int shares;
    @Column(name = "posted_at")
    public String posted_at;
    @Column(name = "original_id")
    public String original_id;
    @Column(name = "original_posted_at")
    public String original_posted_at;
    @Column(name = "author_id")
    public String author_id;
    @Column(name = "author_account")
    public String author_account;
    @Column(name = "author_name")
    public String author_name;
    @Column(name = "author_first_name")
    public String author_first_name;
    @Column(name = "author_last_name")
    public String author_last_name;
    @Column(name = "author_gender")
    public String author_gender;
    @Column(name = "author_avatar")
    public String author_avatar;
    @Column(name = "author_logo")
    public String author_logo;
    @Column(name = "author_tipo")
    public String author_tipo;

    @Column(name = "biz_id")
    public String biz_id;
    @Column(name = "biz_account")
    public String biz_account;
    @Column(name = "biz_name")
    public String biz_name;
    @Column(name = "biz_logo")
    public String biz_logo;

    @Column(name = "tipo")
    public String tipo;
    @Column(name = "color")
    public String color;
    /**
     * Coordinates are primitive doubles, so an entry with no location reads 0.0 for both rather
     * than null.
     */
    @Column(name = "lat")
    public double lat;
    @Column(name = "lng")
    public double lng;
    @Column(name = "followed")
    public boolean followed;
    @Column(name = "event_id")
    public String event_id;
    @Column(name = "event_date")
    public String event_date;
    @Column(name = "post_id")
    public String post_id;

    @Column(name = "newsfeed_id")
    public String newsfeed_id;
    @Column(name = "usuario_id")
    public String usuario_id;
    @Column(name = "usuario_last_name")
    public String usuario_last_name;
    @Column(name = "usuario_first_name")
    public String usuario_first_name;
    @Column(name = "usuario_avatar")
    public String usuario_avatar;
    @Column(name = "usuario_gender")
    public String usuario_gender;
    @Column(name = "created_at")
    public String created_at;
    @Column(name = "updated_at")
    public String updated_at;

    private final String mCursor;

    public Newsfeed() {
        this.mCursor = MORE_CURSOR;
    }

    /**
     * Tests the non-empty constant rather than mCursor, so it returns true for every instance.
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
