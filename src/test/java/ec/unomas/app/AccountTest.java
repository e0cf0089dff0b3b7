/*
 * Robolectric tests that drive the account screens end to end: each test launches a screen, types
 * into fields, taps buttons and follows the Intents the app starts, then checks what the api
 * object inherited from ScreenHarness received or stored. The private helpers find views by their
 * visible text, pick rows in list dialogs, and poll with waitFor and settle, because requests and
 * dialogs finish asynchronously. startedNext takes Intents in the order they were started, so a
 * test must consume or drain the earlier ones before it expects a particular screen.
 */
package ec.unomas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import ec.unomas.app.utils.SessionManager;

/** Account screens: sign up, sign in, phone and activation, new device, password reset. */
public class AccountTest extends ScreenHarness {

    /** Taps the button and picks the row showing the text in the list of the dialog fragment it opens. */
    private static void pickInList(FragmentActivity screen, int button, String tag, int listId, String text) {
        screen.findViewById(button).performClick();
        // The click shows the dialog through a fragment transaction, so the test polls until the
        // tag is attached.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        // A supplier is passed so the list is looked up again on every poll.
        pickRow(() -> (ListView) dialog.getView().findViewById(listId), text);
        // Waiting for the tag to disappear proves the pick closed the dialog before the next step
        // starts.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) == null);
    }

    private static void pickRow(java.util.function.Supplier<ListView> lists, String text) {
        // Lists may fill after a request, so the test polls until the adapter exists and one of
        // its rows shows the text.
        waitFor(() -> lists.get().getAdapter() != null && rowWith(lists.get(), text) != null);
        rowWith(lists.get(), text).performClick();
        settle();
    }

    private static View rowWith(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time, so clicking it
            // reaches only listeners the adapter sets on its views, not the ListView's item click.
            View row = list.getAdapter().getView(i, null, list);
            if (hasText(row, text)) return row;
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        // Depth-first search matching the whole text exactly.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Chooses an item of the MaterialDialog list the screen just showed. */
    private static void pickItem(String text) {
        // Takes the latest dialog shown, so this must run right after the click that opens the
        // list.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // A one-element array lets the lambda store what it found, since a lambda can only capture
        // effectively final locals.
        View[] row = new View[1];
        waitFor(() -> (row[0] = find(dialog.getRecyclerView(), text)) != null);
        ((View) row[0].getParent()).performClick();
        settle();
    }

    /**
     * Sets the text directly, without key events, so a TextWatcher sees a single change.
     */
    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The screen Android opens next, which must be of that class (unlike started, which passes others by). */
    private static Intent startedNext(Class<?> screen) {
        // Takes the very next started Intent, whatever its class, so a wrong screen fails the
        // assert below instead of being passed over.
        waitFor(() -> {
            Intent next = nextStarted();
            if (next == null) return false;
            last = next;
            return true;
        });
        // Requires an explicit Intent, since the class name is read from its component.
        assertEquals(screen.getName(), last.getComponent().getClassName());
        return last;
    }

    /**
     * Static and shared by the tests; it holds the Intent the latest startedNext accepted.
     */
    private static Intent last;

    @Test
    public void aUserMadeOnTheSignupScreenSignsInAndReachesMain() {
        LoginActivity start = launch(LoginActivity.class, intent(LoginActivity.class));
        start.findViewById(R.id.link_signup).performClick();
        SingupActivity signup = launch(SingupActivity.class, startedNext(SingupActivity.class));

        type(signup, R.id.first_name, "Elena");
        type(signup, R.id.last_name, "Paredes");
        type(signup, R.id.email, "elena@correo.ec");
        type(signup, R.id.username, "elena_p");
        type(signup, R.id.password, "clave123");
        pickInList(signup, R.id.country_btn, "select_country", R.id.list_countries, "Ecuador");
        pickInList(signup, R.id.province_btn, "select_province", R.id.list_provinces, "Pichincha");
        pickInList(signup, R.id.city_btn, "select_city", R.id.list_cities, "Quito");
        signup.findViewById(R.id.genero_btn).performClick();
        pickItem(signup.getString(R.string.femenino));
        signup.findViewById(R.id.profession_btn).performClick();
        MaterialDialog professions = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The row picked reads INGENIERA after choosing femenino, while the request is checked
        // below for INGENIERO, so the label shown and the value sent differ.
        pickRow(() -> (ListView) professions.findViewById(R.id.list_professions), "INGENIERA");
        signup.findViewById(R.id.date_of_birth).performClick();
        waitFor(() -> signup.getSupportFragmentManager().findFragmentByTag("datePicker") != null);
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) signup.getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        // DatePicker months are zero-based: 4 is May, hence "1990-05-20" in the request.
        date.updateDate(1990, 4, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        signup.findViewById(R.id.sign_up_button).performClick();

        Intent toLogin = startedNext(LoginActivity.class);
        Map<String, String> sent = api.received("singup").get(0);
        assertEquals("INGENIERO", sent.get("profession"));
        // Choosing femenino must send the one-letter code "f".
        assertEquals("f", sent.get("gender"));
        assertEquals("1990-05-20", sent.get("date_of_birth"));
        assertEquals("1", sent.get("city_id"));

        LoginActivity login = launch(LoginActivity.class, toLogin);
        // The login screen opened after sign-up must already hold the new username.
        assertEquals("elena_p", ((EditText) login.findViewById(R.id.username)).getText().toString());
        type(login, R.id.password, "clave123");
        login.findViewById(R.id.sign_in_button).performClick();

        PhoneActivity phone = launch(PhoneActivity.class, startedNext(PhoneActivity.class));
        type(phone, R.id.phone, "0981112233");
        phone.findViewById(R.id.send_button).performClick();

        ActivateActivity activate = launch(ActivateActivity.class, startedNext(ActivateActivity.class));
        // api.code gives the code issued for that phone number, so the activation succeeds.
        type(activate, R.id.code, api.code("0981112233"));
        activate.findViewById(R.id.activate_button).performClick();

        InicioActivity inicio = launch(InicioActivity.class, startedNext(InicioActivity.class));
        assertTrue(new SessionManager(inicio).isLoggedIn());
        // Walks the onboarding: Siguiente twice, then Listo on the last page, which must open
        // MainActivity.
        for (int i = 0; i < 2; i++) buttonWith(inicio, "Siguiente").performClick();
        buttonWith(inicio, "Listo").performClick();
        startedNext(MainActivity.class);
        launch(MainActivity.class, intent(MainActivity.class));
        settle();
    }

    @Test
    public void aCodeTypedBeforeTheSmsWaitEndsIsTheOnlyActivation() {
        // An empty phone number makes sign-in lead to PhoneActivity rather than straight to the
        // main screen.
        api.addUser("hilda", "secreto1", "", "test-device");
        logIn("hilda", "secreto1");
        PhoneActivity phone = launch(PhoneActivity.class, startedNext(PhoneActivity.class));
        type(phone, R.id.phone, "0987778899");
        phone.findViewById(R.id.send_button).performClick();

        // buildActivity is used instead of launch to keep the controller, so the test can drive
        // the lifecycle below.
        ActivityController<ActivateActivity> activate =
                Robolectric.buildActivity(ActivateActivity.class, startedNext(ActivateActivity.class)).setup();
        type(activate.get(), R.id.code, api.code("0987778899"));
        activate.get().findViewById(R.id.activate_button).performClick();
        waitFor(() -> activate.get().isFinishing());
        // Discards the Intent the activation started, so the final check sees only screens opened
        // afterwards.
        nextStarted();

        // Android destroys the finished screen; then the 30 seconds it waited for an SMS pass.
        activate.pause().stop().destroy();
        // Advances the main looper's clock by 30 seconds, running any delayed task the screen
        // posted; none may send a second activation or open a screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Extra settle passes let work queued by those delayed tasks finish before the counts are
        // read.
        for (int i = 0; i < 3; i++) settle();
        assertEquals(1, api.received("activate").size());
        assertEquals(null, nextStarted());
    }

    @Test
    public void aForgottenPasswordIsResetWithTheMailedCodeAndSignsIn() {
        api.addUser("fabian", "secreto1", "0991231231", "test-device");
        LoginActivity login = launch(LoginActivity.class, intent(LoginActivity.class));
        login.findViewById(R.id.link_forgot).performClick();
        ForgotActivity forgot = launch(ForgotActivity.class, startedNext(ForgotActivity.class));
        type(forgot, R.id.email, "fabian@correo.ec");
        forgot.findViewById(R.id.send_button).performClick();

        ResetPasswordActivity reset = launch(ResetPasswordActivity.class, startedNext(ResetPasswordActivity.class));
        // A wrong code first: the screen must show the error text and stay open.
        type(reset, R.id.security_code, "000000");
        type(reset, R.id.password, "nueva123");
        type(reset, R.id.confirm_password, "nueva123");
        reset.findViewById(R.id.reset_password_button).performClick();
        waitFor(() -> texts(reset).contains("El código ingresado es incorrecto"));

        // Reset codes are looked up by the email they were sent to.
        type(reset, R.id.security_code, api.code("fabian@correo.ec"));
        reset.findViewById(R.id.reset_password_button).performClick();
        LoginActivity again = launch(LoginActivity.class, startedNext(LoginActivity.class));
        type(again, R.id.username, "fabian");
        type(again, R.id.password, "nueva123");
        again.findViewById(R.id.sign_in_button).performClick();
        startedNext(MainActivity.class);
    }

    @Test
    public void aSignInFromAnotherDeviceIsConfirmedWithItsCode() {
        // The user's only device differs from "test-device", the one this test signs in from, so
        // sign-in must ask for a device code.
        Map<String, Object> user = api.addUser("gina", "secreto1", "0994564564", "otro-equipo");
        LoginActivity login = launch(LoginActivity.class, intent(LoginActivity.class));
        type(login, R.id.username, "gina");
        type(login, R.id.password, "secreto1");
        login.findViewById(R.id.sign_in_button).performClick();

        NewDeviceActivity device = launch(NewDeviceActivity.class, startedNext(NewDeviceActivity.class));
        type(device, R.id.code, "000000");
        device.findViewById(R.id.new_device_button).performClick();
        waitFor(() -> "El código ingresado es incorrecto".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code shows a toast and must open no screen.
        assertEquals(null, nextStarted());

        // Device codes are keyed by "device:" plus the user's id.
        type(device, R.id.code, api.code("device:" + user.get("id")));
        device.findViewById(R.id.new_device_button).performClick();
        startedNext(MainActivity.class);
        // A confirmed code adds this device to the user's list on the api side.
        assertTrue(((java.util.List<?>) user.get("devices")).contains("test-device"));
    }

    /** Saves the profile form, confirming with the password in the dialog it opens. */
    private static void save(EditProfileActivity edit, String password) {
        edit.findViewById(R.id.save_btn).performClick();
        // The save click opens a MaterialDialog asking for the password before anything is sent.
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.password)).setText(password);
        confirm.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
    }

    @Test
    public void aProfileEditNeedsThePasswordAndTheNextSignInShowsIt() {
        // Two users sign in one after the other; pilar's record is there so the last check can
        // show the update touched only olga's.
        signIn("pilar");
        signIn("olga");
        EditProfileActivity edit = launch(EditProfileActivity.class, intent(EditProfileActivity.class));
        waitFor(() -> ((EditText) edit.findViewById(R.id.first_name)).getText().toString().equals("olga"));
        type(edit, R.id.first_name, "Olga María");
        type(edit, R.id.about_me, "Me gusta el café");
        pickInList(edit, R.id.city_btn, "select_city", R.id.list_cities, "Cayambe");
        save(edit, "secreto9");
        // A wrong password must give this toast, and the right one is tried next on the same form.
        waitFor(() -> "La contraseña es incorrecta".equals(ShadowToast.getTextOfLatestToast()));
        save(edit, "secreto1");
        waitFor(() -> edit.getString(R.string.updated).equals(ShadowToast.getTextOfLatestToast()));
        // Logging out forces the next sign-in to load the profile again from the api.
        new SessionManager(edit).logoutUser();

        LoginActivity again = logIn("olga", "secreto1");
        waitFor(() -> new SessionManager(again).isLoggedIn());
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        // The navigation handler is called directly instead of opening the drawer.
        main.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_profile));
        waitFor(() -> texts(main).containsAll(java.util.List.of("Olga María", "Cayambe")));
        // About-me is checked in the session store, which the new sign-in filled.
        assertEquals("Me gusta el café", new SessionManager(main).getUserDetails().get(SessionManager.KEY_ABOUT_ME));
        // pilar's own record is not the one the update changed
        assertEquals("pilar", api.table("users").get(api.table("users").size() - 2).get("first_name"));
    }

    /** The client (billing) data screen, opened from Mi perfil's menu. */
    private static ClientDataActivity clientData() {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_profile));
        // The profile fragment must be in the container first, since its options menu handles the
        // client-data action.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ec.unomas.app.fragments.ProfileFragment);
        // RoboMenuItem makes a menu item carrying only this id, enough for the fragment's handler.
        main.getSupportFragmentManager().findFragmentById(R.id.container)
                .onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_datos_cliente));
        return launch(ClientDataActivity.class, startedNext(ClientDataActivity.class));
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void clientDataStartsFromTheProfileAndReopensAsSaved() {
        signIn("teresa");
        ClientDataActivity data = clientData();
        // Before any save, the field holds the name the account was created with.
        waitFor(() -> text(data, R.id.razon_social).equals("teresa Prueba"));
        type(data, R.id.identification, "1712345678");
        type(data, R.id.razon_social, "Teresa Prueba Vera");
        type(data, R.id.address, "Av. Amazonas 100");
        type(data, R.id.phone, "0987654321");
        pickInList(data, R.id.province_btn, "select_province", R.id.list_provinces, "Guayas");
        data.findViewById(R.id.save_btn).performClick();
        settle();
        // a new province asks for its city before anything is sent
        assertTrue(api.received("clients/update").isEmpty() && !data.isFinishing());
        pickInList(data, R.id.city_btn, "select_city", R.id.list_cities, "Guayaquil");
        data.findViewById(R.id.save_btn).performClick();
        waitFor(data::isFinishing);

        // A second user's screen must show that user's own data, not teresa's saved values.
        signIn("ulises");
        ClientDataActivity other = clientData();
        waitFor(() -> text(other, R.id.razon_social).equals("ulises Prueba"));
        new SessionManager(other).logoutUser();
        LoginActivity login = logIn("teresa", "secreto1");
        waitFor(() -> new SessionManager(login).isLoggedIn());
        while (nextStarted() != null) continue;
        ClientDataActivity again = clientData();
        waitFor(() -> text(again, R.id.identification).equals("1712345678"));
        assertEquals("Teresa Prueba Vera", text(again, R.id.razon_social));
        assertEquals("Guayas", text(again, R.id.province_btn));
        assertEquals("Guayaquil", text(again, R.id.city_btn));
        assertEquals("0987654321", text(again, R.id.phone));
    }

    @Test
    public void anAvatarUploadAnsweredAfterTheOnboardingIsClosedKeepsTheNewPicture() throws Exception {
        signIn("irene");
        ActivityController<InicioActivity> inicio =
                Robolectric.buildActivity(InicioActivity.class, intent(InicioActivity.class)).setup();
        for (int i = 0; i < 2; i++) buttonWith(inicio.get(), "Siguiente").performClick();
        settle();
        View page = inicio.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ec.unomas.app.inicio.ProfilePictureFragment).findFirst().get().getView();
        // Any api work that synchronizes on the same object waits until this block ends, which
        // puts the upload's answer after the screen is destroyed.
        synchronized (api) {
            page.findViewById(R.id.gallery).performClick();
            pickPicture(inicio.get(), "retrato");
            // The phone is turned while the picture is on its way: Android destroys the screen.
            inicio.pause().stop().destroy();
        }
        waitFor(() -> api.received("uploads/image").size() == 1);
        settle();
        Object stored = user("irene").get("avatar");
        // The session must hold the avatar the api stored, even though the screen that sent it no
        // longer exists.
        assertEquals(stored, new SessionManager(inicio.get()).getUserDetails().get(SessionManager.KEY_AVATAR));
    }

    private static View buttonWith(android.app.Activity screen, String text) {
        View[] found = new View[1];
        // Polls until a visible view with exactly this text appears anywhere in the window.
        waitFor(() -> (found[0] = find(screen.getWindow().getDecorView(), text)) != null);
        return found[0];
    }

    private static View find(View view, String text) {
        // Only visible views match, so a hidden view carrying the same label is skipped.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.getVisibility() == View.VISIBLE) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = find(((ViewGroup) view).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }
}
