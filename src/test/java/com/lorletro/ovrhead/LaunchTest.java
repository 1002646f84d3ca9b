/*
 * Checks that the first launch of the router stores the device defaults and opens the login
 * screen.
 */
package com.lorletro.ovrhead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {

    @Test
    public void firstRunStoresDefaultsAndOpensLogIn() {
        Robolectric.buildActivity(ApplicationRouter.class).setup();

        // The device id must be exactly 100 uppercase letters or digits.
        assertTrue(prefs().getString("uuid", "").matches("[A-Z0-9]{100}"));
        assertFalse(prefs().getBoolean("is_user_logged_in", true));
        assertEquals(1, prefs().getInt("version_code", -1));
        assertEquals(1, prefs().getInt("FirstLoginPrompt", 0));
        waitForStarted(LogIn.class);
    }
}
