/*
 * Supplies the values that BizListActivity asks for on the member list: the endpoint under the
 * current business, the JSON key of the rows, how a row's id and display name are read, the
 * request parameter names, and the text of the add dialog.
 */
package ec.unomas.app.biz.members;

import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;

import ec.unomas.app.R;
import ec.unomas.app.biz.BizListActivity;

/**
 * Members of the organization in unomas.myBiz. The add action adds an account by username or
 * phone; a long press removes a member.
 */
public class MembersActivity extends BizListActivity {

    @Override
    protected int title() {
        return R.string.miembros;
    }

    @Override
    protected String path() {
        // unomas.myBiz must be set whenever the path is built.
        return "business/" + unomas.myBiz.getId() + "/members";
    }

    @Override
    protected String key() {
        return "members";
    }

    @Override
    protected String rowId(JSONObject row) {
        return row.optString("id");
    }

    @Override
    protected String rowName(JSONObject row) {
        // A missing part reads as empty text, so a row with only first_name "F" shows as "F " with
        // a trailing space.
        return row.optString("first_name") + " " + row.optString("last_name");
    }

    @Override
    protected String idParam() {
        return "member_id";
    }

    @Override
    protected String valueParam() {
        return "username";
    }

    @Override
    protected MaterialDialog.Builder addBox(MaterialDialog.Builder box) {
        return box.title(R.string.add_member).content(R.string.input_username_member);
    }

    @Override
    protected String hint() {
        return getString(R.string.search);
    }
}
