package com.lorletro.ovrhead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;

/** Watching a child's stories of the day from home. */
public class StoriesTest extends AppTest {

    /** Home with one child, a new one in this classroom, or a roster student linked to the account. */
    private static ActivityController<HomeParent> homeWith(String... child) throws Exception {
        Intent started = logIn(newEmail(), "Joy", "Tran");
        api(child);
        prefs().edit().putInt("FirstLoginPrompt", 0).commit();
        return Robolectric.buildActivity(HomeParent.class, started).setup();
    }

    /** Taps the first row's button and returns the intent of the story screen it starts. */
    private static Intent stories(HomeParent home, int button) {
        ((RecyclerView) home.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(button).performClick();
        return waitForStarted(VideoViewer.class);
    }

    private static VideoViewer watch(HomeParent home, int button) {
        return open(VideoViewer.class, stories(home, button));
    }

    private static String clip(VideoViewer viewer) {
        return text(viewer, R.id.className) + ", " + text(viewer, R.id.vidTime) + ", " + text(viewer, R.id.storyType);
    }

    @Test
    public void watchTheDaysStoriesWithTheControls() throws Exception {
        HomeParent home = homeWith("a", "8", "fname", "Kai", "lname", "Tran", "classroomId", "1").get();
        waitFor(() -> rows(home).equals(Collections.singletonList("Kai Tran 2 2")));

        VideoViewer viewer = watch(home, R.id.allvids);
        waitFor(() -> clip(viewer).equals("Sunflower Room, 9:15 AM, CLASS STORY"));
        View controls = viewer.findViewById(R.id.videoControls);

        click(viewer, R.id.nextvid);
        assertEquals("Sunflower Room, 11:40 AM, ANNOUNCEMENT", clip(viewer));
        click(viewer, R.id.nextvid);
        assertEquals("Sunflower Room, 11:40 AM, ANNOUNCEMENT", clip(viewer));
        click(viewer, R.id.prevvid);
        assertEquals("Sunflower Room, 9:15 AM, CLASS STORY", clip(viewer));

        click(viewer, R.id.pauseplay);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals("PAUSED", text(viewer, R.id.pauseText));
        click(viewer, R.id.nextvid);
        assertEquals("Sunflower Room, 9:15 AM, CLASS STORY", clip(viewer));
        click(viewer, R.id.pauseplay);
        assertEquals(View.INVISIBLE, controls.getVisibility());

        click(viewer, R.id.nextvid);
        click(viewer, R.id.pauseplay);
        click(viewer, R.id.replayVideo);
        assertEquals("Sunflower Room, 9:15 AM, CLASS STORY", clip(viewer));
        assertEquals(View.INVISIBLE, controls.getVisibility());

        click(viewer, R.id.endVideo);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void leavingBeforeTheClipsArriveLeavesNothingRunning() throws Exception {
        HomeParent home = homeWith("a", "8", "fname", "Eli", "lname", "Tran", "classroomId", "1").get();
        waitFor(() -> rows(home).equals(Collections.singletonList("Eli Tran 2 2")));
        Intent stories = stories(home, R.id.allvids);

        // the controls before the clip list has arrived, then back out
        ActivityController<VideoViewer> early = Robolectric.buildActivity(VideoViewer.class, stories).create();
        for (int control : new int[]{R.id.pauseplay, R.id.nextvid, R.id.prevvid, R.id.replayVideo}) {
            click(early.get(), control);
        }
        early.destroy();
        assertEquals(0, scheduled(VideoViewer.class));

        // the list that comes back later plays nowhere, while the screen opened again plays it
        VideoViewer viewer = open(VideoViewer.class, stories);
        waitFor(() -> clip(viewer).equals("Sunflower Room, 9:15 AM, CLASS STORY"));
        assertEquals("", text(early.get(), R.id.className));
    }

    @Test
    public void newShowsOnlyUnwatchedStoriesAndWatchedOnesLeaveTheBadge() throws Exception {
        ActivityController<HomeParent> home = homeWith("a", "10", "studentId", "5", "classroomId", "2");
        waitFor(() -> rows(home.get()).equals(Collections.singletonList("Liam Jones 2 2")));

        VideoViewer viewer = watch(home.get(), R.id.newvids);
        waitFor(() -> clip(viewer).equals("Rocket Club, 10:05 AM, PRIVATE"));
        click(viewer, R.id.nextvid);
        assertEquals("Rocket Club, 2:45 PM, CLASS STORY", clip(viewer));
        click(viewer, R.id.endVideo);

        home.pause().stop().restart().resume();
        waitFor(() -> rows(home.get()).equals(Collections.singletonList("Liam Jones 2 -")));
        View newButton = ((RecyclerView) home.get().findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.newvids);
        assertFalse(newButton.isEnabled());

        VideoViewer again = open(VideoViewer.class, viewer.getIntent());
        waitFor(() -> text(again, R.id.pauseText).equals("NO MORE STORIES"));
        assertEquals(View.VISIBLE, again.findViewById(R.id.videoControls).getVisibility());

        // A classroom row's badge plays that classroom's stories only, and marks only those watched
        api("a", "10", "studentId", "5", "classroomId", "1");
        home.pause().stop().restart().resume();
        waitFor(() -> rows(home.get()).equals(Collections.singletonList("Liam Jones 4 2")));
        HomeTest.clickRow(home.get(), 0);
        waitFor(() -> rows(home.get()).equals(Arrays.asList("Rocket Club 2 -", "Sunflower Room 2 2")));
        VideoViewer rocket = watch(home.get(), R.id.allvids);
        waitFor(() -> clip(rocket).equals("Rocket Club, 10:05 AM, PRIVATE"));
        click(rocket, R.id.nextvid);
        click(rocket, R.id.nextvid);
        assertEquals("Rocket Club, 2:45 PM, CLASS STORY", clip(rocket));
        click(rocket, R.id.endVideo);
        home.pause().stop().restart().resume();
        waitFor(() -> rows(home.get()).equals(Arrays.asList("Rocket Club 2 -", "Sunflower Room 2 2")));
    }
}
