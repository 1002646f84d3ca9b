package com.lorletro.ovrhead;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;

/**
 * Runs the app under Robolectric against the backend stand-in, started once on a free loopback
 * port, with systemVars.BASE_URL pointed at it. What the stand-in prints is kept for reading codes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    static final String BACKEND;

    static {
        try {
            PrintStream tee = new PrintStream(new OutputStream() {
                @Override
                public synchronized void write(int b) {
                    console.write(b);
                    System.out.write(b);
                }
            }, true);
            int port = new Backend(Path.of(Backend.SEED), tee).start(0);
            BACKEND = "http://127.0.0.1:" + port + "/";
            System.setProperty("ovrhead.backend", BACKEND);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static int emails;

    /** A new e-mail address for each call, so that tests don't share accounts. */
    static String newEmail() {
        return "parent" + (++emails) + "." + System.nanoTime() + "@mail.example";
    }

    /** The last code the stand-in "e-mailed" to this address. */
    static String codeFor(String email) {
        Matcher m = Pattern.compile("E-MAIL to " + Pattern.quote(email) + ": your code is (\\w+)").matcher(consoleText());
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        assertNotNull("no code was sent to " + email, code);
        return code;
    }

    static String consoleText() {
        synchronized (console) {
            return console.toString(StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the condition holds: Volley and Retrofit answer on it. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper one task at a time until the condition holds, so no later task has run. */
    static void stepUntil(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            if (main.isIdle()) {
                Thread.sleep(20);
            } else {
                main.runOneTask();
            }
        }
    }

    /** How many tasks of this class's inner classes wait on the main looper, now or later. */
    static int scheduled(Class<?> owner) {
        int[] count = new int[1];
        Looper.getMainLooper().dump(line -> {
            if (line.contains("callback=" + owner.getName() + "$")) {
                count[0]++;
            }
        }, "");
        return count[0];
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Waits for the next activity that the app starts and returns its intent. */
    static Intent waitForStarted(Class<? extends Activity> activity) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        return started[0];
    }

    static <T extends Activity> T open(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Posts a form to the stand-in, as the real backend's other clients would. */
    static String post(String path, String... fields) throws Exception {
        return send(path, null, fields);
    }

    /** Posts to a.php in the logged-in session, as another of the account's devices would. */
    static String api(String... fields) throws Exception {
        return send("apptest/a.php", prefs().getString("logincookie", ""), fields);
    }

    private static String send(String path, String cookie, String... fields) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BACKEND + path).openConnection();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(body.length() > 0 ? "&" : "").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Registers an account on the stand-in for this device (type 2 parent, 1 teacher); returns its hash. */
    static String register(String email, String first, String last, String type) throws Exception {
        String device = prefs().getString("uuid", "DEVICE");
        post("apptest/public.php", "a", "3", "email", email, "token", device);
        String answer = post("apptest/public.php", "a", "4", "email", email, "token", device, "code", codeFor(email),
                "AccountType", type, "FirstName", first, "LastName", last);
        return answer.replaceAll(".*\"hash\":\"(\\w+)\".*", "$1");
    }

    /**
     * Stores a parent account's e-mail and hash as a login would and lets systemVars.doLogin log in;
     * returns the intent of the home screen that it starts.
     */
    static Intent logIn(String email, String first, String last) throws Exception {
        prefs().edit().putString("username", email).putString("password", register(email, first, last, "2"))
                .putString("nextAct", "Home").commit();
        new systemVars(RuntimeEnvironment.getApplication()).doLogin();
        return waitForStarted(HomeParent.class);
    }

    static HomeParent loggedInHome(String email, String first, String last) throws Exception {
        return open(HomeParent.class, logIn(email, first, last));
    }

    /**
     * Waits for a dialog of this activity, shown after the previous one (null: any), with this view.
     * Answers that reach a previous test's activity late may show dialogs too: they are passed over.
     */
    static Dialog dialogWith(Activity owner, int id, Dialog previous) {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0 && shown.get(i) != previous; i--) {
                Dialog d = shown.get(i);
                if (showsFor(d, owner, id)) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Whether the dialog is showing, holds this view and was opened by this activity. */
    static boolean showsFor(Dialog dialog, Activity owner, int id) {
        return dialog.isShowing() && dialog.findViewById(id) != null
                && ((ContextWrapper) dialog.getContext()).getBaseContext() == owner;
    }

    /** The rows the home list shows: name, then the all and new badges (blank when hidden). */
    static List<String> rows(HomeParent home) {
        RecyclerView list = home.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.kidsName) + " " + badge(row, R.id.badge_all) + " " + badge(row, R.id.badge_new));
        }
        return rows;
    }

    private static String badge(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE ? text(row, id) : "-";
    }
}
