package ec.unomas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.biz.AdminActivity;
import ec.unomas.app.biz.jobs.EditJobActivity;
import ec.unomas.app.biz.jobs.JobsActivity;
import ec.unomas.app.biz.taxistas.BasesActivity;
import ec.unomas.app.fragments.BackofficeFragment;
import ec.unomas.app.fragments.BizFragment;
import ec.unomas.app.fragments.FriendsFragment;
import ec.unomas.app.fragments.MainFragment;
import ec.unomas.app.friends.InviteActivity;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;
import ec.unomas.app.network.PreRegistroActivity;
import ec.unomas.app.newsfeed.PostNewsfeedActivity;
import ec.unomas.app.support.VerifyBusinessActivity;
import ec.unomas.app.tracking.AdminVehicleActivity;
import ec.unomas.app.tracking.TrackingVehicleActivity;

/** Screens that nothing opened, each reached from the place its code meant. */
public class JoinsTest extends ScreenHarness {

    private static UNOMAS unomas() {
        return (UNOMAS) RuntimeEnvironment.getApplication();
    }

    /** MainActivity showing the drawer entry's screen. */
    private static MainActivity drawer(int entry, Class<? extends Fragment> screen) {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(entry));
        waitFor(() -> screen.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.container)));
        settle();
        while (nextStarted() != null) { }
        return main;
    }

    /** Chooses the shown item of MainActivity's action bar menu, as a tap on it does. */
    private static Intent choose(MainActivity main, int item) {
        Menu menu = new MenuBuilder(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem chosen = menu.findItem(item);
        assertTrue(chosen.isVisible());
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, chosen);
        return nextStarted();
    }

    private static Business business(String id, String type) {
        BusinessType businessType = new BusinessType();
        businessType.setCode(type);
        Business biz = new Business();
        biz.setId(id);
        biz.setName("Negocio " + id);
        biz.setBusinessType(businessType);
        biz.setBizOwner(true);
        biz.setPermission(new ArrayList<>());
        biz.setLogo("");
        biz.setAccount("unomas");
        unomas().myBiz = biz;
        return biz;
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theHomeFeedPublishesAPost() {
        signIn("jorge");
        MainActivity main = drawer(R.id.nav_news_feed, MainFragment.class);
        waitFor(() -> unomas().newsFeedFragment != null);

        Intent next = choose(main, R.id.action_add_publication);

        assertEquals(PostNewsfeedActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void friendsInviteTheirContacts() {
        signIn("ines");
        MainActivity main = drawer(R.id.nav_friends, FriendsFragment.class);

        Intent next = choose(main, R.id.action_invite);

        assertEquals(InviteActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theBackOfficeSponsorsAPreRegistration() {
        signIn("patricio");
        MainActivity main = drawer(R.id.nav_backoffice, BackofficeFragment.class);

        Intent next = choose(main, R.id.action_patrocinar);

        assertEquals(PreRegistroActivity.class.getName(), next.getComponent().getClassName());
        PreRegistroActivity registro = launch(PreRegistroActivity.class, next);
        assertTrue(texts(registro).stream().anyMatch(t -> t.contains("patricio")));
    }

    @Test
    public void businessesAskForTheirVerification() {
        signIn("veronica");
        MainActivity main = drawer(R.id.nav_biz, BizFragment.class);

        Intent next = choose(main, R.id.action_verify_account);

        assertEquals(VerifyBusinessActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aJobIsEditedFromItsLongPress() {
        signIn("joaquin");
        Business biz = business("7301", "tienda");
        Map<String, Object> job = new LinkedHashMap<>();
        job.put("id", "8801");
        job.put("biz_id", biz.getId());
        job.put("cargo", "Bodeguero");
        job.put("description", "Control de inventario");
        job.put("cantidad", "1");
        job.put("salary", "500");
        job.put("is_active", "true");
        api.table("jobs").add(job);
        JobsActivity jobs = launch(JobsActivity.class, intent(JobsActivity.class));
        waitFor(() -> withText(jobs.getWindow().getDecorView(), "Bodeguero (1)") != null);

        View row = withText(jobs.getWindow().getDecorView(), "Bodeguero (1)");
        while (row.getId() != R.id.item) row = (View) row.getParent();
        row.performLongClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();

        Intent next = nextStarted();
        assertEquals(EditJobActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("8801", unomas().currentJob.getId());
        EditJobActivity edit = launch(EditJobActivity.class, next);
        assertTrue(texts(edit).contains("Bodeguero"));
    }

    @Test
    public void aTaxisBusinessManagesItsBases() {
        signIn("tomas");
        business("7302", "taxis");
        AdminActivity admin = launch(AdminActivity.class, intent(AdminActivity.class));
        settle();
        while (nextStarted() != null) { }
        ListAdapter tiles = ((GridView) admin.findViewById(R.id.grid_view)).getAdapter();

        Intent next = null;
        for (int i = 0; i < tiles.getCount() && next == null; i++) {
            View tile = tiles.getView(i, null, null);
            if (withText(tile, admin.getString(R.string.bases)) == null) continue;
            tile.performClick();
            next = nextStarted();
        }

        assertNotNull(next);
        assertEquals(BasesActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aTrackedCarOpensItsAdministration() {
        signIn("valeria");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent intent = intent(TrackingVehicleActivity.class);
        intent.putExtra("title", "Camioneta");
        intent.putExtra("id", "4712");
        intent.putExtra("user_id", "1");
        intent.putExtra("imei", "359710000000002");
        intent.putExtra("name", "Camioneta");
        intent.putExtra("marca", "Chevrolet");
        intent.putExtra("photo", "");
        intent.putExtra("lat", -0.18);
        intent.putExtra("lng", -78.47);
        intent.putExtra("created", "2024-05-02 10:00:00");
        TrackingVehicleActivity tracking = launch(TrackingVehicleActivity.class, intent);
        waitFor(() -> tracking.findViewById(R.id.launch) != null);

        tracking.findViewById(R.id.launch).performClick();

        assertEquals(AdminVehicleActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("4712", unomas().currentCar.getId());
    }
}
