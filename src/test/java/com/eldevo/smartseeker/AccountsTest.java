/*
 * Robolectric tests that drive the account screens end to end against the backend field: logging
 * in, registering a mobile through the OTP screen, customer and vendor sign-up, field checks on
 * both forms, and the draft kept while the terms page is open. Helpers chain the real screens:
 * openLogin starts from SplashScreen, register goes through the Register tab and the OTP screen to
 * a sign-up form, and fill and signUp complete that form. Requests finish off the main thread, so
 * tests wait with waitFor or waitForStart before taking the next started activity. Results are
 * checked in the "login_details" prefs and in the backend's accounts and OTPs.
 */
package com.eldevo.smartseeker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.eldevo.smartseeker.stubs.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * next, click, clickOk, shown, waitFor, account, text and backend are inherited from AppTest.
 */
public class AccountsTest extends AppTest {

    /** The form's ids: first, last, nick name, password, confirmation, referral, e-mail, terms box, sign-up button, terms link, mobile. */
    private static final int[] CUSTOMER = {R.id.customer_firstname, R.id.customer_lastname, R.id.customer_nickname,
            R.id.customer_pwd, R.id.customer_cpwd, R.id.customer_referral, R.id.customer_email, R.id.checkBox_cust,
            R.id.cust_signup_button, R.id.customer_terms, R.id.customer_mobile};
    /**
     * Same order as CUSTOMER, so helpers index both alike: 0 to 6 are the text fields, 7 the terms
     * box, 8 sign-up, 9 the terms link and 10 the mobile.
     */
    private static final int[] VENDOR = {R.id.vendor_firstname, R.id.vendor_lastname, R.id.vendor_nickname,
            R.id.vendor_pwd, R.id.vendor_cpwd, R.id.vendor_referral, R.id.vendor_email, R.id.checkBox_vendor,
            R.id.vendor_signup_button, R.id.vendor_terms, R.id.vendor_mobile};

    /**
     * Opens the same private prefs file the app writes, e.g. "login_details" or "savedetails".
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Runs every task already queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** From the app's start: Settings, its Login button, LoginActivity. */
    private LoginActivity openLogin() {
        // SplashScreen finishes at once after starting MainActivity, which next picks up; this
        // needs SmartSeeker.isConnected to report a connection, else NotConnected starts instead.
        MainActivity main = next(Robolectric.buildActivity(SplashScreen.class).setup().get(), MainActivity.class);
        click(main, R.id.tab_settings);
        click(main, R.id.b_login);
        return next(main, LoginActivity.class);
    }

    /**
     * Polls until the activity has queued a start, which happens only after its background request
     * returns.
     */
    private void waitForStart(Activity from) throws InterruptedException {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
    }

    /** Register tab through to the confirmed OTP and the sign-up form it opens. */
    private <T extends Activity> T register(int choice, String mobile, Class<T> form) throws InterruptedException {
        LoginActivity login = openLogin();
        click(login, R.id.tab_Register);
        click(login, choice);
        type(login, R.id.register_mobile, mobile);
        click(login, R.id.register_button);
        waitForStart(login);
        OTPScreenLogin otp = next(login, OTPScreenLogin.class);
        // backend.otps maps each mobile to the last code it issued, so the right OTP is typed.
        type(otp, R.id.otp_enter, backend.otps.get(mobile));
        click(otp, R.id.otp_submit);
        clickOk(shown("Otp Verified Successful"));
        return next(otp, form);
    }

    /**
     * The password goes into both password and confirmation, and the last name is always Kumar, so
     * first name Mohan gives fullname Mohan Kumar.
     */
    private static void fill(Activity a, int[] ids, String first, String nick, String pwd, String referral, String email) {
        type(a, ids[0], first);
        type(a, ids[1], "Kumar");
        type(a, ids[2], nick);
        type(a, ids[3], pwd);
        type(a, ids[4], pwd);
        type(a, ids[5], referral);
        type(a, ids[6], email);
    }

    /** Submits the form and follows both dialogs and the login to MainActivity. */
    private void signUp(Activity form, int[] ids) throws InterruptedException {
        // The terms box is ticked first; without it the form only toasts "Please accept terms".
        click(form, ids[7]);
        click(form, ids[8]);
        // Two dialogs in order, registered and then logged in, each closed with OK before
        // MainActivity starts.
        clickOk(shown("Registered successfully"));
        clickOk(shown("Registered and logged in successfully"));
        next(form, MainActivity.class);
        assertTrue(form.isFinishing());
    }

    @Test
    public void logInWithMobileOrEmail() throws InterruptedException {
        // The asserts below rely on this account having password secret1 and fullname Ravi Kumar.
        Backend.Account vendor = account("Vendor", "9000000001", null);
        LoginActivity login = openLogin();
        click(login, R.id.login_button);
        assertEquals("Please Enter all fields", ShadowToast.getTextOfLatestToast());

        type(login, R.id.login_email, vendor.email);
        type(login, R.id.login_pwd, "wrong1");
        click(login, R.id.login_button);
        // A wrong password shows a dialog and starts no activity.
        clickOk(shown("Invalid login details"));

        // The e-mail field stays filled, so only the password changes.
        type(login, R.id.login_pwd, "secret1");
        click(login, R.id.login_button);
        waitForStart(login);
        next(login, MainActivity.class);
        SharedPreferences sp = prefs("login_details");
        assertTrue(sp.getBoolean("login_status", false));
        assertEquals("Vendor", sp.getString("user_type", ""));
        assertEquals(vendor.id, sp.getString("id", ""));
        assertEquals("Ravi Kumar", sp.getString("fullname", ""));
        assertEquals("9000000001", sp.getString("mobile", ""));
    }

    @Test
    public void registerMobileConfirmsOtp() throws InterruptedException {
        LoginActivity login = openLogin();
        click(login, R.id.tab_Register);
        click(login, R.id.register_button);
        assertEquals("Please select Vendor or Customer", ShadowToast.getTextOfLatestToast());
        click(login, R.id.select_customer);
        // Five digits fail the length check: an error on the field and no request.
        type(login, R.id.register_mobile, "98765");
        click(login, R.id.register_button);
        assertNotNull(((EditText) login.findViewById(R.id.register_mobile)).getError());
        type(login, R.id.register_mobile, "9876543210");
        click(login, R.id.register_button);
        waitForStart(login);
        // The mobile is saved before OTPScreenLogin starts, so it is already there once the start
        // is queued.
        assertEquals("9876543210", prefs("login_details").getString("mobile", ""));
        OTPScreenLogin otp = next(login, OTPScreenLogin.class);
        // 2 is the value RegisterFragment uses for Customer.
        assertEquals(2, otp.getIntent().getIntExtra("select_img", 0));
        String first = backend.otps.get("9876543210");
        assertEquals(first, otp.getIntent().getStringExtra("otp"));

        // A too short code is refused on the screen itself with a toast, before any request.
        type(otp, R.id.otp_enter, "123");
        click(otp, R.id.otp_submit);
        assertEquals("Please enter the OTP", ShadowToast.getTextOfLatestToast());

        // Resend shows once the 60 s countdown ends, again after a failed resend, and sends a new code.
        assertEquals(View.INVISIBLE, otp.findViewById(R.id.otp_resend).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, otp.findViewById(R.id.otp_resend).getVisibility());
        // Requests to otp.php fail while it is in unreachable, so the first resend fails and the
        // button shows again.
        backend.unreachable.add("otp.php");
        click(otp, R.id.otp_resend);
        waitFor(() -> otp.findViewById(R.id.otp_resend).getVisibility() == View.VISIBLE);
        backend.unreachable.clear();
        click(otp, R.id.otp_resend);
        waitFor(() -> "OTP sent to 9876543210".equals(ShadowToast.getTextOfLatestToast()));
        // After a resend the first code is no longer accepted.
        type(otp, R.id.otp_enter, first);
        click(otp, R.id.otp_submit);
        clickOk(shown("Invalid OTP"));

        type(otp, R.id.otp_enter, backend.otps.get("9876543210"));
        click(otp, R.id.otp_submit);
        clickOk(shown("Otp Verified Successful"));
        CustomerSignUp form = next(otp, CustomerSignUp.class);
        assertEquals("9876543210", ((TextView) form.findViewById(R.id.customer_mobile)).getText().toString());
        // A confirmed OTP is removed from the backend.
        assertTrue(backend.otps.isEmpty());
    }

    @Test
    public void customerSignUpLogsIn() throws InterruptedException {
        CustomerSignUp form = register(R.id.select_customer, "9876543210", CustomerSignUp.class);
        fill(form, CUSTOMER, "Asha", "asha", "secret9", "SV9000000001", "asha@mail.com");
        signUp(form, CUSTOMER);

        // The only account created in this test; customers are stored with type User.
        Backend.Account a = backend.accounts.get(0);
        assertEquals("User", a.type);
        assertEquals("9876543210", a.mobile);
        assertEquals("secret9", a.pwd);
        assertEquals("SV9000000001", a.referralid);
        SharedPreferences sp = prefs("login_details");
        assertTrue(sp.getBoolean("login_status", false));
        assertEquals("User", sp.getString("user_type", ""));
        assertEquals(a.id, sp.getString("id", ""));
        assertEquals("asha", sp.getString("nickname", ""));
        assertEquals("9876543210", sp.getString("mobile", ""));
    }

    @Test
    public void vendorSignUpLogsIn() throws InterruptedException {
        VendorSignUp form = register(R.id.select_vendor, "9123456789", VendorSignUp.class);
        fill(form, VENDOR, "Mohan", "mohan", "secret8", "", "mohan@mail.com");
        signUp(form, VENDOR);

        Backend.Account a = backend.accounts.get(0);
        assertEquals("Vendor", a.type);
        // A new vendor starts Inactive with payment status 0.
        assertEquals("Inactive", a.vendorStatus);
        assertEquals("0", a.paymentStatus);
        SharedPreferences sp = prefs("login_details");
        assertTrue(sp.getBoolean("login_status", false));
        assertEquals("Vendor", sp.getString("user_type", ""));
        assertEquals(a.id, sp.getString("id", ""));
        assertEquals("Mohan Kumar", sp.getString("fullname", ""));
        assertEquals("mohan@mail.com", sp.getString("email", ""));
        assertEquals("9123456789", sp.getString("mobile", ""));
    }

    /**
     * Opens a sign-up form directly with i_mobile as its confirmed mobile, skipping registration.
     */
    private static <T extends Activity> ActivityController<T> form(Class<T> type, String mobile) {
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("i_mobile", mobile)).setup();
    }

    @Test
    public void signUpFormsCheckEachField() throws InterruptedException {
        account("User", "9000000001", null);
        Object[][] forms = {{CustomerSignUp.class, CUSTOMER, "csignup.php"}, {VendorSignUp.class, VENDOR, "signup.php"}};
        for (Object[] f : forms) {
            int[] ids = (int[]) f[1];
            @SuppressWarnings("unchecked")
            Activity a = form((Class<Activity>) f[0], "9000000002").get();
            click(a, ids[8]);
            assertEquals("Please Enter all fields", ShadowToast.getTextOfLatestToast());

            // The asserts below expect each of these values to be refused, giving an error on
            // every text field except the referral.
            fill(a, ids, "Al", "nicknameX", "12345", "", "bad@mail");
            type(a, ids[1], "Bo");
            type(a, ids[4], "12346");
            ShadowToast.reset();
            click(a, ids[8]);
            for (int i : new int[]{0, 1, 2, 3, 4, 6}) {
                assertNotNull(((EditText) a.findViewById(ids[i])).getError());
            }
            // The terms toast still appears alongside the field errors.
            assertEquals("Please accept terms", ShadowToast.getTextOfLatestToast());

            fill(a, ids, "Asha", "asha", "secret9", "", "asha@mail.com");
            ShadowToast.reset();
            click(a, ids[8]);
            assertEquals("Please accept terms", ShadowToast.getTextOfLatestToast());

            // The stand-in refuses a mobile or e-mail already registered with its msg.
            type(a, ids[6], "ravi9000000001@mail.com");
            click(a, ids[7]);
            click(a, ids[8]);
            clickOk(shown("Email already registered"));

            type(a, ids[6], "asha@mail.com");
            // With this form's sign-up script unreachable the form shows a connection dialog
            // instead.
            backend.unreachable.add((String) f[2]);
            click(a, ids[8]);
            clickOk(shown("Please check your Internet connection"));
            backend.unreachable.clear();
        }
        // Neither form created an account; only the one from account(...) exists.
        assertEquals(1, backend.accounts.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void termsLinkSavesDraftRefilledOnReturn() throws InterruptedException {
        Object[][] forms = {{CustomerSignUp.class, CUSTOMER, CustomerTerms.class, "customerterms.html"},
                {VendorSignUp.class, VENDOR, VendorTerms.class, "vendorterms.html"}};
        for (Object[] f : forms) {
            int[] ids = (int[]) f[1];
            Activity a = form((Class<Activity>) f[0], "9876543210").get();
            fill(a, ids, "Asha", "asha", "secret9", "SV9000000001", "asha@mail.com");
            // The terms link opens the form's own terms activity.
            click(a, ids[9]);
            Activity terms = next(a, (Class<Activity>) f[2]);
            WebView page = (WebView) ((ViewGroup) terms.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("https://service.example/" + f[3], shadowOf(page).getLastLoadedUrl());
            terms.onBackPressed();
            assertTrue(terms.isFinishing());

            // A new form (the system may drop the old one while the terms are open) is refilled from the draft.
            a = form((Class<Activity>) f[0], "").get();
            assertEquals("Asha", ((EditText) a.findViewById(ids[0])).getText().toString());
            assertEquals("asha@mail.com", ((EditText) a.findViewById(ids[6])).getText().toString());
            assertEquals("SV9000000001", ((EditText) a.findViewById(ids[5])).getText().toString());
            assertEquals("9876543210", ((TextView) a.findViewById(ids[10])).getText().toString());
            // The password is not kept in the draft, while the mobile is.
            assertEquals("", ((EditText) a.findViewById(ids[3])).getText().toString());
            // A mobile passed in, confirmed by its OTP, is kept over the draft's.
            assertEquals("9000000009", text(form((Class<Activity>) f[0], "9000000009").get(), ids[10]));

            // A valid submit clears the draft.
            type(a, ids[3], "secret9");
            type(a, ids[4], "secret9");
            click(a, ids[7]);
            click(a, ids[8]);
            // A valid submit clears the draft flag "returned" in "savedetails" before the success
            // dialog is closed.
            assertFalse(prefs("savedetails").getBoolean("returned", false));
            clickOk(shown("Registered successfully"));
            // Reset so the second form starts without the first one's account.
            backend.reset();
        }
    }
}
