/*
 * Checks start-up and the home tabs under Robolectric. With a network, the splash screen leads to
 * MainActivity showing SearchFragment; with none, it leads to NotConnected, whose buttons start
 * the splash again or open system settings. The main looper is idled after each tab click so the
 * fragment transaction has run before the container is read.
 */
package com.eldevo.smartseeker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    @Test
    public void splashOpensHomeWhenConnected() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // By the end of setup the splash has already finished after handing over to home.
        assertTrue(splash.isFinishing());
        MainActivity main = next(splash, MainActivity.class);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof SearchFragment);
    }

    @Test
    public void splashOpensNotConnectedWhenOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        NotConnected notConnected = next(splash, NotConnected.class);

        ((Button) notConnected.findViewById(R.id.dev_try)).performClick();
        // "Try again" starts the splash screen again.
        next(notConnected, SplashScreen.class);

        ((Button) notConnected.findViewById(R.id.dev_settings)).performClick();
        // Settings starts the system settings action and closes NotConnected.
        Intent settings = shadowOf(notConnected).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_SETTINGS, settings.getAction());
        assertTrue(notConnected.isFinishing());
    }

    @Test
    public void homeTabsSwapSearchAndSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_settings).performClick();
        // Fragment changes run on the main looper, so it is idled before the container is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsFragment);
        main.findViewById(R.id.tab_search).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SearchFragment);
    }
}
