/*
 * On launch this activity colours the status bar and listens for connectivity changes until it is
 * destroyed. It seeds default preferences on a fresh install and then routes on a stored login
 * flag. checkFirstRun compares a saved version code with a constant. When none is saved (-1), it
 * writes blank profile fields, onboarding flags, the Firebase token and a 100-character random
 * identifier. It then records the version code, so the seeding happens once. A saved code that is
 * neither -1 nor the current one skips seeding but is still overwritten.
 */
package com.lorletro.ovrhead;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.security.SecureRandom;

public class ApplicationRouter extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance of this activity; each onCreate overwrites it from
     * preferences.
     */
    private static boolean mIsUserLoggedIn;
    private ConnectionReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Window window = getWindow();

        // Clearing the translucent flag and asking the window to draw system bar backgrounds is
        // what lets setStatusBarColor take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.White));


        // Listens for connectivity changes until this activity is destroyed.
        receiver =  new ConnectionReceiver();
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


        setContentView(R.layout.activity_application_router);

        // Runs before the reads below, so on a fresh install the uuid already exists by the time
        // it is checked.
        checkFirstRun();

        //
        // initialize shared preferences
        //
        final SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final String userInfo = myPreferences.getString("uuid", "defaultStringIfNothingFound");

        // The uuid doubles as the device token, so only whether it is set gets logged
        Log.i("Sharred Prefs", "The sharred preference userinfo is: "
                + (userInfo.equals("defaultStringIfNothingFound") ? "not set" : "set"));

        // Defaults to false, so a missing key sends the user to the login screen.
        mIsUserLoggedIn = myPreferences.getBoolean("is_user_logged_in",false);
        if (mIsUserLoggedIn){
            userLoggedIn();
        } else{
            redirectToLogIn();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    void userLoggedIn(){
        SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = myPreferences.edit();
        editor.putString("nextAct","Home");
        // commit writes synchronously, so nextAct is on disk before doLogin starts.
        editor.commit();
        new systemVars(getApplicationContext()).doLogin();
    }

    void redirectToLogIn(){
        Intent logInIntent = new Intent(this, LogIn.class);
        startActivity(logInIntent);
    }

    public void checkFirstRun() {
        // Current version code
        final int versionCode = 1;
        // Get saved version code

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // -1 is the marker for a version code that has never been saved.
        int savedVersionCode = prefs.getInt("version_code", -1);
        SharedPreferences.Editor editor = prefs.edit();
        // Fetched on every run but only stored in the fresh-install branch.
        String firebase_token = FirebaseInstanceId.getInstance().getToken();

        // Check for first run or upgrade
        if (versionCode == savedVersionCode) {

            // This is just a normal run

            return;

        } else if (savedVersionCode == -1) {
            // This is a new install (or the user cleared the shared preferences)
        SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        //
        //Generate and store uuid in local storage
        //
        final String userAppId = myPreferences.getString("uuid", "NOTYET");
        String uuid = userAppId;
        // Keeps an identifier that survived in preferences and only generates one when the NOTYET
        // fallback comes back.
        if(userAppId.equals("NOTYET")) {
            //generate
            String charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            // 100 symbols drawn from 36 letters and digits.
            final int appKeySize = 100;
            uuid= makeRandomString(charSet.toCharArray(), appKeySize);
        }
        // apply flushes these two flags at once. The edits that follow stay pending on the same
        // editor until the commit below.
        editor.putBoolean("is_user_logged_in",false).apply();
        editor.putBoolean("is_user_registered",false).apply();


        // Credentials, profile and session fields start empty, and the numeric ids start at 0.
        editor.putString("username", "");
        editor.putString("password", "");
        editor.putString("account_type", "");
        editor.putString("nextAct", "");
        editor.putString("lastname","");
        editor.putString("firstname","");
        editor.putString("logincookie", "");
        editor.putInt("school_id", 0);
        editor.putInt("user_id", 0);

        // Onboarding state for a new user: the tutorial is on and first_login is true.
        editor.putInt("FirstLoginPrompt",1);
        editor.putBoolean("tutorial",true);
        editor.putBoolean("first_parent_page",false);
        editor.putBoolean("first_classroom", false);
        editor.putBoolean("first_manage_classroom",false);
        editor.putBoolean("first_share_classroom", false);
        editor.putBoolean("first_edit_classroom", false);
        editor.putString("firebase_token",firebase_token);
        editor.putBoolean("first_login",true);
        editor.putBoolean("askGo",false);
        editor.putString("uuid",uuid);


        editor.commit();
        }

        // Update the shared preferences with the current version code
        prefs.edit().putInt("version_code", versionCode).apply();

    }
    /**
     * Each position is picked independently and uniformly from charSet. For example, charSet "AB"
     * with key_size 3 could give "BAB". A key_size of 0 gives an empty string, and an empty
     * charSet makes nextInt(0) throw IllegalArgumentException.
     */
    private String makeRandomString(char[] charSet, int key_size){
        SecureRandom random = new SecureRandom();
        char[] result = new char[key_size];
        for (int i = 0; i < result.length; i++) {
            // picks a random index out of character set > random character
            int randomCharIndex = random.nextInt(charSet.length);
            result[i] = charSet[randomCharIndex];
        }
        return new String(result);
    }

}
