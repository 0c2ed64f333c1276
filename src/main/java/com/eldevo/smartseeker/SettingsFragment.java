/*
 * Shows the settings screen, picking one of three layouts from the stored login state and user
 * type, and sends each button to another screen or to logout. While the view is built it also
 * checks connectivity and, when online, starts a background task that posts the user's type, id
 * and device IP as form data to a profile endpoint. On a "success" reply the vendor payment button
 * and its companion view are shown or hidden by payment status, or a non-active vendor status is
 * saved. On a "fail" reply the stored login is marked as logged out. Two preference files are
 * shared: "login_details" holds the session and "search" holds a navigation "TAG".
 */
package com.eldevo.smartseeker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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

public class SettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * sp and editor are bound to "login_details", and sp1 and edit to "search"; onClick and
     * Profile.onPostExecute reuse these editors after onCreateView sets them.
     */
    private SharedPreferences sp, sp1;
    private SharedPreferences.Editor edit,editor;
    private SmartSeeker smartSeeker;
    private Button btnPayments,btnLogout;
    /**
     * ip, user_type and id are filled in Profile.onPreExecute, which AsyncTask runs on the main
     * thread before doInBackground reads them.
     */
    private String ip,user_type, id,status;
    /**
     * Assigned only in the vendor branch, together with btnPayments, because onPostExecute toggles
     * the visibility of both.
     */
    private View view_hide;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        sp1 = getActivity().getSharedPreferences("search", Context.MODE_PRIVATE);
        edit = sp1.edit();
        edit.apply();

        sp = getActivity().getSharedPreferences("login_details",Context.MODE_PRIVATE);
        editor= sp.edit();
        editor.apply();

        smartSeeker = new SmartSeeker(getContext());
        boolean isNetworkConnected = smartSeeker.isConnected(getContext());

        // The request starts before a layout is inflated, but onPostExecute is posted to the main
        // thread, so it cannot run until this method has returned and the vendor fields are set.
        if(isNetworkConnected){
        new Profile().execute();
        }else{
        smartSeeker.alertDialog(getActivity(), "Please check your Internet connection");
        }

        // A missing login_status counts as logged out, so a fresh install gets the login-only
        // layout, and "TAG" in "search" is set to "To Home" first.
        if(sp.getBoolean("login_status", false)==false){
            View view =inflater.inflate(R.layout.fragment_settings_logout, container, false);
            Button button_login = (Button) view.findViewById(R.id.b_login);
            edit.putString("TAG","To Home");
            edit.apply();
            button_login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in= new Intent(getActivity(),LoginActivity.class);
                    startActivity(in);
                    // Finishing the host activity removes it from the back stack, so Back from the
                    // login screen does not return here.
                    getActivity().finish();
                    return;
                }
            });
            return view;
        }else if (sp.getString("user_type","").contentEquals ("Vendor")) {
            View view =inflater.inflate(R.layout.fragment_settings, container, false);
            view_hide = view.findViewById(R.id.view_hide);
            Button btnProfile = (Button) view.findViewById(R.id.btn_profile_vendor);
            btnPayments = (Button) view.findViewById(R.id.btn_payments_vendor);
            btnLogout = (Button) view.findViewById(R.id.btn_logout_vendor);
            Button btnReferral = (Button) view.findViewById(R.id.btn_referral_vendor);
            Button btnAdvert = (Button) view.findViewById(R.id.btn_adv_vendor);
            Button btnPosts = (Button) view.findViewById(R.id.btn_posts_vendor);
            Button btnRefer = (Button) view.findViewById(R.id.btn_refer_vendor);

            // Every vendor and customer button shares this fragment's onClick, which dispatches on
            // the view id.
            btnProfile.setOnClickListener(this);
            btnPayments.setOnClickListener(this);
            btnLogout.setOnClickListener(this);
            btnReferral.setOnClickListener(this);
            btnAdvert.setOnClickListener(this);
            btnPosts.setOnClickListener(this);
            btnRefer.setOnClickListener(this);
            return view;

        }else {
            View view = inflater.inflate(R.layout.fragment_settings_cust, container, false);
            Button btnProfile =         (Button) view.findViewById(R.id.btn_profile_cust);
            Button btnLogout =        (Button) view.findViewById(R.id.btn_logout_cust);
            Button btnReferral =         (Button) view.findViewById(R.id.btn_referral_cust);
            Button btnRefer = (Button) view.findViewById(R.id.btn_refer_cust);

            btnProfile.setOnClickListener(this);
            btnLogout.setOnClickListener(this);
            btnReferral.setOnClickListener(this);
            btnRefer.setOnClickListener(this);
            return view;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent_profile, intent_payments, intent_posts, intent_referral,intent_refer,intent_logout_cust, intent_profile_cust, intent_referral_cust;

        // The customer and vendor ids are handled in one switch because only one layout's buttons
        // exist at a time.
        switch (v.getId()) {
             case R.id.btn_profile_cust:
                  intent_profile_cust = new Intent(getActivity(), CustomerProfileActivity.class);
                  startActivity(intent_profile_cust);
                  break;

            case R.id.btn_referral_cust:
                  intent_referral_cust = new Intent(getActivity(), UserReferralActivity.class);
                  startActivity(intent_referral_cust);
                  break;

            case R.id.btn_refer_cust:
                intent_refer = new Intent(getActivity(), ReferTextActivity.class);
                startActivity(intent_refer);
                break;

            // Logout writes the "To Home" tag to "search", then clears every key in
            // "login_details", including login_status, so the next onCreateView shows the
            // logged-out layout.
            case R.id.btn_logout_cust:
                SharedPreferences.Editor e = sp.edit();
                edit.putString("TAG","To Home");
                edit.apply();
                e.clear();
                e.apply();
                intent_logout_cust = new Intent(getActivity(), MainActivity.class);
                startActivity(intent_logout_cust);
                getActivity().finish();
                break;

            case R.id.btn_profile_vendor:
                intent_profile = new Intent(getActivity(), ProfileActivity.class);
                startActivity(intent_profile);
                break;

            case R.id.btn_payments_vendor:
                intent_payments = new Intent(getActivity(), PaymentActivity.class);
                startActivity(intent_payments);
                break;

            case R.id.btn_posts_vendor:
                intent_posts = new Intent(getActivity(), PostAdsActivity.class);
                startActivity(intent_posts);
                break;

            case R.id.btn_referral_vendor:
                intent_referral = new Intent(getActivity(), ReferralActivity.class);
                startActivity(intent_referral);
                break;

            case R.id.btn_refer_vendor:
                Intent vendor_refer = new Intent(getActivity(), VendorDiscountActivity.class);
                startActivity(vendor_refer);
                break;

            case R.id.btn_adv_vendor:
                Intent i = new Intent(getActivity(), Advertise.class);
                startActivity(i);
                break;


             // Does the same steps as customer logout, through a local editor that shadows the
             // field of the same name.
             case R.id.btn_logout_vendor:
                //clear the stored login details
                SharedPreferences.Editor editor = sp.edit();
                edit.putString("TAG","To Home");
                edit.apply();
                editor.clear();
                editor.apply();
                Intent intent_logout_vendor = new Intent(getActivity(), MainActivity.class);
                startActivity(intent_logout_vendor);
                getActivity().finish();
                break;
        }
    }

    /**
     * Builds an application/x-www-form-urlencoded body from the object's keys, UTF-8-encoding each
     * key and each value's toString(), with pairs in the JSONObject's key iteration order. For
     * example {"usertype":"Vendor","userid":"7"} yields "usertype=Vendor&userid=7", and a value "a
     * b" becomes "a+b". An empty object yields "".
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {

            String key = itr.next();
            Object value = params.get(key);

            // The first flag puts "&" only between pairs, never before the first or after the
            // last.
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

    private class Profile extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This local sp shadows the field and reads the same "login_details" file.
            SharedPreferences sp = getActivity().getSharedPreferences("login_details", Context.MODE_PRIVATE);
            ip = new SmartSeeker(getActivity()).getIP();
            user_type = sp.getString("user_type", "");
            id = sp.getString("id", "");
        }

        @Override
        protected String doInBackground(String... params) {

            String s = "";
            try {
                URL url = new URL("https://service.example/myprofile.php");

                JSONObject postDataParams = new JSONObject();
                postDataParams.put("usertype", user_type);
                postDataParams.put("userid", id);
                postDataParams.put("ip", ip);
                // "updated_status" is sent as the fixed text "1.1" alongside the session values.
                postDataParams.put("updated_status", "1.1");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both connect and read wait at most 15 seconds each; a timeout lands in the catch
                // below.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                // The body is fully written and closed before getResponseCode, which sends the
                // request and waits for the reply.
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";

                    // only the first line of the response is used
                    while ((line = in.readLine()) != null) {

                        sb.append(line);
                        break;
                    }

                    in.close();
                    return sb.toString();

                } else {
                    // Non-200 replies return "false : <code>". Like the exception text below, this
                    // is not JSON, so onPostExecute's parse throws, the error is caught, and
                    // nothing changes.
                    s = "false : " + responseCode;
                }
            } catch (Exception e) {
                e.printStackTrace();
                s = "Exception: " + e.getMessage();
            }
            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("onPostExecute", s);
            try {
                // Any reply that is not a JSON object, or that lacks "status", ends in the
                // JSONException catch with no UI or preference change.
                JSONObject response = new JSONObject(s);
                String status = response.getString("status");
                if (status.contentEquals("success")) {
                    JSONArray userdataArray = response.getJSONArray("userdata");
                    // Only the first userdata entry is read; an empty array throws JSONException
                    // and skips the rest.
                    JSONObject jsonObject = userdataArray.getJSONObject(0);
                    String vendor_status = jsonObject.getString("vendor_status");
                    String payment_status = jsonObject.getString("payment_status");
                    // An "Active" vendor with payment_status "1" hides the payment button and
                    // view; any other payment status shows them. A non-active vendor keeps the
                    // visibility unchanged and stores the status in "login_details".
                    if (vendor_status.contentEquals("Active")) {
                        if (payment_status.contentEquals("1")) {
                            view_hide.setVisibility(View.GONE);
                            btnPayments.setVisibility(View.GONE);
                        } else {
                            view_hide.setVisibility(View.VISIBLE);
                            btnPayments.setVisibility(View.VISIBLE);
                        }
                    }else {
                        editor.putString("vendor_status", vendor_status);
                        editor.apply();
                    }
                }
                if(status.contentEquals("fail")){
                    // Only the stored flag changes here; the current layout stays until the view
                    // is created again.
                    editor.putBoolean("login_status", false);
                    editor.apply();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
