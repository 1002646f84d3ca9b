package com.lorletro.ovrhead;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Registered at runtime by ApplicationRouter for CONNECTIVITY_ACTION.
 */
public class ConnectionReceiver extends BroadcastReceiver {
    AlertDialog.Builder builder;
    AlertDialog alert;
    public static final String IS_NETWORK_AVAILABLE = "isNetworkAvailable";
    public static final String NETWORK_AVAILABLE_ACTION = "com.ajit.singh.NetworkAvailable";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcast locally on every change, online or not, before the dialog is handled.
        Intent networkIntent = new Intent(NETWORK_AVAILABLE_ACTION);
        networkIntent.putExtra(IS_NETWORK_AVAILABLE, isConnectedToInternet(context));
        LocalBroadcastManager.getInstance(context).sendBroadcast(networkIntent);

        if (isConnectedToInternet(context)) {
            Log.v("INTERNET CHECK", "INTERNET");
            //hide alert message
            if (alert != null){
                if (alert.isShowing()){
                    // Only the most recently built dialog is tracked. Each offline event dismisses
                    // the one before it and replaces the reference.
                    alert.dismiss();
                }
            }
        } else {
            //show alert message
            if (alert != null) alert.dismiss();
            builder = new AlertDialog.Builder(context);
            builder.setMessage("You do not have access to the internet");
            // Set cancelable false for when the user clicks on the outside the Dialog Box then it will remain show
            builder.setCancelable(false);
            alert = builder.create();
            alert.show();
        }
    }

    // To find whether it is connected to a network or not

    private boolean isConnectedToInternet(final Context context) {
        // A null context or any exception counts as offline.
        if (context != null) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
                return activeInfo != null && activeInfo.isConnected();
            } catch (Exception e) {
                Log.e(ConnectionReceiver.class.getName(), e.getMessage());
            }
        }
        return false;
    }
}
