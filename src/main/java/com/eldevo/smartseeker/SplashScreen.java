/*
 * Launcher that starts MainActivity when SmartSeeker.isConnected returns true and NotConnected
 * otherwise, then finishes so Back never returns to it.
 */
package com.eldevo.smartseeker;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher: opens MainActivity when a network is connected, else NotConnected, and finishes.
 */
public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (new SmartSeeker(getApplicationContext()).isConnected(SplashScreen.this)) {
            startActivity(new Intent(SplashScreen.this, MainActivity.class));
        } else {
            startActivity(new Intent(SplashScreen.this, NotConnected.class));
        }
        finish();
    }
}
