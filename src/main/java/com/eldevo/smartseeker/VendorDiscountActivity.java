/*
 * Shows a referral-discount web page in a WebView with JavaScript enabled, under a toolbar title
 * in a custom font; the home button leaves the screen.
 */
package com.eldevo.smartseeker;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.MenuItem;
import android.webkit.WebView;

public class VendorDiscountActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateToolbarText("REFER AND GET DISCOUNT");

        // The WebView is created in code and becomes the whole content view, so no layout file is
        // inflated.
        WebView webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl("https://service.example/referget.html");
        setContentView(webview);
    }
    /**
     * Home goes back and finishes the activity, consuming the event; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retValue;

        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                finish();
                retValue = true;
                break;
            }

            default: {
                retValue = super.onOptionsItemSelected(item);
            }
        }
        return retValue;
    }
    /**
     * The custom-font span covers the whole title and is applied only when the action bar already
     * has a title.
     */
    private void updateToolbarText(CharSequence title) {
        if (getSupportActionBar().getTitle() != null) {
            Typeface font2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "circula-medium.otf");
            SpannableStringBuilder SS = new SpannableStringBuilder(title);
            SS.setSpan (new CustomTypefaceSpan("", font2), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            getSupportActionBar().setTitle(SS);
        }
    }
}
