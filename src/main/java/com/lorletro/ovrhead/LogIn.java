/*
 * Runs the two-step e-mail login. sendCode asks the server (action "3") to mail a code, and
 * verifyCode sends the typed code (action "7") and gets back the account's hash. Both methods send
 * the device id from the "uuid" preference. Both report progress and server errors in statusLabel
 * from their response callbacks. sendCode writes "username" and "codeRequest" before its request,
 * so both are set whether the login is finished from the code box or from the verifyEmail link.
 * verifyCode writes "password" and "nextAct" only on success. Each input is checked locally first,
 * so a rejected e-mail or code is never sent.
 */
package com.lorletro.ovrhead;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import data.model.LoginTokenRequest;
import data.model.VerifyEmailAddress;
import data.remote.APIService;
import data.remote.ApiUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Login screen. A code is e-mailed to the address typed (a=3), and the code typed back (a=7) gives
 * the account's hash, which is stored as the password before systemVars.doLogin opens home. The
 * same code also works from the verifyEmail link, since codeRequest is "Login".
 */
public class LogIn extends AppCompatActivity {

    /**
     * Obtained in onCreate, and sendCode and verifyCode both use it, so neither method works
     * before onCreate has run.
     */
    private APIService mAPIService;
    /**
     * One feedback line that validation, progress and server messages all write to; each message
     * replaces the one before.
     */
    private TextView statusLabel;

    /**
     * Takes the window token from the given view, so any view attached to this window can be
     * passed.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in);
        // Tapping the background layout closes the keyboard, and returning true marks the touch as
        // handled.
        findViewById(R.id.logInView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                hideKeyboard(view);
                return true;
            }
        });

        // setStatusBarColor only takes effect once translucency is cleared and system-bar
        // background drawing is enabled, so these two calls come first.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.Main4));

        mAPIService = ApiUtils.getAPIService();
        statusLabel = findViewById(R.id.loginStatusLabel);
        final EditText emailBox = findViewById(R.id.emailLoginBox);
        final EditText codeBox = findViewById(R.id.loginCodeBox);

        // systemVars.doLogin sends teacher accounts back here
        if ("true".equals(getIntent().getStringExtra("loggingAsTeacher"))) {
            // Any other value, or no extra at all, leaves the label empty.
            statusLabel.setText("Teacher accounts can't sign in here. Please sign in with a parent account.");
        }

        findViewById(R.id.sendCodeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailBox.getText().toString();
                // A rejected address is reported without writing preferences or making a request.
                if (BasicInfo.isEmailValid(email)) {
                    sendCode(email);
                } else {
                    statusLabel.setText("Invalid email");
                }
            }
        });

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeBox.getText().toString();
                // This local format check is separate from the server's: a code that passes here
                // can still be refused by action "7".
                if (TokenVerifyReg.isTokenValid(code)) {
                    verifyCode(code);
                } else {
                    statusLabel.setText("Invalid Token");
                }
            }
        });

        findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores "parent" as the pending account type before BasicInfo opens. commit
                // writes synchronously, so the value is saved before the next screen starts.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putString("account_type", "parent");
                editor.commit();
                startActivity(new Intent(LogIn.this, BasicInfo.class));
            }
        });
    }

    /**
     * The preferences are written before the request, so they stay written even if sending fails.
     */
    public void sendCode(final String email) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // If no "uuid" is stored, the literal fallback string is sent as the device token.
        final String userAppId = prefs.getString("uuid", "defaultStringIfNothingFound");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("username", email);
        editor.putString("codeRequest", "Login");
        editor.commit();
        statusLabel.setText("Sending code to " + email);

        // The call is asynchronous, so "Sending code to …" stays on screen until a callback
        // replaces it.
        mAPIService.loginTokenRequestPost(email, userAppId, "3").enqueue(new Callback<LoginTokenRequest>() {
            @Override
            public void onResponse(Call<LoginTokenRequest> call, Response<LoginTokenRequest> response) {
                LoginTokenRequest answer = response.body();
                // A response with no body, such as an HTTP error, is only logged, and the label
                // keeps its last text.
                if (answer == null) {
                    Log.d("Error.Response", "HTTP " + response.code());
                } else if (answer.getStatus() != null && answer.getStatus() == 1) {
                    // Only status 1 counts as sent; a null status or any other number goes to the
                    // branch that shows the server's error text.
                    statusLabel.setText("Code sent to " + email);
                } else {
                    statusLabel.setText(answer.getError());
                }
            }

            @Override
            public void onFailure(Call<LoginTokenRequest> call, Throwable t) {
                // A network failure is only logged, and the label does not change.
                Log.d("Error.Response", t.toString());
            }
        });
    }

    /**
     * Reads preferences but writes nothing before the request; preferences change only when the
     * answer has status 1.
     */
    public void verifyCode(String code) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final String userAppId = prefs.getString("uuid", "defaultStringIfNothingFound");
        statusLabel.setText("Verifying code");

        mAPIService.verifyTokenLoginPost(code, userAppId, "7").enqueue(new Callback<VerifyEmailAddress>() {
            @Override
            public void onResponse(Call<VerifyEmailAddress> call, Response<VerifyEmailAddress> response) {
                VerifyEmailAddress answer = response.body();
                // As in sendCode, a response with no body only leaves "Verifying code" on screen
                // and logs the HTTP code.
                if (answer == null) {
                    Log.d("Error.Response", "HTTP " + response.code());
                } else if (answer.getStatus() != null && answer.getStatus() == 1) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    // The hash and "nextAct" are saved in one synchronous commit before doLogin is
                    // called, so both are already stored when it runs.
                    editor.putString("password", answer.getHash());
                    editor.putString("nextAct", "Home");
                    editor.commit();
                    // systemVars chooses the next screen: HomeParent for a parent account, or
                    // LogIn again with "loggingAsTeacher" for a teacher, which onCreate above
                    // handles.
                    new systemVars(getApplicationContext()).doLogin();
                } else {
                    // Shows the server's own text when there is one, such as "Invalid code" or "No
                    // account uses this e-mail", and falls back to "Invalid Code" only when the
                    // server sends none.
                    statusLabel.setText(answer.getError() != null ? answer.getError() : "Invalid Code");
                }
            }

            @Override
            public void onFailure(Call<VerifyEmailAddress> call, Throwable t) {
                Log.d("Error.Response", t.toString());
            }
        });
    }
}
