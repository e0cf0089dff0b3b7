package ec.unomas.app.biz;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.fragments.BizFragment;
import ec.unomas.app.models.Business;

/** BizFragment lists the owner's businesses; AdminActivity shows the tiles of the business type and each opens its screen. */
public class AdminTest extends ScreenHarness {

    @Test
    public void theOwnersBusinessIsListedAndOpensItsAdministration() {
        List<Business> listed = ownerBusinesses("amparo", "Ferretería Amparo");
        assertTrue(listed.stream().anyMatch(b -> b.getName().equals("Ferretería Amparo") && b.isBizOwner()));
    }

    @Test
    public void everyTileOfEveryBusinessTypeOpensItsScreen() {
        signIn("bernardo");
        String[] types = {"tour", "burdel", "deliver", "buses", "cab", "taxis", "org"};
        for (String type : types) addBusiness("Negocio " + type, type);
        List<String> opened = new ArrayList<>();
        for (Business biz : listedBusinesses()) {
            if (!biz.getName().startsWith("Negocio ")) continue;
            unomas().myBiz = biz;
            AdminActivity admin = launch(AdminActivity.class, intent(AdminActivity.class));
            assertTrue(texts(admin).contains(biz.getName()));
            ListAdapter tiles = ((GridView) admin.findViewById(R.id.grid_view)).getAdapter();
            for (int i = 0; i < tiles.getCount(); i++) {
                unomas().myBiz = biz;
                tiles.getView(i, null, null).performClick();
                Intent next = nextStarted();
                if (next == null || next.getComponent() == null) continue;
                String screen = next.getComponent().getShortClassName();
                if (opened.contains(screen)) continue;
                opened.add(screen);
                open(next);
                while (nextStarted() != null) { }
            }
        }
        assertTrue(api.received("business/check/db").size() >= types.length);
        for (String screen : new String[]{"SuscriptionActivity", "BusinessActivity", "EmployeesActivity",
                "MembersActivity", "AccesosActivity", "AuditoriaActivity", "TaxistasActivity", "DealersActivity",
                "DifusionActivity", "PedidosActivity", "DeliveryOrdersActivity", "BusesActivity",
                "BizWalletActivity", "BizPuntosActivity", "CreditCardsActivity", "AboutActivity", "GalleryActivity",
                "EventsActivity", "PostsActivity", "JobsActivity", "WorkingHoursActivity", "ItemsActivity",
                "TouristPlacesActivity", "CuartosActivity", "BankAccountsActivity", "VouchersActivity",
                "TaxiActivity", "ConductoresActivity", "TaxiRequestsActivity", "TaximetroActivity", "SupportActivity"}) {
            assertTrue(screen + " in " + opened, opened.stream().anyMatch(s -> s.endsWith("." + screen)));
        }
    }

    private static UNOMAS unomas() {
        return (UNOMAS) RuntimeEnvironment.getApplication();
    }

    /** A business of the signed-in owner in the stand-in, of the given type code. */
    private static Map<String, Object> addBusiness(String name, String typeCode) {
        Map<String, Object> type = new LinkedHashMap<>();
        type.put("id", "9" + Math.abs(typeCode.hashCode() % 1000));
        type.put("code", typeCode);
        type.put("name", typeCode.toUpperCase());
        type.put("price", "10");
        Map<String, Object> biz = new LinkedHashMap<>();
        biz.put("id", String.valueOf(7000 + api.table("business").size()));
        biz.put("name", name);
        biz.put("account", "unomas");
        biz.put("activity", "Venta de " + name);
        biz.put("estado", "ACTIVO");
        biz.put("biz_owner", "true");
        biz.put("is_winner", "true");
        biz.put("moneda", "USD");
        biz.put("currency", "USD");
        biz.put("business_type", type);
        api.table("business").add(biz);
        return biz;
    }

    /** Signs the owner in, lists the businesses on BizFragment and opens each card's admin button. */
    private static List<Business> ownerBusinesses(String username, String... names) {
        signIn(username);
        for (String name : names) addBusiness(name, "tienda");
        return listedBusinesses();
    }

    /** The businesses BizFragment shows, each taken by pressing its card's admin button. */
    private static List<Business> listedBusinesses() {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        settle();
        while (nextStarted() != null) { }
        BizFragment fragment = new BizFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.reciclador);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        List<Business> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            holder.itemView.findViewById(R.id.apps).performClick();
            Intent next = nextStarted();
            if (!AdminActivity.class.getName().equals(next.getComponent().getClassName())) {
                throw new AssertionError(next);
            }
            out.add(unomas().myBiz);
        }
        return out;
    }

    /** Launches the screen the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity a = launch(cls, intent);
            settle();
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
