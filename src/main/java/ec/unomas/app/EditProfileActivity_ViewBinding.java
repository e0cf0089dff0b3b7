/*
 * Connects EditProfileActivity's layout to the activity's fields and click methods, then undoes
 * the connection in unbind. The one-argument constructor searches the activity's whole window; the
 * two-argument one looks up each id under the given root, stores the view in the matching field,
 * and attaches debounced listeners to the picture and profession views. The binder keeps the
 * target and the two clickable views only so that unbind can null the fields and detach those
 * listeners. It must be built after the layout is in place, and unbind may run only once.
 */
package ec.unomas.app;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class EditProfileActivity_ViewBinding implements Unbinder {
    /**
     * Kept until unbind; unbind sets it to null, and that null is how a second unbind call is
     * detected.
     */
    private EditProfileActivity target;

    /**
     * The activity has no fields for these two clickable views; they are stored here only so that
     * unbind can remove their listeners.
     */
    private View addPictureBtnView;
    private View selectProfessionView;

    public EditProfileActivity_ViewBinding(EditProfileActivity target) {
        // Searches the whole window, so the activity's content view must already be set or every
        // required lookup fails.
        this(target, target.getWindow().getDecorView());
    }

    public EditProfileActivity_ViewBinding(final EditProfileActivity target, View source) {
        this.target = target;

        // Reused for the two click targets below, which need the view itself rather than a field
        // on the activity.
        View view;
        // Each lookup throws if source has no view with that id or the view is not of the given
        // class; the quoted text names the field in the error message.
        target._country_btn = Utils.findRequiredViewAsType(source, R.id.country_btn, "field '_country_btn'", Button.class);
        target._province_btn = Utils.findRequiredViewAsType(source, R.id.province_btn, "field '_province_btn'", Button.class);
        target._city_btn = Utils.findRequiredViewAsType(source, R.id.city_btn, "field '_city_btn'", Button.class);
        target._profession_btn = Utils.findRequiredViewAsType(source, R.id.profession_btn, "field '_profession_btn'", Button.class);
        target._save_btn = Utils.findRequiredViewAsType(source, R.id.save_btn, "field '_save_btn'", Button.class);
        target._estado_civil_btn = Utils.findRequiredViewAsType(source, R.id.estado_civil_btn, "field '_estado_civil_btn'", Button.class);
        target._firstNameText = Utils.findRequiredViewAsType(source, R.id.first_name, "field '_firstNameText'", EditText.class);
        target._lastNameText = Utils.findRequiredViewAsType(source, R.id.last_name, "field '_lastNameText'", EditText.class);
        target._usernameText = Utils.findRequiredViewAsType(source, R.id.username, "field '_usernameText'", EditText.class);
        target._emailText = Utils.findRequiredViewAsType(source, R.id.email, "field '_emailText'", EditText.class);
        target._phoneText = Utils.findRequiredViewAsType(source, R.id.phone, "field '_phoneText'", EditText.class);
        target._cedulaText = Utils.findRequiredViewAsType(source, R.id.cedula, "field '_cedulaText'", EditText.class);
        target._aboutMeText = Utils.findRequiredViewAsType(source, R.id.about_me, "field '_aboutMeText'", EditText.class);
        target._gender_btn = Utils.findRequiredViewAsType(source, R.id.genero_btn, "field '_gender_btn'", Button.class);
        // Date of birth is bound as a Button, not an EditText, so the date_of_birth view in the
        // layout has to be a Button for the type check to pass.
        target._dateOfBirthText = Utils.findRequiredViewAsType(source, R.id.date_of_birth, "field '_dateOfBirthText'", Button.class);
        target._addressText = Utils.findRequiredViewAsType(source, R.id.address, "field '_addressText'", EditText.class);
        target._websiteText = Utils.findRequiredViewAsType(source, R.id.website, "field '_websiteText'", EditText.class);
        target._facebookText = Utils.findRequiredViewAsType(source, R.id.facebook, "field '_facebookText'", EditText.class);
        target._linkedinText = Utils.findRequiredViewAsType(source, R.id.linkedin, "field '_linkedinText'", EditText.class);
        target._twitterText = Utils.findRequiredViewAsType(source, R.id.twitter, "field '_twitterText'", EditText.class);
        target._youtubeText = Utils.findRequiredViewAsType(source, R.id.youtube, "field '_youtubeText'", EditText.class);
        target._instagramText = Utils.findRequiredViewAsType(source, R.id.instagram, "field '_instagramText'", EditText.class);
        target._whatsappText = Utils.findRequiredViewAsType(source, R.id.whatsapp, "field '_whatsappText'", EditText.class);
        target._has_relationship = Utils.findRequiredViewAsType(source, R.id.has_relationship, "field '_has_relationship'", CheckBox.class);
        target._has_relationship_info = Utils.findRequiredViewAsType(source, R.id.has_relationship_info, "field '_has_relationship_info'", ImageView.class);
        // The description names the method the click calls; it appears in the error text if the
        // view is missing.
        view = Utils.findRequiredView(source, R.id.add_picture_btn, "method 'showAddFotoDialog'");
        addPictureBtnView = view;
        // Butter Knife's debouncing ignores a click that arrives while an earlier debounced click
        // is still pending, so a quick double tap opens the dialog only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // The target is captured as the constructor's final parameter, so this still calls
                // the activity even after the field this.target is cleared.
                target.showAddFotoDialog();
            }
        });
        view = Utils.findRequiredView(source, R.id.select_profession, "method 'selectProfession'");
        selectProfessionView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.selectProfession();
            }
        });
    }

    @Override
    public void unbind() {
        EditProfileActivity target = this.target;
        // A second call throws rather than doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulls every field set in the constructor so the activity stops holding its views; after
        // this, code that reads one of these fields gets null.
        target._country_btn = null;
        target._province_btn = null;
        target._city_btn = null;
        target._profession_btn = null;
        target._save_btn = null;
        target._estado_civil_btn = null;
        target._firstNameText = null;
        target._lastNameText = null;
        target._usernameText = null;
        target._emailText = null;
        target._phoneText = null;
        target._cedulaText = null;
        target._aboutMeText = null;
        target._gender_btn = null;
        target._dateOfBirthText = null;
        target._addressText = null;
        target._websiteText = null;
        target._facebookText = null;
        target._linkedinText = null;
        target._twitterText = null;
        target._youtubeText = null;
        target._instagramText = null;
        target._whatsappText = null;
        target._has_relationship = null;
        target._has_relationship_info = null;

        // The listeners are detached before the views are dropped because each anonymous listener
        // still refers to the activity through the captured target.
        addPictureBtnView.setOnClickListener(null);
        addPictureBtnView = null;
        selectProfessionView.setOnClickListener(null);
        selectProfessionView = null;
    }
}
