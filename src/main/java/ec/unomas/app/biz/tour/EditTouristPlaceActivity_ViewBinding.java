/*
 * Connects EditTouristPlaceActivity to its layout. The constructor finds each view by id, stores
 * it in the matching field of the activity, and makes the add-photo button call showAddFotoDialog.
 * unbind undoes this by clearing the fields and the click listener, and it can run only once per
 * binding.
 */
package ec.unomas.app.biz.tour;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class EditTouristPlaceActivity_ViewBinding implements Unbinder {
    private EditTouristPlaceActivity target;

    private View addFotoBtnView;

    /**
     * Looks views up in the window's decor view, so the activity's content view must already be
     * set.
     */
    public EditTouristPlaceActivity_ViewBinding(EditTouristPlaceActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public EditTouristPlaceActivity_ViewBinding(final EditTouristPlaceActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws an exception naming the field if the id is missing or the
        // view has another type.
        target._nameText = Utils.findRequiredViewAsType(source, R.id.name, "field '_nameText'", EditText.class);
        target._descriptionText = Utils.findRequiredViewAsType(source, R.id.description_txt, "field '_descriptionText'", EditText.class);
        target._country_btn = Utils.findRequiredViewAsType(source, R.id.country_btn, "field '_country_btn'", Button.class);
        target._province_btn = Utils.findRequiredViewAsType(source, R.id.province_btn, "field '_province_btn'", Button.class);
        target._city_btn = Utils.findRequiredViewAsType(source, R.id.city_btn, "field '_city_btn'", Button.class);
        target._place_location_btn = Utils.findRequiredViewAsType(source, R.id.place_location_btn, "field '_place_location_btn'", Button.class);
        target._update_btn = Utils.findRequiredViewAsType(source, R.id.update_btn, "field '_update_btn'", Button.class);
        view = Utils.findRequiredView(source, R.id.add_foto_btn, "method 'showAddFotoDialog'");
        // Kept so unbind can remove the click listener later.
        addFotoBtnView = view;
        // The debouncing listener drops a click that comes right after another, so a fast double
        // tap opens one dialog.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showAddFotoDialog();
            }
        });
    }

    @Override
    public void unbind() {
        EditTouristPlaceActivity target = this.target;
        // A second call finds target already null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target._nameText = null;
        target._descriptionText = null;
        target._country_btn = null;
        target._province_btn = null;
        target._city_btn = null;
        target._place_location_btn = null;
        target._update_btn = null;

        // Removing the listener drops its reference to the activity, which the anonymous listener
        // captured.
        addFotoBtnView.setOnClickListener(null);
        addFotoBtnView = null;
    }
}
