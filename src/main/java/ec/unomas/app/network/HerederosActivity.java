package ec.unomas.app.network;

import ec.unomas.app.utils.RowsActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's heirs in the network: name, relationship and the share each one inherits.
 */
public class HerederosActivity extends RowsActivity {

    @Override
    protected String path() {
        return "network/herederos";
    }

    @Override
    protected String key() {
        return "herederos";
    }

    @Override
    protected String name(JSONObject row) throws JSONException {
        return row.getString("fullname");
    }

    @Override
    protected String value(JSONObject row) throws JSONException {
        return row.getString("parentesco") + "  " + row.getString("porcentaje") + "%";
    }
}
