package ec.unomas.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Title and subtitle of a collapsing header, one above the other.
 */
public class HeaderView extends LinearLayout {

    private final TextView title;
    private final TextView subtitle;

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        title = line(context, 18);
        subtitle = line(context, 14);
        addView(title);
        addView(subtitle);
    }

    private static TextView line(Context context, int sp) {
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        return text;
    }

    /**
     * Shows the texts; the title is bold when bold is set, and the subtitle is left out when
     * hideSubtitle is set.
     */
    public void bindTo(String title, String subtitle, boolean bold, boolean hideSubtitle) {
        this.title.setText(title);
        this.title.setTypeface(null, bold ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        this.subtitle.setText(subtitle);
        this.subtitle.setVisibility(hideSubtitle ? GONE : VISIBLE);
    }
}
