/*
 * Confirms a registration code: the user types a six-character code, which is checked for length
 * only and then posted to the public endpoint with action 4, together with profile values from
 * default shared preferences (uuid, username, first and last name, account type). A reply with
 * status "1" stores the returned hash as "password", sets "nextAct" to "Home" and hands over to
 * systemVars.doLogin; any other status shows "Invalid Code". A second button posts action 3 so the
 * code is sent again, and shows the server's answer in the same status label. A connectivity
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.lorletro.ovrhead;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import data.remote.APIService;
import data.remote.ApiUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenVerifyReg extends AppCompatActivity {

    private APIService mAPIService;
    private String mResponseTv;
    private TextView statusLabel;
    private Button nextButton;
    private Button resendButton;
    private EditText token;
    /**
     * Kept in a field so onDestroy unregisters the same instance that onCreate registered.
     */
    private ConnectionReceiver receiver;
    /**
     * Closes the soft keyboard through the input method service; only the view's window token is
     * used, so any view in this window will do.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.token_verify);
        View currentView = findViewById(R.id.tokenView);
        statusLabel = findViewById(R.id.StatusLabelToken);
        // Touching the background closes the keyboard; returning true marks the touch as handled
        // by this listener.
        currentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return true;
            }
        });
        // Register your receiver
        receiver = new ConnectionReceiver();
        // Listens for connectivity broadcasts until onDestroy; this registerReceiver call needs
        // the matching unregisterReceiver call there.
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        mAPIService = ApiUtils.getAPIService();
        // Env variables
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        // Marks the pending code as a registration code for whatever reads "codeRequest" later;
        // commit writes synchronously, so the value is stored before setup goes on.
        editor.putString("codeRequest", "Reg");
        editor.commit();
        nextButton = findViewById(R.id.verifyTokenBtn);
        resendButton = findViewById(R.id.resendTokenButton);
        token = findViewById(R.id.tokenBox);
        token.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false afterwards lets the EditText still receive the key.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    Log.i("keyboard", "Done");
                    // One press of enter delivers a down event and then an up event; acting only
                    // on the non-up one keeps a single press from submitting twice.
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        nextButton.callOnClick();
                    }
                }
                return false;
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resendPost();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only a six-character entry reaches the server; anything else just sets the
                // status label and sends nothing.
                if ( isTokenValid(token.getText().toString()) ) {
                    Log.i("Button Click", "Button Clicked " + token.getText().toString());
                    sendPost(token.getText().toString());
                }else{
                    Log.i("Button Click", "Button Clicked INVALID TOKEN " + token.getText().toString());
                    statusLabel.setText("Invalid Token");
                }
            }
        });

    }
    /**
     * Accepts any six characters, letters or digits alike: "ab12cd" passes, while null, "" and
     * "12345" fail. The null test has to come first, because length() would throw on null.
     */
    public static boolean isTokenValid(String code) {
        boolean isValid = false;
        // Token is a simple entry of 6 characters
        if (code != null && !TextUtils.isEmpty(code) && code.length() == 6) {
            isValid = true;
        }
        return isValid;
    }
    /**
     * Each profile value falls back to the placeholder string when its key is missing, and that
     * placeholder is then sent as it is. The request is only queued, so the method returns at
     * once; Volley later calls one of the two listeners on the main thread.
     */
    public void sendPost(String token) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        final String deviceID = sharedPref.getString("uuid", "defaultStringIfNothingFound");
        final String email = sharedPref.getString("username", "defaultStringIfNothingFound");
        final String firstname = sharedPref.getString("firstname", "defaultStringIfNothingFound");
        final String lastname = sharedPref.getString("lastname", "defaultStringIfNothingFound");
        final String accountType = sharedPref.getString("account_type", "defaultStringIfNothingFound");
        String accountTypeInt = "1";
        // This copy of the mapping feeds only the log line below; getParams applies the same rule
        // again when Volley builds the body.
        if (accountType.equals("parent")) {
            accountTypeInt = "2";
        }
        statusLabel.setText("Verifying code");
        // setStatusBarColor only takes effect when the window draws the system bar background and
        // the status bar is not translucent, which is why both flags change first.
        Window window = this.getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // finally change the color
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        Log.i("API", "Params " + token + ',' + deviceID + "," + email + "," + firstname + ',' + lastname + "," + accountTypeInt );

        // Pressing the button twice sends two independent requests.
        RequestQueue queue = systemVars.getRequestQueue(TokenVerifyReg.this);
        // Both requests on this screen go to the same public endpoint and are told apart only by
        // the "a" parameter.
        String url =systemVars.BASE_URL + systemVars.PUBLIC;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jObject;
                        try {
                            jObject = new JSONObject(response);
                            try {
                                // The status must be the text "1"; getString also turns a numeric
                                // 1 into "1", so either form passes.
                                if( Objects.equals(jObject.getString("status"), "1") ){
                                    // A reply without "hash" throws here and lands in the inner
                                    // catch, so nothing is stored and the label keeps saying
                                    // "Verifying code".
                                    String password = jObject.getString("hash");
                                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TokenVerifyReg.this.getApplicationContext());
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putString("password", password );
                                    editor.putString("nextAct", "Home");
                                    // Committed before doLogin runs, so the new password and next
                                    // screen are already stored when the login step starts.
                                    editor.commit();
                                    // Both branches end in doLogin; only accounts whose type is
                                    // not "teacher" also get "is_user_logged_in" set to true
                                    // first.
                                    if( sharedPref.getString("account_type", "defaultStringIfNothingFound").equals("teacher")) {
                                        systemVars uservars = new systemVars(TokenVerifyReg.this.getApplicationContext());
                                        uservars.doLogin();
                                    }else {
                                        systemVars uservars = new systemVars(TokenVerifyReg.this.getApplicationContext());
                                        // The chained commit stores the flag synchronously before
                                        // doLogin is called.
                                        editor.putBoolean("is_user_logged_in", true).commit();
                                        uservars.doLogin();
                                    }
                                }else{
                                    statusLabel.setText("Invalid Code");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (JSONException e) {
                            // A reply that is not JSON at all is only printed, and the label keeps
                            // saying "Verifying code".
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors are only logged, leaving the label at "Verifying
                        // code"; nothing retries.
                        Log.d("Error.Response", error.toString());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                // Volley calls this when it builds the form body, after sendPost has returned, so
                // it reads the final copies captured above. For a parent the body holds a=4, the
                // stored uuid under "token", the typed code under "code", the email, AccountType=2
                // and both names.
                Map<String, String>  params = new HashMap<String, String>();
                params.put("a", "4");
                params.put("token", deviceID);
                params.put("code", token);
                params.put("email", email);
                // Parents are sent as 2, every other account type as 1
                String accountTypeInt = "1";
                if (accountType.equals("parent")) {
                    accountTypeInt = "2";
                }
                params.put("AccountType", accountTypeInt);
                params.put("FirstName", firstname);
                params.put("LastName", lastname);
                return params;
            }
        };
        // Adding the request to the shared queue is what sends it; this method returns without
        // waiting for the reply.
        queue.add(stringRequest);

    }
    // Resend token
    public void resendPost() {
        // Unlike sendPost there is no local check here: the stored uuid and username go out with
        // action 3, with the placeholder string for either missing key.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        final String deviceID = sharedPref.getString("uuid", "defaultStringIfNothingFound");
        final String email = sharedPref.getString("username", "defaultStringIfNothingFound");
        // Shown before the reply arrives; it stays if the request fails or the reply cannot be
        // read.
        statusLabel.setText("Resending code to " + email);

        RequestQueue queue = systemVars.getRequestQueue(TokenVerifyReg.this);
        String url =systemVars.BASE_URL + systemVars.PUBLIC;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jObject;
                        try {
                            jObject = new JSONObject(response);
                            try {
                                // The status is read as a number here; getInt also accepts the
                                // text "1", and a non-numeric status throws into the inner catch.
                                if( jObject.getInt("status") == 1 ){
                                    statusLabel.setText("New code sent");
                                }else{
                                    // The server's "error" text is shown as it is; if that key is
                                    // absent the lookup throws and the label keeps "Resending code
                                    // to ...".
                                    String errorMessage = jObject.getString("error");
                                    statusLabel.setText(errorMessage);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Error.Response", error.toString());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("a", "3");
                params.put("token", deviceID);
                params.put("email", email);
                return params;
            }
        };
        queue.add(stringRequest);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(receiver);
    }

    public void showResponse(String response) {
        Log.d("API", response);
    }
}
