/*
 * Holds the backend endpoint paths and the session logic shared across the app. A single lazily
 * created Volley queue and a single Handler are static, while each instance wraps a Context used
 * for preferences, the queue and starting activities. doLogin posts the stored username and
 * password, keeps the session cookie from the Set-Cookie header, stores the returned profile,
 * uploads the Firebase token and schedules repeating loginCheck calls on the shared handler.
 * updateFirebase, loginCheck and doLogout send that cookie back as a "cookie" header, and doLogout
 * clears the stored session and cancels the scheduled checks.
 */
package com.lorletro.ovrhead;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a class for system functions and some variables that need to be accessed throughout the app
 */

public class systemVars {

    //ACTIVE BACKEND URL (the system property ovrhead.backend points the app at another backend)
    public static final String BASE_URL = System.getProperty("ovrhead.backend", "https://backend.example/");

    //BACKEND FOLDER
    public static final String APPMODE = "/apptest/";

    //standard backend frontend calls
    public static final String API = APPMODE + "a.php";

    //login api
    public static final String LOGINAPI = APPMODE + "loginapi.php";

    //login check api
    public static final String LOGINCHECK = APPMODE + "logincheck.php";

    //logout api
    public static final String LOGOUT = APPMODE + "logout.php";

    //public api access without cookie
    public static final String PUBLIC = APPMODE + "public.php";

    //shared handler for scheduled tasks
    public static final Handler handler = new Handler();

    //one request queue for the whole app, so its dispatcher threads are started only once
    private static RequestQueue requestQueue;

    /**
     * Used for every preferences read and write, the request queue and activity starts; doLogin
     * adds the new-task flag to its intents because this may be an application context.
     */
    Context mContext;
    private Dialog myDialog;

    /**
     * Creates the queue on the first call and returns the same one afterwards. The method is
     * synchronized so two threads cannot both see null and build two queues, and the application
     * context is used so the queue does not hold on to the calling activity.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }


    public systemVars(Context context){
        mContext = context;
    }


    /**
     * Posts the stored Firebase token, or "NOTOKEN" when none is stored, to the API endpoint with
     * "a" set to "18" and "android" set to "1". The response body is not used beyond logging the
     * token.
     */
    public void updateFirebase(){


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        final String token = prefs.getString("firebase_token", "NOTOKEN");

        RequestQueue requestQueue = getRequestQueue(mContext);
        // Request a string response from the provided URL.

        StringRequest stringRequest = new StringRequest(Request.Method.POST, BASE_URL+API,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d("LOGEDTOKEN", token);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());

            }
        }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext) ;
                String logincookie = prefs.getString("logincookie", "defaultStringIfNothingFound");


                // With no stored cookie, or an empty one after logout, Volley's default headers
                // are used and the request goes out without a session cookie; otherwise only the
                // cookie header is sent.
                if(logincookie == "defaultStringIfNothingFound" || logincookie.length() <= 0){
                    return super.getHeaders();
                }else {
                    params.put("cookie", logincookie);
                }

                return params;

            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("a", "18");
                params.put("token", token);
                params.put("android", "1");

                return params;
            }
        };

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    /**
     * Asks the backend to end the session, sending the stored cookie and an empty form body. Local
     * state is cleared only in the success listener, so after a network or server error the stored
     * login stays in place.
     */
    public void doLogout() {


        Log.i("LOGOUT","requested");

        RequestQueue requestQueue = getRequestQueue(mContext);


        StringRequest stringRequest = new StringRequest(Request.Method.POST, BASE_URL + LOGOUT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d("LOGOUT", "DONE");

                        //stop the login status checks of this session
                        handler.removeCallbacksAndMessages(null);

                        // Every session field is reset to an empty string or zero and both flags
                        // to false; a later doLogin would therefore send empty credentials until
                        // new ones are stored.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                        SharedPreferences.Editor editor;
                        editor = prefs.edit();

                        editor.putBoolean("is_user_logged_in", false).apply();

                        editor.putBoolean("is_user_registered", false).apply();
                        editor.putString("username","");
                        editor.putString("password","");
                        editor.putString("account_type","");
                        editor.putString("nextAct","");
                        editor.putString("lastname","");
                        editor.putString("firstname","");
                        editor.putString("logincookie","");
                        editor.putString("classHash","");
                        // FirstLoginPrompt goes back to 0 here, and doLogin sets it to 1 for
                        // non-teacher accounts.
                        editor.putInt("FirstLoginPrompt", 0);

                        editor.putInt("school_id", 0);
                        editor.putInt("user_id", 0);

                        editor.apply();


                        editor.commit();

                        // The LogIn screen opens only after the reset, once the server has
                        // confirmed the logout.
                        Intent intent = new Intent(mContext, LogIn.class);
                        mContext.startActivity(intent);


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d("Error.Response", error.toString());


            }
        }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                String logincookie = prefs.getString("logincookie", "defaultStringIfNothingFound");


                if (logincookie == "defaultStringIfNothingFound" || logincookie.length() <= 0) {
                    return super.getHeaders();
                } else {
                    params.put("cookie", logincookie);
                }

                return params;

            }


            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                return params;
            }

        };

        requestQueue.add(stringRequest);
    }

    /**
     * Logs in with the username and password currently in preferences, so callers must store them
     * first. A status of "1" counts as success; any other status, an unparseable body or a network
     * error is only logged, and stored data is left untouched.
     */
    public void doLogin(){

        RequestQueue requestQueue = getRequestQueue(mContext);
        // Request a string response from the provided URL.


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        final String email = prefs.getString("username", "defaultStringIfNothingFound");
        final String pass = prefs.getString("password", "defaultStringIfNothingFound");



        StringRequest stringRequest = new StringRequest(Request.Method.POST, BASE_URL+LOGINAPI,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        JSONObject jObject = null;
                        try {
                            jObject = new JSONObject(response);


                            try {
                                String Login_Status = jObject.getString("status");
                                Log.d("LOGIN STATUS: ", Login_Status);



                                if(Objects.equals(Login_Status, "1")){

                                    String AccountType = jObject.getString("AccountType");

                                    // A successful login with AccountType "1" stores nothing and
                                    // opens LogIn with the loggingAsTeacher extra; all other
                                    // account types go on to store the profile below.
                                    if(Objects.equals(AccountType, "1")){
                                        Intent intent = new Intent(mContext, LogIn.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("loggingAsTeacher", "true");

                                        mContext.startActivity(intent);
                                    }else{


                                        String FirstName = jObject.getString("FirstName");
                                        String LastName = jObject.getString("LastName");
                                        // getInt throws JSONException when SchoolID or userId is
                                        // missing or not numeric, which skips every write that
                                        // follows.
                                        Integer school_id = jObject.getInt("SchoolID");
                                        Integer user_id = jObject.getInt("userId");




                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                                        SharedPreferences.Editor editor;
                                        editor = prefs.edit();


                                        // nextAct is read here and cleared a few lines down, so a
                                        // caller that stored "Home" is sent to HomeParent once,
                                        // and later logins are not.
                                        String next = prefs.getString("nextAct", "nonext");


                                        editor.putBoolean("is_user_logged_in", true);

                                        editor.putString("account_type", AccountType);
                                        editor.putString("lastname", LastName);
                                        editor.putString("firstname", FirstName);
                                        editor.putInt("school_id", school_id);
                                        editor.putInt("user_id", user_id);




                                        editor.putInt("FirstLoginPrompt", 1);
                                        editor.putString("nextAct", "");

                                        editor.apply();


                                        editor.commit();


                                        // Runs after the commit, so the cookie saved in
                                        // parseNetworkResponse is already in preferences when the
                                        // Firebase request builds its headers.
                                        updateFirebase();

                                        Log.d("LOGIN WORKED", " ");


                                        /** This will call a login status check after two minutes and then every three minutes
                                         * to make sure the particular session is still valid on the backend.
                                         * Checks left from an earlier login are removed first. **/
                                        handler.removeCallbacksAndMessages(null);
                                        // The runnable reposts itself each time before calling
                                        // loginCheck, so the chain continues whatever the check
                                        // returns. It stops only when the handler's callbacks are
                                        // removed, as on the next login or in doLogout.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                handler.postDelayed(this, 180000);
                                                loginCheck();
                                            }
                                        }, 120000);

                                        // Only a stored "Home" leads anywhere; with any other
                                        // value the user stays on the current screen.
                                        if(Objects.equals(next, "Home")){
                                            Log.i("POSTLOGIN","GO TO HOME");

                                            Intent intent = new Intent(mContext, HomeParent.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                            mContext.startActivity(intent);

                                        }else{
                                            Log.i("POSTLOGIN","No place to go"+next);

                                        }
                                    }


                                }else{
                                    Log.d("LOGIN FAILED", "");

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
        ){
            @Override
            protected Map<String, String> getParams() {
                // The form body carries the stored email and password and a fixed "-04:00" tz
                // value.
                Map<String, String>  params = new HashMap<String, String>();
                params.put("email", email);
                params.put("tz", "-04:00");
                params.put("pass", pass);

                return params;
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Volley calls this while parsing the raw response, before onResponse is
                // delivered, so the cookie is stored first. Only the name=value part before the
                // first semicolon is kept; for example "sid=abc; Path=/" becomes "sid=abc".
                // Without a Set-Cookie header the earlier cookie stays.
                String cookie = response.headers.get("Set-Cookie");

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor;
                editor = prefs.edit();

                if (cookie != null) {
                    editor.putString("logincookie", cookie.split(";")[0]);
                    // commit writes synchronously, so the cookie is saved before the listener
                    // calls updateFirebase.
                    editor.commit();
                }

                return super.parseNetworkResponse(response);
            }
        };

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);

    }

    /**
     * Posts the stored cookie with an empty body to ask whether the session is still valid. A body
     * of exactly "0" is logged as a failed login and anything else as a good one; neither case
     * changes stored state or opens a screen.
     */
    public void loginCheck(){


        RequestQueue requestQueue = getRequestQueue(mContext);


        StringRequest stringRequest = new StringRequest(Request.Method.POST, BASE_URL + LOGINCHECK,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d("LOGIN STATUS", response);



                        if(Objects.equals(response, "0")){
                            Log.d("LOGIN FAILED", "ATEMPTING TO LOGIN");
                        }else{
                            Log.d("LOGIN CHECK GOOD", "WE MADE IT");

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
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                String logincookie = prefs.getString("logincookie", "defaultStringIfNothingFound");


                if (logincookie == "defaultStringIfNothingFound" || logincookie.length() <= 0) {
                    return super.getHeaders();
                } else {
                    params.put("cookie", logincookie);
                }

                return params;

            }


            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                return params;
            }

        };

        requestQueue.add(stringRequest);
    }

}
