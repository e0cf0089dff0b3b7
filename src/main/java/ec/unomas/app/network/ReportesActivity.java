package ec.unomas.app.network;

import ec.unomas.app.utils.RowsActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's network report: each figure of the network (name and value) as the server sums it.
 */
public class ReportesActivity extends RowsActivity {

    @Override
    protected String path() {
        return "network/reportes";
    }

    @Override
    protected String key() {
        return "reportes";
    }

    @Override
    protected String name(JSONObject row) throws JSONException {
        return row.getString("name");
    }

    @Override
    protected String value(JSONObject row) throws JSONException {
        return row.getString("value");
    }
}
