package ec.unomas.app.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ec.unomas.app.R;

/**
 * Shows a rating of 0 to 5 on five star images (ids star1 to star5).
 */
public class Stars {

    private static final String[] LABELS = {"Sin calificar", "Pésimo", "Malo", "Regular", "Bueno", "Excelente"};

    /** Fills as many stars as the rating, rounded. */
    public void fillRank(double rank, ImageView... stars) {
        long full = Math.round(rank);
        for (int i = 0; i < stars.length; i++) {
            if (stars[i] != null) {
                stars[i].setImageResource(i < full ? R.drawable.ic_star_white_48dp : R.drawable.ic_star_border_white_48dp);
            }
        }
    }

    /** Fills the five stars found in the view. */
    public void fillStars(View view, double rank) {
        fillRank(rank,
                view.findViewById(R.id.star1),
                view.findViewById(R.id.star2),
                view.findViewById(R.id.star3),
                view.findViewById(R.id.star4),
                view.findViewById(R.id.star5));
    }

    /** Shows one user's rating of 1 to 5 on the view's stars, and its word on the text. */
    public void fillData(Context context, View view, int value, TextView text) {
        fillStars(view, value);
        text.setText(LABELS[Math.max(0, Math.min(5, value))]);
    }
}
