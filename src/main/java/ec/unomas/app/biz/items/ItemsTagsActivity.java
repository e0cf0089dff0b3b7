package ec.unomas.app.biz.items;

import ec.unomas.app.R;
import ec.unomas.app.biz.tags.SearchTagsActivity;

/**
 * Search tags of one product of the business in unomas.myBiz, the product whose id comes in the
 * "item_id" extra: the business's tag list, kept under that product. The add action adds a tag; a
 * long press deletes one.
 */
public class ItemsTagsActivity extends SearchTagsActivity {

    @Override
    protected int title() {
        return R.string.tags;
    }

    @Override
    protected String base() {
        return super.base() + "/items/" + getIntent().getStringExtra("item_id");
    }
}
