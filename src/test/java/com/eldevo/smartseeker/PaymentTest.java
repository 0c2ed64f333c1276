/*
 * Drives the settings tab, the vendor's plan payment, referral counts, the customer's cheque
 * request, the customer profile, and the web pages against the backend. Each test logs an account
 * in through the shared "login_details" preferences and opens MainActivity's settings tab. It then
 * follows each started intent with next() and waits for background results with waitFor(). Payment
 * depends on location: payments() grants the permission and fixes a GPS position before the screen
 * opens. The PostingWebView shadow captures what the payment page posts, so fetch() can replay it
 * against the backend.
 */
package com.eldevo.smartseeker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.eldevo.smartseeker.stubs.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** Settings, plans and payment, referrals and the cheque, the customer profile and the pages. */
@Config(shadows = PaymentTest.PostingWebView.class)
public class PaymentTest extends AppTest {

    /** Robolectric's WebView leaves postUrl out; this one keeps what was posted. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Both fields stay null until the app calls postUrl. The payment test reads them
         * afterwards, through Shadow.extract on the WebView.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = data;
        }
    }

    /**
     * Logged out, the settings tab offers only a login button. Logged in as a vendor, each vendor
     * button opens its own screen. Logging out empties the preferences, returns to MainActivity,
     * and brings the login button back.
     */
    @Test
    public void settingsPerLoginState() throws Exception {
        MainActivity main = settings();
        click(main, R.id.b_login);
        next(main, LoginActivity.class);
        assertTrue(main.isFinishing());

        Backend.Account vendor = account("Vendor", "9000000001", null);
        loginAs(vendor);
        main = settings();
        assertStarts(main, R.id.btn_profile_vendor, ProfileActivity.class);
        assertStarts(main, R.id.btn_payments_vendor, PaymentActivity.class);
        assertStarts(main, R.id.btn_posts_vendor, PostAdsActivity.class);
        assertStarts(main, R.id.btn_referral_vendor, ReferralActivity.class);
        assertStarts(main, R.id.btn_refer_vendor, VendorDiscountActivity.class);
        assertStarts(main, R.id.btn_adv_vendor, Advertise.class);
        click(main, R.id.btn_logout_vendor);
        assertTrue(login().getAll().isEmpty());
        MainActivity home = next(main, MainActivity.class);
        assertTrue(main.isFinishing());

        home.findViewById(R.id.tab_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(home.findViewById(R.id.b_login));
    }

    /**
     * Four referred vendors, none of them Active, are enough for the yearly discount here. The
     * asserted figures follow (4500 − 400) = 4100, tax 4100 × 18% = 738, total 4100 + 738 = 4838.
     * The backend's answer to the posted form takes no money, so the vendor stays unpaid and
     * Inactive.
     */
    @Test
    public void vendorPaysForPlanAndStaysUnpaid() throws Exception {
        Backend.Account vendor = account("Vendor", "9000000001", null);
        for (int i = 0; i < 4; i++) {
            account("Vendor", "900000010" + i, vendor.referralId());
        }
        PaymentActivity pay = payments(vendor);
        assertEquals("Monthly( \u20B9 500-/- )", text(pay, R.id.btn_month));
        assertEquals("Quarterly( \u20B9 1350-/- )", text(pay, R.id.btn_quarter));
        assertEquals("Half-yearly( \u20B9 2500-/- )", text(pay, R.id.btn_half));
        assertEquals("Yearly( \u20B9 4500-/- )", text(pay, R.id.btn_year));
        assertEquals("18%", text(pay, R.id.tax));

        click(pay, R.id.btn_pay);
        assertEquals("Please select a plan", ShadowToast.getTextOfLatestToast());

        click(pay, R.id.btn_year);
        click(pay, R.id.btn_yes);
        assertTrue(((CompoundButton) pay.findViewById(R.id.btn_yes)).isChecked());
        click(pay, R.id.btn_pay);
        // The details screen starts only after a background request answers, so the looper is
        // idled until an intent appears.
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        PaymentDetailsActivity details = next(pay, PaymentDetailsActivity.class);
        assertEquals("Yearly", text(details, R.id.pay_plan));
        assertEquals("4500", text(details, R.id.pay_tamt));
        assertEquals("400", text(details, R.id.pay_disc));
        assertEquals("GST(18%)", text(details, R.id.text_gst));
        assertEquals("738", text(details, R.id.pay_tax));
        assertEquals("4838", text(details, R.id.pay_total));

        click(details, R.id.final_pay);
        WebActivity web = next(details, WebActivity.class);
        PostingWebView page = Shadow.extract(((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("https://backend.example/payments.php", page.postedUrl);
        String form = new String(page.postedData, "UTF-8");
        // The lat and long at the end of the form are the GPS position set in payments().
        assertTrue(form, form.contains("vendor_id=" + vendor.id + "&amount=4500&discount_amount=400&total_amount=4838"
                + "&plan_name=Yearly&plan_duration=12") && form.endsWith("&lat=17.385&long=78.4867"));
        assertTrue(fetch(page.postedUrl, page.postedData).contains("no payment was taken"));
        assertEquals("0", vendor.paymentStatus);
        assertEquals("Inactive", vendor.vendorStatus);
    }

    /**
     * The vendor referred two users and three vendors, one of them Active. The last account names
     * a different referral id, so it must not count. That gives 5 in total: 3 vendors, 2
     * customers, 1 active and 2 inactive.
     */
    @Test
    public void vendorSeesReferralCounts() throws Exception {
        Backend.Account vendor = account("Vendor", "9000000001", null);
        account("User", "9000000101", vendor.referralId());
        account("User", "9000000102", vendor.referralId());
        account("Vendor", "9000000103", vendor.referralId()).vendorStatus = "Active";
        account("Vendor", "9000000104", vendor.referralId());
        account("Vendor", "9000000105", vendor.referralId());
        account("User", "9000000106", "SV9999999999");
        loginAs(vendor);
        MainActivity main = settings();
        click(main, R.id.btn_referral_vendor);
        ReferralActivity referral = next(main, ReferralActivity.class);
        waitFor(() -> text(referral, R.id.referral_total).equals("5"));
        assertEquals("3", text(referral, R.id.referral_vendor));
        assertEquals("2", text(referral, R.id.referral_cust));
        assertEquals("1", text(referral, R.id.referral_active));
        assertEquals("2", text(referral, R.id.referral_inactive));
    }

    /**
     * Twenty-five customers plus five active vendors is the threshold for a cheque; the other test
     * shows that one fewer of either is refused.
     */
    @Test
    public void customerAsksForReferralCheque() throws Exception {
        Backend.Account customer = account("User", "9000000001", null);
        referrals(customer, 25, 5);
        UserReferralActivity referral = customerReferrals(customer);
        assertEquals("30", text(referral, R.id.referral_total_cust));
        assertEquals("25", text(referral, R.id.referral_cust_cust));
        assertEquals("5", text(referral, R.id.referral_vendor_cust));
        assertEquals("5", text(referral, R.id.c_referral_active));
        assertEquals("0", text(referral, R.id.c_referral_inactive));

        // This customer signs up after the screen loaded. The count shown only becomes 26 if the
        // screen reloads after the cheque request.
        account("User", "9100000000", customer.referralId());
        click(referral, R.id.btn_cheque);
        assertEquals("Check Request Added Successfully.", message(alert(1)));
        waitFor(() -> text(referral, R.id.referral_cust_cust).equals("26"));
        assertTrue(backend.cheques.contains(customer.id));

        // Dismissing the first alert keeps alert(2) pointing at the new one. The backend then
        // answers that a request already exists.
        clickOk(alert(1));
        click(referral, R.id.btn_cheque);
        assertEquals("Check Request already sent.", message(alert(2)));

        // The closed screen still receives the count once its held request is released.
        UserReferralActivity closed = closeWhileLoading(UserReferralActivity.class);
        waitFor(() -> text(closed, R.id.referral_cust_cust).equals("26"));
    }

    /**
     * The profile's name comes from the backend account, changed here from the defaults, rather
     * than from the preferences, which are written from the same account. The referral id shown is
     * "SV" followed by the mobile number.
     */
    @Test
    public void customerSeesProfile() throws Exception {
        Backend.Account customer = account("User", "9000000001", null);
        customer.firstname = "Asha";
        customer.lastname = "Rao";
        loginAs(customer);
        MainActivity main = settings();
        click(main, R.id.btn_profile_cust);
        CustomerProfileActivity profile = next(main, CustomerProfileActivity.class);
        waitFor(() -> text(profile, R.id.cprof_name).equals("Asha Rao"));
        assertEquals("ravi9000000001@mail.com", text(profile, R.id.cprof_email));
        assertEquals("9000000001", text(profile, R.id.cprof_mobile));
        assertEquals("SV9000000001", text(profile, R.id.cprof_rid));
    }

    /**
     * Each page screen loads a fixed page from the service, and fetching that URL must return a
     * page containing the expected title.
     */
    @Test
    public void pagesShow() throws Exception {
        loginAs(account("Vendor", "9000000001", null));
        MainActivity main = settings();
        click(main, R.id.btn_refer_vendor);
        assertPage(next(main, VendorDiscountActivity.class), "referget.html", "Refer and get discount");
        click(main, R.id.btn_adv_vendor);
        assertPage(next(main, Advertise.class), "advertise.html", "Advertise with us");

        loginAs(account("User", "9000000002", null));
        main = settings();
        click(main, R.id.btn_refer_cust);
        assertPage(next(main, ReferTextActivity.class), "referearn.html", "Refer and earn");
    }

    /**
     * A vendor's payments button stays visible until the backend reports the vendor paid. It is
     * then gone along with view_hide. Once the backend no longer knows the account, the app clears
     * login_status on its own.
     */
    @Test
    public void customerSettingsAndProfileStates() throws Exception {
        Backend.Account customer = account("User", "9000000001", null);
        loginAs(customer);
        MainActivity main = settings();
        assertStarts(main, R.id.btn_profile_cust, CustomerProfileActivity.class);
        assertStarts(main, R.id.btn_referral_cust, UserReferralActivity.class);
        assertStarts(main, R.id.btn_refer_cust, ReferTextActivity.class);
        click(main, R.id.btn_logout_cust);
        assertTrue(login().getAll().isEmpty());
        next(main, MainActivity.class);

        Backend.Account paid = account("Vendor", "9000000002", null);
        loginAs(paid);
        View payments = settings().findViewById(R.id.btn_payments_vendor);
        // vendor_status is written only after the backend answers, so the visibility is checked
        // once that answer has been stored.
        waitFor(() -> login().contains("vendor_status"));
        assertEquals(View.VISIBLE, payments.getVisibility());
        backend.markPaid(paid.id);
        MainActivity main2 = settings();
        waitFor(() -> main2.findViewById(R.id.btn_payments_vendor).getVisibility() == View.GONE);
        assertEquals(View.GONE, main2.findViewById(R.id.view_hide).getVisibility());

        backend.accounts.remove(paid);
        settings();
        waitFor(() -> !login().getBoolean("login_status", true));
    }

    /**
     * The discount switch falls back to "no" with a toast for each unmet condition: no plan
     * chosen, a plan other than yearly, or fewer than three referred vendors. Without a discount,
     * tax is 18% of the full price: 4500 → 810 and 5310, 500 → 90 and 590.
     */
    @Test
    public void paymentSumsAndDiscountRefusals() throws Exception {
        Backend.Account vendor = account("Vendor", "9000000001", null);
        PaymentActivity pay = payments(vendor);
        assertRefused(pay, "Please select a plan");
        click(pay, R.id.btn_month);
        assertRefused(pay, "Please pay yearly to eligible for discount");
        click(pay, R.id.btn_year);
        assertRefused(pay, "You need vendor active referrals>=3  to be eligible for discount");
        assertSums(pay, "4500", "0", 810, "5310");
        click(pay, R.id.btn_month);
        assertSums(pay, "500", "0", 90, "590");

        for (int i = 0; i < 3; i++) {
            account("Vendor", "900000010" + i, vendor.referralId());
        }
        // A new screen is opened so the three added referrals are fetched again. Then (4500 − 300)
        // × 18% = 756, and 4200 + 756 = 4956.
        PaymentActivity again = payments(vendor);
        click(again, R.id.btn_year);
        click(again, R.id.btn_no);
        click(again, R.id.btn_yes);
        assertTrue(((CompoundButton) again.findViewById(R.id.btn_yes)).isChecked());
        assertSums(again, "4500", "300", 756, "4956");
    }

    /**
     * Each account falls short by one condition: nothing at all, 24 customers, or 4 active
     * vendors. The extra inactive vendor shows that only active vendors count toward the five. No
     * cheque may be recorded for any of them.
     */
    @Test
    public void chequeNeeds25CustomersAnd5ActiveVendors() throws Exception {
        Backend.Account none = account("User", "9000000001", null);
        UserReferralActivity referral = customerReferrals(none);
        assertEquals("0", text(referral, R.id.referral_total_cust));
        assertChequeRefused(referral);

        Backend.Account fewCustomers = account("User", "9000000002", null);
        referrals(fewCustomers, 24, 5);
        assertChequeRefused(customerReferrals(fewCustomers));

        Backend.Account fewVendors = account("User", "9000000003", null);
        referrals(fewVendors, 25, 4);
        account("Vendor", "9200000000", fewVendors.referralId());
        assertChequeRefused(customerReferrals(fewVendors));
        assertTrue(backend.cheques.isEmpty());
    }

    /**
     * Without the permission, the screen asks for both location permissions and shows an alert
     * whose OK opens the system location settings. Paying without a location restarts
     * PaymentActivity. Once permission is granted but both providers are off, the restarted screen
     * asks nothing and shows the alert again.
     */
    @Test
    public void paymentNeedsLocation() throws Exception {
        Backend.Account vendor = account("Vendor", "9000000001", null);
        loginAs(vendor);
        MainActivity main = settings();
        click(main, R.id.btn_payments_vendor);
        PaymentActivity pay = next(main, PaymentActivity.class);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(pay).getLastRequestedPermission().requestedPermissions);
        assertEquals("Please turn on location and allow SmartSeeker to use it", message(alert(1)));
        clickOk(alert(1));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(pay).getNextStartedActivity().getAction());
        shadowOf(pay).getNextStartedActivity(); // the permission request

        waitFor(() -> text(pay, R.id.tax).equals("18%"));
        click(pay, R.id.btn_month);
        click(pay, R.id.btn_pay);
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);

        // Permission and providers are set before the restarted screen is built, because it checks
        // them while it is being created.
        grantLocation();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        PaymentActivity again = next(pay, PaymentActivity.class);
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertEquals("Please turn on location and allow SmartSeeker to use it", message(alert(2)));
    }

    /**
     * Each call builds a fresh MainActivity, so it reads the login state that is current at that
     * moment.
     */
    private MainActivity settings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * The screen is ready once the tax label is filled and the progress dialog has closed.
     * Clicking earlier would act on a screen that is still loading.
     */
    private PaymentActivity payments(Backend.Account vendor) throws Exception {
        grantLocation();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(17.385);
        here.setLongitude(78.4867);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        loginAs(vendor);
        MainActivity main = settings();
        click(main, R.id.btn_payments_vendor);
        PaymentActivity pay = next(main, PaymentActivity.class);
        waitFor(() -> text(pay, R.id.tax).equals("18%") && !ShadowDialog.getLatestDialog().isShowing());
        return pay;
    }

    private UserReferralActivity customerReferrals(Backend.Account customer) throws Exception {
        loginAs(customer);
        MainActivity main = settings();
        click(main, R.id.btn_referral_cust);
        UserReferralActivity referral = next(main, UserReferralActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return referral;
    }

    /** Customers and active vendors who signed up with the account's referral id. */
    private void referrals(Backend.Account of, int customers, int activeVendors) {
        // Phone numbers are "93", the owner's last two digits and 100000 + i. For the mobile
        // 9000000001 and i = 0 that gives 9301100000, so accounts stay distinct between owners
        // whose mobiles differ in their last two digits. Setting every account Active only matters
        // for the vendors.
        for (int i = 0; i < customers + activeVendors; i++) {
            Backend.Account a = account(i < customers ? "User" : "Vendor", "93" + of.mobile.substring(8) + (100000 + i), of.referralId());
            a.vendorStatus = "Active";
        }
    }

    /** The n-th alert shown (progress dialogs left out), once it has been shown. */
    private AlertDialog alert(int n) throws InterruptedException {
        // Dialogs stay in the shown list after they close, so n counts every alert since the test
        // began, not just the ones still open.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count() >= n);
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).skip(n - 1)
                .findFirst().get();
    }

    /**
     * Each refusal must leave "yes" unchecked and "no" checked.
     */
    private void assertRefused(PaymentActivity pay, String toast) {
        click(pay, R.id.btn_yes);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertFalse(((CompoundButton) pay.findViewById(R.id.btn_yes)).isChecked());
        assertTrue(((CompoundButton) pay.findViewById(R.id.btn_no)).isChecked());
    }

    /** Pay, then the amounts PaymentDetailsActivity is handed once valuescheck.php agrees. */
    private void assertSums(PaymentActivity pay, String amount, String discount, int tax, String total) throws Exception {
        // The intent is only inspected, never started, so the same PaymentActivity can be checked
        // again after another plan is chosen.
        click(pay, R.id.btn_pay);
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent details = shadowOf(pay).getNextStartedActivity();
        assertEquals(PaymentDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(amount, details.getStringExtra("amount"));
        assertEquals(discount, details.getStringExtra("discount_amount"));
        assertEquals(tax, details.getIntExtra("taxamt", -1));
        assertEquals(total, details.getStringExtra("totalamt"));
    }

    private void assertChequeRefused(UserReferralActivity referral) {
        click(referral, R.id.btn_cheque);
        assertEquals("You don't have required referrals to request for check", ShadowToast.getTextOfLatestToast());
    }

    private void assertPage(Activity activity, String page, String title) throws Exception {
        WebView view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Only the last URL loaded counts. The live page is then fetched to check it serves the
        // expected title.
        String url = shadowOf(view).getLastLoadedUrl();
        assertEquals("https://service.example/" + page, url);
        assertTrue(fetch(url, null).contains(title));
    }

    /**
     * Taking the intent out of the queue keeps the next assertStarts from reading a stale one.
     */
    private void assertStarts(Activity from, int button, Class<?> expected) {
        click(from, button);
        assertEquals(expected.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    private static android.content.SharedPreferences login() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("login_details", Context.MODE_PRIVATE);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void grantLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** What a browser gets from the page, as the WebView would load it (posting the data when given). */
    private static String fetch(String url, byte[] post) throws Exception {
        // With post data, the request becomes a POST carrying the bytes exactly as posted. Without
        // it, a plain GET is made.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (post != null) {
            conn.setDoOutput(true);
            conn.getOutputStream().write(post);
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, conn.getResponseCode());
        try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
            // The "\A" delimiter makes the whole body a single token. An empty body makes next()
            // throw.
            return in.useDelimiter("\\A").next();
        }
    }
}
