package com.lorletro.ovrhead;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (README): opens the app at its launcher activity against the backend stand-in and
 * prints the screen it reached with the texts on it. Left out of the test run.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        Robolectric.buildActivity(ApplicationRouter.class).setup();
        Intent next = waitForStarted(LogIn.class);
        Activity screen = open(LogIn.class, next);
        System.out.println("Backend stand-in: " + BACKEND);
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof EditText) {
            System.out.println("  [" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
