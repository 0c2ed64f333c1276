/*
 * Shows a no-connection screen with two buttons: one opens the device's system settings and closes
 * this screen, the other starts SplashScreen again while this screen stays on the back stack.
 */
package com.eldevo.smartseeker;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class NotConnected extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notconnected );

        Button dev_settings = (Button) findViewById(R.id.dev_settings);
        dev_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivity(in);
                // Because of finish(), leaving the settings screen does not return here.
                finish();
            }
        });

        Button dev_try = (Button) findViewById(R.id.dev_try);
        dev_try.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no finish() here, so this screen stays underneath SplashScreen.
                startActivity(new Intent(NotConnected.this,SplashScreen.class));
            }
        });


    }
}
