/*
 * Wraps a context for device and session lookups: the Wi-Fi IP as dotted text, a one-button
 * message dialog, active-network checks, and the id, user type and nickname stored in
 * "login_details", each returning "" when absent.
 */
package com.eldevo.smartseeker;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;

public class SmartSeeker {
    WifiManager wifiManager;
    SharedPreferences sp;
    Context context;

    public SmartSeeker(Context applicationContext) {
        this.context = applicationContext;
    }

    String getIP() {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // formatIpAddress turns WifiInfo's integer address into dotted-quad text.
        return Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
    }

    /**
     * Uses the context passed in, not the stored one; the "Ok" button has no listener, so it only
     * dismisses the dialog.
     */
    void alertDialog(Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Message");
        builder.setMessage(msg);
        builder.setPositiveButton("Ok", null);
        builder.create().show();
    }

    String getUserId(){
        sp = context.getSharedPreferences("login_details", Context.MODE_PRIVATE);
        return sp.getString("id","");
    }

    String getUserType(){
        sp = context.getSharedPreferences("login_details", Context.MODE_PRIVATE);
        return sp.getString("user_type","");
    }

    String getName(){
        sp = context.getSharedPreferences("login_details", Context.MODE_PRIVATE);
        return sp.getString("nickname","");
    }

    boolean isConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // No active network gives null, which returns false here.
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }
}
