/*
 * Binds the views of EditEmployeeActivity's layout into its fields when constructed, and releases
 * them in unbind. The constructor looks up each id under a root view and fails at once if one is
 * missing or has the wrong type. It also wires a tap on the photo to the activity's
 * showAddFotoDialog. unbind nulls every field and removes the photo listener, and it may run only
 * once; after that the activity must not read these fields.
 */
package ec.unomas.app.biz.employees;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.CircularImageView;

import ec.unomas.app.R;

/**
 * Holds the activity only between construction and unbind.
 */
public class EditEmployeeActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind; a null value marks the bindings as already cleared.
     */
    private EditEmployeeActivity target;

    /**
     * Kept only so unbind can remove the click listener set on it.
     */
    private View photoView;

    /**
     * Uses the window's decor view as the root, so it must run after the activity has set its
     * content view, or the required lookups fail.
     */
    public EditEmployeeActivity_ViewBinding(EditEmployeeActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    /**
     * The description strings name the field and method involved, so a failed lookup reports which
     * binding broke.
     */
    public EditEmployeeActivity_ViewBinding(final EditEmployeeActivity target, View source) {
        this.target = target;

        View view;
        // Throws if no view with R.id.photo exists under source.
        view = Utils.findRequiredView(source, R.id.photo, "field '_photo' and method 'showAddFotoDialog'");
        target._photo = Utils.castView(view, R.id.photo, "field '_photo'", CircularImageView.class);
        photoView = view;
        // Debounced, so a quick double tap on the photo calls showAddFotoDialog only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showAddFotoDialog();
            }
        });
        // Each lookup below checks both that the view exists and that it has the expected widget
        // type. A TextView found where a Button is expected would throw.
        target._fullname = Utils.findRequiredViewAsType(source, R.id.fullname, "field '_fullname'", TextView.class);
        target._profession = Utils.findRequiredViewAsType(source, R.id.profession, "field '_profession'", TextView.class);
        target._country_btn = Utils.findRequiredViewAsType(source, R.id.country_btn, "field '_country_btn'", Button.class);
        target._province_btn = Utils.findRequiredViewAsType(source, R.id.province_btn, "field '_province_btn'", Button.class);
        target._city_btn = Utils.findRequiredViewAsType(source, R.id.city_btn, "field '_city_btn'", Button.class);
        target._department_btn = Utils.findRequiredViewAsType(source, R.id.department_btn, "field '_department_btn'", Button.class);
        target._tipoidentificacion_btn = Utils.findRequiredViewAsType(source, R.id.tipoidentificacion_btn, "field '_tipoidentificacion_btn'", Button.class);
        target._identificationText = Utils.findRequiredViewAsType(source, R.id.identification_txt, "field '_identificationText'", EditText.class);
        target._titleText = Utils.findRequiredViewAsType(source, R.id.title_txt, "field '_titleText'", EditText.class);
        target._contract_type_btn = Utils.findRequiredViewAsType(source, R.id.contract_type_btn, "field '_contract_type_btn'", Button.class);
        target._cargoText = Utils.findRequiredViewAsType(source, R.id.cargo_txt, "field '_cargoText'", EditText.class);
        target._sueldoText = Utils.findRequiredViewAsType(source, R.id.sueldo_txt, "field '_sueldoText'", EditText.class);
        target._horas_semanaText = Utils.findRequiredViewAsType(source, R.id.horas_semana_txt, "field '_horas_semanaText'", EditText.class);
        target._emailText = Utils.findRequiredViewAsType(source, R.id.email, "field '_emailText'", EditText.class);
        target._phoneText = Utils.findRequiredViewAsType(source, R.id.phone, "field '_phoneText'", EditText.class);
        target._mobileText = Utils.findRequiredViewAsType(source, R.id.mobile, "field '_mobileText'", EditText.class);
        target._emergency_phoneText = Utils.findRequiredViewAsType(source, R.id.emergency_phone, "field '_emergency_phoneText'", EditText.class);
        target._addressText = Utils.findRequiredViewAsType(source, R.id.address, "field '_addressText'", EditText.class);
        target._gender_btn = Utils.findRequiredViewAsType(source, R.id.gender_btn, "field '_gender_btn'", Button.class);
        target._estado_civil_btn = Utils.findRequiredViewAsType(source, R.id.estado_civil_btn, "field '_estado_civil_btn'", Button.class);
        target._hijos = Utils.findRequiredViewAsType(source, R.id.hijos, "field '_hijos'", EditText.class);
        target._date_of_birth_btn = Utils.findRequiredViewAsType(source, R.id.date_of_birth_btn, "field '_date_of_birth_btn'", Button.class);
        target._place_bornText = Utils.findRequiredViewAsType(source, R.id.place_born, "field '_place_bornText'", EditText.class);
        target._facebookText = Utils.findRequiredViewAsType(source, R.id.facebook, "field '_facebookText'", EditText.class);
        target._twitterText = Utils.findRequiredViewAsType(source, R.id.twitter, "field '_twitterText'", EditText.class);
        target._whatsappText = Utils.findRequiredViewAsType(source, R.id.whatsapp, "field '_whatsappText'", EditText.class);
        target._notaText = Utils.findRequiredViewAsType(source, R.id.nota, "field '_notaText'", EditText.class);
        target._update_btn = Utils.findRequiredViewAsType(source, R.id.update_btn, "field '_update_btn'", Button.class);
    }

    @Override
    public void unbind() {
        EditEmployeeActivity target = this.target;
        // A second call to unbind throws instead of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before the fields so this binding cannot be used again.
        this.target = null;

        // Dropping these references lets the views be released along with the layout.
        target._photo = null;
        target._fullname = null;
        target._profession = null;
        target._country_btn = null;
        target._province_btn = null;
        target._city_btn = null;
        target._department_btn = null;
        target._tipoidentificacion_btn = null;
        target._identificationText = null;
        target._titleText = null;
        target._contract_type_btn = null;
        target._cargoText = null;
        target._sueldoText = null;
        target._horas_semanaText = null;
        target._emailText = null;
        target._phoneText = null;
        target._mobileText = null;
        target._emergency_phoneText = null;
        target._addressText = null;
        target._gender_btn = null;
        target._estado_civil_btn = null;
        target._hijos = null;
        target._date_of_birth_btn = null;
        target._place_bornText = null;
        target._facebookText = null;
        target._twitterText = null;
        target._whatsappText = null;
        target._notaText = null;
        target._update_btn = null;

        // The listener captures target, so it is removed to stop the photo view from holding on to
        // the activity.
        photoView.setOnClickListener(null);
        photoView = null;
    }
}
