/*
 * Connects the activity's bound fields to views looked up by id in a source view, and clears them
 * again in unbind. The one-argument constructor searches the activity window's decor view. Each
 * lookup requires the view to exist with the expected type. unbind may run once: a second call
 * throws because the target reference is already null.
 */
package ec.unomas.app.topics;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;

import ec.unomas.app.R;
import ec.unomas.app.utils.HeaderView;

public class TopicInfoActivity_ViewBinding implements Unbinder {
  private TopicInfoActivity target;

  public TopicInfoActivity_ViewBinding(TopicInfoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public TopicInfoActivity_ViewBinding(TopicInfoActivity target, View source) {
    this.target = target;

    target.toolbarHeaderView = Utils.findRequiredViewAsType(source, R.id.toolbar_header_view, "field 'toolbarHeaderView'", HeaderView.class);
    target.floatHeaderView = Utils.findRequiredViewAsType(source, R.id.float_header_view, "field 'floatHeaderView'", HeaderView.class);
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'appBarLayout'", AppBarLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.portada = Utils.findRequiredViewAsType(source, R.id.image, "field 'portada'", ImageView.class);
  }

  @Override
  public void unbind() {
    TopicInfoActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes any later unbind fail at the check above instead of nulling
    // the fields again.
    this.target = null;

    target.toolbarHeaderView = null;
    target.floatHeaderView = null;
    target.appBarLayout = null;
    target.toolbar = null;
    target.portada = null;
  }
}
