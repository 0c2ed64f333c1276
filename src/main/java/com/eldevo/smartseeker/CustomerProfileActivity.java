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
import android.text.format.Formatter;
import android.util.Log;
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

/**
 * The customer's profile: name, mail, mobile and referral id from myprofile.php.
 */
public class CustomerProfileActivity extends AppCompatActivity {
    private String id;
    private String user_type;
    private String ip;
    private WifiManager wifiManager;
    ProgressDialog pDialog;
    private SmartSeeker smartSeeker;
    private TextView pName;
    private TextView pMail;
    private TextView pNumber;
    private TextView pRId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_customer);
        updateToolbarText("MY PROFILE");
        smartSeeker = new SmartSeeker(getApplicationContext());
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        pName = (TextView) findViewById(R.id.cprof_name);
        pMail = (TextView) findViewById(R.id.cprof_email);
        pNumber = (TextView) findViewById(R.id.cprof_mobile);
        pRId = (TextView) findViewById(R.id.cprof_rid);
        if(smartSeeker.isConnected(getApplicationContext())) {
            new Profile().execute();
        } else {
            smartSeeker.alertDialog(CustomerProfileActivity.this,"Please check your Internet connection");
        }
    }

    @Override
    protected void onDestroy() {
        // A request still running must not leave its dialog on a screen that is gone.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
        super.onDestroy();
    }

    class Profile extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(CustomerProfileActivity.this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
            SharedPreferences sp = getSharedPreferences("login_details", MODE_PRIVATE);
            ip = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
            user_type = sp.getString("user_type","");
            id = sp.getString("id","");
        }
        @Override
        protected String doInBackground(String... params) {

            try {

                URL url = new URL("https://service.example/myprofile.php");

                JSONObject postDataParams = new JSONObject();
                postDataParams.put("usertype", user_type);
                postDataParams.put("userid", id);
                postDataParams.put("ip", ip);
                postDataParams.put("updated_status", "1.1");

                Log.e("params",postDataParams.toString());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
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
                    result = "false : "+responseCode;
                }

                return result;
            }
            catch(Exception e){
                e.printStackTrace();
                return "Exception: " + e.getMessage();
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }

            Log.d("onPost",result);
            try {
                JSONObject response = new JSONObject(result);
                if (response.getString("status").contentEquals("success")) {
                    JSONObject jsonObject = response.getJSONArray("userdata").getJSONObject(0);
                    pName.setText(jsonObject.getString("fname") + " " + jsonObject.getString("lname"));
                    pMail.setText(jsonObject.getString("mail"));
                    pNumber.setText(jsonObject.getString("mobile"));
                    pRId.setText(jsonObject.getString("ReferralId"));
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

    private void updateToolbarText(CharSequence text) {
        if (getSupportActionBar().getTitle() != null) {
            Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), "circula-medium.otf");
            SpannableStringBuilder SS = new SpannableStringBuilder(text);
            SS.setSpan(new CustomTypefaceSpan("", font), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            getSupportActionBar().setTitle(SS);
        }

    }
}
