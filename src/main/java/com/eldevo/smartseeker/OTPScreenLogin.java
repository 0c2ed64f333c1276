/*
 * Runs the OTP step of sign-in: it shows a code field with a 60-second countdown and sends the
 * entered code to a confirmation endpoint. On success it routes to the vendor or customer sign-up
 * screen chosen by the select_img extra. When the countdown ends a resend button appears, and
 * OtpAsync posts the stored mobile number to request a new code and restarts the countdown. Both
 * tasks use getPostDataString to form-encode a JSONObject, run the HTTP POST in doInBackground and
 * handle the reply on the main thread in onPostExecute. Any reply that is not JSON is caught
 * there.
 */
package com.eldevo.smartseeker;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

public class OTPScreenLogin extends AppCompatActivity {
    private EditText otp_edit;
    private Button otp_submit,otp_resend;
    private TextView timer;
    /**
     * mobile comes from the login_details preferences; otp_session holds the code passed in the
     * starting intent and is replaced by the one a resend returns.
     */
    private String mobile,otp_session;
    private SharedPreferences sp1;
    /**
     * 1 selects vendor sign-up and 2 selects customer sign-up; the default 0 routes nowhere after
     * verification.
     */
    private int select_img;
    /**
     * The timer is kept as a field so onDestroy cancels whichever countdown is current, including
     * one created by a resend.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otpdialog);
        updateToolbarText("OTP SCREEN");

        otp_session = getIntent().getStringExtra("otp");
        select_img = getIntent().getIntExtra("select_img",0);
        Log.d("select_img", String.valueOf(select_img));

        sp1 = getSharedPreferences("login_details",MODE_PRIVATE);

        // This falls back to an empty string when no mobile was saved, and that empty value is
        // what a resend posts.
        mobile = sp1.getString("mobile","");
        otp_edit = (EditText) findViewById(R.id.otp_enter);
        timer = (TextView) findViewById(R.id.count_timer);
        otp_submit = (Button) findViewById(R.id.otp_submit);
        otp_resend = (Button) findViewById(R.id.otp_resend);
        // The resend button stays hidden until the first countdown finishes.
        otp_resend.setVisibility(View.INVISIBLE);

        // The countdown runs 60000 ms in total with a tick every 1000 ms; the seconds shown are
        // truncated, so a tick with 59990 ms left shows 59.
        countDownTimer = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
                timer.setText("Time remaining(in secs): " + millisUntilFinished / 1000);
            }

            public void onFinish() {
                timer.setVisibility(View.GONE);
                otp_resend.setVisibility(View.VISIBLE);
            }
        }.start();

        otp_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input shorter than six characters is refused with a toast, while six or more
                // passes; for example "12345" is refused and "123456" is sent.
                if (otp_edit.getText().toString().isEmpty() || otp_edit.getText().toString().length()<6){
                    Toast.makeText(getApplicationContext(),"Please enter the OTP",Toast.LENGTH_SHORT).show();
                }else {
                    new OtpConfirmAsync().execute();
                }
            }
        });

        otp_resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new OtpAsync().execute();
            }
        });
    }
    @Override
    protected void onDestroy() {
        // Cancelling stops onTick and onFinish from touching views after the activity is gone.
        countDownTimer.cancel();
        super.onDestroy();
    }
    private void updateToolbarText(CharSequence text) {
        // The title is replaced only when the action bar already has one, and the whole text is
        // set in the circula-medium.otf asset font through CustomTypefaceSpan.
        if (getSupportActionBar().getTitle() != null) {
            Typeface font2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "circula-medium.otf");
            SpannableStringBuilder SS = new SpannableStringBuilder(text);
            SS.setSpan(new CustomTypefaceSpan("", font2), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            getSupportActionBar().setTitle(SS);
        }
    }
    /**
     * Builds a form-encoded body from the object's keys, joined with "&" in the order keys()
     * returns them. For example, {"otp":"123456"} gives otp=123456, and a value "a b" is encoded
     * as a+b. Both callers catch anything this throws.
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

    class OtpConfirmAsync extends AsyncTask<String, Void, String> {

        /**
         * otpCode is read in onPreExecute on the main thread, so doInBackground never touches the
         * EditText.
         */
        String otpCode;
        String status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            otpCode = otp_edit.getText().toString();
        }

        @Override
        protected String doInBackground(String... params) {
            String s;
            try {

                String link = "https://app-backend.example/otpconfirm.php" ;

                URL url = new URL(link);
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("otp", otpCode);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connecting and each read are limited to 15 seconds; a timeout throws and comes
                // back as the "Exception: ..." string.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The body must be fully written and flushed before getResponseCode reads the
                // reply.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                // Non-200 replies become "false : <code>", such as "false : 500", and failures
                // become "Exception: <message>". Neither is JSON, so the parse in onPostExecute
                // throws and shows the connection message.
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    // only the first line of the response is read
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line = in.readLine();

                    if (line != null){
                        sb.append(line);
                    }

                    in.close();
                    s = sb.toString();
                } else {
                    s = new String("false : " + responseCode);
                }
            } catch (Exception e) {
                s = new String("Exception: " + e.getMessage());
            }
            return s;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("onPostExecute",s);
            try {
                // An empty first line also fails to parse here and ends up in the catch block.
                JSONObject response = new JSONObject(s);
                status = response.getString("status");

                Log.d("onPostExecute",s);
                // A "success" status shows a confirmation dialog; any other status shows the
                // server's msg text.
                if (status.contentEquals("success")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(OTPScreenLogin.this);
                    builder.setTitle("Message");
                    builder.setMessage("Otp Verified Successful");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Routing happens only when the dialog's Ok button is pressed.
                            if (select_img == 1 || select_img == 2) {
                                if (select_img == 1) {
                                    Intent in = new Intent(OTPScreenLogin.this, VendorSignUp.class);
                                    in.putExtra("i_mobile", mobile);
                                    startActivity(in);
                                    finish();
                                    // Setting select_img back to 0 inside the first branch keeps
                                    // the second check from also running; any other value just
                                    // closes the dialog and stays on this screen.
                                    select_img = 0;
                                }
                                if (select_img == 2) {
                                    Intent in = new Intent(OTPScreenLogin.this, CustomerSignUp.class);
                                    in.putExtra("i_mobile", mobile);
                                    startActivity(in);
                                    finish();
                                    select_img = 0;
                                }
                            }
                        }
                    });
                    builder.create().show();
                }else {
                    new SmartSeeker(OTPScreenLogin.this).alertDialog(OTPScreenLogin.this, response.getString("msg"));
                }

                // On success the server's msg is also shown in a second dialog; if msg is missing,
                // getString throws and the connection message is shown instead.
                if (status.contentEquals("success")){
                    new SmartSeeker(OTPScreenLogin.this).alertDialog(OTPScreenLogin.this, response.getString("msg"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                new SmartSeeker(OTPScreenLogin.this).alertDialog(OTPScreenLogin.this, "Please check your Internet connection");
            }

        }
    }


    private class OtpAsync extends AsyncTask<String, Void, String> {

        String status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The button is hidden while the request runs, so it cannot start a second request. It
            // comes back at once on "fail" or an error, after the new countdown on success, and
            // stays hidden for any other status.
            otp_resend.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String s;
            try {

                String link = "https://app-backend.example/otp.php" ;

                URL url = new URL(link);
                JSONObject postDataParams = new JSONObject();
                // This posts the mobile number read from preferences in onCreate.
                postDataParams.put("mobile", mobile);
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
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line = in.readLine();

                    if (line != null){
                        sb.append(line);
                    }

                    in.close();
                    s = sb.toString();
                } else {
                    s = new String("false : " + responseCode);
                }
            } catch (Exception e) {
                s = new String("Exception: " + e.getMessage());
            }
            return s;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject response = new JSONObject(s);
                status = response.getString("status");

                Log.d("onPostExecute",status);
                if (status.contentEquals("success")) {
                    // The new code from the reply replaces otp_session; if otp or msg is missing,
                    // the catch shows the resend button instead of starting a countdown.
                    otp_session = response.getString("otp");
                    Toast.makeText(getApplicationContext(), response.getString("msg"), Toast.LENGTH_SHORT).show();
                    timer.setVisibility(View.VISIBLE);

                    // Reassigning the field lets onDestroy cancel this timer rather than the
                    // finished first one; unlike the first, it does not hide the timer text when
                    // it ends.
                    countDownTimer = new CountDownTimer(60000, 1000) {

                        public void onTick(long millisUntilFinished) {
                            timer.setText("Time remaining(in secs): " + millisUntilFinished / 1000);
                        }

                        public void onFinish() {
                            otp_resend.setVisibility(View.VISIBLE);
                        }
                    }.start();
                }
                if (status.contentEquals("fail")){
                    Toast.makeText(getApplicationContext(), response.getString("msg"), Toast.LENGTH_SHORT).show();
                    otp_resend.setVisibility(View.VISIBLE);
                }


            } catch (Exception e) {
                // Any parse failure, including the "false : ..." and "Exception: ..." strings,
                // leaves the user able to resend.
                e.printStackTrace();
                otp_resend.setVisibility(View.VISIBLE);
            }

        }
    }
}
