/*
 * Handles incoming app-link URIs whose first path segment selects an action. A "classHash" link
 * stores its second segment in default shared preferences and opens ApplicationRouter. A
 * "verifyEmail" link sends its second segment as a code to the backend's public endpoint, for
 * login or for registration depending on the stored "codeRequest" preference. A successful
 * verification response carries a "hash" that is stored as the password, with nextAct set to
 * "Home", before systemVars.doLogin runs, and doLogin reads both values back from preferences.
 * Requests go through the app-wide Volley queue from systemVars, and their results arrive later in
 * the listeners.
 */
package com.lorletro.ovrhead;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity with no fields of its own; everything it passes on goes through default shared
 * preferences or intents.
 */
public class deepLinks extends AppCompatActivity {

    /**
     * Dispatches on the link path once, at creation. For a URI path of /classHash/abc the segments
     * are [classHash, abc], so abc is saved as classHash; a path with a single segment matches
     * neither branch and nothing is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_router);
        Intent appLinkIntent = getIntent();
        Uri appLinkData = appLinkIntent.getData();

        List<String> pathSegments = appLinkData.getPathSegments();

        Log.v("DEEPLINK", appLinkData.getPath());

        // Both branches require a second segment, so get(1) inside them stays in range; the first
        // segment can match at most one of the two checks.
        if(pathSegments.size() > 1 && pathSegments.get(0).equals("classHash")){
            Log.v("DEEPLINK INSIDE", pathSegments.get(1));
            String classToLink = pathSegments.get(1);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("classHash", classToLink);
            // commit writes synchronously, so the value is already in preferences when
            // ApplicationRouter is started.
            editor.commit();
            Context context = getApplicationContext();
            Intent intent = new Intent(context, ApplicationRouter.class);
            // The intent is started from the application context rather than from an activity,
            // which is why the new-task flag is set.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        if(pathSegments.size() > 1 && pathSegments.get(0).equals("verifyEmail")){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            // The stored "codeRequest" decides what happens to the code. "Login" and "Reg" send it
            // to the backend, a missing value (read as "noCode") just opens ApplicationRouter, and
            // any other value starts nothing.
            String codeRequest = prefs.getString("codeRequest", "noCode");

            if(codeRequest.equals("Login")){
                tokenLogin(pathSegments.get(1));
            }
            if(codeRequest.equals("Reg")){
                tokenReg(pathSegments.get(1));
            }
            if(codeRequest.equals("noCode")){
                Intent intent = new Intent(deepLinks.this, ApplicationRouter.class);
                this.startActivity(intent);
            }
        }
    }

    /**
     * Sends the emailed login code to the public endpoint with "a" set to "7", along with the
     * stored uuid as token and the stored username as email. An absent preference is sent as the
     * literal default string. The result is handled only in the listener, after the request
     * completes.
     */
    private void tokenLogin(final String loginToken){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        final String token = prefs.getString("uuid", "defaultStringIfNothingFound");
        final String email = prefs.getString("username", "defaultStringIfNothingFound");

        Log.i("API", "Params "+token+","+email);

        RequestQueue requestQueue = systemVars.getRequestQueue(this);
        // Request a string response from the provided URL.

        StringRequest stringRequest = new StringRequest(Request.Method.POST, systemVars.BASE_URL+systemVars.PUBLIC,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        JSONObject jObject = null;
                        try {
                            // An unparseable body ends in the outer catch and a body without
                            // "hash" ends in the inner one; both only print the stack trace, so
                            // nothing is stored and no login follows.
                            jObject = new JSONObject(response);


                            try {
                                String passwordFromLink = jObject.getString("hash");


                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(deepLinks.this.getApplicationContext());
                                SharedPreferences.Editor editor = prefs.edit();

                                editor.putString("password", passwordFromLink);
                                editor.putString("nextAct", "Home");
                                // The password and nextAct must be committed before doLogin,
                                // because doLogin reads the credentials and the post-login target
                                // from preferences at the moment it is called.
                                editor.commit();



                                String AccountType = prefs.getString("account_type", "defaultStringIfNothingFound");
                                // Teacher accounts only run doLogin. Every other account type is
                                // first marked logged in, and HomeParent is also opened from here.
                                if(AccountType.equals("teacher")){
                                    systemVars sv = new systemVars(deepLinks.this.getApplicationContext());
                                    sv.doLogin();

                                }else{
                                    systemVars sv = new systemVars(deepLinks.this.getApplicationContext());

                                    editor.putBoolean("is_user_logged_in", true).commit();

                                    sv.doLogin();

                                    Intent intent = new Intent(deepLinks.this, HomeParent.class);
                                    deepLinks.this.startActivity(intent);
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server errors are only logged; nothing is stored and no screen is
                // opened.
                Log.d("Error.Response", error.toString());
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these pairs into the POST body, using the values captured
                // when tokenLogin ran.
                Map<String, String> params = new HashMap<String, String>();

                params.put("a", "7");
                params.put("token", token);
                params.put("code", loginToken);
                params.put("email", email);


                return params;
            }
        };

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);

    }

    /**
     * Follows the same flow as tokenLogin but for a registration code. "a" is set to "4", and the
     * stored first name, last name and account type are added. The status bar is recoloured before
     * the request is sent.
     */
    private void tokenReg(final String regToken){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        final String token = prefs.getString("uuid", "defaultStringIfNothingFound");
        final String email = prefs.getString("username", "defaultStringIfNothingFound");
        final String firstname = prefs.getString("firstname", "defaultStringIfNothingFound");
        final String lastname = prefs.getString("lastname", "defaultStringIfNothingFound");
        final String storedAccountType = prefs.getString("account_type", "defaultStringIfNothingFound");
        // The backend gets a numeric account type: a stored "parent" becomes "2", and anything
        // else, including a missing value, becomes "1".
        final String accountType = (storedAccountType.equals("parent") ? "2" : "1");

        // setStatusBarColor only takes effect once translucency is cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, which is why the calls below run in this
        // order.
        Window window = getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        Log.i("API", "Params "+token+","+email+","+firstname+","+lastname+","+accountType);

        RequestQueue requestQueue = systemVars.getRequestQueue(this);
        // Request a string response from the provided URL.

        StringRequest stringRequest = new StringRequest(Request.Method.POST, systemVars.BASE_URL+systemVars.PUBLIC,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        JSONObject jObject = null;
                        try {
                            // Response handling matches tokenLogin: the returned "hash" becomes
                            // the password, nextAct is set to "Home", and doLogin is started; JSON
                            // errors only print a stack trace.
                            jObject = new JSONObject(response);


                            try {
                                String passwordFromLink = jObject.getString("hash");


                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(deepLinks.this.getApplicationContext());
                                SharedPreferences.Editor editor = prefs.edit();

                                editor.putString("password", passwordFromLink);
                                editor.putString("nextAct", "Home");
                                editor.commit();



                                String AccountType = prefs.getString("account_type", "defaultStringIfNothingFound");
                                if(AccountType.equals("teacher")){
                                    systemVars sv = new systemVars(deepLinks.this.getApplicationContext());
                                    sv.doLogin();

                                }else{
                                    systemVars sv = new systemVars(deepLinks.this.getApplicationContext());

                                    // The logged-in flag is committed before doLogin's own request
                                    // returns, so it stays set whatever that login's outcome.
                                    editor.putBoolean("is_user_logged_in", true).commit();

                                    sv.doLogin();

                                    Intent intent = new Intent(deepLinks.this, HomeParent.class);
                                    deepLinks.this.startActivity(intent);
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Registration fields are sent as the form body; absent names are sent as the
                // literal default string read above.
                Map<String, String> params = new HashMap<String, String>();

                params.put("a", "4");
                params.put("token", token);
                params.put("code", regToken);
                params.put("email", email);
                params.put("AccountType", accountType);
                params.put("FirstName", firstname);
                params.put("LastName", lastname);



                return params;
            }
        };

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);

    }

}
