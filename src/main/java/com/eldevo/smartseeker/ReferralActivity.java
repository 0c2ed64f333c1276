/*
 * Fetches the user's referral counts from the server and shows them in five text views. onCreate
 * binds the views and, when a connection exists, starts the Referral task. The task reads the user
 * id and type from the login preferences on the UI thread, posts them through getPostDataString in
 * the background, and writes the reply's counts into the views on the UI thread. A failed request
 * gives null and shows the connection message, while a reply that is not valid JSON or not a
 * success leaves the views unchanged.
 */
package com.eldevo.smartseeker;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralActivity extends AppCompatActivity {
    /**
     * Set from preferences in onPreExecute and read in doInBackground.
     */
    private String user_id;
    private String user_type;
    private ProgressDialog pDialog;
    private SmartSeeker smartSeeker;
    /**
     * The five views show total, vendor, customer, active and pending counts; the pending count
     * goes into the view named inactive_vendors.
     */
    private TextView ven_tcount,ven_vcount,ven_ucount,active_vendors,inactive_vendors;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vendorrstatus);
        updateToolbarText("REFERRAL STATUS");
        smartSeeker = new SmartSeeker(getApplicationContext());
        ven_tcount = (TextView) findViewById(R.id.referral_total);
        ven_vcount = (TextView) findViewById(R.id.referral_vendor);
        ven_ucount = (TextView) findViewById(R.id.referral_cust);
        active_vendors = (TextView) findViewById(R.id.referral_active);
        inactive_vendors = (TextView) findViewById(R.id.referral_inactive);
        // Without a connection the task never starts, so pDialog stays null, which onDestroy
        // checks for.
        if(smartSeeker.isConnected(getApplicationContext())) {
            new Referral().execute();
        } else {
            smartSeeker.alertDialog(ReferralActivity.this,"Please check your Internet connection");
        }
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

    /**
     * Joins URL-encoded key=value pairs with & and no leading separator, e.g. key x with value "a
     * b" gives x=a+b.
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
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

    private class Referral extends AsyncTask<String , Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ReferralActivity.this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
            SharedPreferences sp = getSharedPreferences("login_details", MODE_PRIVATE);
            user_id = sp.getString("id","");
            user_type = sp.getString("user_type","");
        }
        @Override
        protected String doInBackground(String... params) {

            try {

                // Only userid and usertype are sent, both taken from onPreExecute.
                URL url = new URL("https://service.example/referal.php");

                JSONObject postDataParams = new JSONObject();
                postDataParams.put("userid", user_id);
                postDataParams.put("usertype", user_type);

                Log.e("params",postDataParams.toString());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connect and read are each limited to 15 seconds; a timeout lands in the catch
                // and returns null.
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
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

                int responseCode=conn.getResponseCode();
                Log.d("code",Integer.toString(responseCode));
                String result = "";
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuilder sb = new StringBuilder("");
                    String line;
                    // only the first line of the response is read
                    while((line = in.readLine()) != null) {
                        sb.append(line);
                        break;
                    }

                    in.close();
                    result = sb.toString();
                }
                else {
                    // This text is not JSON, so onPostExecute only prints the parse failure and
                    // shows no alert.
                    result = "false : "+responseCode;
                }

                return result;
            }
            catch(Exception e){
                e.printStackTrace();
                // onPostExecute treats null as the sign to show the connection alert.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // null comes only from the catch in doInBackground, and returning here keeps it away
            // from the logging and parsing below.
            if (result == null) {
                smartSeeker.alertDialog(ReferralActivity.this,"Please check your Internet connection");
                return;
            }

            Log.d("onPost",result);
            try {
                JSONObject response = new JSONObject(result);
                // Any status other than success leaves the views as they were.
                String status = response.getString("status");
                if (status.contentEquals("success")) {
                    // All five values are read before any view is set, so a missing key throws
                    // before the first setText and no view changes.
                    String tCount = response.getString("totalcount");
                    String uCount = response.getString("custmercount");
                    String vCount = response.getString("vendorcount");
                    String activeVen = response.getString("activevendors");
                    String pendingVen = response.getString("pendingvendors");
                    // vendorcount is logged as sent, so any text, empty or decimal, is shown as is.
                    Log.d("onPost",vCount);
                    ven_tcount.setText(tCount);
                    ven_vcount.setText(vCount);
                    ven_ucount.setText(uCount);
                    active_vendors.setText(activeVen);
                    inactive_vendors.setText(pendingVen);
                }



            } catch (JSONException e) {
                // Parse failures are only printed, so the views keep their layout text and no
                // message is shown.
                e.printStackTrace();
            }
        }
    }
}
