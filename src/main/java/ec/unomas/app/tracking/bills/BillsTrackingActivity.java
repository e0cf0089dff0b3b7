/*
 * Gives RowsActivity the tracking/bills path, the bills key and how each bill row becomes a name
 * and a value, and adds the current vehicle's id to the request.
 */
package ec.unomas.app.tracking.bills;

import ec.unomas.app.utils.RowsActivity;
import ec.unomas.app.UNOMAS;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The bills of the tracking subscription of the vehicle in unomas.currentCar: date, number and total.
 */
public class BillsTrackingActivity extends RowsActivity {

    @Override
    protected String path() {
        return "tracking/bills";
    }

    @Override
    protected String key() {
        return "bills";
    }

    @Override
    protected String name(JSONObject row) throws JSONException {
        // Joins the date and number with two spaces: created "C" and number "N" give "C  N".
        return row.getString("created") + "  " + row.getString("number");
    }

    @Override
    protected String value(JSONObject row) throws JSONException {
        return row.getString("total");
    }

    @Override
    protected void addParams(Map<String, String> params) {
        // currentCar is read when the parameters are built, so it must be set in the application
        // object by then.
        params.put("vehicle_id", ((UNOMAS) getApplication()).currentCar.getId());
    }
}
