/*
 * Connects each of the 12 annotated view fields of EditEventActivity to the view with its id, and
 * clears them again on unbind. With no source view given, the lookup runs in the window's decor
 * view, which holds the activity's whole layout.
 */
package ec.unomas.app.biz.events;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class EditEventActivity_ViewBinding implements Unbinder {
    private EditEventActivity target;

    public EditEventActivity_ViewBinding(EditEventActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    /**
     * Each lookup casts to the field's type; the quoted description names the field in the error
     * raised when a view can't be bound.
     */
    public EditEventActivity_ViewBinding(EditEventActivity target, View source) {
        this.target = target;

        target._country_btn = Utils.findRequiredViewAsType(source, R.id.country_btn, "field '_country_btn'", Button.class);
        target._province_btn = Utils.findRequiredViewAsType(source, R.id.province_btn, "field '_province_btn'", Button.class);
        target._city_btn = Utils.findRequiredViewAsType(source, R.id.city_btn, "field '_city_btn'", Button.class);
        target._picture = Utils.findRequiredViewAsType(source, R.id.picture, "field '_picture'", ImageView.class);
        target._add_photo_btn = Utils.findRequiredViewAsType(source, R.id.add_photo_btn, "field '_add_photo_btn'", Button.class);
        target._titleText = Utils.findRequiredViewAsType(source, R.id.title, "field '_titleText'", EditText.class);
        target._descriptionText = Utils.findRequiredViewAsType(source, R.id.description_txt, "field '_descriptionText'", EditText.class);
        target._precioEntradaText = Utils.findRequiredViewAsType(source, R.id.precio_entrada, "field '_precioEntradaText'", EditText.class);
        target._event_location_btn = Utils.findRequiredViewAsType(source, R.id.event_location_btn, "field '_event_location_btn'", Button.class);
        target._event_date_btn = Utils.findRequiredViewAsType(source, R.id.event_date_btn, "field '_event_date_btn'", Button.class);
        target._event_time_btn = Utils.findRequiredViewAsType(source, R.id.event_time_btn, "field '_event_time_btn'", Button.class);
        target._update_btn = Utils.findRequiredViewAsType(source, R.id.update_btn, "field '_update_btn'", Button.class);
    }

    /**
     * Disconnects the bound views from the activity.
     */
    @Override
    public void unbind() {
        EditEventActivity target = this.target;
        // A second call finds target already null and throws instead of running again.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Dropping the target first makes this instance unusable before the fields are cleared.
        this.target = null;

        target._country_btn = null;
        target._province_btn = null;
        target._city_btn = null;
        target._picture = null;
        target._add_photo_btn = null;
        target._titleText = null;
        target._descriptionText = null;
        target._precioEntradaText = null;
        target._event_location_btn = null;
        target._event_date_btn = null;
        target._event_time_btn = null;
        target._update_btn = null;
    }
}
