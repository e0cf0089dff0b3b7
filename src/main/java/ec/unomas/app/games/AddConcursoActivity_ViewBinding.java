/*
 * Binds AddConcursoActivity's view fields to the views found by id in its layout, and wires the
 * business button's click to selectBusiness(). unbind() reverses this by nulling every field and
 * removing that click listener. The one-argument constructor uses the activity window's decor view
 * as the search root.
 */
package ec.unomas.app.games;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ec.unomas.app.R;

public class AddConcursoActivity_ViewBinding implements Unbinder {
  private AddConcursoActivity target;

  /**
   * Kept so unbind() can remove the click listener it attached.
   */
  private View businessBtnView;

  public AddConcursoActivity_ViewBinding(AddConcursoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public AddConcursoActivity_ViewBinding(final AddConcursoActivity target, View source) {
    this.target = target;

    View view;
    // ButterKnife's required lookup fails with an exception naming this field and method if the
    // layout has no such view.
    view = Utils.findRequiredView(source, R.id.business_btn, "field '_business_btn' and method 'selectBusiness'");
    target._business_btn = Utils.castView(view, R.id.business_btn, "field '_business_btn'", Button.class);
    businessBtnView = view;
    // The debouncing listener swallows rapid repeat taps, so a double tap does not build two
    // business dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectBusiness();
      }
    });
    target._tipo_contenido_btn = Utils.findRequiredViewAsType(source, R.id.tipo_contenido_btn, "field '_tipo_contenido_btn'", Button.class);
    target._picture = Utils.findRequiredViewAsType(source, R.id.picture, "field '_picture'", ImageView.class);
    target._add_photo_btn = Utils.findRequiredViewAsType(source, R.id.add_photo_btn, "field '_add_photo_btn'", Button.class);
    target._nameText = Utils.findRequiredViewAsType(source, R.id.name, "field '_nameText'", EditText.class);
    target._descriptionText = Utils.findRequiredViewAsType(source, R.id.description_txt, "field '_descriptionText'", EditText.class);
    target._notaText = Utils.findRequiredViewAsType(source, R.id.note_txt, "field '_notaText'", EditText.class);
    target._priceText = Utils.findRequiredViewAsType(source, R.id.price, "field '_priceText'", EditText.class);
    target._expire_date_btn = Utils.findRequiredViewAsType(source, R.id.expire_date_btn, "field '_expire_date_btn'", Button.class);
    target._expire_time_btn = Utils.findRequiredViewAsType(source, R.id.expire_time_btn, "field '_expire_time_btn'", Button.class);
    target._save_btn = Utils.findRequiredViewAsType(source, R.id.save_btn, "field '_save_btn'", Button.class);
  }

  @Override
  public void unbind() {
    AddConcursoActivity target = this.target;
    // A second unbind() call fails here, because the target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._business_btn = null;
    target._tipo_contenido_btn = null;
    target._picture = null;
    target._add_photo_btn = null;
    target._nameText = null;
    target._descriptionText = null;
    target._notaText = null;
    target._priceText = null;
    target._expire_date_btn = null;
    target._expire_time_btn = null;
    target._save_btn = null;

    businessBtnView.setOnClickListener(null);
    businessBtnView = null;
  }
}
