package ec.unomas.app.profiles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** A business's public profile: its data and following it. */
public class ProfilesTest extends ScreenHarness {

    @Test
    public void aBusinessProfileShowsTheBusinessAndFollowsIt() {
        signIn("vilma");
        Map<String, Object> biz = new LinkedHashMap<>();
        biz.put("id", "8100");
        biz.put("name", "Panadería Central");
        biz.put("account", "panaderia");
        biz.put("activity", "Pan y pasteles");
        biz.put("moneda", "USD");
        biz.put("country", api.table("countries").get(0));
        biz.put("province", api.table("provinces").get(0));
        biz.put("city", api.table("cities").get(0));
        Map<String, Object> type = new LinkedHashMap<>(api.table("business_types").get(0));
        type.put("code", "tienda");
        type.put("price", "10");
        biz.put("business_type", type);
        api.table("business").add(biz);
        BusinessProfileActivity screen = launch(BusinessProfileActivity.class,
                intent(BusinessProfileActivity.class).putExtra("biz_id", "8100"));
        waitFor(() -> texts(screen).contains("Panadería Central"));

        int before = api.received("follow").size();
        shadowOf(screen).clickMenuItem(R.id.follow);
        waitFor(() -> api.received("follow").size() > before);
        assertEquals("8100", api.received("follow").get(before).get("ref_id"));
    }
}
