/*
 * Lets a vendor pick one of four listing categories, then asks a server whether the account may
 * post before it opens the matching posting screen. Each radio button click records its category
 * in checked. The proceed button refuses when nothing is chosen, checks connectivity through
 * SmartSeeker, and then runs Profile. Profile reads the user type and id from the "login_details"
 * preferences and the Wi-Fi IP on the UI thread, POSTs them form-encoded through getPostDataString
 * in the background, and opens the category screen only when the reply marks the vendor Active
 * with payment status "1" or "2". Otherwise it shows an alert.
 */
package com.eldevo.smartseeker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.Formatter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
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

import org.json.JSONException;
import org.json.JSONObject;

public class PostAdsActivity extends AppCompatActivity {

    /**
     * Used only to read the device's current Wi-Fi IP address, which is sent with the profile
     * request.
     */
    private WifiManager wifiManager;
    /**
     * ip, user_type and id are filled in Profile.onPreExecute and read in doInBackground, so they
     * must be set before each request is built.
     */
    private String ip;
    private String user_type;
    // 0 = nothing selected, 1 = hostels, 2 = flats, 3 = hotels, 4 = houses
    private int checked;
    private Button post_proceed;
    private String id;
    /**
     * Holds the vendor status from the most recent successful profile reply.
     */
    private String vendor_status;
    private SmartSeeker smartSeeker;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateToolbarText("POST ADS");
        smartSeeker = new SmartSeeker(getApplicationContext());
        // Starting at 0 makes the proceed button refuse until a radio button is tapped. Each later
        // tap overwrites the value, so the last tap decides the category.
        checked=0;
        setContentView(R.layout.activity_vendorpostads);

        getSharedPreferences("login_details",MODE_PRIVATE);

        wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);

        RadioButton rbHostels = (RadioButton)findViewById(R.id.rbHostels);
        rbHostels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checked = 1;
            }
        });
        RadioButton rbFlats = (RadioButton)findViewById(R.id.rbFlats);
        rbFlats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checked = 2;
            }
        });
        RadioButton rbHotels = (RadioButton)findViewById(R.id.rbHotels);
        rbHotels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checked = 3;
            }
        });
        RadioButton rbHouses = (RadioButton)findViewById(R.id.rbHouses);
        rbHouses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checked = 4;
            }
        });
        post_proceed = (Button) findViewById(R.id.post_proceed);
        post_proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checked == 0)
                    Toast.makeText(getApplicationContext(), "Please select any one option", Toast.LENGTH_SHORT).show();
                else {
                    if(smartSeeker.isConnected(getApplicationContext())){
                        // A new task is created on every click because an AsyncTask instance can
                        // be executed only once.
                        new Profile().execute();
                    }
                    else
                       smartSeeker.alertDialog(PostAdsActivity.this,"Please check the Internet connection");

                }
            }
        });
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {
            // The toolbar's up/home arrow behaves like Back.
            case android.R.id.home:
                onBackPressed();
                finish();
                break;
            default:
                // Any other menu item is left to the default handling, whose result is returned.
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    private void updateToolbarText(CharSequence text)
    {
        if (getSupportActionBar().getTitle() != null)
        {
            Typeface font2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "circula-medium.otf");
            SpannableStringBuilder SS = new SpannableStringBuilder(text);
            SS.setSpan(new CustomTypefaceSpan("", font2), 0, SS.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            getSupportActionBar().setTitle(SS);
        }

    }
    /**
     * Fetches the vendor's profile and decides, from its status fields, whether to open the
     * posting screen for the chosen category.
     */
    private class Profile extends AsyncTask<String,Void,String>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SharedPreferences sp = getSharedPreferences("login_details",MODE_PRIVATE);

            ip = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
            // Missing preferences give empty strings, which are still sent to the server.
            user_type = sp.getString("user_type","");
            id = sp.getString("id","");
        }

        @Override
        protected String doInBackground(String... params) {

            // Holds the body text, or an error marker that onPostExecute then fails to parse as
            // JSON.
            String s="";
            try{
                URL url = new URL("https://backend.example/myprofile.php");

                JSONObject postDataParams=new JSONObject();

                postDataParams.put("usertype", user_type);
                postDataParams.put("userid", id);
                postDataParams.put("ip", ip);
                // This value is always sent as the constant "1.1".
                postDataParams.put("updated_status","1.1");

                Log.e("params",postDataParams.toString());

                HttpURLConnection conn= (HttpURLConnection) url.openConnection();
                // Reading and connecting each give up after 15 seconds and throw, which the catch
                // below turns into an "Exception: ..." string.
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                // Enabling output lets a request body be written, so the parameters travel in the
                // POST body.
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The body is form-encoded rather than JSON, for example
                // "usertype=vendor&userid=7&ip=...&updated_status=1.1", in the JSONObject's key
                // order.
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                // Reading the response code completes the request and waits for the server's
                // reply.
                int responseCode=conn.getResponseCode();

                if (responseCode== HttpURLConnection.HTTP_OK) {

                    BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder("");
                    // Only the first line of the body is kept, so the JSON reply must arrive on a
                    // single line.
                    String line = in.readLine();
                    if(line!=null)
                        sb.append(line);
                    in.close();
                    s = sb.toString();


                }
                else {
                    // A non-200 reply such as 404 yields "false : 404". That string is not JSON,
                    // so onPostExecute ends in its catch and the user sees no message.
                    s = "false : "+responseCode;
                }
            }
            catch(Exception e){
                e.printStackTrace();
                // Network or encoding failures are likewise reduced to a text string rather than
                // thrown.
                s = "Exception: " + e.getMessage();
            }

            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("onPost",s);
            try {
                // Any reply that is not a JSON object, or that lacks one of the fields read below,
                // lands in the catch and shows nothing.
                JSONObject response = new JSONObject(s);
                // A status other than "success" produces no navigation and no alert.
                if(response.getString("status").contentEquals("success")){
                    // Only the first entry of the userdata array is examined.
                    JSONObject jsonObject = response.getJSONArray("userdata").getJSONObject(0);
                    vendor_status = jsonObject.getString("vendor_status");
                    String payment_status = jsonObject.getString("payment_status");
                    // For example, "Active" with payment_status "2" passes. "Active" with "0", or
                    // any other vendor status, falls through to the alert.
                    if(vendor_status.contentEquals("Active") && (payment_status.contentEquals("1") || payment_status.contentEquals("2"))){
                        // checked is read when the reply arrives, so a radio tap made during the
                        // request changes which screen opens.
                        if(checked==1){
                            Intent in = new Intent(getApplicationContext(),PostAdsHostels.class);
                            startActivity(in);
                        }
                        if(checked==2){
                            Intent in = new Intent(getApplicationContext(),PostAdsFlats.class);
                            startActivity(in);
                        }
                        if(checked==3){
                            Intent in = new Intent(getApplicationContext(),PostAdsHotels.class);
                            startActivity(in);
                        }
                        if(checked==4){
                            Intent in = new Intent(getApplicationContext(),PostAdsHouses.class);
                            startActivity(in);
                        }
                    }
                    else{
                        new SmartSeeker(PostAdsActivity.this).alertDialog(PostAdsActivity.this,"Please select a plan and make payment to post ads");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);

            // The flag keeps "&" between pairs only, so there is no leading separator.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            // toString lets non-string values such as numbers be encoded too.
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }
}
