/*
 * Supplies RowsActivity with the investment reports endpoint path, the response key reportes, and
 * the label and value of each row.
 */
package ec.unomas.app.investments;

import ec.unomas.app.utils.RowsActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The movements of the user's investment, dated, with concept and value.
 */
public class InvestmentReportsActivity extends RowsActivity {

    @Override
    protected String path() {
        return "inversiones/reportes";
    }

    @Override
    protected String key() {
        return "reportes";
    }

    @Override
    protected String name(JSONObject row) throws JSONException {
        // The label is created and concept joined by two spaces, giving "c  Deposit" for created
        // "c" and concept "Deposit"; getString throws JSONException if either key is missing.
        return row.getString("created") + "  " + row.getString("concept");
    }

    @Override
    protected String value(JSONObject row) throws JSONException {
        return row.getString("value");
    }
}
