/*
 * Assigns LoveProfileActivity's five annotated text fields from views found by id under a root
 * view, by default the window's decor view, and clears them in unbind. Each lookup checks both
 * that the id exists and that the view is a TextView.
 */
package ec.unomas.app.love;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class LoveProfileActivity_ViewBinding implements Unbinder {
  private LoveProfileActivity target;

  public LoveProfileActivity_ViewBinding(LoveProfileActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public LoveProfileActivity_ViewBinding(LoveProfileActivity target, View source) {
    this.target = target;

    // A missing id or a view that is not a TextView makes this throw IllegalStateException, naming
    // the field given in the description.
    target.fullname_txt = Utils.findRequiredViewAsType(source, R.id.fullname_txt, "field 'fullname_txt'", TextView.class);
    target.age_txt = Utils.findRequiredViewAsType(source, R.id.age_txt, "field 'age_txt'", TextView.class);
    target.profession_txt = Utils.findRequiredViewAsType(source, R.id.profession_txt, "field 'profession_txt'", TextView.class);
    target.city_txt = Utils.findRequiredViewAsType(source, R.id.city_txt, "field 'city_txt'", TextView.class);
    target.bio_txt = Utils.findRequiredViewAsType(source, R.id.bio_txt, "field 'bio_txt'", TextView.class);
  }

  @Override
  public void unbind() {
    LoveProfileActivity target = this.target;
    // unbind may be called only once; after the first call target is null and any later call
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fullname_txt = null;
    target.age_txt = null;
    target.profession_txt = null;
    target.city_txt = null;
    target.bio_txt = null;
  }
}
