/*
 * Connects the import screen's six view fields to their views in the layout, and clears them
 * again. The one-argument constructor searches the window's decor view. Each lookup throws, naming
 * the field, if the id is missing or the view is of another type. unbind may run only once: it
 * drops the target first, so a second call throws IllegalStateException.
 */
package ec.unomas.app.biz.items;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class ImportActivity_ViewBinding implements Unbinder {
    private ImportActivity target;

    public ImportActivity_ViewBinding(ImportActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public ImportActivity_ViewBinding(ImportActivity target, View source) {
        this.target = target;

        target._product_type_btn = Utils.findRequiredViewAsType(source, R.id.product_type_btn, "field '_product_type_btn'", Button.class);
        target._category_btn = Utils.findRequiredViewAsType(source, R.id.category_btn, "field '_category_btn'", Button.class);
        target._unidad_btn = Utils.findRequiredViewAsType(source, R.id.unidad_btn, "field '_unidad_btn'", Button.class);
        target._excel_file = Utils.findRequiredViewAsType(source, R.id.excel_file, "field '_excel_file'", Button.class);
        target._download_format = Utils.findRequiredViewAsType(source, R.id.download_format, "field '_download_format'", TextView.class);
        target._import_btn = Utils.findRequiredViewAsType(source, R.id.import_btn, "field '_import_btn'", Button.class);
    }

    @Override
    public void unbind() {
        ImportActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared before the fields, so any later unbind fails at once.
        this.target = null;

        target._product_type_btn = null;
        target._category_btn = null;
        target._unidad_btn = null;
        target._excel_file = null;
        target._download_format = null;
        target._import_btn = null;
    }
}
