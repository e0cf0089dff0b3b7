package ec.unomas.app.tracking;

import ec.unomas.app.utils.RowsActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The users who follow the signed-in user's location (the listeners of the tracking menu).
 */
public class TrackersActivity extends RowsActivity {

    @Override
    protected String path() {
        return "tracking/listeners";
    }

    @Override
    protected String key() {
        return "listeners";
    }

    @Override
    protected String name(JSONObject row) throws JSONException {
        return row.getString("fullname");
    }

    @Override
    protected String value(JSONObject row) throws JSONException {
        return "@" + row.getString("username");
    }
}
