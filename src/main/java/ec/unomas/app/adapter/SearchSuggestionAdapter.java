/*
 * Binds search suggestion rows from a cursor that uses SearchManager's column names. newView
 * inflates an empty row, and bindView fills in the two text lines by column name and loads the
 * icon address with Picasso, or clears the icon when there is no address.
 */
package ec.unomas.app.adapter;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.squareup.picasso.Picasso;

import ec.unomas.app.R;

/**
 * Rows of a search box's suggestions: the cursor's first and second text and its icon address.
 */
public class SearchSuggestionAdapter extends CursorAdapter {

    public SearchSuggestionAdapter(Context context, Cursor cursor) {
        // Flags 0 registers no content observer and turns off auto-requery, so new data arrives
        // only through changeCursor or swapCursor.
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list view attaches the row itself.
        return LayoutInflater.from(context).inflate(R.layout.search_suggestion_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.suggestion_text1)).setText(
                cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        ((TextView) view.findViewById(R.id.suggestion_text2)).setText(
                cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        // getColumnIndexOrThrow throws if the cursor lacks any of the three columns, so the cursor
        // must provide the text 1, text 2 and icon 1 columns.
        ImageView icon = view.findViewById(R.id.suggestion_icon);
        String iconUrl = cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_ICON_1));
        // Rows are reused, so the icon is cleared explicitly; otherwise a row without an address
        // would keep the previous row's image.
        if (iconUrl == null || iconUrl.isEmpty()) {
            icon.setImageDrawable(null);
        } else {
            // fit and centerCrop scale the image to fill the icon view; the placeholder drawable
            // is shown only if the load fails.
            Picasso.get().load(iconUrl).error(R.drawable.placeholder).fit().centerCrop().into(icon);
        }
    }
}
