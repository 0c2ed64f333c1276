/*
 * Collects a customer's registration details, checks them on the device, posts them to a sign-up
 * endpoint and, once the server accepts them, logs the new account in. onCreate wires the fields
 * and buttons. The terms link saves a draft of the form to the savedetails preferences so the next
 * onCreate can refill it, and a valid sign-up tap clears that draft. The tap then runs
 * SendPostRequest, which copies the fields into the shared details array on the UI thread and
 * posts them as a form body built by getPostDataString. On a success reply and the user's OK, the
 * mobile goes to login_details, and Login posts mobile and password, stores the returned profile
 * there and opens MainActivity.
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class CustomerSignUp extends AppCompatActivity
{
    private Button signup;
    /**
     * customer_rid is the only input the sign-up check lets stay empty.
     */
    private EditText customer_fname,customer_lname,customer_nname,customer_pwd,customer_cpwd,customer_rid,customer_email;
    private TextView customer_mobile;
    /**
     * mobile is assigned only in Login.onPostExecute and ip only in Login.onPreExecute.
     */
    private String mobile,ip;
    private WifiManager wifiManager;
    private CheckBox checkBox_terms;
    /**
     * 1 while the terms box is ticked, 0 otherwise; it is read from the box again at each sign-up
     * tap, so a box restored ticked on a new instance counts.
     */
    private int checkboxStatus;
    /**
     * sp1 and editor1 are opened on login_details. editor starts on savedetails and is repointed
     * to login_details by Login.onPreExecute, so any write through editor after that goes to the
     * login file.
     */
    private SharedPreferences sp1,sPref;
    private SharedPreferences.Editor editor,editor1;


    @Override
    @SuppressLint("WifiManagerLeak")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_customer);
        updateToolbarText("CUSTOMER REGISTRATION");
        // Nine slots, filled in SendPostRequest.onPreExecute: 0 first name, 1 last name, 2
        // nickname, 3 trimmed email, 4 mobile, 5 confirm password, 6 referral, 7 password, 8
        // device IP.
        details = new String[9];

        sPref = getSharedPreferences("savedetails",MODE_PRIVATE);
        editor = sPref.edit();

        ActionBar ab = getSupportActionBar();

        if(ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        customer_fname = (EditText)findViewById(R.id.customer_firstname);
        customer_lname = (EditText)findViewById(R.id.customer_lastname);
        customer_nname = (EditText)findViewById(R.id.customer_nickname);
        customer_mobile = (TextView)findViewById(R.id.customer_mobile);

        // The mobile arrives through the i_mobile extra and is shown in a TextView, so the user
        // cannot edit it here.
        customer_mobile.setText(getIntent().getStringExtra("i_mobile"));
        customer_pwd = (EditText)findViewById(R.id.customer_pwd);
        customer_cpwd = (EditText)findViewById(R.id.customer_cpwd);
        customer_rid = (EditText)findViewById(R.id.customer_referral);
        customer_email = (EditText)findViewById(R.id.customer_email);

        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        signup = (Button)findViewById(R.id.cust_signup_button);
        checkBox_terms = (CheckBox)findViewById(R.id.checkBox_cust);
        // This listener and the sign-up button set checkboxStatus, so the flag also follows a
        // state restored into the box.
        checkBox_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean checked = ((CheckBox) v).isChecked();
                if (checked)
                {
                    checkboxStatus = 1;
                }else
                {
                    checkboxStatus = 0;
                }
            }
        });

        TextView link_terms = (TextView)findViewById(R.id.customer_terms);
        link_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The returned flag tells the next onCreate to refill the form from these keys.
                // Passwords are not part of the draft.
                editor.putBoolean("returned",true);
                editor.putString("fname",customer_fname.getText().toString());
                editor.putString("lname",customer_lname.getText().toString());
                editor.putString("nname",customer_nname.getText().toString());
                editor.putString("mobile",customer_mobile.getText().toString());
                editor.putString("email",customer_email.getText().toString());
                editor.putString("rid",customer_rid.getText().toString());
                // The draft is written before the terms screen starts, so a new instance created
                // on return can read it.
                editor.apply();

                Intent i = new Intent(CustomerSignUp.this,CustomerTerms.class);
                startActivity(i);
            }
        });

        // Refill from the saved draft. The mobile saved here only fills the field when no
        // i_mobile extra was set above.
        boolean hasBack = sPref.getBoolean("returned",false);
        if(hasBack)
        {
            customer_fname.setText(sPref.getString("fname",""));
            customer_lname.setText(sPref.getString("lname",""));
            customer_nname.setText(sPref.getString("nname",""));
            if (customer_mobile.getText().toString().isEmpty())
                customer_mobile.setText(sPref.getString("mobile",""));
            customer_rid.setText(sPref.getString("rid",""));
            customer_email.setText(sPref.getString("email",""));
        }

        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxStatus = checkBox_terms.isChecked() ? 1 : 0;

                // First gate: seven fields must be non-empty, with the referral left optional. If
                // any is empty, only the toast is shown and no field gets an error.
                if((!customer_fname.getText().toString().isEmpty()) && (!customer_lname.getText().toString().isEmpty()) && (!customer_nname.getText().toString().isEmpty()) && (!customer_mobile.getText().toString().isEmpty()) && (!customer_email.getText().toString().isEmpty()) && (!customer_pwd.getText().toString().isEmpty()) && (!customer_cpwd.getText().toString().isEmpty()))
                {
                    if((customer_fname.getText().toString().length() >= 3)&&(customer_lname.getText().toString().length() >= 3)&&((customer_nname.getText().toString().length() >= 4)&&(customer_nname.getText().toString().length() <= 8))&&(customer_mobile.getText().toString().length() == 10)&&(customer_pwd.getText().toString().length() >= 6)&&customer_cpwd.getText().toString().equals(customer_pwd.getText().toString())&&(customer_email.getText().toString().trim().matches("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+"))&&(checkboxStatus != 0))
                    {
                       // Clearing also removes the returned flag, so a later open starts empty. It
                       // happens before the request is sent, so the draft is gone whatever the
                       // server answers.
                       editor.clear();
                       editor.apply();
                       new SendPostRequest().execute();
                    }else
                    {
                        // Each failing rule marks its own field, so several errors can show at
                        // once.
                        if(customer_fname.getText().toString().length() < 3)
                            customer_fname.setError("Enter valid first name");

                        if(customer_lname.getText().toString().length() < 3)
                            customer_lname.setError("Enter valid last name");

                        if((customer_nname.getText().toString().length() < 4) || (customer_nname.getText().toString().length() > 8))
                            customer_nname.setError("Enter valid nick name");

                        if(customer_pwd.getText().toString().length() < 6)
                            customer_pwd.setError("Password must contain 6 Characters");

                        if(!customer_cpwd.getText().toString().equals(customer_pwd.getText().toString()))
                            customer_cpwd.setError("Password miss match");

                        if(!customer_email.getText().toString().trim().matches("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+"))
                            customer_email.setError("Enter valid email Id");

                        if(checkboxStatus == 0)
                            Toast.makeText(getApplicationContext(),"Please accept terms",Toast.LENGTH_LONG).show();
                    }
                }else
                {
                    Toast.makeText(getApplicationContext(),"Please Enter all fields",Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * Restyles the title only when the action bar already has one. The whole text is wrapped in a
     * single span whose font is loaded from assets on each call.
     */
    private void updateToolbarText(CharSequence text)
    {
        if(getSupportActionBar().getTitle()!= null)
        {
            Typeface font2 = Typeface.createFromAsset(getApplicationContext().getAssets(),"circula-medium.otf");
            SpannableStringBuilder SS = new SpannableStringBuilder(text);
            SS.setSpan(new CustomTypefaceSpan("",font2),0, SS.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            getSupportActionBar().setTitle(SS);
        }

    }

    /**
     * Shared between the tasks. SendPostRequest fills and reads it, and the OK handler and Login
     * later read slots 4 and 5.
     */
    private String[] details;

    /**
     * Posts the sign-up form off the UI thread and turns the reply into a dialog.
     */
    public class SendPostRequest extends AsyncTask<String, Void, String> {

        /**
         * Holds the parsed reply and is set in onPostExecute.
         */
        JSONObject response;

        /**
         * Runs on the UI thread before doInBackground, which is why the views are read here and
         * not in the background.
         */
        protected void onPreExecute(){
            details[0] = customer_fname.getText().toString();
            details[1] = customer_lname.getText().toString();
            details[2] = customer_nname.getText().toString();
            details[3] = customer_email.getText().toString().trim();
            details[4] = customer_mobile.getText().toString();
            details[6] = customer_rid.getText().toString();
            details[5] = customer_cpwd.getText().toString();
            details[7] = customer_pwd.getText().toString();
            // The address comes from the current Wi-Fi connection info, formatted as a dotted IPv4
            // string.
            details[8] = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        }

        @Override
        protected String doInBackground(String... arg0) {

            try{
                URL url = new URL("https://app-server.example/csignup.php");

                JSONObject postDataParams = new JSONObject();
                postDataParams.put("firstname", details[0]);
                postDataParams.put("lastname", details[1]);
                postDataParams.put("nickname",details[2]);
                postDataParams.put("email",details[3]);
                postDataParams.put("mobile", details[4]);
                postDataParams.put("cpwd",details[5]);
                postDataParams.put("referralid",details[6]);
                postDataParams.put("pwd",details[7]);
                postDataParams.put("ip",details[8]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Each wait, connecting and reading, is capped at 15 seconds.
                conn.setReadTimeout(15000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The JSONObject only collects the pairs. The body sent is form-encoded text from
                // getPostDataString, such as "firstname=Ann&lastname=Lee&...".
                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();

                int responseCode=conn.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuffer sb = new StringBuffer("");
                    String line="";

                    // The loop breaks after one line, so only the first line of the body is
                    // returned. A reply spread over several lines would reach onPostExecute cut
                    // off.
                    while((line = in.readLine()) != null) {

                        sb.append(line);
                        break;
                    }

                    in.close();
                    return sb.toString();

                }
                else
                {
                    // Like the exception text below, this is not JSON. onPostExecute then fails to
                    // parse it and shows the connection message.
                    return new String("false : "+responseCode);
                }
            }
            catch(Exception e){
                return new String("Exception: " + e.getMessage());
            }

        }

        protected void onProgressUpdate(Void... values){
            super.onProgressUpdate(values);
        }

        /**
         * Runs on the UI thread. A reply with no status or msg key throws into the catch, the same
         * as text that is not JSON.
         */
        protected void onPostExecute(String result) {
            try{
                response = new JSONObject(result);
                String status = response.getString("status");
                if(status.contentEquals("success")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(CustomerSignUp.this);
                    builder.setTitle("message");
                    builder.setMessage(response.getString("msg"));
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // The mobile is stored here so Login.onPreExecute can read it back
                            // from login_details.
                            sp1 = getSharedPreferences("login_details",MODE_PRIVATE);
                            editor1 = sp1.edit();
                            editor1.putString("mobile",details[4]);
                            editor1.apply();
                            // The login starts only after the user taps OK on the success dialog.
                            new Login().execute();
                        }
                    });
                    builder.create().show();
                }
                else {
                    // Any status other than "success" only shows the server's message, and the
                    // form stays as it is.
                    AlertDialog.Builder builder = new AlertDialog.Builder(CustomerSignUp.this);
                    builder.setTitle("message");
                    builder.setMessage(response.getString("msg"));
                    builder.setPositiveButton("OK", null);
                    builder.create().show();
                }

            }catch (Exception e){
                e.printStackTrace();
                new SmartSeeker(CustomerSignUp.this).alertDialog(CustomerSignUp.this, "Please check your Internet connection");
            }

        }
    }

    /**
     * Logs in with the account just created, saves the returned profile to login_details and moves
     * on to MainActivity.
     */
    private class Login extends AsyncTask<String, Void, String>
    {
        private String user_type,nickname,id,fullname,email;
        private String mobile_login,pwd_login;
        protected void onPreExecute() {
            super.onPreExecute();
            sp1 = getSharedPreferences("login_details",MODE_PRIVATE);
            // Replaces the activity's editor with one on login_details. The puts in onPostExecute
            // depend on this.
            editor = sp1.edit();
            // The IP comes from SmartSeeker's getIP, not from the Wi-Fi lookup used for sign-up.
            ip = new SmartSeeker(CustomerSignUp.this).getIP();

            mobile_login = sp1.getString("mobile","");
            // Slot 5 holds the confirmation, which equals the password because the sign-up only
            // runs when both match.
            pwd_login = details[5];
        }

        protected String doInBackground(String... params)
        {
            try {

                URL url = new URL("https://app-server.example/login.php");
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("ip",ip);
                // The login request carries the mobile number under the email key.
                postDataParams.put("email", mobile_login);
                postDataParams.put("pwd", pwd_login);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(15000 /*milliseconds*/);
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

                int responseCode = conn.getResponseCode();
                // Logs the HTTP status under the tag "code".
                Log.d("code", Integer.toString(responseCode));
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuilder sb = new StringBuilder("");
                    String line;

                    while ((line = in.readLine()) != null) {

                        sb.append(line);
                        break;
                    }

                    in.close();
                    return sb.toString();
                } else {
                    // Not JSON, so onPostExecute lands in its catch and shows the connection
                    // message.
                    return "false : " + responseCode;
                }

            } catch (Exception e) {
                e.printStackTrace();
                // A null result makes the JSONObject constructor in onPostExecute throw. The catch
                // there shows the connection message.
                return null;
            }


        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try
            {

                // Parses the first line returned by doInBackground.
                JSONObject response = new JSONObject(result);
                String status = response.getString("status");
                if(status.contentEquals("success")){
                    // Vendor replies supply id, fullname, email and mobile. User replies supply
                    // only userid, so for a User the mobile is the one logged in with, and
                    // fullname and email keep their earlier values, or null.
                    user_type = response.getString("type");
                    nickname = response.getString("nickname");
                    if (user_type.contentEquals("Vendor"))
                    {
                        id = response.getString("Vendor Id");
                        fullname = response.getString("fullname");
                        email = response.getString("email");
                        mobile = response.getString("mobile");
                    }
                    else if(user_type.contentEquals("User"))
                    {
                        id = response.getString("userid");
                        mobile = mobile_login;
                    }

                    // These writes go to login_details through the repointed editor, and
                    // login_status marks the user as logged in.
                    editor.putString("user_type", user_type);
                    editor.putString("nickname",nickname);
                    editor.putString("id",id);
                    editor.putString("fullname", fullname);
                    editor.putString("email", email);
                    editor.putString("mobile",mobile);
                    editor.putBoolean("login_status", true);
                    editor.apply();

                    AlertDialog.Builder builder = new AlertDialog.Builder(CustomerSignUp.this);
                    builder.setTitle("message");
                    builder.setMessage("Registered and logged in successfully");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Intent i = new Intent(CustomerSignUp.this, MainActivity.class);
                            startActivity(i);
                            // finish removes the sign-up screen, so Back from MainActivity does
                            // not return to it.
                            finish();
                        }
                    });
                    builder.create().show();

                }

                // A status that is neither "success" nor "fail" shows no dialog at all.
                if(status.contentEquals("fail"))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CustomerSignUp.this);
                    builder.setTitle("message");
                    builder.setMessage(response.getString("msg"));
                    builder.setPositiveButton("OK",null);
                    builder.create().show();
                }

            }catch (Exception e){
                e.printStackTrace();
                new SmartSeeker(CustomerSignUp.this).alertDialog(CustomerSignUp.this, "Please check your Internet connection");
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
}
