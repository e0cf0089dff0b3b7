/*
 * Binds and clears ContestActivity's five annotated view fields when ButterKnife.bind runs in
 * onCreate. Each constructor looks up every id under a root view and casts it to the field's type,
 * and unbind nulls the same fields.
 */
package ec.unomas.app.games;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;

import ec.unomas.app.R;
import ec.unomas.app.utils.HeaderView;

public class ContestActivity_ViewBinding implements Unbinder {
    private ContestActivity target;

    public ContestActivity_ViewBinding(ContestActivity target) {
        // Uses the window's decor view as the root, so the layout set by setContentView must
        // already be in place; onCreate calls it before binding.
        this(target, target.getWindow().getDecorView());
    }

    public ContestActivity_ViewBinding(ContestActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent or holds another view type, and the message names
        // the field.
        target.portada = Utils.findRequiredViewAsType(source, R.id.image, "field 'portada'", ImageView.class);
        target.toolbarHeaderView = Utils.findRequiredViewAsType(source, R.id.toolbar_header_view, "field 'toolbarHeaderView'", HeaderView.class);
        target.floatHeaderView = Utils.findRequiredViewAsType(source, R.id.float_header_view, "field 'floatHeaderView'", HeaderView.class);
        target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'appBarLayout'", AppBarLayout.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        ContestActivity target = this.target;
        // A second unbind throws instead of clearing the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.portada = null;
        target.toolbarHeaderView = null;
        target.floatHeaderView = null;
        target.appBarLayout = null;
        target.toolbar = null;
    }
}
