/*
 * Looks up the six views of a CreateTicketActivity by id in a source view and stores them in its
 * fields: the department, photo and save buttons, the attachment image, and the subject and
 * message fields. unbind nulls them again and may run only once.
 */
package ec.unomas.app.support;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class CreateTicketActivity_ViewBinding implements Unbinder {
  private CreateTicketActivity target;

  public CreateTicketActivity_ViewBinding(CreateTicketActivity target) {
    // The window's decor view is searched, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  public CreateTicketActivity_ViewBinding(CreateTicketActivity target, View source) {
    this.target = target;

    // A missing id or a view of the wrong type fails here, with the field name in the message.
    target._department_btn = Utils.findRequiredViewAsType(source, R.id.department_btn, "field '_department_btn'", Button.class);
    target._picture = Utils.findRequiredViewAsType(source, R.id.attachment, "field '_picture'", ImageView.class);
    target._add_photo_btn = Utils.findRequiredViewAsType(source, R.id.add_photo_btn, "field '_add_photo_btn'", Button.class);
    target._subjectText = Utils.findRequiredViewAsType(source, R.id.subject, "field '_subjectText'", EditText.class);
    target._messageText = Utils.findRequiredViewAsType(source, R.id.message_txt, "field '_messageText'", EditText.class);
    target._save_btn = Utils.findRequiredViewAsType(source, R.id.save_btn, "field '_save_btn'", Button.class);
  }

  @Override
  public void unbind() {
    CreateTicketActivity target = this.target;
    // Calling unbind twice throws rather than clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._department_btn = null;
    target._picture = null;
    target._add_photo_btn = null;
    target._subjectText = null;
    target._messageText = null;
    target._save_btn = null;
  }
}
