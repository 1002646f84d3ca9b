/*
 * Covers each branch of following a classroom from a stored classHash on the home screen: typing a
 * name when there are no children, picking an own child, merging a roster student into an own
 * namesake, linking a roster student, declining the roster matches, and cancelling.
 * homeWithInvitation logs in, adds children through a.php, stores the hash and only then opens
 * home. Each dialog is found with dialogWith, which looks only at dialogs shown after the previous
 * one; choose clicks one row of a dialog's button table. Every branch that completes must leave
 * the expected rows and an emptied classHash.
 */
package com.lorletro.ovrhead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/**
 * Following a classroom from a stored classHash, each branch. Sunflower Room (classroom 1)
 * has two stories today, Rocket Club (classroom 2) one.
 */
public class FollowTest extends AppTest {

    /** Logs in with these children in the other classroom, stores the invitation and opens home. */
    private static HomeParent homeWithInvitation(String hash, String... children) throws Exception {
        // logIn returns home's intent without opening it. Children and the hash can therefore be
        // stored before home loads and reads them.
        Intent started = logIn(newEmail(), "Pat", "Quinn");
        for (String child : children) {
            // a=8 adds a child, with first and last name split at the single space. The child goes
            // to the classroom that is not being offered: sunflower7Q2 puts it in classroom 2, and
            // any other hash puts it in classroom 1.
            api("a", "8", "fname", child.split(" ")[0], "lname", child.split(" ")[1],
                    "classroomId", hash.equals("sunflower7Q2") ? "2" : "1");
        }
        // FirstLoginPrompt 0 is the value that the welcome dialog leaves behind. Setting it here
        // lets the invitation dialogs appear on their own.
        prefs().edit().putString("classHash", hash).putInt("FirstLoginPrompt", 0).commit();
        return open(HomeParent.class, started);
    }

    /**
     * Clicks the first view of the table row at this index as a Button. It returns the same dialog
     * so the caller can pass it to dialogWith as the previous dialog.
     */
    private static Dialog choose(Dialog choices, int index) {
        TableLayout table = choices.findViewById(R.id.buttonTable);
        Button choice = (Button) ((TableRow) table.getChildAt(index)).getChildAt(0);
        choice.performClick();
        return choices;
    }

    /**
     * Waits for the name dialog shown after the previous one, fills both names and submits. The
     * dialog is returned to serve as the next previous dialog.
     */
    private static Dialog typeName(HomeParent home, Dialog previous, String first, String last) {
        Dialog name = dialogWith(home, R.id.studentFirstName, previous);
        ((EditText) name.findViewById(R.id.studentFirstName)).setText(first);
        ((EditText) name.findViewById(R.id.studentLastName)).setText(last);
        name.findViewById(R.id.addnewstudent).performClick();
        return name;
    }

    @Test
    public void withoutChildrenTheTypedNameJoinsTheClassroom() throws Exception {
        // No children, so home goes straight to the name dialog.
        HomeParent home = homeWithInvitation("sunflower7Q2");

        Dialog name = dialogWith(home, R.id.studentFirstName, null);
        // The invitation text names the inviting teacher and the classroom.
        assertTrue(((TextView) name.findViewById(R.id.dialog_details_addstudent)).getText().toString().startsWith("Maria Lopez has invited you to follow the classroom: Sunflower Room."));
        typeName(home, null, "Zoe", "Quinn");

        // The new child has Sunflower's two stories of today, so both the all badge and the new
        // badge read 2.
        waitFor(() -> rows(home).equals(Collections.singletonList("Zoe Quinn 2 2")));
        assertEquals("", prefs().getString("classHash", null));
    }

    @Test
    public void pickingOwnChildLinksIt() throws Exception {
        // Mia is in Rocket Club. Choosing row 0 of the children dialog links her to Sunflower,
        // giving 1 + 2 = 3 stories.
        HomeParent home = homeWithInvitation("sunflower7Q2", "Mia Stone");

        choose(dialogWith(home, R.id.notHereButton, null), 0);

        waitFor(() -> rows(home).equals(Collections.singletonList("Mia Stone 3 3")));
        assertEquals("", prefs().getString("classHash", null));
    }

    @Test
    public void rosterStudentThatIsAlreadyOwnChildIsMerged() throws Exception {
        // rocketK88v puts Ava Smith in classroom 1. The steps are: not here, type Ava Smith, pick
        // the first roster match, then pick the own namesake to merge the two.
        HomeParent home = homeWithInvitation("rocketK88v", "Ava Smith");

        Dialog kids = dialogWith(home, R.id.notHereButton, null);
        kids.findViewById(R.id.notHereButton).performClick();
        Dialog name = typeName(home, kids, "Ava", "Smith");
        Dialog roster = choose(dialogWith(home, R.id.buttonTable, name), 0);
        Dialog namesakes = choose(dialogWith(home, R.id.buttonTable, roster), 0);

        // one child now: its two Sunflower stories and the Rocket Club story of today
        waitFor(() -> rows(home).equals(Collections.singletonList("Ava Smith 3 3")));
        assertEquals("", prefs().getString("classHash", null));
        // The namesakes dialog must close once the merge is done.
        assertFalse(namesakes.isShowing());
    }

    @Test
    public void rosterStudentWithNoOwnNamesakeIsLinked() throws Exception {
        // Mia is in Rocket Club. Noah Brown is typed and the first roster entry is linked, which
        // adds him as a second child with Sunflower's 2 stories.
        HomeParent home = homeWithInvitation("sunflower7Q2", "Mia Stone");

        Dialog kids = dialogWith(home, R.id.notHereButton, null);
        kids.findViewById(R.id.notHereButton).performClick();
        choose(dialogWith(home, R.id.buttonTable, typeName(home, kids, "Noah", "Brown")), 0);

        // the list reloads only once the link has cleared the invitation, so it is not offered again
        stepUntil(() -> {
            // This check runs between single looper tasks. It fails if the progress view shows
            // while classHash is still set, which would mean the reload started before the link
            // cleared the invitation.
            assertFalse(home.findViewById(R.id.ajaxprogress).getVisibility() == View.VISIBLE
                    && !prefs().getString("classHash", "").isEmpty());
            return rows(home).equals(Arrays.asList("Noah Brown 2 2", "Mia Stone 1 1"));
        });
    }

    @Test
    public void declinedRosterMatchesAddANewChild() throws Exception {
        // Ava Smith is typed while Mia is the only child, so the roster matches are offered.
        HomeParent home = homeWithInvitation("sunflower7Q2", "Mia Stone");

        Dialog kids = dialogWith(home, R.id.notHereButton, null);
        kids.findViewById(R.id.notHereButton).performClick();
        Dialog matches = dialogWith(home, R.id.buttonTable, typeName(home, kids, "Ava", "Smith"));
        Button nope = matches.findViewById(R.id.notHereButton);
        // The matches dialog's not-here button is relabelled to add a new student.
        assertEquals("NOPE, ADD NEW STUDENT", nope.getText().toString());
        nope.performClick();

        // The new child is listed after Mia and has Sunflower's 2 stories.
        waitFor(() -> rows(home).equals(Arrays.asList("Mia Stone 1 1", "Ava Smith 2 2")));
        assertEquals("", prefs().getString("classHash", null));
    }

    @Test
    public void cancelForgetsTheInvitation() throws Exception {
        HomeParent home = homeWithInvitation("sunflower7Q2", "Mia Stone");

        // classHash is checked right after the click, without waiting, so the cancel click itself
        // must clear it.
        dialogWith(home, R.id.notHereButton, null).findViewById(R.id.cancel_addstudent).performClick();

        assertEquals("", prefs().getString("classHash", null));
    }
}
