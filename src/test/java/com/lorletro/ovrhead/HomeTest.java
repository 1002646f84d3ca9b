/*
 * Checks the home screen of a parent account: the day spinner and the drill-down from a child to
 * its classrooms, deleting a child after confirming, the first-login welcome that leads to the
 * scanner, and settings. Children are added through a.php before home opens, and each state is
 * read through rows(), which lays out the list. clickRow opens a child's classrooms. The request
 * thread count confirms that reloads and the delayed session check reuse the app's request
 * threads.
 */
package com.lorletro.ovrhead;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.Spinner;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** Home by day, deleting a child, the welcome dialog and settings. */
public class HomeTest extends AppTest {

    /**
     * rows is called only to measure and lay out the list, so the child view at this position
     * exists before its card is clicked.
     */
    static void clickRow(HomeParent home, int position) {
        RecyclerView list = home.findViewById(R.id.recycler_view);
        rows(home);
        list.getChildAt(position).findViewById(R.id.card_holder).performClick();
    }

    @Test
    public void homeShowsEachDaysChildrenAndAChildsClassrooms() throws Exception {
        String email = newEmail();
        Intent started = logIn(email, "Nia", "Park");
        // Mia is added to Sunflower Room before home opens, so the first load already includes
        // her.
        api("a", "8", "fname", "Mia", "lname", "Stone", "classroomId", "1");
        HomeParent home = open(HomeParent.class, started);

        // Sunflower Room has a class story and an announcement today, one class story yesterday
        waitFor(() -> rows(home).equals(Collections.singletonList("Mia Stone 2 2")));
        // This baseline is taken once the first load has finished and is compared again after the
        // delayed tasks have run.
        long requestThreads = requestThreads();
        Spinner days = home.findViewById(R.id.spinner);
        // Five day choices are offered, with today first. Position 1 is the previous day, which
        // has one Sunflower story, so the row reads 1 1.
        assertEquals(5, days.getCount());
        assertEquals("TODAY", days.getItemAtPosition(0));
        days.setSelection(1);
        waitFor(() -> rows(home).equals(Collections.singletonList("Mia Stone 1 1")));

        // Clicking the child swaps the list to her classrooms. Back restores the children list for
        // the selected day.
        clickRow(home, 0);
        waitFor(() -> rows(home).equals(Collections.singletonList("Sunflower Room 1 1")));
        assertEquals("Mia Stone", text(home, R.id.childName));
        home.onBackPressed();
        waitFor(() -> rows(home).equals(Collections.singletonList("Mia Stone 1 1")));
        // the reloads and the session check (after two minutes) start no request threads of their own
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(requestThreads, requestThreads());

        Toolbar toolbar = home.findViewById(R.id.my_toolbar);
        assertEquals("Parent app", toolbar.getTitle().toString());
        Menu menu = toolbar.getMenu();
        // Both the name and the e-mail address are shown uppercased in the menu.
        assertEquals("NIA PARK", menu.findItem(R.id.firstAndLastName).getTitle().toString());
        assertEquals(email.toUpperCase(), menu.findItem(R.id.justEmail).getTitle().toString());
    }

    /**
     * Counts the live threads that are Volley NetworkDispatcher instances.
     */
    private static long requestThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void deleteAChildAfterConfirming() throws Exception {
        // Two children in Rocket Club are listed in the order they were added.
        Intent started = logIn(newEmail(), "Ron", "Hill");
        api("a", "8", "fname", "Leo", "lname", "Hill", "classroomId", "2");
        api("a", "8", "fname", "Ivy", "lname", "Hill", "classroomId", "2");
        HomeParent home = open(HomeParent.class, started);
        waitFor(() -> rows(home).equals(Arrays.asList("Leo Hill 1 1", "Ivy Hill 1 1")));

        // The delete button is reached from the first child's classrooms view. The confirmation is
        // the latest dialog shown.
        clickRow(home, 0);
        waitFor(() -> rows(home).equals(Collections.singletonList("Rocket Club 1 1")));
        click(home, R.id.deleteStudent);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_student).performClick();

        waitFor(() -> rows(home).equals(Collections.singletonList("Ivy Hill 1 1")));
    }

    @Test
    public void firstLoginWithoutChildrenWelcomesAndOffersTheScanner() throws Exception {
        // A new account has no children, so the welcome dialog with the scan button appears.
        HomeParent home = loggedInHome(newEmail(), "Ada", "Cole");

        Dialog welcome = dialogWith(home, R.id.scanQR, null);
        // The default of 1 makes this check fail if the key was never written.
        assertEquals(0, prefs().getInt("FirstLoginPrompt", 1));
        welcome.findViewById(R.id.scanQR).performClick();

        waitForStarted(scan_QR_code.class);
    }

    @Test
    public void settingsShowsTheAccount() throws Exception {
        String email = newEmail();
        HomeParent home = loggedInHome(email, "Uma", "Reyes");

        // The settings menu item starts Settings, which is then opened from the started intent.
        shadowOf(home).clickMenuItem(R.id.menu_settings);

        Settings settings = open(Settings.class, waitForStarted(Settings.class));
        assertEquals("Uma Reyes", text(settings, R.id.settingsName));
        assertEquals(email, text(settings, R.id.settingsEmail));
    }
}
