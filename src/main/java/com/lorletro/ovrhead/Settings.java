/*
 * Reads the name and e-mail from the default shared preferences once, when the screen is created,
 * and shows them; it makes no network call.
 */
package com.lorletro.ovrhead;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the signed-in account's name and e-mail, as stored in the preferences at login.
 */
public class Settings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        TextView name = findViewById(R.id.settingsName);
        // Missing names read as "", so when neither is stored the label shows a single space.
        name.setText(prefs.getString("firstname", "") + " " + prefs.getString("lastname", ""));
        TextView email = findViewById(R.id.settingsEmail);
        // "username" is the e-mail that LogIn.sendCode stores.
        email.setText(prefs.getString("username", ""));
    }
}
