package com.eldevo.smartseeker;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.eldevo.smartseeker.stubs.Backend;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the stand-in backend running with empty state, and waits for the
 * AsyncTasks, whose onPostExecute runs only when the main looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
        backend.reset();
    }

    /** An account stored in the stand-in, as a sign-up would store it (password "secret1"). */
    protected Backend.Account account(String type, String mobile, String referredBy) {
        Backend.Account a = new Backend.Account();
        a.id = backend.newId();
        a.type = type;
        a.firstname = "Ravi";
        a.lastname = "Kumar";
        a.nickname = "ravi" + a.id;
        a.email = "ravi" + mobile + "@mail.com";
        a.mobile = mobile;
        a.pwd = "secret1";
        a.referralid = referredBy;
        backend.accounts.add(a);
        return a;
    }

    /** Stores the account in "login_details" as the app's login does. */
    protected void loginAs(Backend.Account a) {
        RuntimeEnvironment.getApplication().getSharedPreferences("login_details", Context.MODE_PRIVATE).edit()
                .putString("user_type", a.type).putString("nickname", a.nickname).putString("id", a.id)
                .putString("fullname", a.firstname + " " + a.lastname).putString("email", a.email)
                .putString("mobile", a.mobile).putBoolean("login_status", true).commit();
    }

    /** A post stored in the stand-in for the vendor, with four image URLs. */
    protected Backend.Post post(Backend.Account vendor, String type, String name, String price, String location,
                                String city, String state, String tname, String tfor) {
        Backend.Post p = new Backend.Post();
        p.postid = backend.newId();
        p.vendorId = vendor.id;
        p.tob = type;
        p.bsname = name;
        p.qty = "4";
        p.sprice = price;
        p.location = location;
        p.city = city;
        p.state = state;
        p.tname = tname;
        p.tfor = tfor;
        for (int i = 0; i < 4; i++) {
            p.images[i] = Backend.IMAGE_HOST + "p" + p.postid + "_" + i + ".png";
        }
        backend.posts.add(p);
        return p;
    }

    /** Idles the main looper until the condition holds, for at most 15 s. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Waits for a showing dialog with the message (another may lie over it) and returns it. */
    protected AlertDialog shown(String text) throws InterruptedException {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d instanceof AlertDialog && message((AlertDialog) d).equals(text)) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Opens the screen and closes it while the stand-in holds its request: no progress dialog may stay up. */
    protected <T extends Activity> T closeWhileLoading(Class<T> type) {
        synchronized (backend) {
            ActivityController<T> screen = Robolectric.buildActivity(type).setup();
            Dialog wait = ShadowDialog.getLatestDialog();
            screen.pause().stop().destroy();
            assertFalse(wait.isShowing());
            return screen.get();
        }
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + ", got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
