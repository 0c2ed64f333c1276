/*
 * Collects a vendor's registration details, checks them, posts them as a URL-encoded form to a
 * sign-up endpoint and, when that succeeds, logs the new account straight in. Before the terms
 * screen opens, the form is saved to the "savedetails" preferences, and onCreate refills the form
 * when the "returned" flag is set; a sign-up that passes the checks clears that store.
 * SendPostRequest copies the fields into the shared details array, posts them in the background
 * and, on a "success" status, stores the mobile in "login_details" and starts Login. Login reads
 * that mobile back, reuses details[5] as the password, saves the returned account fields and, once
 * the dialog is confirmed, opens MainActivity. Both tasks build their request bodies with
 * getPostDataString.
 */
package com.eldevo.smartseeker;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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

import org.json.JSONObject;

public class VendorSignUp extends AppCompatActivity {

    /**
     * The "login_details" preferences, assigned in the success dialog's handler and again in
     * Login.onPreExecute.
     */
    private SharedPreferences sp1;
    private EditText vendor_fname, vendor_cpwd, vendor_pwd, vendor_lname, vendor_nname, vendor_email, vendor_rid;
    private TextView vendor_mobile;
    private Button signup;
    /**
     * Nine values filled in SendPostRequest.onPreExecute: indices 0 to 7 are form fields and 8 is
     * the Wi-Fi IP. Login reads index 5 later, so the array must still hold them when login runs.
     */
    private String[] details;
    private WifiManager wifiManager;
    /**
     * editor starts on the "savedetails" store, and Login.onPreExecute points it at
     * "login_details". Writes through it after that point go to the login store.
     */
    private SharedPreferences.Editor editor, editor1;
    private SharedPreferences sPref;
    /**
     * ip is set by Login.onPreExecute; mobile is set only when the login reply's type is "Vendor".
     */
    private String ip, mobile;
    private CheckBox checkBox_terms;
    /**
     * Changed by clicks on the checkbox, and read from the box again at each sign-up tap, so a box
     * restored ticked on a new instance counts.
     */
    private int checkboxStatus;

    /**
     * The views must be bound before the draft restore near the end, because the restore writes
     * into them.
     */
    @SuppressLint("WifiManagerLeak")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_vendor);

        updateToolbarText("VENDOR REGISTRATION");

        // Sized for the nine values that SendPostRequest sends, with the IP at index 8.
        details = new String[9];

        ActionBar ab = getSupportActionBar();
        if (ab != null){
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // The draft store. Its "returned" flag tells a later onCreate to refill the form.
        sPref = getSharedPreferences("savedetails", MODE_PRIVATE);
        editor = sPref.edit();

        vendor_fname = (EditText) findViewById(R.id.vendor_firstname);
        vendor_lname = (EditText) findViewById(R.id.vendor_lastname);
        vendor_nname = (EditText) findViewById(R.id.vendor_nickname);
        vendor_mobile = (TextView) findViewById(R.id.vendor_mobile);
        // The mobile comes from the launching intent; a saved draft fills it below only when empty.
        vendor_mobile.setText(getIntent().getStringExtra("i_mobile"));
        vendor_pwd = (EditText) findViewById(R.id.vendor_pwd);
        vendor_cpwd = (EditText) findViewById(R.id.vendor_cpwd);
        vendor_rid = (EditText) findViewById(R.id.vendor_referral);
        vendor_email = (EditText) findViewById(R.id.vendor_email);
        // Used only in SendPostRequest.onPreExecute, to read the device's Wi-Fi IP address.
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        signup = (Button)findViewById(R.id.vendor_signup_button);

        checkBox_terms = (CheckBox) findViewById(R.id.checkBox_vendor);

        checkBox_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean checked = ((CheckBox) v).isChecked();

                if (checked) checkboxStatus = 1;
                else checkboxStatus = 0;
            }
        });
        
        TextView link_terms = (TextView) findViewById(R.id.vendor_terms);
        
        link_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save the entered fields so they can be restored when returning from the terms screen
                editor.putBoolean("returned", true);
                editor.putString("fname",vendor_fname.getText().toString());
                editor.putString("lname",vendor_lname.getText().toString());
                editor.putString("nname",vendor_nname.getText().toString());
                editor.putString("mobile",vendor_mobile.getText().toString());
                editor.putString("email",vendor_email.getText().toString());
                editor.putString("rid",vendor_rid.getText().toString());
                
                // The password fields are not in the draft, so they come back empty after the
                // terms screen and must be typed again.
                editor.apply();

                Intent i = new Intent(VendorSignUp.this, VendorTerms.class);
                startActivity(i);
            }
        });

        // The flag stays set until a sign-up that passes the checks clears the store, so the draft
        // also refills on later openings of this screen, not just on the return from the terms
        // screen.
        if(sPref.getBoolean("returned",false)){
            vendor_fname.setText(sPref.getString("fname",""));
            vendor_lname.setText(sPref.getString("lname",""));
            vendor_nname.setText(sPref.getString("nname",""));
            if (vendor_mobile.getText().toString().isEmpty())
                vendor_mobile.setText(sPref.getString("mobile",""));
            vendor_rid.setText(sPref.getString("rid",""));
            vendor_email.setText(sPref.getString("email",""));
        }

        // Checks run in two tiers. First, all seven required fields must be non-empty (the
        // referral id is optional). Then each field's own rule is checked.
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxStatus = checkBox_terms.isChecked() ? 1 : 0;
                if (!vendor_fname.getText().toString().isEmpty() && !vendor_lname.getText().toString().isEmpty()
                        && !vendor_nname.getText().toString().isEmpty() && !vendor_mobile.getText().toString().isEmpty() &&
                        !vendor_email.getText().toString().isEmpty() && !vendor_pwd.getText().toString().isEmpty()
                        && !vendor_cpwd.getText().toString().isEmpty()) {

                        // Rules: first and last names need at least 3 characters, the nickname 4
                        // to 8, the mobile exactly 10, and the password at least 6 and equal to
                        // the confirmation. The trimmed email must match the pattern and the terms
                        // box must be ticked. For example, the nickname "bob" (3) fails and
                        // "bobby" (5) passes.
                        if ((vendor_fname.getText().toString().length() >= 3 && vendor_lname.getText().toString().length() >= 3)
                                    && (vendor_nname.getText().toString().length() >= 4 && vendor_nname.getText().toString().length() <= 8)
                                    && (vendor_mobile.getText().toString().length() == 10) && (vendor_pwd.getText().toString().length() >= 6)
                                    && (vendor_cpwd.getText().toString().equals(vendor_pwd.getText().toString()))
                                    && (vendor_email.getText().toString().trim().matches("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+")) && checkboxStatus != 0) {

                                // Clearing removes the draft and the "returned" flag before the
                                // request is sent, so a later opening starts with a blank form.
                                editor.clear();
                                editor.apply();

                                // The fields are read in onPreExecute on the UI thread, so the
                                // request carries the values as they were at this tap.
                                new SendPostRequest().execute();

                    }

                    else {

                            // Each check runs on its own, so every failing field is marked in one
                            // pass.
                            if(vendor_fname.getText().toString().length() < 3){
                                vendor_fname.setError("Enter valid first name");
                            }

                            if(vendor_lname.getText().toString().length() < 3){
                                vendor_lname.setError("Enter valid last name");
                            }

                            // This fires below 4 or above 8 characters; a 9-character nickname
                            // also lands here.
                            if (!(vendor_nname.getText().toString().length() >= 4) || !(vendor_nname.getText().toString().length() <= 8)) {
                                vendor_nname.setError("Nick name should be minimum 4 letters");
                            }

                            if(vendor_pwd.getText().toString().length() < 6){
                                vendor_pwd.setError("Password must contain 6 Characters");
                            }

                            if(!vendor_cpwd.getText().toString().equals(vendor_pwd.getText().toString())){
                                vendor_cpwd.setError("Password miss match");
                            }

                            if (!vendor_email.getText().toString().trim().matches("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+")) {
                                vendor_email.setError("Enter valid email");
                            }

                            if(checkboxStatus == 0){
                                Toast.makeText(getApplicationContext(),"Please accept terms",Toast.LENGTH_LONG).show();
                            }

                        }
                }else{
                    Toast.makeText(getApplicationContext(),"Please Enter all fields",Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * Sets the action bar title to the given text, with a typeface loaded from assets spanning all
     * of it. Does nothing while the current title is null.
     */
    private void updateToolbarText(CharSequence text) {
        if(getSupportActionBar().getTitle()!=null) {
            Typeface font2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "circula-medium.otf");
            SpannableStringBuilder SS = new SpannableStringBuilder(text);
            SS.setSpan(new CustomTypefaceSpan("", font2), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            getSupportActionBar().setTitle(SS);
        }

    }

    /**
     * The task's String parameters go unused; all input comes from the details array.
     */
    public class SendPostRequest extends AsyncTask<String, Void, String> {
        /**
         * The parsed reply, set in onPostExecute.
         */
        JSONObject response;

        @Override
        protected void onPreExecute() {
            details[0] = vendor_fname.getText().toString();
            details[1] = vendor_lname.getText().toString();
            details[2] = vendor_nname.getText().toString();
            details[3] = vendor_email.getText().toString().trim();
            details[4] = vendor_mobile.getText().toString();
            details[5] = vendor_cpwd.getText().toString();
            details[6] = vendor_rid.getText().toString();
            details[7] = vendor_pwd.getText().toString();
            // formatIpAddress turns the integer address into dotted-quad text.
            details[8] = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        }

        /**
         * Runs off the UI thread. Returns the first line of the reply body, or a non-JSON marker
         * string on an HTTP error or an exception.
         */
        protected String doInBackground(String... strings) {

            String json;
            try {
                URL url = new URL("https://backend.example/signup.php");

                JSONObject postDataParams = new JSONObject();

                // Each put becomes one form field in the body.
                postDataParams.put("firstname",details[0]);
                postDataParams.put("lastname",details[1]);
                postDataParams.put("nickname",details[2]);
                postDataParams.put("email",details[3]);
                postDataParams.put("mobile",details[4]);
                postDataParams.put("cpwd",details[5]);
                postDataParams.put("referralid",details[6]);
                postDataParams.put("pwd",details[7]);
                postDataParams.put("ip",details[8]);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both connecting and reading give up after 15 seconds, which ends in the
                // exception branch.
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The body is key=value pairs joined by '&' and written as UTF-8.
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                // Reading the code completes the request and waits for the server's status line.
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    // Only the first line of the body is read, so the JSON reply has to fit on one
                    // line.
                    String line = in.readLine();

                    if(line != null) {
                        sb.append(line);
                    }

                    in.close();
                    json = sb.toString();
                }

                else {
                    // Neither this string nor the exception string is JSON. onPostExecute fails to
                    // parse them and shows the connection message.
                    json = new String("false : " + responseCode);
                }
            } catch(Exception e) {
                json = new String("Exception: " + e.getMessage());
            }

            return json;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The reply must carry "status" and "msg". A parse failure or a missing key shows
                // the connection message.
                response = new JSONObject(result);
                // Any status other than "success" shows the server's "msg" in a dialog that only
                // closes.
                if (response.getString("status").contentEquals("success")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(VendorSignUp.this);
                    builder.setTitle("message");
                    builder.setMessage(response.getString("msg"));
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Login reads the mobile from this store in its onPreExecute. apply
                            // updates the in-memory copy at once, so that read sees this value.
                            sp1 = getSharedPreferences("login_details", MODE_PRIVATE);
                            editor1 = sp1.edit();
                            editor1.putString("mobile", details[4]);
                            editor1.apply();

                            // Login starts only after the user confirms the success dialog.
                            new Login().execute();
                        }
                    });
                    builder.create().show();

                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(VendorSignUp.this);
                    builder.setTitle("message");
                    builder.setMessage(response.getString("msg"));
                    builder.setPositiveButton("OK", null);
                    builder.create().show();
                }

            }catch (Exception e) {
                e.printStackTrace();
                new SmartSeeker(VendorSignUp.this).alertDialog(VendorSignUp.this, "Please check your Internet connection");
            }
        }
    }
    /**
     * Logs in with the number just registered and the confirmed password, then saves the returned
     * account fields to "login_details".
     */
    private class Login extends AsyncTask<String, Void, String> {

        private String user_type, mobile_login, nickname, id, fullname, email, pwd_login;

        protected void onPreExecute() {
            super.onPreExecute();

            sp1 = getSharedPreferences("login_details", MODE_PRIVATE);
            // This replaces the outer editor, so the writes in onPostExecute go to
            // "login_details".
            editor =  sp1.edit();

            // Here the IP comes from the SmartSeeker helper, whereas the sign-up read it from
            // Wi-Fi.
            ip = new SmartSeeker(VendorSignUp.this).getIP();

            mobile_login = sp1.getString("mobile","");
            // The confirmed password, which the sign-up checks made equal to details[7].
            pwd_login = details[5];

        }

        protected String doInBackground(String...strings){
            String json;
            try {

                URL url = new URL("https://backend.example/login.php");

                JSONObject postDataParams = new JSONObject();

                postDataParams.put("ip",ip);
                // The mobile number is sent under the "email" key.
                postDataParams.put("email", mobile_login);
                postDataParams.put("pwd", pwd_login);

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
                Log.d("code", Integer.toString(responseCode));

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder("");
                    String line = in.readLine();

                    if(line != null) {
                        sb.append(line);
                    }

                    in.close();
                    json = sb.toString();
                }else {
                    // Not JSON, so the parse in onPostExecute throws and the connection message is
                    // shown.
                    json = "false : "+responseCode;
                }

            }

            catch(Exception e){
                e.printStackTrace();
                // A null result makes the JSON parse in onPostExecute throw; that is caught, and
                // the connection message is shown.
                json = null;
            }

            return  json;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject response = new JSONObject(s);
                String status = response.getString("status");

                if (status.contentEquals("success")) {

                    user_type = response.getString("type");
                    nickname = response.getString("nickname");

                    // For "Vendor", the id comes from "Vendor Id", along with fullname, email and
                    // mobile. For "User", only "userid" is read, and fullname, email and mobile
                    // keep whatever they held, which is null unless set earlier.
                    if (user_type.contentEquals("Vendor")) {
                        id = response.getString("Vendor Id");
                        fullname = response.getString("fullname");
                        email = response.getString("email");
                        mobile = response.getString("mobile");
                    }

                    else if (user_type.contentEquals("User")) {
                        id = response.getString("userid");
                    }

                    // All of these are written even when null; putString with null removes that
                    // key from the store.
                    editor.putString("user_type", user_type);
                    editor.putString("nickname", nickname);
                    editor.putString("id", id);
                    editor.putString("fullname", fullname);
                    editor.putString("email", email);
                    editor.putString("mobile", mobile);
                    editor.putBoolean("login_status", true);
                    editor.apply();

                    AlertDialog.Builder builder = new AlertDialog.Builder(VendorSignUp.this);
                    builder.setTitle("message");
                    builder.setMessage("Registered and logged in successfully");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // finish takes the sign-up screen off the back stack, so Back does not
                            // return to the form.
                            Intent i = new Intent(VendorSignUp.this, MainActivity.class);
                            startActivity(i);
                            finish();
                        }
                    });
                    builder.create().show();
                }

                // A status that is neither "success" nor "fail" shows no dialog.
                if (status.contentEquals("fail")) {
                    Log.d("onPostExecute",response.getString("msg"));
                    AlertDialog.Builder builder = new AlertDialog.Builder(VendorSignUp.this);
                    builder.setTitle("message");
                    builder.setMessage(response.getString("msg"));
                    builder.setPositiveButton("OK", null);
                    builder.create().show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                new SmartSeeker(VendorSignUp.this).alertDialog(VendorSignUp.this, "Please check your Internet connection");
            }
        }

    }

    /**
     * URL-encodes each key and value as UTF-8 and joins the pairs with '&'. For example, {"a":"x
     * y","b":"1"} gives "a=x+y&b=1", and an empty object gives "".
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);

            // The flag puts '&' only between pairs, never at the start or end.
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
