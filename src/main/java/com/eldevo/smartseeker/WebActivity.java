/*
 * Opens a payment page in a WebView by posting a URL-encoded form built from the launching
 * intent's extras plus the device's latitude and longitude. Location is read once in onCreate
 * through TrackGPS; when it is unavailable, the settings prompt is shown and both coordinates stay
 * 0.0. Each pair carries a trailing '&', which is cut off before the post. The WebView replaces
 * any layout as the whole screen and shows load errors in a toast.
 */
package com.eldevo.smartseeker;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;

import org.apache.http.util.EncodingUtils;

public class WebActivity extends AppCompatActivity {

    private WebView mWebview;

    private final LinkedHashMap<String, Object> nameValuePairs = new LinkedHashMap<>();

    private TrackGPS gps;

    double longitude;
    double latitude;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateToolbarText("PAYMENT OPTIONS");

        gps = new TrackGPS(getApplicationContext());

        if (gps.canGetLocation()) {
            longitude = gps.getLongitude();
            latitude = gps.getLatitude();

        } else {

            gps.showSettingsAlert();
        }

        // Extras missing from the intent add nothing, because addToPostParams returns "" for a
        // null value.
        StringBuffer params = new StringBuffer();
        params.append(addToPostParams("vendor_name", getIntent().getStringExtra("vendor_name")));
        params.append(addToPostParams("vendor_id", getIntent().getStringExtra("vendor_id")));
        params.append(addToPostParams("amount", getIntent().getStringExtra("amount")));
        params.append(addToPostParams("discount_amount", getIntent().getStringExtra("discount_amount")));
        params.append(addToPostParams("total_amount", getIntent().getStringExtra("total_amount")));
        params.append(addToPostParams("plan_name", getIntent().getStringExtra("plan_name")));
        params.append(addToPostParams("plan_duration", getIntent().getStringExtra("plan_duration")));
        params.append(addToPostParams("vendor_mobile", getIntent().getStringExtra("vendor_mobile")));
        params.append(addToPostParams("vendor_email", getIntent().getStringExtra("vendor_email")));
        params.append(addToPostParams("vendor_ip", getIntent().getStringExtra("vendor_ip")));
        // The lat and long pairs are always added, so params is never empty and the trim below
        // cannot go negative.
        params.append(addToPostParams("lat", String.valueOf(latitude)));
        params.append(addToPostParams("long", String.valueOf(longitude)));
        // Drop the trailing '&'
        String vPostParams = params.substring(0, params.length() - 1);

        final Activity activity = WebActivity.this;

        mWebview  = new WebView(this);

        // Script is turned on for the page this activity posts to.
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }
        });

        try
        {
            // postUrl loads the page with the bytes as the POST body. Errors during loading reach
            // onReceivedError, not this catch.
            mWebview.postUrl("https://backend.example/payments.php",
                    EncodingUtils.getBytes(vPostParams, "UTF-8"));

        }catch (Exception e){
            e.printStackTrace();
        }

        // The WebView is set as the content view after the load has started and fills the screen.
        setContentView(mWebview);
    }


    private void updateToolbarText(CharSequence text) {
        if(getSupportActionBar().getTitle()!=null) {
            Typeface font2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "circula-medium.otf");
            SpannableStringBuilder SS = new SpannableStringBuilder(text);
            SS.setSpan(new CustomTypefaceSpan("", font2), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            getSupportActionBar().setTitle(SS);
        }

    }

    /**
     * Returns "key=value&" with both parts encoded, e.g. ("amount","10 50") gives "amount=10+50&".
     * A null value gives "".
     */
    public static String addToPostParams(String paramKey, String paramValue) {
        return (paramValue != null) ? (encodeFormValue(paramKey).concat("=").concat(encodeFormValue(paramValue)).concat("&")) : "";
    }

    private static String encodeFormValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
