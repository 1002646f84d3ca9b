/*
 * Runs when Firebase issues a new instance token. It stores the token in shared preferences
 * together with a uuid, creating the uuid the same way as the first-run setup if none exists. It
 * then calls systemVars.updateFirebase.
 */
package com.lorletro.ovrhead;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.security.SecureRandom;

public class InstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        sendToServer(refreshedToken);
    }

    private void sendToServer(String token){
        SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final String userAppId = myPreferences.getString("uuid", "NOTYET");
        SharedPreferences.Editor editor = myPreferences.edit();
        String uuid = userAppId;
        // NOTYET marks a missing uuid; the new 100-character value is saved so later reads find
        // it.
        if(userAppId.equals("NOTYET")) {
            //generate
            String charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            final int appKeySize = 100;
            uuid = makeRandomString(charSet.toCharArray(), appKeySize);
            editor.putString("uuid",uuid);
        }
        editor.putString("firebase_token", token);
        // Synchronous commit, so the token and uuid are on disk before updateFirebase runs.
        editor.commit();
        systemVars sys = new systemVars(this);
        sys.updateFirebase();
    }

    /**
     * Uniform independent pick per position; an empty charSet makes nextInt(0) throw.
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
