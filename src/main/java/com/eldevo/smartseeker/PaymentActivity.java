/*
 * Lets a logged-in vendor pick one of four subscription plans loaded from a server, optionally
 * apply a referral discount to the yearly plan, and submit the resulting payment. On creation it
 * reads the stored login details and the current location, then starts two background requests:
 * one fills in the plan names, prices and tax percentage, the other turns the vendor's active
 * referral count into a discount. The radio-button listeners copy the chosen plan's price, name
 * and duration into shared fields. The pay button turns those fields into a pre-tax amount, a tax
 * amount and a total, then posts them in a third request. A successful reply opens
 * PaymentDetailsActivity with those values; all three requests build their bodies with
 * getPostDataString.
 */
package com.eldevo.smartseeker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends AppCompatActivity {

    /**
     * btn_m, btn_q, btn_h and btn_y choose the 1, 3, 6 and 12 month plans; btn_yes and btn_no
     * choose whether the referral discount is applied.
     */
    private RadioButton btn_m, btn_q, btn_h, btn_y, btn_yes, btn_no;
    private Button btn_pay;
    private SharedPreferences sp;
    private ProgressDialog pDialog;
    /**
     * plan1 to plan4 and price1 to price4 stay null until GetPlanDetails succeeds. amount, plan
     * and plan_duration hold the current choice, and tax holds the tax percentage as text.
     */
    private String vmobile, email, fullname, ip, tax, vid, vname, amount, plan, discount, plan1, plan_duration, plan2, plan3, plan4, price1, price2, price3, price4, totalamount;
    private SmartSeeker smartSeeker;
    private TextView pay_tax;
    /**
     * tamt is the price after any discount, tax_amt the tax on it, and amt_total their sum. dis is
     * the referral discount in whole units and stays 0 unless GetReferralDetails grants one.
     */
    private int tax_amt, tamt, amt_total, dis;
    private WifiManager wifiManager;
    private SharedPreferences.Editor editor;
    private TrackGPS gps;
    /**
     * These stay 0.0 when no location could be read, and those zeros are then sent with the
     * payment.
     */
    double longitude, latitude;
    private Boolean isGpsEnabled;
    private String user_type, user_id;


    /**
     * Starts both background requests before wiring the listeners. The discount and pay listeners
     * read fields that those requests fill, so their checks only work once the responses have
     * arrived.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        updateToolbarText("Plans");
        smartSeeker = new SmartSeeker(getApplicationContext());
        // The empty string means "no plan chosen". The yes and pay listeners test it with isEmpty,
        // so it must never be left null.
        plan_duration = "";

        isGpsEnabled = false;
        gps = new TrackGPS(PaymentActivity.this);
        // isGpsEnabled later decides whether a successful payment opens the details screen or
        // restarts this one.
        if (gps.canGetLocation()) {
            longitude = gps.getLongitude();
            latitude = gps.getLatitude();
            isGpsEnabled = true;

        } else {
            gps.showSettingsAlert();
        }

        sp = getSharedPreferences("login_details", MODE_PRIVATE);
        editor = sp.edit();

        btn_m = (RadioButton) findViewById(R.id.btn_month);
        btn_q = (RadioButton) findViewById(R.id.btn_quarter);
        btn_h = (RadioButton) findViewById(R.id.btn_half);
        btn_y = (RadioButton) findViewById(R.id.btn_year);
        pay_tax = (TextView) findViewById(R.id.tax);

        if (smartSeeker.isConnected(getApplicationContext())) {

            new GetPlanDetails().execute();
        } else {
            smartSeeker.alertDialog(PaymentActivity.this,
                    "Please check your Internet connection");

        }

        btn_yes = (RadioButton) findViewById(R.id.btn_yes);


        // Each plan listener copies the price and name loaded by GetPlanDetails at the moment of
        // the click. A click before that request finishes stores null into amount and plan. The
        // discount choice is cleared here because only the yearly plan qualifies.
        btn_m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                btn_yes.setChecked(false);
                amount = price1;
                plan = plan1;
                plan_duration = "1";


            }
        });

        btn_q.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                btn_yes.setChecked(false);

                amount = price2;
                plan = plan2;
                plan_duration = "3";

            }
        });

        btn_h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                btn_yes.setChecked(false);
                amount = price3;
                plan = plan3;
                plan_duration = "6";


            }
        });

        // Unlike the other three listeners, the yearly one leaves btn_yes as it is, since the
        // discount applies only to this plan.
        btn_y.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                amount = price4;
                plan = plan4;
                plan_duration = "12";


            }
        });
        if (smartSeeker.isConnected(getApplicationContext())) {

            new GetReferralDetails().execute();
        } else {
            smartSeeker.alertDialog(PaymentActivity.this,
                    "Please check the Internet connection");
        }

        // Allows the discount only when a plan is chosen, its price is not below the yearly price,
        // and a referral discount exists; every other case forces the choice back to btn_no. For
        // example, a monthly price of 500 against a yearly 5000 fails the price test, and yearly
        // with dis at 0 fails the referral test.
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (plan_duration.isEmpty()) {
                    btn_yes.setChecked(false);
                    btn_no.setChecked(true);
                    Toast.makeText(getApplicationContext(), "Please select a plan", Toast.LENGTH_SHORT).show();
                } else if (amount != null) {
                    if (Integer.parseInt(amount) < Integer.parseInt(price4)) {
                        btn_yes.setChecked(false);
                        btn_no.setChecked(true);
                        Toast.makeText(getApplicationContext(), "Please pay yearly to eligible for discount", Toast.LENGTH_LONG).show();
                    } else if (dis == 0) {
                        btn_yes.setChecked(false);
                        btn_no.setChecked(true);

                        Toast.makeText(getApplicationContext(), "You need vendor active referrals>=3  to be eligible for discount", Toast.LENGTH_LONG).show();
                    } else
                        btn_yes.setChecked(true);


                } else {

                    btn_yes.setChecked(false);
                    Toast.makeText(getApplicationContext(), "Please select a plan", Toast.LENGTH_SHORT).show();


                }


            }
        });

        // This button is found only after the btn_yes listener is set, which works because that
        // listener runs on a later click, when btn_no is already assigned. It is checked by
        // default, so no discount applies until the user picks btn_yes.
        btn_no = (RadioButton) findViewById(R.id.btn_no);
        btn_no.setChecked(true);
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                discount = "0";

            }
        });

        btn_pay = (Button) findViewById(R.id.btn_pay);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        fullname = sp.getString("fullname", "");
        vmobile = sp.getString("mobile", "");
        email = sp.getString("email", "");
        vid = sp.getString("id", "");
        vname = sp.getString("nickname", "");
        // Formatter.formatIpAddress turns the packed integer address from the Wi-Fi connection
        // info into dotted form, which is sent with the payment.
        ip = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());


        btn_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (plan_duration.isEmpty()) {

                    Toast.makeText(getApplicationContext(), "Please select a plan", Toast.LENGTH_SHORT).show();
                } else {
                    // tax holds the tax percentage; tax_amt becomes the tax amount
                    if (amount.contentEquals(price4)) {

                        if (btn_no.isChecked()) {
                            discount = "0";
                            tax_amt = (Integer.parseInt(amount) * Integer.parseInt(tax)) / 100;
                            tamt = Integer.parseInt(amount);
                            totalamount = String.valueOf(tamt);
                            amt_total = tamt + tax_amt;

                        } else {
                            // With a discount, dis 500 and amount 5000 give tamt 4500, tax_amt 810
                            // at 18 percent, and amt_total 5310, so the tax is charged on the
                            // discounted price.
                            discount = String.valueOf(dis);
                            tamt = (Integer.parseInt(amount) - dis);
                            tax_amt = (tamt * Integer.parseInt(tax)) / 100;
                            totalamount = String.valueOf(tamt);
                            amt_total = tamt + tax_amt;

                        }
                    } else {
                        tax_amt = (Integer.parseInt(amount) * Integer.parseInt(tax)) / 100;
                        tamt = Integer.parseInt(amount);
                        totalamount = String.valueOf(tamt);
                        discount = "0";
                        amt_total = tamt + tax_amt;
                    }

                    // All amounts must be computed before the task starts, because its
                    // doInBackground reads these fields from the worker thread.
                    if (smartSeeker.isConnected(getApplicationContext())) {

                        new GetPaymentStatus().execute();
                    } else {
                        smartSeeker.alertDialog(PaymentActivity.this,
                                "Please check the Internet connection");

                    }
                }


            }
        });

    }

    @Override
    protected void onDestroy() {
        // A request still running must not leave its dialog on a screen that is gone.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For the toolbar's up arrow, the screen goes back and finishes; every other item is left
        // to the superclass, and its result is returned.
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void updateToolbarText(CharSequence text) {
        // The title is styled only when the action bar already has one. The font from assets is
        // then applied across the whole text.
        if (getSupportActionBar().getTitle() != null) {
            Typeface font2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "circula-medium.otf");
            SpannableStringBuilder SS = new SpannableStringBuilder(text);
            SS.setSpan(new CustomTypefaceSpan("", font2), 0, SS.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            getSupportActionBar().setTitle(SS);
        }
    }

    /**
     * Builds a form-encoded body by URL-encoding each key and value as UTF-8 and joining the pairs
     * with "&", in the order keys() returns them. Example: userid "7" and usertype "a b" give
     * "userid=7&usertype=a+b". An empty object yields an empty string.
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {

            String key = itr.next();
            Object value = params.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }

    /**
     * Posts the computed payment and, when the server answers with status "success", moves on to
     * the next screen.
     */
    private class GetPaymentStatus extends AsyncTask<String, Void, String> {

        String lat, lan;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(PaymentActivity.this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
            // The coordinates are captured on the UI thread before the request starts.
            lat = String.valueOf(latitude);
            lan = String.valueOf(longitude);

        }

        @Override
        protected String doInBackground(String... params) {

            String s;
            try {

                URL url = new URL("https://vendor-plans.example/valuescheck.php");

                JSONObject postDataParams = new JSONObject();
                postDataParams.put("vendor_id", vid);
                postDataParams.put("vendor_name", new SmartSeeker(getApplicationContext()).getName());
                postDataParams.put("amount", amount);
                postDataParams.put("discount_amount", discount);
                // The server receives amt_total, the taxed total, under total_amount. The details
                // screen, by contrast, gets the pre-tax totalamount under that same key and the
                // taxed total as totalamt.
                postDataParams.put("total_amount", amt_total);
                postDataParams.put("plan_name", plan);
                postDataParams.put("plan_duration", plan_duration);
                postDataParams.put("vendor_mobile", vmobile);
                postDataParams.put("vendor_email", email);
                postDataParams.put("vendor_ip", ip);
                postDataParams.put("lat", lat);
                postDataParams.put("long", lan);
                Log.e("params", postDataParams.toString());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                Log.d("code", Integer.toString(responseCode));
                // Only the first line of the body is read, so the reply must be JSON on a single
                // line. Any other status code becomes "false : <code>", which is not JSON, so the
                // parse in onPostExecute throws a JSONException that is caught, and the screen
                // stays as it is. Any exception during the request returns null.
                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    conn.getInputStream()));
                    StringBuilder sb = new StringBuilder("");
                    String line = in.readLine();
                    if (line != null)
                        sb.append(line);

                    in.close();

                    s = sb.toString();

                } else {
                    s = new String("false : " + responseCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
                s = null;
            }
            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }

            Log.d("onPost", s);

            try {
                JSONObject response = new JSONObject(s);
                // Only a "success" status acts; any other status leaves the user on this screen
                // with no message.
                if (response.getString("status").contentEquals("success")) {

                    if (isGpsEnabled) {
                        Intent i = new Intent(PaymentActivity.this, PaymentDetailsActivity.class);

                        i.putExtra("vendor_name", vname);
                        i.putExtra("amount", amount);
                        i.putExtra("discount_amount", discount);
                        i.putExtra("total_amount", totalamount);
                        i.putExtra("plan_name", plan);
                        i.putExtra("plan_duration", plan_duration);
                        i.putExtra("vendor_id", vid);
                        // Intent extras are keyed by name, so this second vendor_name replaces the
                        // nickname put above, and the next screen receives fullname.
                        i.putExtra("vendor_name", fullname);
                        i.putExtra("vendor_mobile", vmobile);
                        i.putExtra("vendor_email", email);
                        i.putExtra("vendor_ip", ip);
                        i.putExtra("totalamt", String.valueOf(amt_total));
                        i.putExtra("gst", tax);
                        // taxamt is passed as an int, while the other amounts are passed as
                        // strings.
                        i.putExtra("taxamt", tax_amt);
                        startActivity(i);
                    } else {
                        // Without a location, this screen is started again instead of the details
                        // screen.
                        startActivity(new Intent(PaymentActivity.this, PaymentActivity.class));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the four plans and the tax percentage with an empty POST body, using the same
     * request and reply handling as GetPaymentStatus.
     */
    private class GetPlanDetails extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {

            String s;
            try {

                URL url = new URL("https://vendor-plans.example/showplans.php");

                JSONObject postDataParams = new JSONObject();

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                Log.d("code", Integer.toString(responseCode));

                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    conn.getInputStream()));
                    StringBuilder sb = new StringBuilder("");
                    String line = in.readLine();
                    if (line != null)
                        sb.append(line);

                    in.close();

                    s = sb.toString();

                } else {
                    s = new String("false : " + responseCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
                s = null;
            }
            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            Log.d("onPost", s);

            try {
                JSONObject response = new JSONObject(s);
                if (response.getString("status").contentEquals("success")) {
                    tax = response.getString("tax");
                    // tax_amt holds the percentage itself for now; the pay listener recomputes it
                    // from amount before it is used.
                    tax_amt = Integer.parseInt(tax);

                    JSONArray jsonArray = response.getJSONArray("data");

                    // The first four entries of data fill btn_m, btn_q, btn_h and btn_y in that
                    // order. Fewer than four entries throws a JSONException, which is caught below
                    // and leaves every plan and price null.
                    JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                    JSONObject jsonObject2 = jsonArray.getJSONObject(1);
                    JSONObject jsonObject3 = jsonArray.getJSONObject(2);
                    JSONObject jsonObject4 = jsonArray.getJSONObject(3);

                    plan1 = jsonObject1.getString("plan name");
                    plan2 = jsonObject2.getString("plan name");
                    plan3 = jsonObject3.getString("plan name");
                    plan4 = jsonObject4.getString("plan name");
                    price1 = jsonObject1.getString("plan price");
                    price2 = jsonObject2.getString("plan price");
                    price3 = jsonObject3.getString("plan price");
                    price4 = jsonObject4.getString("plan price");
                    // Label example: plan "Monthly" priced "500" shows as "Monthly( ₹ 500-/- )".
                    btn_m.setText(plan1 + "( \u20B9 " + price1 + "-/- )");
                    btn_q.setText(plan2 + "( \u20B9 " + price2 + "-/- )");
                    btn_h.setText(plan3 + "( \u20B9 " + price3 + "-/- )");
                    btn_y.setText(plan4 + "( \u20B9 " + price4 + "-/- )");
                    pay_tax.setText(tax + "%");
                    Log.d("TAX", tax);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server how many active vendor referrals this user has and turns that count into
     * dis, which the btn_yes and pay listeners then use.
     */
    private class GetReferralDetails extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(PaymentActivity.this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();

            // The user id and type are read on the UI thread into fields that doInBackground then
            // sends.
            SharedPreferences sp = getSharedPreferences("login_details", MODE_PRIVATE);
            user_id = sp.getString("id", "");
            user_type = sp.getString("user_type", "");

        }

        @Override
        protected String doInBackground(String... params) {

            String s;
            try {

                URL url = new URL("https://vendor-plans.example/referal.php");

                JSONObject postDataParams = new JSONObject();
                postDataParams.put("userid", user_id);
                postDataParams.put("usertype", user_type);
                Log.e("params", postDataParams.toString());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                Log.d("code", Integer.toString(responseCode));
                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    conn.getInputStream()));
                    StringBuilder sb = new StringBuilder("");
                    String line = in.readLine();
                    if (line != null)
                        sb.append(line);

                    in.close();

                    s = sb.toString();

                } else {
                    s = new String("false : " + responseCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
                s = null;
            }
            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }

            Log.d("onPost", s);
            String vCount;


            try {
                JSONObject response = new JSONObject(s);
                if (response.getString("status").contentEquals("success")) {

                    // vendorcount must be integer text for the range check below.
                    vCount = response.getString("vendorcount");
                    // 3 to 10 active referrals give a discount of 100 per referral
                    if (Integer.parseInt(vCount) >= 3 && Integer.parseInt(vCount) < 11) {
                        dis = Integer.parseInt(vCount) * 100;
                        discount = String.valueOf(dis);
                    } else {
                        discount = "0";

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
