/*
 * Binds four views of ShoppingCartActivity's layout to the activity's fields, and clears them
 * again on unbind. The one-argument constructor searches from the window's decor view. The
 * two-argument constructor looks up each id under source and fails if a view is missing or of
 * another type. unbind nulls the fields and may run only once, since a second call throws
 * IllegalStateException.
 */
package ec.unomas.app.profiles;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class ShoppingCartActivity_ViewBinding implements Unbinder {
    private ShoppingCartActivity target;

    public ShoppingCartActivity_ViewBinding(ShoppingCartActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public ShoppingCartActivity_ViewBinding(ShoppingCartActivity target, View source) {
        this.target = target;

        target._puntos_wrapper = Utils.findRequiredViewAsType(source, R.id.puntos_wrapper, "field '_puntos_wrapper'", RelativeLayout.class);
        target._puntos = Utils.findRequiredViewAsType(source, R.id.puntos, "field '_puntos'", TextView.class);
        target._total_pagar = Utils.findRequiredViewAsType(source, R.id.total_pagar, "field '_total_pagar'", TextView.class);
        target._send_btn = Utils.findRequiredViewAsType(source, R.id.send_btn, "field '_send_btn'", Button.class);
    }

    @Override
    public void unbind() {
        ShoppingCartActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target._puntos_wrapper = null;
        target._puntos = null;
        target._total_pagar = null;
        target._send_btn = null;
    }
}
