package ec.unomas.app.biz.items;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;

/** Item forms: an item is added and edited, a sheet imported and asset categories kept, from the items screen. */
public class ItemFormsTest extends ScreenHarness {

    private static ItemsActivity administer(String username) {
        signIn(username);
        BusinessType type = new BusinessType();
        type.setCode("prod");
        Business biz = new Business();
        biz.setId("7811");
        biz.setName("Negocio de " + username);
        biz.setBusinessType(type);
        biz.setBizOwner(true);
        biz.setCurrency("USD");
        biz.setPermission(new ArrayList<>());
        ((UNOMAS) RuntimeEnvironment.getApplication()).myBiz = biz;
        return launch(ItemsActivity.class, intent(ItemsActivity.class));
    }

    private static <T extends Activity> T open(ItemsActivity items, int action, Class<T> screen) {
        shadowOf(items).clickMenuItem(action);
        return launch(screen, nextStarted());
    }

    /** Types a new name into the category or unit box the button opens and adds it. */
    private static void typeIn(Activity form, int button, String name) {
        form.findViewById(button).performClick();
        MaterialDialog box = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) box.findViewById(R.id.name)).setText(name);
        box.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void anItemIsAddedWithItsCategoryAndUnit() {
        ItemsActivity items = administer("itemmaker");
        AddItemActivity add = open(items, R.id.action_add, AddItemActivity.class);
        typeIn(add, R.id.category_btn, "Herramientas");
        typeIn(add, R.id.unidad_btn, "caja");
        ((EditText) add.findViewById(R.id.code_txt)).setText("T-01");
        ((EditText) add.findViewById(R.id.name)).setText("Taladro");
        ((EditText) add.findViewById(R.id.description)).setText("Percutor");
        ((EditText) add.findViewById(R.id.costo)).setText("40");
        ((EditText) add.findViewById(R.id.precio_venta)).setText("55");
        ((EditText) add.findViewById(R.id.descuento)).setText("0");
        add.findViewById(R.id.save_btn).performClick();
        waitFor(() -> !api.received("business/7811/items/store").isEmpty());
        Map<String, String> sent = api.received("business/7811/items/store").get(0);
        assertEquals("Taladro", sent.get("name"));
        assertEquals("HERRAMIENTAS", sent.get("category_name"));
        assertEquals("CAJA", sent.get("unidad"));
        assertEquals("55.0", sent.get("precio_venta"));
    }

    @Test
    public void anItemIsEditedFromItsMenu() {
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", "8511");
        rec.put("biz_id", "7811");
        rec.put("business_id", "7811");
        rec.put("name", "Martillo");
        rec.put("code", "M-01");
        rec.put("description", "Acero");
        rec.put("precio_venta", "12");
        rec.put("costo", "8");
        api.table("business/items").add(rec);
        ItemsActivity items = administer("itemeditor");
        waitFor(() -> find(items.getWindow().getDecorView(), "Martillo") != null);
        View row = find(items.getWindow().getDecorView(), "Martillo");
        while (row.findViewById(R.id.menu_more) == null) row = (View) row.getParent();
        row.findViewById(R.id.menu_more).performClick();
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> find(menu.getWindow().getDecorView(), items.getString(R.string.edit)) != null);
        ((View) find(menu.getWindow().getDecorView(), items.getString(R.string.edit)).getParent()).performClick();
        EditItemActivity edit = launch(EditItemActivity.class, nextStarted());
        ((EditText) edit.findViewById(R.id.name)).setText("Martillo de goma");
        edit.findViewById(R.id.update_btn).performClick();
        waitFor(() -> !api.received("business/7811/items/update").isEmpty());
        Map<String, String> sent = api.received("business/7811/items/update").get(0);
        assertEquals("8511", sent.get("product_id"));
        assertEquals("Martillo de goma", sent.get("name"));
    }

    @Test
    public void aSheetOfItemsIsImported() throws Exception {
        ItemsActivity items = administer("itemimporter");
        ImportActivity form = open(items, R.id.action_import, ImportActivity.class);
        typeIn(form, R.id.category_btn, "Bebidas");
        typeIn(form, R.id.unidad_btn, "botella");
        form.findViewById(R.id.excel_file).performClick();
        File sheet = File.createTempFile("productos", ".xlsx");
        Files.write(sheet.toPath(), new byte[]{1, 2, 3});
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(sheet)));
        form.findViewById(R.id.import_btn).performClick();
        waitFor(() -> !api.received("business/7811/items/import").isEmpty());
        Map<String, String> sent = api.received("business/7811/items/import").get(0);
        assertEquals(sheet.getName(), sent.get("filename"));
        assertEquals("BEBIDAS", sent.get("category_name"));
        waitFor(form::isFinishing);
    }

    @Test
    public void assetCategoriesAreListedAndAdded() {
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", "611");
        rec.put("business_id", "7811");
        rec.put("name", "FERRETERIA");
        api.table("business/asset_categories").add(rec);
        ItemsActivity items = administer("categorist");
        AssetCategoriesActivity screen = open(items, R.id.action_categories, AssetCategoriesActivity.class);
        waitFor(() -> texts(screen).contains("FERRETERIA"));
        shadowOf(screen).clickMenuItem(R.id.action_add);
        MaterialDialog box = (MaterialDialog) ShadowDialog.getLatestDialog();
        box.getInputEditText().setText("PINTURAS");
        box.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> !api.received("business/7811/asset_categories/store").isEmpty());
        assertEquals("PINTURAS", api.received("business/7811/asset_categories/store").get(0).get("name"));
    }
}
