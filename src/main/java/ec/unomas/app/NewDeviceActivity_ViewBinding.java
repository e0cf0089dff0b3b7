/*
 * Connects NewDeviceActivity's three @BindView fields to their views when ButterKnife.bind(this)
 * is called, and clears them again on unbind.
 */
package ec.unomas.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class NewDeviceActivity_ViewBinding implements Unbinder {
    private NewDeviceActivity target;

    public NewDeviceActivity_ViewBinding(NewDeviceActivity target) {
        // Uses the activity window's decor view as the root for looking up views.
        this(target, target.getWindow().getDecorView());
    }

    public NewDeviceActivity_ViewBinding(NewDeviceActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing from the layout or the view has another type, so
        // a layout change fails at bind time.
        target._mensaje = Utils.findRequiredViewAsType(source, R.id.textView2, "field '_mensaje'", TextView.class);
        target._codeText = Utils.findRequiredViewAsType(source, R.id.code, "field '_codeText'", EditText.class);
        target._newDeviceButton = Utils.findRequiredViewAsType(source, R.id.new_device_button, "field '_newDeviceButton'", Button.class);
    }

    /**
     * The first call clears all three fields; calling it again throws, because target is already
     * null.
     */
    public void unbind() {
        NewDeviceActivity target = this.target;
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target._mensaje = null;
            target._codeText = null;
            target._newDeviceButton = null;
        }
    }
}
