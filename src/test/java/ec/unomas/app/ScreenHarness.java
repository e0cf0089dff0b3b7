package ec.unomas.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ec.unomas.api.ApiServer;
import ec.unomas.app.ecommerce.NearBusinessesActivity;
import ec.unomas.app.utils.SessionManager;

/** Runs the app's screens under Robolectric against stubs/api on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenHarness {

    protected static ApiServer api;

    @BeforeClass
    public static void startApi() {
        api = ApiServer.start(8089);
    }

    @Before
    public void installAsAndroidWould() throws ClassNotFoundException {
        api.reset();
        // One manager queues the snackbars of the whole process, and Robolectric keeps it between
        // tests: a bar that an earlier test left showing would hold this test's bars back.
        Object snackbars = org.robolectric.util.ReflectionHelpers.callStaticMethod(
                Class.forName("com.google.android.material.snackbar.SnackbarManager"), "getInstance");
        org.robolectric.util.ReflectionHelpers.setField(snackbars, "currentSnackbar", null);
        org.robolectric.util.ReflectionHelpers.setField(snackbars, "nextSnackbar", null);
        // Robolectric installs no content provider of the manifest; Android does, and Picasso
        // takes its context from its own, as the Facebook SDK is started by its own.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class,
                "ec.unomas.app.com.squareup.picasso");
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class,
                "ec.unomas.app.FacebookInitProvider");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "test-device");
    }

    /**
     * The app's one request queue outlives a test: an answer to a request still in flight would
     * reach the next test's main thread, even while Robolectric sets that test up, from a server
     * that no longer knows its user.
     */
    @After
    public void cancelRequestsInFlight() {
        HelperUtil.getRequestQueue(RuntimeEnvironment.getApplication()).cancelAll(request -> true);
    }

    /** Runs the main thread until the condition holds, while Volley's answers arrive. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the answers of the requests in flight arrive and be handled. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 400;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        return controller.setup().get();
    }

    /**
     * Opens a screen as a phone shows it: its first frames are drawn (a map is ready once it is laid
     * out) while the stand-in holds its answers, as a network answers later than a frame is drawn.
     */
    protected static <T> T drawnBeforeAnswers(java.util.function.Supplier<T> open) {
        synchronized (api) {
            T screen = open.get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return screen;
        }
    }

    protected static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** The screen Android would open next, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity();
    }

    /** The screen of that class that Android opens next, once it is started (others started before it are passed by). */
    protected static Intent started(Class<?> screen) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(screen.getName()));
        return next[0];
    }

    /** Signs a user of the stand-in in through LoginActivity, as a person would. */
    protected static void signIn(String username) {
        if (idOfUser(username) == null) api.addUser(username, "secreto1", "099" + Math.abs(username.hashCode() % 10000000), "test-device");
        LoginActivity login = logIn(username, "secreto1");
        waitFor(() -> username.equals(new SessionManager(login).getUserDetails().get(SessionManager.KEY_USERNAME)));
        nextStarted();
    }

    /** Types the user's name and password on LoginActivity and sends them; the screen, to wait on. */
    protected static LoginActivity logIn(String username, String password) {
        LoginActivity login = launch(LoginActivity.class, intent(LoginActivity.class));
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    private static int nextRecord = 90000;

    /** Stores a record in the stand-in's table, with a new id and the given keys and values, as a write would. */
    protected static java.util.Map<String, Object> record(String table, Object... pairs) {
        java.util.Map<String, Object> rec = new java.util.LinkedHashMap<>();
        rec.put("id", String.valueOf(nextRecord++));
        for (int i = 0; i < pairs.length; i += 2) rec.put((String) pairs[i], pairs[i + 1]);
        api.table(table).add(rec);
        return rec;
    }

    /** The id of the stand-in's user with that username, or null. */
    protected static String idOfUser(String username) {
        for (java.util.Map<String, Object> u : api.table("users")) {
            if (username.equals(u.get("username"))) return String.valueOf(u.get("id"));
        }
        return null;
    }

    /** The stand-in's user with that username. */
    protected static java.util.Map<String, Object> user(String username) {
        for (java.util.Map<String, Object> u : api.table("users")) {
            if (username.equals(u.get("username"))) return u;
        }
        throw new AssertionError(username);
    }

    /** Touches the middle of the view as a finger would: the touch goes to whatever its window shows there. */
    protected static void tap(View view) {
        touch(view, 0);
    }

    /** Holds a finger on the middle of the view past the long-press time. */
    protected static void longPress(View view) {
        touch(view, ViewConfiguration.getLongPressTimeout() + 100);
    }

    private static void touch(View view, long holdMillis) {
        // A frame passes first, so that the view stands where the window draws it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMillis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        long up = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /**
     * The popup (its fragment, by tag) that the row showing that text opens among the results of the
     * marketplace's search for a name, as a user searches and touches the row.
     */
    protected static DialogFragment searchedPopup(String search, String shown, String tag) {
        NearBusinessesActivity screen = drawnBeforeAnswers(() -> launch(NearBusinessesActivity.class, intent(NearBusinessesActivity.class)));
        settle();
        tap(screen.findViewById(R.id.action_search));
        EditText query = screen.findViewById(androidx.appcompat.R.id.search_src_text);
        query.setText(search);
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View results = ((UNOMAS) screen.getApplication()).resultFragment.getView();
        waitFor(() -> textsIn(results).contains(shown));
        tap(rowOf(results, shown));
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment popup = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        waitFor(() -> popup.getView() != null);
        return popup;
    }

    /** Touches the view and closes the dialog (its fragment, by tag) that it opens while the stand-in still holds its answer. */
    protected static DialogFragment closedBeforeItsAnswer(androidx.fragment.app.FragmentActivity screen, View view, String tag) {
        synchronized (api) {
            view.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
            dialog.getDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            return dialog;
        }
    }

    /** The dialog shown last, as the app's MaterialDialog. */
    protected static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Drags the pager leftwards past that many pages, as a finger does, and lifts. */
    protected static void swipeLeft(View pager, int pages) {
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        float x = at[0] + pager.getWidth() - 10;
        float y = at[1] + pager.getHeight() / 2f;
        float to = x - pages * pager.getWidth() - 100;
        View root = pager.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, x + (to - x) * i / 20, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 21 * 16, MotionEvent.ACTION_UP, to, y, 0));
        settle();
    }

    /** Pulls the list down from its top as a finger would and lets go, while the list is drawn frame by frame. */
    protected static void pull(View list) {
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
        try {
            float x = list.getWidth() / 2f;
            long down = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 5, 0));
            for (int i = 1; i <= 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 5 + 15 * i, 0));
            }
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 305, 0));
            // Android draws each frame at its time; the spinner's animation moves on as it is drawn.
            android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(list.getWidth(), list.getHeight(),
                    android.graphics.Bitmap.Config.ARGB_8888));
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                org.robolectric.util.ReflectionHelpers.setField(org.robolectric.util.ReflectionHelpers.getField(list, "mAttachInfo"),
                        "mDrawingTime", SystemClock.uptimeMillis());
                list.draw(canvas);
            }
        } finally {
            org.robolectric.shadows.ShadowView.setUseRealViewAnimations(false);
        }
    }

    /** Lets the app read the phone's place and puts the phone's GPS at that latitude and longitude. */
    protected static void standAt(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class)).simulateLocation(here);
    }

    /** Hands the screen's picture chooser a small PNG of that name, as the phone's gallery hands back a chosen one. */
    protected static void pickPicture(androidx.fragment.app.FragmentActivity screen, String name) throws IOException {
        java.io.File picture = java.io.File.createTempFile(name, ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.getSupportFragmentManager().findFragmentByTag("picker_builder")
                .onActivityResult(4731, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
    }

    /** Picks the option at that place of the list dialog, once its list is laid out as the screen would. */
    protected static void choose(com.afollestad.materialdialogs.MaterialDialog dialog, int position) {
        android.support.v7.widget.RecyclerView list = dialog.getRecyclerView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The row of a list (a RecyclerView's child) that shows the text, or null. */
    protected static View rowOf(View view, String text) {
        if (view instanceof androidx.recyclerview.widget.RecyclerView) {
            ViewGroup list = (ViewGroup) view;
            for (int i = 0; i < list.getChildCount(); i++) if (textsIn(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowOf(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every text the screen shows, in its window. */
    protected static List<String> texts(Activity activity) {
        return textsIn(activity.getWindow().getDecorView());
    }

    /** Every text the view shows (a page of a pager, a card of a list). */
    protected static List<String> textsIn(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Posts a form to the stand-in as the user's other phone would, and gives its answer. */
    protected static String post(String path, String... pairs) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8089/" + path).openConnection();
        http.setDoOutput(true);
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        http.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
