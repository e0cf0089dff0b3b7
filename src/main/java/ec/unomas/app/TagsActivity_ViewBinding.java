/*
 * Connects TagsActivity's annotated view fields to the views with matching ids under a root view,
 * the activity's decor view by default, and clears them again on unbind. Each lookup fails when
 * the id is missing or of the wrong type, naming the field in its message.
 */
package ec.unomas.app;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class TagsActivity_ViewBinding implements Unbinder {
  private TagsActivity target;

  public TagsActivity_ViewBinding(TagsActivity target) {
    // The one-argument form binds against the whole window, so setContentView must already have
    // run.
    this(target, target.getWindow().getDecorView());
  }

  public TagsActivity_ViewBinding(TagsActivity target, View source) {
    this.target = target;

    target._title = Utils.findRequiredViewAsType(source, R.id.name, "field '_title'", TextView.class);
    target._description = Utils.findRequiredViewAsType(source, R.id.description, "field '_description'", TextView.class);
    target._tag_name = Utils.findRequiredViewAsType(source, R.id.tag_name, "field '_tag_name'", EditText.class);
    target._addBtn = Utils.findRequiredViewAsType(source, R.id.addBtn, "field '_addBtn'", ImageButton.class);
    target._tags_list = Utils.findRequiredViewAsType(source, R.id.tags_list, "field '_tags_list'", ListView.class);
  }

  @Override
  public void unbind() {
    TagsActivity target = this.target;
    // Unbind may happen only once; a second call finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._title = null;
    target._description = null;
    target._tag_name = null;
    target._addBtn = null;
    target._tags_list = null;
  }
}
