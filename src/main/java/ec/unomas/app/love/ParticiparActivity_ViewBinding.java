/*
 * Connects ParticiparActivity's views to its fields and its addImage view to showAddFotoDialog,
 * and undoes both in unbind. The constructor looks up each required id under the given root view
 * and casts it to the field's type; a required view that is absent makes the lookup fail. The
 * one-argument form searches the activity's window decor view, so it must run after the layout is
 * set. unbind may run once: it clears the target, every bound field and the click listener, and a
 * second call throws IllegalStateException.
 */
package ec.unomas.app.love;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class ParticiparActivity_ViewBinding implements Unbinder {
  private ParticiparActivity target;

  /**
   * Kept only so unbind can remove the click listener set on the addImage view.
   */
  private View view7f0900bb;

  public ParticiparActivity_ViewBinding(ParticiparActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ParticiparActivity_ViewBinding(final ParticiparActivity target, View source) {
    this.target = target;

    View view;
    target._tipo_relacion_btn = Utils.findRequiredViewAsType(source, R.id.tipo_relacion_btn, "field '_tipo_relacion_btn'", Button.class);
    target._interested_in_btn = Utils.findRequiredViewAsType(source, R.id.interested_in_btn, "field '_interested_in_btn'", Button.class);
    target._from_txt = Utils.findRequiredViewAsType(source, R.id.desde, "field '_from_txt'", EditText.class);
    target._until_txt = Utils.findRequiredViewAsType(source, R.id.hasta, "field '_until_txt'", EditText.class);
    target._religion_btn = Utils.findRequiredViewAsType(source, R.id.religion_btn, "field '_religion_btn'", Button.class);
    target._geo_btn = Utils.findRequiredViewAsType(source, R.id.geo_btn, "field '_geo_btn'", Button.class);
    target._aboutMeText = Utils.findRequiredViewAsType(source, R.id.about_me, "field '_aboutMeText'", EditText.class);
    target._tag_name = Utils.findRequiredViewAsType(source, R.id.tag_name, "field '_tag_name'", EditText.class);
    target._addBtn = Utils.findRequiredViewAsType(source, R.id.addBtn, "field '_addBtn'", ImageButton.class);
    target._tags_list = Utils.findRequiredViewAsType(source, R.id.tags_list, "field '_tags_list'", ListView.class);
    target._save_btn = Utils.findRequiredViewAsType(source, R.id.save_btn, "field '_save_btn'", Button.class);
    // The DebouncingOnClickListener filters repeated rapid clicks before calling
    // showAddFotoDialog.
    view = Utils.findRequiredView(source, R.id.addImage, "method 'showAddFotoDialog'");
    view7f0900bb = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAddFotoDialog();
      }
    });
  }

  @Override
  public void unbind() {
    ParticiparActivity target = this.target;
    // target is cleared first, so a second unbind fails at the null check instead of touching the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._tipo_relacion_btn = null;
    target._interested_in_btn = null;
    target._from_txt = null;
    target._until_txt = null;
    target._religion_btn = null;
    target._geo_btn = null;
    target._aboutMeText = null;
    target._tag_name = null;
    target._addBtn = null;
    target._tags_list = null;
    target._save_btn = null;

    view7f0900bb.setOnClickListener(null);
    view7f0900bb = null;
  }
}
