/*
 * Shows a summary of a chosen plan and its payment figures, all read from the extras of the Intent
 * that opened this screen, and passes them on to WebActivity when the pay button is pressed.
 * onCreate fills the text views once from those extras. onClick rereads the same Intent instead of
 * keeping fields, renames "totalamt" to "total_amount", adds extras that are never shown here,
 * then starts the next screen and closes this one.
 */
package com.eldevo.smartseeker;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class PaymentDetailsActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Kept as a field only for the GST label, which wraps the rate extra, so a "gst" extra of "18"
     * displays as "GST(18%)".
     */
    TextView gst;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paymentdetails);
        updateToolbarText("PAYMENT DETAILS");
        gst = (TextView) findViewById(R.id.text_gst);

        Intent i = getIntent();

        String final_amount = i.getStringExtra("amount");
        String final_damount = i.getStringExtra("discount_amount");
        String final_tamount = i.getStringExtra("totalamt");
        String final_plan = i.getStringExtra("plan_name");
        String final_mobile = i.getStringExtra("vendor_mobile");
        String final_email = i.getStringExtra("vendor_email");
        String final_gst = i.getStringExtra("gst");
        // The tax amount is the only int extra and defaults to 0 when absent, so the tax view then
        // shows "0". The String extras go to setText as they are.
        int final_tax = i.getIntExtra("taxamt",0);

        TextView pay_plan = (TextView) findViewById(R.id.pay_plan);
        TextView pay_tamt = (TextView) findViewById(R.id.pay_tamt);
        TextView pay_disc = (TextView) findViewById(R.id.pay_disc);
        TextView pay_total = (TextView) findViewById(R.id.pay_total);
        TextView pay_mobile = (TextView) findViewById(R.id.pay_mobile);
        TextView pay_email = (TextView) findViewById(R.id.pay_email);
        TextView pay_tax = (TextView) findViewById(R.id.pay_tax);

        pay_plan.setText(final_plan);
        pay_tamt.setText(final_amount);
        pay_disc.setText(final_damount);
        pay_total.setText(final_tamount);
        pay_mobile.setText(final_mobile);
        pay_email.setText(final_email);
        // Converted to a String because setText(int) would treat the number as a string resource
        // id rather than text to show.
        pay_tax.setText(String.valueOf(final_tax));
        gst.setText("GST(" + final_gst + "%)");

        Button finalPay = (Button) findViewById(R.id.final_pay);
        finalPay.setOnClickListener(this);

    }

    private void updateToolbarText(CharSequence text) {
        // The title is restyled only when the action bar already has a title. The span covers the
        // whole text, from index 0 to its length.
        if (getSupportActionBar().getTitle() != null) {
            Typeface font2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "circula-medium.otf");
            SpannableStringBuilder SS = new SpannableStringBuilder(text);
            SS.setSpan(new CustomTypefaceSpan("", font2), 0, SS.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            getSupportActionBar().setTitle(SS);
        }
    }

    @Override
    public void onClick(View v) {
        Intent i=new Intent(PaymentDetailsActivity.this,WebActivity.class);

        i.putExtra("vendor_name",getIntent().getStringExtra("vendor_name"));
        i.putExtra("amount",getIntent().getStringExtra("amount"));
        i.putExtra("discount_amount",getIntent().getStringExtra("discount_amount"));
        // The receiving screen gets the total under "total_amount", not the "totalamt" key this
        // screen was given.
        i.putExtra("total_amount",getIntent().getStringExtra("totalamt"));
        i.putExtra("plan_name",getIntent().getStringExtra("plan_name"));
        i.putExtra("plan_duration",getIntent().getStringExtra("plan_duration"));
        i.putExtra("vendor_id",getIntent().getStringExtra("vendor_id"));
        i.putExtra("vendor_mobile",getIntent().getStringExtra("vendor_mobile"));
        i.putExtra("vendor_email",getIntent().getStringExtra("vendor_email"));
        i.putExtra("vendor_ip",getIntent().getStringExtra("vendor_ip"));
        // The location is a fixed string rather than a value forwarded from the incoming Intent.
        i.putExtra("vendor_location","hyderabad");


        startActivity(i);
        // Finishing here means Back from WebActivity does not return to this summary.
        finish();
    }
}
