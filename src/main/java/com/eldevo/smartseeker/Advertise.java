package com.eldevo.smartseeker;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.webkit.WebView;

/**
 * Shows the advertise-with-us page in a full-screen WebView under a styled toolbar title.
 */
public class Advertise extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateToolbarText("ADVERTISE WITH US");

        WebView webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl("https://service.example/advertise.html");
        setContentView(webview);
    }

    private void updateToolbarText(CharSequence title) {
        if (getSupportActionBar().getTitle() != null) {
            Typeface font2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "circula-medium.otf");
            SpannableStringBuilder SS = new SpannableStringBuilder(title);
            SS.setSpan (new CustomTypefaceSpan("", font2), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            getSupportActionBar().setTitle(SS);
        }
    }
}
