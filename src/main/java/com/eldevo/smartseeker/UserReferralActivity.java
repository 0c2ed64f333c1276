/*
 * Shows the signed-in user's referral counts and lets them ask for a cheque once they have enough
 * referrals. Three AsyncTasks each POST URL-encoded form data, built by getPostDataString, to a
 * web service, then parse a one-line JSON reply on the main thread. CustomerProfile fills the c_
 * profile fields, UserReferral writes the counts into the TextViews, and AskCheque sends those
 * counts along with the profile's name and referral id. The button handler reads the counts back
 * from the TextViews, so a cheque request depends on UserReferral having filled them and on
 * CustomerProfile having filled c_fName and c_rId.
 */
package com.eldevo.smartseeker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserReferralActivity extends AppCompatActivity {

    private WifiManager wifiManager;

    /**
     * Used here for connectivity checks and alert dialogs; the tasks create their own SmartSeeker
     * instances.
     */
    private SmartSeeker smartSeeker;
    /**
     * Shared by AskCheque and UserReferral: each creates a new dialog in onPreExecute and
     * dismisses it in onPostExecute, and onDestroy dismisses whichever one is current.
     */
    private ProgressDialog pDialog;
    /**
     * The shown counts are also where the cheque button and AskCheque read their numbers from, so
     * they must hold plain integer text.
     */
    private TextView user_tcount, user_vcount,user_ucount, active_vendors,inactive_vendors;
    /**
     * UserReferral and AskCheque reload both values from the "login_details" preferences before
     * each request, while CustomerProfile overwrites user_type from SmartSeeker.
     */
    private String user_id, user_type;
    /**
     * Used only by CustomerProfile, which reads it from SmartSeeker in its onPreExecute.
     */
    private String id;

    /**
     * The profile fields are set only when a CustomerProfile reply has status "success" and stay
     * null until then; AskCheque sends only c_fName and c_rId.
     */
    private String c_fName;
    private String c_lName;
    private String c_mail;
    private String c_number;
    private String c_rId;

    /**
     * Each fetch starts only when SmartSeeker reports a connection; otherwise each check shows its
     * own alert.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateToolbarText("REFERRAL STATUS");

        setContentView(R.layout.activity_userrstatus);

        smartSeeker = new SmartSeeker(getApplicationContext());
        if(smartSeeker.isConnected(getApplicationContext()))
        {
            // This reply only fills fields and does not touch the screen, so it can start before
            // the views are looked up.
            new CustomerProfile().execute();
        }
        else
        {
            smartSeeker.alertDialog(UserReferralActivity.this,"Please check your Internet connection");
        }

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        user_tcount = (TextView)findViewById(R.id.referral_total_cust);
        user_vcount = (TextView)findViewById(R.id.referral_vendor_cust);
        user_ucount = (TextView)findViewById(R.id.referral_cust_cust);
        active_vendors = (TextView)findViewById(R.id.c_referral_active);
        inactive_vendors = (TextView)findViewById(R.id.c_referral_inactive);
        Button askCheq = (Button)findViewById(R.id.btn_cheque);

        if(smartSeeker.isConnected(getApplicationContext()))
        {
            // The counts are fetched once when the screen opens, and AskCheque fetches them again
            // after a successful request.
            new UserReferral().execute();
        }
        else
        {
            smartSeeker.alertDialog(UserReferralActivity.this,"Please check your Internet connection");
        }

        askCheq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked again at click time because it may have changed since
                // onCreate.
                if(smartSeeker.isConnected(getApplicationContext()))
                {
                    // A cheque needs at least 25 referred customers and 5 active vendors
                    if(Integer.parseInt(user_ucount.getText().toString()) >= 25 && Integer.parseInt(active_vendors.getText().toString()) >= 5)
                    {
                        // Example: with 30 customers and 4 active vendors the toast below is shown
                        // instead; with 25 and 5 this request runs.
                        new AskCheque().execute();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(),"You don't have required referrals to request for check",Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    smartSeeker.alertDialog(UserReferralActivity.this,"Please check your Internet connection");
                }
            }
        });

    }
    /**
     * Loads the user's profile so that AskCheque can send the first name and referral id; any
     * failure only prints a stack trace and leaves the c_ fields as they were.
     */
    private class CustomerProfile extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both values are read here on the main thread, so doInBackground works only with
            // plain strings.
            user_type = new SmartSeeker(UserReferralActivity.this).getUserType();
            id = new SmartSeeker(UserReferralActivity.this).getUserId();
        }

        @Override
        protected String doInBackground(String... params) {

            String s = null;

            try {
                URL url = new URL("https://service.example/myprofile.php");

                JSONObject postDataParams = new JSONObject();
                postDataParams.put("usertype", user_type);
                postDataParams.put("userid", id);
                postDataParams.put("updated_status", "1.1");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both timeouts are 15000 ms, so a stalled connect or read ends after 15 seconds
                // with an exception, and that becomes the "Exception: " result.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The body is form-encoded key=value pairs, not JSON, even though it is built from
                // a JSONObject.
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                // getResponseCode sends the request and waits for the status line.
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuilder sb = new StringBuilder("");
                    // Only the first line of the body is read, so the reply must be JSON on a
                    // single line; any later lines are dropped.
                    String line = in.readLine();
                    if (line!= null) {
                        sb.append(line);
                    }

                    in.close();
                    s = sb.toString();
                } else {
                    // Neither this result nor the exception result is JSON, so the parse in
                    // onPostExecute fails and ends in its JSONException handler.
                    s = "false : " + responseCode;
                }
            } catch (Exception e) {
                e.printStackTrace();
                s = "Exception: " + e.getMessage();
            }
            return s;
        }

        /**
         * A status other than "success" is ignored, and any parse error, missing key or empty
         * userdata array is caught as JSONException, leaving the fields unchanged.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONObject response = new JSONObject(s);
                String status = response.getString("status");

                if (status.contentEquals("success")) {

                    JSONArray userdata = response.getJSONArray("userdata");
                    // Only the first record of userdata is used.
                    JSONObject jsonObject = userdata.getJSONObject(0);

                    c_fName = jsonObject.getString("fname");
                    Log.d("fname", c_fName);
                    c_lName = jsonObject.getString("lname");
                    Log.d("lname", c_lName);
                    c_mail = jsonObject.getString("mail");
                    Log.d("mail", c_mail);
                    c_number = jsonObject.getString("mobile");
                    Log.d("fname", c_number);
                    c_rId = jsonObject.getString("ReferralId");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Submits a cheque request with the on-screen counts and the profile from CustomerProfile,
     * then shows the server's msg in an alert.
     */
    private class AskCheque extends AsyncTask<String, Void, String> {

        /**
         * These are snapshots taken on the main thread in onPreExecute, because doInBackground
         * must not touch views.
         */
        private String act_ven, act_cust, cust_ip;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(UserReferralActivity.this);
            pDialog.setMessage("Please wait...");
            // The dialog can't be dismissed by the user while the request is running;
            // onPostExecute closes it.
            pDialog.setCancelable(false);
            pDialog.show();

            SharedPreferences sp = getSharedPreferences("login_details", MODE_PRIVATE);
            // Missing preferences give empty strings, and those are still sent.
            user_id = sp.getString("id", "");
            user_type = sp.getString("user_type", "");
            act_ven = active_vendors.getText().toString();
            act_cust = user_ucount.getText().toString();

            cust_ip = new SmartSeeker(getApplicationContext()).getIP();
        }

        @Override
        protected String doInBackground(String... params) {
            String s = null;

            try {
                URL url = new URL("https://service.example/cheq.php");

                JSONObject postDataParams = new JSONObject();
                postDataParams.put("customer_id", user_id);
                // If CustomerProfile has not succeeded, c_fName and c_rId are null, and org.json's
                // put drops those keys from the form body.
                postDataParams.put("customer_name", c_fName);
                postDataParams.put("active_vendor", act_ven);
                postDataParams.put("active_custom", act_cust);
                postDataParams.put("customer_ip", cust_ip);
                postDataParams.put("refferal_id", c_rId);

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

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuilder sb = new StringBuilder("");
                    String line = in.readLine();
                    if (line!= null) {
                        sb.append(line);
                    }

                    in.close();
                    s = sb.toString();
                } else {
                    s = "false : " + responseCode;
                }
            } catch (Exception e) {
                // Unlike CustomerProfile, an exception here leaves s null, which onPostExecute
                // treats as "no reply".
                e.printStackTrace();
            }
            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The dialog is dismissed before the null check, so it never stays up after a failed
            // request.
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            if (s == null) {
                return;
            }
            try {
                JSONObject response = new JSONObject(s);
                String status = response.getString("status");

                if (status.contentEquals("success")) {
                    new SmartSeeker(UserReferralActivity.this).alertDialog(UserReferralActivity.this,response.getString("msg"));
                    // Only this exact message refreshes the counts through a new UserReferral; any
                    // other success message just shows the alert.
                    if(response.getString("msg").contentEquals("Check Request Added Successfully.")) {
                        new UserReferral().execute();
                    }
                }
                else
                {
                    new SmartSeeker(UserReferralActivity.this).alertDialog(UserReferralActivity.this,response.getString("msg"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Fetches the referral counts and writes them into the five TextViews; it is started from
     * onCreate and after a successful cheque request.
     */
    private class UserReferral extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(UserReferralActivity.this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();

            SharedPreferences sp = getSharedPreferences("login_details", MODE_PRIVATE);
            user_id = sp.getString("id", "");
            user_type = sp.getString("user_type", "");
        }

        @Override
        protected String doInBackground(String... params) {
            String s = null;

            try {
                URL url = new URL("https://service.example/referal.php");

                JSONObject postDataParams = new JSONObject();
                postDataParams.put("userid", user_id);
                postDataParams.put("usertype", user_type);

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

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuilder sb = new StringBuilder("");
                    String line = in.readLine();
                    if (line!= null) {
                        sb.append(line);
                    }

                    in.close();
                    s = sb.toString();
                } else {
                    s = "false : " + responseCode;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // A null s means doInBackground threw; the dialog is already dismissed and nothing
            // else changes.
            if (s == null) {
                return;
            }
            try {
                JSONObject response = new JSONObject(s);
                String status = response.getString("status");

                // A "success" status with "No data found" means the user has no referrals yet, so
                // every count shows 0 and the cheque thresholds fail; any non-success status
                // changes nothing on screen.
                if (status.contentEquals("success") && response.getString("msg").contentEquals("No data found")) {
                    user_tcount.setText("0");
                    user_vcount.setText("0");
                    user_ucount.setText("0");
                    active_vendors.setText("0");
                    inactive_vendors.setText("0");
                }
                else if(status.contentEquals("success"))
                {
                    // org.json's getString also accepts numeric values and returns their text, so
                    // each count is shown exactly as the server sends it.
                    String tCount = response.getString("totalcount");
                    String uCount = response.getString("custmercount");
                    String vCount = response.getString("vendorcount");
                    String activeVen = response.getString("activevendors");
                    String pendingVen = response.getString("pendingvendors");

                    user_tcount.setText(tCount);
                    user_vcount.setText(vCount);
                    user_ucount.setText(uCount);
                    active_vendors.setText(activeVen);
                    inactive_vendors.setText(pendingVen);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    protected void onDestroy() {
        // A request still running must not leave its dialog on a screen that is gone.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
        super.onDestroy();
    }

    /**
     * The toolbar's home button goes back, finishes the activity and consumes the event; any other
     * item goes to the superclass.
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
     * Sets the title in the circula-medium asset font by spanning a custom typeface over the whole
     * text; if the action bar has no title yet, the title is left unchanged.
     */
    private void updateToolbarText(CharSequence title) {
        if (getSupportActionBar().getTitle() != null) {
            Typeface font2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "circula-medium.otf");
            SpannableStringBuilder SS = new SpannableStringBuilder(title);
            SS.setSpan (new CustomTypefaceSpan("", font2), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            getSupportActionBar().setTitle(SS);
        }
    }
    /**
     * Turns every key of params into a UTF-8 URL-encoded key=value pair, using each value's
     * toString, and joins the pairs with '&'; for example userid "7" and usertype "a b" give
     * userid=7&usertype=a+b. An empty object gives an empty string, and the pair order follows the
     * object's key iteration.
     */
    public String getPostDataString(JSONObject params) throws Exception {

    StringBuilder result = new StringBuilder();
    boolean first = true;

    Iterator<String> itr = params.keys();

    while (itr.hasNext()) {

        String key = itr.next();
        Object value = params.get(key);

        // The first flag puts '&' only between pairs, never before the first one.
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
}
