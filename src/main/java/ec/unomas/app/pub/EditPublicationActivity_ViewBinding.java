/*
 * Binds an EditPublicationActivity's widgets to its fields and click handlers, and later undoes
 * that binding. The constructor looks up each view under a root view and stores it in a field of
 * the target. For the type, category and add-image views it also keeps its own reference and
 * installs a click listener that calls the matching target method. unbind clears those fields and
 * the three listeners, and can run only once per binding.
 */
package ec.unomas.app.pub;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class EditPublicationActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind; null marks the bindings as already cleared.
   */
  private EditPublicationActivity target;

  /**
   * This field and the two below it keep the clickable views so that unbind can remove their
   * listeners, because the target's fields are nulled first.
   */
  private View view7f090876;

  private View view7f0901b3;

  private View view7f0900bb;

  @UiThread
  public EditPublicationActivity_ViewBinding(EditPublicationActivity target) {
    // Searches from the window's decor view, so the activity's layout must already be set; a view
    // id that is not found makes the lookup throw.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EditPublicationActivity_ViewBinding(final EditPublicationActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent, and the description string goes into that
    // error message.
    view = Utils.findRequiredView(source, R.id.type, "field '_typeBtn' and method 'selectPublicationType'");
    target._typeBtn = Utils.castView(view, R.id.type, "field '_typeBtn'", Button.class);
    view7f090876 = view;
    // The debouncing listener drops a quick repeat click, so selectPublicationType is not started
    // twice from one double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectPublicationType();
      }
    });
    view = Utils.findRequiredView(source, R.id.category, "field '_categoryBtn' and method 'selectCategory'");
    target._categoryBtn = Utils.castView(view, R.id.category, "field '_categoryBtn'", Button.class);
    view7f0901b3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectCategory();
      }
    });
    // Views without a click handler are found and cast to their widget type in one step.
    target._titleText = Utils.findRequiredViewAsType(source, R.id.title, "field '_titleText'", EditText.class);
    target._valueText = Utils.findRequiredViewAsType(source, R.id.value, "field '_valueText'", EditText.class);
    target._moneda = Utils.findRequiredViewAsType(source, R.id.moneda, "field '_moneda'", TextView.class);
    target._descriptionText = Utils.findRequiredViewAsType(source, R.id.description_txt, "field '_descriptionText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.addImage, "field '_addImage' and method 'showAddFotoDialog'");
    target._addImage = Utils.castView(view, R.id.addImage, "field '_addImage'", ImageButton.class);
    view7f0900bb = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAddFotoDialog();
      }
    });
    target._locateBtn = Utils.findRequiredViewAsType(source, R.id.locate, "field '_locateBtn'", Button.class);
    target._attachBtn = Utils.findRequiredViewAsType(source, R.id.attach, "field '_attachBtn'", Button.class);
    target._update_btn = Utils.findRequiredViewAsType(source, R.id.update_btn, "field '_update_btn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EditPublicationActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so a second unbind call fails at the guard above
    // instead of running again.
    this.target = null;

    target._typeBtn = null;
    target._categoryBtn = null;
    target._titleText = null;
    target._valueText = null;
    target._moneda = null;
    target._descriptionText = null;
    target._addImage = null;
    target._locateBtn = null;
    target._attachBtn = null;
    target._update_btn = null;

    // Removing the listeners stops the views from calling back into an activity whose fields are
    // already null.
    view7f090876.setOnClickListener(null);
    view7f090876 = null;
    view7f0901b3.setOnClickListener(null);
    view7f0901b3 = null;
    view7f0900bb.setOnClickListener(null);
    view7f0900bb = null;
  }
}
