/*
 * Connects the post editing screen's five view fields to their views in the layout, and clears
 * them again. The one-argument constructor searches the window's decor view. Each lookup throws,
 * naming the field, if the id is missing or the view is of another type. unbind may run only once:
 * it drops the target first, so a second call throws IllegalStateException.
 */
package ec.unomas.app.biz.posts;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class EditPostActivity_ViewBinding implements Unbinder {
    private EditPostActivity target;

    public EditPostActivity_ViewBinding(EditPostActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public EditPostActivity_ViewBinding(EditPostActivity target, View source) {
        this.target = target;

        target._picture = Utils.findRequiredViewAsType(source, R.id.picture, "field '_picture'", ImageView.class);
        target._add_photo_btn = Utils.findRequiredViewAsType(source, R.id.add_photo_btn, "field '_add_photo_btn'", Button.class);
        target._titleText = Utils.findRequiredViewAsType(source, R.id.title, "field '_titleText'", EditText.class);
        target._descriptionText = Utils.findRequiredViewAsType(source, R.id.description_txt, "field '_descriptionText'", EditText.class);
        target._update_btn = Utils.findRequiredViewAsType(source, R.id.update_btn, "field '_update_btn'", Button.class);
    }

    @Override
    public void unbind() {
        EditPostActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared before the fields, so any later unbind fails at once.
        this.target = null;

        target._picture = null;
        target._add_photo_btn = null;
        target._titleText = null;
        target._descriptionText = null;
        target._update_btn = null;
    }
}
