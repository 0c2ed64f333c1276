package com.eldevo.smartseeker;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Shows the customer terms page in a WebView that is the whole content view. Back returns to the
 * customer sign-up form.
 */
public class CustomerTerms extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateToolbarText("TERMS AND CONDITIONS");

        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        WebView webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(termsUrl());

        setContentView(webview);
    }

    /** The page this screen shows; VendorTerms shows the vendors' terms. */
    String termsUrl() {
        return "https://service.example/customerterms.html";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateToolbarText(CharSequence text) {
        if (getSupportActionBar().getTitle() != null) {
            Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), "circula-medium.otf");
            SpannableStringBuilder SS = new SpannableStringBuilder(text);
            SS.setSpan (new CustomTypefaceSpan("", font), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            getSupportActionBar().setTitle(SS);
        }

    }

}
