package ec.unomas.app.biz.negocio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.fragments.BizFragment;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Province;

/** The business's data: the screen shows it, its edit action opens the form, and the form saves it. */
public class NegocioTest extends ScreenHarness {

    private static Business administer(String username) {
        signIn(username);
        BusinessType type = new BusinessType();
        type.setId("3");
        type.setCode("tienda");
        type.setName("Tienda");
        Country country = new Country();
        country.setId("1");
        country.setName("Ecuador");
        Province province = new Province();
        province.setId("1");
        province.setName("Pichincha");
        City city = new City();
        city.setId("1");
        city.setName("Quito");
        Business biz = new Business();
        biz.setId("7401");
        biz.setName("Ferretería Amparo");
        biz.setAccount("amparo");
        biz.setBusinessType(type);
        biz.setCountry(country);
        biz.setProvince(province);
        biz.setCity(city);
        biz.setRuc("1790000000001");
        biz.setActivity("Venta de herramientas");
        biz.setDescription("Herramientas y materiales");
        biz.setEmail("amparo@correo.ec");
        biz.setPhone("022345678");
        biz.setAddress("Av. Amazonas 100");
        for (String empty : new String[]{"website", "facebook", "twitter", "youtube", "instagram", "whatsapp", "google_plus"}) {
            setText(biz, empty);
        }
        biz.setDeliveryServiceType("OWN");
        biz.setCurrency("USD");
        biz.setMoneda("USD");
        biz.setLogo("");
        biz.setBizOwner(true);
        biz.setPermission(new ArrayList<>());
        ((UNOMAS) RuntimeEnvironment.getApplication()).myBiz = biz;
        return biz;
    }

    private static void setText(Business biz, String field) {
        switch (field) {
            case "website": biz.setWebsite(""); break;
            case "facebook": biz.setFacebook(""); break;
            case "twitter": biz.setTwitter(""); break;
            case "youtube": biz.setYoutube(""); break;
            case "instagram": biz.setInstagram(""); break;
            case "whatsapp": biz.setWhatsapp(""); break;
            default: biz.setGooglePlus("");
        }
    }

    /** The texts of every row of the list. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) collect(list.getAdapter().getView(i, null, list), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void theScreenShowsTheBusinessAndItsEditActionSavesTheForm() {
        Business biz = administer("negociouser");
        // The owner comes from the businesses tab of the main screen, which the save reloads.
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        settle();
        while (nextStarted() != null) { }
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, new BizFragment()).commitNow();
        BusinessActivity screen = launch(BusinessActivity.class, intent(BusinessActivity.class));
        settle();
        List<String> rows = rows(screen.findViewById(R.id.list_data));
        assertTrue(rows.toString(), rows.contains("Ferretería Amparo") && rows.contains("1790000000001"));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        Intent next = nextStarted();
        assertEquals(EditBusinessActivity.class.getName(), next.getComponent().getClassName());
        EditBusinessActivity form = launch(EditBusinessActivity.class, next);
        settle();
        ((EditText) form.findViewById(R.id.business_name)).setText("Ferretería Amparo e Hijos");
        ((EditText) form.findViewById(R.id.costo_local)).setText("2");
        ((EditText) form.findViewById(R.id.costo_interprovincial)).setText("5");
        form.findViewById(R.id.update_btn).performClick();
        waitFor(() -> api.received("business/update").size() == 1);
        Map<String, String> sent = api.received("business/update").get(0);
        assertEquals(biz.getId(), sent.get("biz_id"));
        assertEquals("Ferretería Amparo e Hijos", sent.get("name"));
        assertEquals("amparo@correo.ec", sent.get("email"));
        waitFor(form::isFinishing);
    }

    @Test
    public void theTagsActionOpensTheSearchTags() {
        administer("etiquetanegocio");
        BusinessActivity screen = launch(BusinessActivity.class, intent(BusinessActivity.class));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_search_tags));
        assertEquals(ec.unomas.app.biz.tags.SearchTagsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
