/*
 * Drives the account screens end to end under Robolectric against a local backend, and codeFor
 * reads each mailed code from the backend's console output. Each test makes fresh e-mail addresses
 * and registers accounts through real HTTP posts. It then follows the app by waiting for started
 * activities and stored preferences, not for fixed delays. waitFor idles the main looper until a
 * condition holds. stepUntil runs one task at a time, so a test can check what was already stored
 * when a condition first became true. Teacher accounts (type "1") must end at LogIn, and parent
 * accounts (type "2") at HomeParent.
 */
package com.lorletro.ovrhead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Log in, register, deep links, the session and log out, against the stand-in. */
public class AccountTest extends AppTest {

    /**
     * Returns only once the label reads "Code sent to …", which LogIn shows only for status 1, so
     * the mailed code is already in the console when codeFor is next called.
     */
    private LogIn sendLoginCode(String email) {
        LogIn login = open(LogIn.class, new Intent());
        type(login, R.id.emailLoginBox, email);
        click(login, R.id.sendCodeButton);
        waitFor(() -> text(login, R.id.loginStatusLabel).equals("Code sent to " + email));
        return login;
    }

    @Test
    public void logInWithTheEmailedCode() throws Exception {
        String email = newEmail();
        register(email, "Rosa", "Diaz", "2");
        LogIn login = sendLoginCode(email);
        // This "Login" value is what lets the verifyEmail link finish a login, which
        // verifyEmailLinkFinishesALogin relies on.
        assertEquals("Login", prefs().getString("codeRequest", ""));

        type(login, R.id.loginCodeBox, codeFor(email));
        click(login, R.id.loginButton);

        waitForStarted(HomeParent.class);
        assertTrue(prefs().getBoolean("is_user_logged_in", false));
        // LogIn never writes firstname, so this value and the session cookie show that the steps
        // after the code ran too.
        assertEquals("Rosa", prefs().getString("firstname", ""));
        assertTrue(prefs().getString("logincookie", "").startsWith("PHPSESSID="));
    }

    /** Steps until the hash is stored: the logged-in flag is stored with it, before the session's own answer. */
    private static void storedAsLoggedInWithTheHash() throws InterruptedException {
        stepUntil(() -> !prefs().getString("password", "").isEmpty());
        // Because stepUntil stops at the first task that stores the hash, this flag must have been
        // set by that task or an earlier one.
        assertTrue(prefs().getBoolean("is_user_logged_in", false));
    }

    @Test
    public void registerFromLogInThroughTheCodeToHome() throws Exception {
        String email = newEmail();
        LogIn login = open(LogIn.class, new Intent());
        click(login, R.id.registerButton);
        // The server's type "2" replaces this value later, which is checked below.
        assertEquals("parent", prefs().getString("account_type", ""));

        // Robolectric does not start activities by itself, so the test builds each one from the
        // intent that waitForStarted returns.
        BasicInfo info = open(BasicInfo.class, waitForStarted(BasicInfo.class));
        type(info, R.id.firstNameBox, "Ben");
        type(info, R.id.lastNameBox, "Okafor");
        type(info, R.id.emailRegisterBox, email);
        click(info, R.id.nextRegisterButton);

        // Kept as a controller rather than just the activity, so the test can later take it
        // through pause, stop and destroy.
        ActivityController<TokenVerifyReg> verify = Robolectric.buildActivity(TokenVerifyReg.class,
                waitForStarted(TokenVerifyReg.class)).setup();
        type(verify.get(), R.id.tokenBox, codeFor(email));
        click(verify.get(), R.id.verifyTokenBtn);

        storedAsLoggedInWithTheHash();
        waitForStarted(HomeParent.class);
        assertEquals("Okafor", prefs().getString("lastname", ""));
        assertEquals("2", prefs().getString("account_type", ""));

        // After destroy, no receiver for connectivity changes may still be registered with the
        // application.
        verify.pause().stop().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void resendSendsANewCodeThatWorks() {
        String email = newEmail();
        // TokenVerifyReg resends to the stored username, so no address is typed on this screen.
        prefs().edit().putString("username", email).putString("account_type", "parent").commit();
        TokenVerifyReg verify = open(TokenVerifyReg.class, new Intent());

        click(verify, R.id.resendTokenButton);
        // The "Resending" text is set at the click, before any answer arrives, so it is read
        // without waiting.
        assertEquals("Resending code to " + email, text(verify, R.id.StatusLabelToken));
        waitFor(() -> text(verify, R.id.StatusLabelToken).equals("New code sent"));

        type(verify, R.id.tokenBox, codeFor(email));
        click(verify, R.id.verifyTokenBtn);
        waitForStarted(HomeParent.class);
    }

    @Test
    public void wrongInputAndServerErrorsAreShown() throws Exception {
        BasicInfo info = open(BasicInfo.class, new Intent());
        type(info, R.id.emailRegisterBox, newEmail());
        click(info, R.id.nextRegisterButton);
        // BasicInfo checks the first name, then the last name, then the e-mail, and shows only the
        // first failure. username stays unset until the input passes.
        assertEquals("First name required", text(info, R.id.registerStatusLabel));
        type(info, R.id.firstNameBox, "Ann");
        click(info, R.id.nextRegisterButton);
        assertEquals("Last name required", text(info, R.id.registerStatusLabel));
        assertEquals("", prefs().getString("username", ""));
        type(info, R.id.lastNameBox, "Lee");
        type(info, R.id.emailRegisterBox, "not-an-email");
        click(info, R.id.nextRegisterButton);
        assertEquals("Invalid email", text(info, R.id.registerStatusLabel));

        prefs().edit().putString("username", newEmail()).commit();
        TokenVerifyReg verify = open(TokenVerifyReg.class, new Intent());
        // "12345" fails the local token check at once, so there is no wait. "ZZZZZZ" passes that
        // check and is refused by the server, so the test waits for its answer.
        type(verify, R.id.tokenBox, "12345");
        click(verify, R.id.verifyTokenBtn);
        assertEquals("Invalid Token", text(verify, R.id.StatusLabelToken));
        type(verify, R.id.tokenBox, "ZZZZZZ");
        click(verify, R.id.verifyTokenBtn);
        waitFor(() -> text(verify, R.id.StatusLabelToken).equals("Invalid Code"));

        // the server's own texts: a wrong code, and a code for an e-mail with no account
        String email = newEmail();
        register(email, "Tom", "Hart", "2");
        LogIn login = sendLoginCode(email);
        type(login, R.id.loginCodeBox, "ZZZZZZ");
        click(login, R.id.loginButton);
        // The lowercase "Invalid code" is the server's text passed through by LogIn, unlike the
        // "Invalid Code" fallback seen above.
        waitFor(() -> text(login, R.id.loginStatusLabel).equals("Invalid code"));
        // "x@y" is refused by the local e-mail check before any request, so the label changes at
        // once.
        type(login, R.id.emailLoginBox, "x@y");
        click(login, R.id.sendCodeButton);
        assertEquals("Invalid email", text(login, R.id.loginStatusLabel));

        String stranger = newEmail();
        // A code is still mailed to an address that has no account; the refusal comes only when
        // the code is verified.
        LogIn other = sendLoginCode(stranger);
        type(other, R.id.loginCodeBox, codeFor(stranger));
        click(other, R.id.loginButton);
        waitFor(() -> text(other, R.id.loginStatusLabel).startsWith("No account uses this e-mail"));
    }

    @Test
    public void verifyEmailLinkFinishesALogin() throws Exception {
        String email = newEmail();
        register(email, "Ida", "Berg", "2");
        // The code request stores codeRequest "Login", so the link below finishes a login rather
        // than a registration.
        sendLoginCode(email);

        Robolectric.buildActivity(deepLinks.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(BACKEND + "verifyEmail/" + codeFor(email)))).setup();

        storedAsLoggedInWithTheHash();
        waitForStarted(HomeParent.class);
        // firstname is awaited rather than asserted, because it can be stored later than
        // HomeParent starts.
        waitFor(() -> prefs().getString("firstname", "").equals("Ida"));
    }

    @Test
    public void verifyEmailLinkFinishesARegistration() throws Exception {
        String email = newEmail();
        prefs().edit().putString("account_type", "parent").commit();
        BasicInfo info = open(BasicInfo.class, new Intent());
        type(info, R.id.firstNameBox, "Cy");
        type(info, R.id.lastNameBox, "Hale");
        type(info, R.id.emailRegisterBox, email);
        click(info, R.id.nextRegisterButton);
        // Only reaching TokenVerifyReg matters here; the code is then sent through the link
        // instead of its box.
        open(TokenVerifyReg.class, waitForStarted(TokenVerifyReg.class));

        Robolectric.buildActivity(deepLinks.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(BACKEND + "verifyEmail/" + codeFor(email)))).setup();

        storedAsLoggedInWithTheHash();
        waitForStarted(HomeParent.class);
        // The "parent" value stored above is replaced by the server's numeric type once the
        // account is created.
        waitFor(() -> prefs().getString("account_type", "").equals("2"));
    }

    /** A teacher account ends at LogIn, told why, and is not stored as logged in. */
    private static void teacherIsSentBackToLogIn() {
        LogIn login = open(LogIn.class, waitForStarted(LogIn.class));
        assertTrue(text(login, R.id.loginStatusLabel).startsWith("Teacher accounts can't sign in here"));
        assertFalse(prefs().getBoolean("is_user_logged_in", false));
    }

    /** Opens the verifyEmail link on a device that registered as a teacher. */
    private static void verifyEmailLinkOfATeacher(String code) {
        // a string of its own, as one read back from the preferences file is
        prefs().edit().putString("account_type", new String("teacher")).commit();
        // new String gives an instance that is not the literal "teacher", so account_type must be
        // compared by content for the teacher to be recognised.
        Robolectric.buildActivity(deepLinks.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(BACKEND + "verifyEmail/" + code))).setup();
        // the parent branch would have stored the account as logged in and opened home
        teacherIsSentBackToLogIn();
    }

    @Test
    public void teacherVerifyEmailLinksEndAtLogIn() throws Exception {
        String email = newEmail();
        register(email, "Sam", "Ortiz", "1");
        sendLoginCode(email);
        verifyEmailLinkOfATeacher(codeFor(email));

        String newTeacher = newEmail();
        // Sets up a pending teacher registration with codeRequest "Reg" and a uuid of "DEVICE".
        // The post below uses "DEVICE" as its token, so the mailed code belongs to this device.
        prefs().edit().putString("username", newTeacher).putString("firstname", "Lee").putString("lastname", "Ames")
                .putString("codeRequest", "Reg").putString("uuid", "DEVICE").commit();
        post("apptest/public.php", "a", "3", "email", newTeacher, "token", "DEVICE");
        verifyEmailLinkOfATeacher(codeFor(newTeacher));
    }

    @Test
    public void classHashLinkStoresTheHashAndStartsTheApp() {
        // links without their last segment do nothing
        for (String link : new String[]{"", "classHash/", "verifyEmail/"}) {
            // An empty link, a bare "classHash/" and a bare "verifyEmail/" must neither store a
            // hash nor throw.
            Robolectric.buildActivity(deepLinks.class, new Intent(Intent.ACTION_VIEW, Uri.parse(BACKEND + link))).setup();
        }
        assertEquals("", prefs().getString("classHash", ""));

        Robolectric.buildActivity(deepLinks.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(BACKEND + "classHash/sunflower7Q2"))).setup();

        assertEquals("sunflower7Q2", prefs().getString("classHash", ""));
        // A stored hash starts ApplicationRouter, not HomeParent directly.
        waitForStarted(ApplicationRouter.class);
    }

    @Test
    public void teacherAccountIsSentBackToLogIn() throws Exception {
        String email = newEmail();
        // register returns the account hash, which is stored as the password just as
        // LogIn.verifyCode stores it.
        prefs().edit().putString("username", email).putString("password", register(email, "Kim", "Ng", "1"))
                .putString("nextAct", "Home").commit();

        // Calling doLogin directly skips the code screens entirely.
        new systemVars(RuntimeEnvironment.getApplication()).doLogin();

        teacherIsSentBackToLogIn();
    }

    @Test
    public void launchWhenLoggedInGoesHome() throws Exception {
        String email = newEmail();
        // No firstname is stored here, so the later assertion shows that the launch reloaded the
        // profile without any input on screen.
        prefs().edit().putInt("version_code", 1).putBoolean("is_user_logged_in", true).putString("username", email)
                .putString("password", register(email, "Eve", "Moss", "2")).commit();

        Robolectric.buildActivity(ApplicationRouter.class).setup();

        waitForStarted(HomeParent.class);
        assertEquals("Eve", prefs().getString("firstname", ""));
    }

    @Test
    public void logOutFromTheMenuClearsTheAccount() throws Exception {
        HomeParent home = loggedInHome(newEmail(), "Lou", "Reed");

        // The shadow clicks the menu item directly, with no menu shown on screen.
        shadowOf(home).clickMenuItem(R.id.menu_logout);

        waitForStarted(LogIn.class);
        assertFalse(prefs().getBoolean("is_user_logged_in", true));
        // Defaults of "x" show that the keys were overwritten with empty strings, not removed.
        assertEquals("", prefs().getString("password", "x"));
        assertEquals("", prefs().getString("logincookie", "x"));
        // scheduled counts the main-looper tasks owned by systemVars' inner classes, and none may
        // remain after logout.
        assertEquals(0, scheduled(systemVars.class));

        // logging in again, then once more as a relaunch does, runs one session check
        logIn(newEmail(), "Lou", "Reed");
        prefs().edit().putString("nextAct", "Home").commit();
        // This runs after logIn's own doLogin, yet the count below stays at 1, so the repeated
        // call does not add a second task.
        new systemVars(RuntimeEnvironment.getApplication()).doLogin();
        waitForStarted(HomeParent.class);
        assertEquals(1, scheduled(systemVars.class));
    }
}
