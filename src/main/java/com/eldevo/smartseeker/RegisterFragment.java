/*
 * Lets the user pick Vendor or Customer and enter a mobile number, then asks the server to send an
 * OTP to it. onClick stores the choice in select_img and highlights that button; the register
 * button checks that a role was chosen and that the number has ten characters before starting
 * OtpAsync. OtpAsync copies the mobile on the UI thread, posts it form-encoded through
 * getPostDataString on a background thread, and parses the JSON reply back on the UI thread. On
 * "success" it saves the mobile and opens OTPScreenLogin with the server's otp and select_img; on
 * "fail" it only shows the server's msg.
 */
package com.eldevo.smartseeker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

/**
 * Register tab: Vendor (select_img 1) or Customer (select_img 2) and a 10-digit mobile, posted to
 * otp.php; on success the mobile is kept in "login_details" and OTPScreenLogin opens.
 */
public class RegisterFragment extends Fragment implements View.OnClickListener {

    private Button select_vendor, select_customer, register_button;
    private EditText register_mobile;
    /**
     * 0 until a role button is pressed, then 1 for Vendor and 2 for Customer; OTPScreenLogin
     * receives this value as it stands.
     */
    private int select_img;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_register, container, false);

        select_vendor = (Button) view.findViewById(R.id.select_vendor);
        select_customer = (Button) view.findViewById(R.id.select_customer);
        register_mobile = (EditText) view.findViewById(R.id.register_mobile);
        register_button = (Button) view.findViewById(R.id.register_button);

        // One listener serves all three buttons; onClick tells them apart by view id.
        select_vendor.setOnClickListener(this);
        select_customer.setOnClickListener(this);
        register_button.setOnClickListener(this);
        return view;
    }

    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.select_vendor:
                // Choosing one role resets the other button to white, so only the current choice
                // stays highlighted.
                select_img = 1;
                select_customer.setBackgroundColor(Color.WHITE);
                select_vendor.setBackgroundColor(Color.parseColor("#F9BA4F"));
                break;

            case R.id.select_customer:
                select_img = 2;
                select_vendor.setBackgroundColor(Color.WHITE);
                select_customer.setBackgroundColor(Color.parseColor("#F9BA4F"));
                break;

            case R.id.register_button:
                // Checks run in order, role first and then length; only the length is tested, so
                // 9876543210 passes and 98765 puts an error on the field without sending anything.
                if (select_img == 0) {
                    Toast.makeText(getActivity(), "Please select Vendor or Customer", Toast.LENGTH_LONG).show();
                } else if (register_mobile.getText().toString().length() != 10) {
                    register_mobile.setError("Enter valid mobile number");
                } else {
                    // A new task on each press, since an AsyncTask instance can be executed only
                    // once.
                    new OtpAsync().execute();
                }
                break;
        }
    }

    /**
     * Returns the reply's first line, or a "false : code" or "Exception: ..." string when the
     * request does not succeed.
     */
    private class OtpAsync extends AsyncTask<String, Void, String> {

        String status, mobile;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read here because views may only be touched on the UI thread; doInBackground uses
            // this copy.
            mobile = register_mobile.getText().toString();
        }

        @Override
        protected String doInBackground(String... params) {
            String s;
            try {

                String link = "https://app-backend.example/otp.php" ;

                URL url = new URL(link);
                // Built as JSON only to be turned into key=value form, e.g. mobile=9876543210.
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("mobile", mobile);
                Log.e("params", postDataParams.toString());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // 15 s for connecting and for each read; a timeout throws and ends in the
                // "Exception: ..." string.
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

                // Waits for the server's reply; the body has already been written and closed
                // above.
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    // Only the first line of the body is read, so the server's JSON must arrive on
                    // one line for onPostExecute to parse it.
                    String line = in.readLine();

                    if (line != null){
                        sb.append(line);
                    }

                    in.close();
                    s = sb.toString();
                } else {
                    // E.g. a 500 reply becomes "false : 500", which is not JSON.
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
                // The error strings from doInBackground fail to parse here; the catch only prints
                // the trace and the user sees nothing.
                JSONObject response = new JSONObject(s);
                status = response.getString("status");

                Log.d("onPostExecute",status);
                if (status.contentEquals("success")) {
                    // OTPScreenLogin reads the mobile back from "login_details".
                    sp = getActivity().getSharedPreferences("login_details", Context.MODE_PRIVATE);
                    // apply updates the in-memory prefs at once, so OTPScreenLogin can read the
                    // mobile as soon as it starts.
                    editor = sp.edit();
                    editor.putString("mobile", mobile);
                    editor.apply();

                    Toast.makeText(getActivity(), response.getString("msg"), Toast.LENGTH_SHORT).show();
                    Intent in = new Intent(getActivity(), OTPScreenLogin.class);
                    in.putExtra("otp", response.getString("otp"));
                    in.putExtra("select_img", select_img);
                    startActivity(in);
                }
                // Any other status leaves the screen as it is.
                if (status.contentEquals("fail")){
                    Toast.makeText(getActivity(), response.getString("msg"), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Joins each key of params as URL-encoded key=value pairs separated by "&", in the order
     * params.keys() gives; an empty object yields an empty string, and a value "98 765" is sent as
     * 98+765.
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);

            // The first pair gets no leading "&"; every later pair is preceded by one.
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
