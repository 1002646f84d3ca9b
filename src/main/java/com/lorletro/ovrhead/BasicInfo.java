/*
 * Collects a first name, last name and email, saves them to shared preferences and posts the email
 * with the stored uuid to the server. Checks run in order: first name, then last name, then email
 * format. Only the first failing check is shown on the status label. On a reply with status 1 the
 * screen moves on to token verification. Any other status shows the server's error text. Tapping
 * the background hides the keyboard, and pressing enter in the email box triggers the Next button.
 */
package com.lorletro.ovrhead;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicInfo extends AppCompatActivity {
    private  Button nextRegisterButton;
    private EditText firstNameBox;

    private EditText lastNameBox;

    private EditText emailBox;

    /**
     * Hides the soft keyboard using the touched view's window token; the flag value 0 means no
     * special hide behaviour.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);

        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_info);
        View svRegister = findViewById(R.id.basicinfoView);
        svRegister.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                hideKeyboard(view);
                // Returning true consumes the touch, so the container does not pass it on.
                return true;
            }
        });
        // Final locals so the anonymous listeners below can capture them.
        final EditText firstNameBox = findViewById(R.id.firstNameBox);
        final EditText lastNameBox = findViewById(R.id.lastNameBox);
        final EditText emailBox = findViewById(R.id.emailRegisterBox);
        final Button nextButton = findViewById(R.id.nextRegisterButton);
        final TextView registerStatusLabel = findViewById(R.id.registerStatusLabel);
        // Resize mode shrinks the layout above the keyboard instead of letting the keyboard cover
        // the fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        Window window = getWindow();

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.Main4));

        //
        //Code to run when button is clicked
        //

        emailBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {

                // If the event is a key-down event on the "enter" button
                if ((keyCode == android.view.KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    Log.i("keyboard", "Done");
                    // One enter press sends both ACTION_DOWN and ACTION_UP. Acting only on the
                    // non-UP event makes each press click Next once rather than twice.
                    if (event.getAction() != KeyEvent.ACTION_UP){
                        nextButton.callOnClick();
                    }
                    // false lets the key event continue to the view's default handling.
                    return false;
                }
                return false;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only length is checked, so a name made of spaces passes.
                if (firstNameBox.getText().length() == 0){
                    registerStatusLabel.setText("First name required");

                }

                else if (lastNameBox.getText().length() == 0){
                    registerStatusLabel.setText("Last name required");

                }

                else if (isEmailValid(emailBox.getText().toString())){
                    registerStatusLabel.setText("");
                    Log.i("Button Click", "Button Clicked " + emailBox.getText().toString());
                    final SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = myPreferences.edit();
                    editor.putString("firstname",firstNameBox.getText().toString());
                    editor.putString("lastname",lastNameBox.getText().toString());
                    editor.putString("username",emailBox.getText().toString());
                    // Committed synchronously before the request is queued; sendPost writes
                    // username again.
                    editor.commit();

                    sendPost(emailBox.getText().toString());
                }

                else{
                    registerStatusLabel.setText("Invalid email");
                    Log.i("Button Click", "Button Clicked INVALID EMAIL " + emailBox.getText().toString());
                }

            }
        });

    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        if (email != null && !TextUtils.isEmpty(email)
                && Patterns.EMAIL_ADDRESS.matcher(email).matches()
                )
            isValid = true;

        return isValid;
    }

    /**
     * Builds a form POST to BASE_URL + PUBLIC carrying a=3, the email, and the stored uuid as
     * token. The reply is handled on the main thread by the listeners below.
     */
    public void sendPost(final String email){

        SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // If no uuid has been stored, the fallback text is sent as the token instead.
        final String userAppId = myPreferences.getString("uuid", "defaultStringIfNothingFound");
        SharedPreferences.Editor editor = myPreferences.edit();
        final TextView registerStatusLabel = findViewById(R.id.registerStatusLabel);
        editor.putString("username",email);
        editor.commit();

        Log.i("API","Params " + email + "," );
        RequestQueue queue = systemVars.getRequestQueue(this);
        String url = systemVars.BASE_URL + systemVars.PUBLIC;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        // response
                        JSONObject jsonResponse;
                        // The outer try covers parsing and the inner one covers field reads. Both
                        // only print the stack trace, so a malformed reply leaves the screen
                        // unchanged with no message.
                        try {
                            jsonResponse = new JSONObject(response);
                            try {
                                // getInt throws JSONException when status is missing, which lands
                                // in the inner catch.
                                if (jsonResponse.getInt("status")==1){
                                   // render view to token_verify
                                    Intent verifyIntent = new Intent(BasicInfo.this,TokenVerifyReg.class);

                                    startActivity(verifyIntent);
                                }
                                else{
                                    //show the error message on the status label
                                    String errormsg = jsonResponse.getString("error");
                                    // The server's error text is shown as is; a missing error
                                    // field throws and is caught below.
                                    registerStatusLabel.setText(errormsg);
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
                        // error
                        Log.d("Error.Response", error.toString());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                // Volley calls this when building the request body and form-encodes these pairs.
                Map<String, String>  params = new HashMap<String, String>();
                params.put("a","3");
                params.put("email",email);
                params.put("token",userAppId);

                return params;
            }
        };
        queue.add(postRequest);

    }

    public void showResponse(String res){
        Log.d("API",res);
    }
}
