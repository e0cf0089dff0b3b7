package ec.unomas.app.biz.tags;

import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;

import ec.unomas.app.R;
import ec.unomas.app.biz.BizListActivity;

/**
 * Search tags of the business in unomas.myBiz, the words it is found by. The add action adds a
 * tag; a long press deletes one.
 */
public class SearchTagsActivity extends BizListActivity {

    @Override
    protected int title() {
        return R.string.search_tags;
    }

    protected String base() {
        return "business/" + unomas.myBiz.getId();
    }

    @Override
    protected String path() {
        return base() + "/tags";
    }

    @Override
    protected String key() {
        return "tags";
    }

    @Override
    protected String rowId(JSONObject row) {
        return row.optString("_id");
    }

    @Override
    protected String rowName(JSONObject row) {
        return row.optString("value");
    }

    @Override
    protected String idParam() {
        return "tag_id";
    }

    @Override
    protected String valueParam() {
        return "value";
    }

    @Override
    protected MaterialDialog.Builder addBox(MaterialDialog.Builder box) {
        return box.title(R.string.tags);
    }

    @Override
    protected String hint() {
        return getString(R.string.tags);
    }
}
