/*
 * Connects PhoneActivity's phone field and send button to their views when ButterKnife.bind(this)
 * is called, and clears them again on unbind.
 */
package ec.unomas.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PhoneActivity_ViewBinding implements Unbinder {
    private PhoneActivity target;

    public PhoneActivity_ViewBinding(PhoneActivity target) {
        // Looks up views from the activity window's decor view.
        this(target, target.getWindow().getDecorView());
    }

    public PhoneActivity_ViewBinding(PhoneActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent or the view has the wrong type.
        target._phoneText = Utils.findRequiredViewAsType(source, R.id.phone, "field '_phoneText'", EditText.class);
        target._sendButton = Utils.findRequiredViewAsType(source, R.id.send_button, "field '_sendButton'", Button.class);
    }

    /**
     * Clears both fields; a second call throws because target is already null.
     */
    public void unbind() {
        PhoneActivity target = this.target;
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target._phoneText = null;
            target._sendButton = null;
        }
    }
}
