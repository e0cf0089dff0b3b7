package ec.unomas.app.investments;

import ec.unomas.app.utils.RowsActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Statistics of the user's investment: each figure (name and value) as the server computes it.
 */
public class InvestmentStatsActivity extends RowsActivity {

    @Override
    protected String path() {
        return "inversiones/stats";
    }

    @Override
    protected String key() {
        return "stats";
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
