/*
 * Loads the vendor's profile and posts from the server, shows them, and passes the posts on to
 * MyPostsActivity. onCreate fills the email, mobile and referral code from the saved login
 * preferences and, when a connection exists, starts the Profile task. That task reads the user id,
 * type and Wi-Fi IP on the UI thread. It posts them as a form body built by getPostDataString on a
 * background thread, then parses the JSON reply on the UI thread into the name and status views,
 * static name fields and fourteen parallel post lists. The My Posts button opens the posts screen
 * only once those lists hold data.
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
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    /**
     * id, user_type and ip are set from preferences in onPreExecute and read in doInBackground, so
     * the request uses the values current when the task starts.
     */
    private String id;
    private String user_type;
    private String ip;
    private WifiManager wifiManager;
    private String status;
    /**
     * Null until the Profile task starts; it is created in onPreExecute and dismissed in
     * onPostExecute or onDestroy.
     */
    ProgressDialog pDialog;
    private SmartSeeker smartSeeker;
    private TextView pName;
    private TextView pMail;
    private TextView pNumber;
    private TextView pRId;
    private TextView pStatus;
    /**
     * These are static, so the values from the last successful load stay with the class after this
     * activity is destroyed, until the next successful load overwrites them.
     */
    static String rId;
    static String fName;
    static String lName;
    static String mobile;
    static String mail;
    String pReferral;
    /**
     * postId and the bs lists are parallel: index i in each holds one field of the same post, and
     * an empty postId is the test for having no posts.
     */
    private ArrayList<String> postId;
    private ArrayList<String> bsName = new ArrayList<>();
    private ArrayList<String> bsType = new ArrayList<>();
    private ArrayList<String> bsQty = new ArrayList<>();
    private ArrayList<String> bsLoc = new ArrayList<>();
    private ArrayList<String> bsImg1 = new ArrayList<>();
    private ArrayList<String> bsImg2 = new ArrayList<>();
    private ArrayList<String> bsImg3 = new ArrayList<>();
    private ArrayList<String> bsImg4 = new ArrayList<>();
    private ArrayList<String> bsPrice = new ArrayList<>();
    private ArrayList<String> bsTName = new ArrayList<>();
    private ArrayList<String> bsTFor = new ArrayList<>();
    private ArrayList<String> bsCity = new ArrayList<>();
    private ArrayList<String> bsState = new ArrayList<>();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_vendor);
        updateToolbarText("MY PROFILE");
        smartSeeker = new SmartSeeker(getApplicationContext());
        // A new activity starts with empty lists, and the task runs once per onCreate, so posts
        // are never added twice.
        postId = new ArrayList<>();
        SharedPreferences sPref = getSharedPreferences("login_details", MODE_PRIVATE);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        pName = (TextView) findViewById(R.id.prof_name);
        pMail = (TextView) findViewById(R.id.prof_email);
        pNumber = (TextView) findViewById(R.id.prof_mobile);
        pRId = (TextView) findViewById(R.id.prof_rid);
        pStatus = (TextView) findViewById(R.id.prof_status);
        // Without a connection no request is made, so the name, status and post lists stay empty
        // and My Posts only shows its toast.
        if(smartSeeker.isConnected(getApplicationContext())) {
            new Profile().execute();
        } else {
            smartSeeker.alertDialog(ProfileActivity.this,"Please check your Internet connection");
        }


        // Email and mobile come from the login preferences, not from the server reply; a missing
        // key shows an empty string.
        pMail.setText(sPref.getString("email",""));
        pNumber.setText(sPref.getString("mobile",""));
        // The referral code is "SV" followed by the shown mobile text, e.g. mobile "12345" gives
        // "SV12345", and no saved mobile gives just "SV".
        pReferral = "SV"+pNumber.getText().toString();
        pRId.setText(pReferral);

        Button myPosts = (Button) findViewById(R.id.btn_myposts);
        myPosts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is still empty while the request runs, after it fails, or when the
                // reply had no posts, and in each of these cases only the toast appears.
                if (postId.isEmpty()){
                    Toast.makeText(getApplicationContext(),"You have no posts to display",Toast.LENGTH_SHORT).show();
                } else {
                    Intent newIntent = new Intent(ProfileActivity.this, MyPostsActivity.class);
                    // Each list goes under its own extra key, so the receiving screen must read
                    // these same keys and keep one shared index per post.
                    newIntent.putStringArrayListExtra("i_post_id",postId);
                    newIntent.putStringArrayListExtra("i_bs_name",bsName);
                    newIntent.putStringArrayListExtra("i_bs_type",bsType);
                    newIntent.putStringArrayListExtra("i_bs_qty",bsQty);
                    newIntent.putStringArrayListExtra("i_bs_loc",bsLoc);
                    newIntent.putStringArrayListExtra("i_bs_img1",bsImg1);
                    newIntent.putStringArrayListExtra("i_bs_img2",bsImg2);
                    newIntent.putStringArrayListExtra("i_bs_img3",bsImg3);
                    newIntent.putStringArrayListExtra("i_bs_img4",bsImg4);
                    newIntent.putStringArrayListExtra("i_bs_price",bsPrice);
                    newIntent.putStringArrayListExtra("i_bs_tname",bsTName);
                    newIntent.putStringArrayListExtra("i_bs_tfor",bsTFor);
                    newIntent.putStringArrayListExtra("i_bs_city",bsCity);
                    newIntent.putStringArrayListExtra("i_bs_state",bsState);
                    startActivity(newIntent);
                    // The profile screen is closed, so going back from the posts screen does not
                    // return to this instance.
                    finish();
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
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Runs once per onCreate; as an inner class it reads and writes the activity's fields and
     * views directly.
     */
    class Profile extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ProfileActivity.this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
            SharedPreferences sp = getSharedPreferences("login_details", MODE_PRIVATE);
            // The int address of the current Wi-Fi connection is turned into dotted text, and it
            // covers only the Wi-Fi interface.
            ip = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
            user_type = sp.getString("user_type","");
            id = sp.getString("id","");
        }
        @Override
        protected String doInBackground(String... params) {

            try {

                URL url = new URL("https://service.example/myprofile.php");

                // These four pairs become the form body; updated_status is always the fixed text
                // 1.1.
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("usertype", user_type);
                postDataParams.put("userid", id);
                postDataParams.put("ip", ip);
                postDataParams.put("updated_status", "1.1");

                Log.e("params",postDataParams.toString());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connect and read each give up after 15 seconds, and the timeout exception is
                // turned into the Exception: text in the catch below.
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");

                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The body is written and the stream closed before getResponseCode, which sends
                // the request and waits for the reply.
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                // A non-200 reply gives "false : <code>" and an exception gives "Exception: ...".
                // Neither parses as a JSON object, so onPostExecute ends in its JSONException
                // catch, which shows the connection message.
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
            // onPreExecute always sets pDialog before this runs, so no null check is needed here.
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }

            Log.d("onPost",result);
            try {
                // A reply that parses but lacks any key read below also jumps to the catch.
                JSONObject response = new JSONObject(result);
                status = response.getString("status");
                if (status.contentEquals("success")) {
                    // Only the first userdata entry is used; an empty array throws JSONException.
                    JSONObject jsonObject = response.getJSONArray("userdata").getJSONObject(0);
                    jsonObject.getString("payment_status");
                    Log.d("jsonObject", jsonObject.toString());
                    fName = jsonObject.getString("fname");
                    // Only the first name is shown on screen; lName, mail, rId and mobile are only
                    // kept in the static fields.
                    pName.setText(fName);
                    lName = jsonObject.getString("lname");
                    mail = jsonObject.getString("mail");
                    rId = jsonObject.getString("ReferralId");
                    mobile = jsonObject.getString("mobile");
                    String vStatus = jsonObject.getString("vendor_status");
                    pStatus.setText(vStatus);
                    // postsdata is first read as text: an empty string shows the toast, while an
                    // empty array reads as "[]", which is not empty, so the loop runs zero times
                    // and no toast appears.
                    String pdata = response.getString("postsdata");
                    if(!pdata.isEmpty()) {
                        JSONArray postsData = response.getJSONArray("postsdata");
                        for (int i = 0; i < postsData.length(); i++) {
                            // All fourteen adds for one post happen together, which keeps index i
                            // aligned across the lists.
                            postId.add(postsData.getJSONObject(i).getString("postid"));
                            bsName.add(postsData.getJSONObject(i).getString("bsname"));
                            bsType.add(postsData.getJSONObject(i).getString("tob"));
                            bsQty.add(postsData.getJSONObject(i).getString("qty"));
                            bsPrice.add(postsData.getJSONObject(i).getString("sprice"));
                            bsTName.add(postsData.getJSONObject(i).getString("tname"));
                            bsTFor.add(postsData.getJSONObject(i).getString("tfor"));
                            bsCity.add(postsData.getJSONObject(i).getString("city"));
                            bsState.add(postsData.getJSONObject(i).getString("state"));
                            bsLoc.add(postsData.getJSONObject(i).getString("location"));
                            bsImg1.add(postsData.getJSONObject(i).getString("image1"));
                            bsImg2.add(postsData.getJSONObject(i).getString("image2"));
                            bsImg3.add(postsData.getJSONObject(i).getString("image3"));
                            bsImg4.add(postsData.getJSONObject(i).getString("image4"));
                        }
                    } else {
                        Toast.makeText(getApplicationContext(),"There are no posts",Toast.LENGTH_SHORT).show();
                    }
                } else if (status.contentEquals("fail") && response.getString("data").contentEquals("no vendor found")) {
                    Intent relogin = new Intent(ProfileActivity.this, LoginActivity.class);
                    startActivity(relogin);
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed replies and failed requests both end here, so they show the same
                // connection message.
                smartSeeker.alertDialog(ProfileActivity.this,"Please check your Internet connection");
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

            // first keeps an & from going before the first pair.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            // toString lets non-string values such as numbers be sent as their text, and
            // URLEncoder turns a space into +.
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }

    /**
     * Restyles the title only when the action bar already has one, applying the asset font as a
     * span over the whole text, from 0 to its length.
     */
    private void updateToolbarText(CharSequence text) {
        if (getSupportActionBar().getTitle() != null) {
            // The font is loaded from assets again on every call.
            Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), "circula-medium.otf");
            SpannableStringBuilder SS = new SpannableStringBuilder(text);
            SS.setSpan(new CustomTypefaceSpan("", font), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            getSupportActionBar().setTitle(SS);
        }

    }
}
