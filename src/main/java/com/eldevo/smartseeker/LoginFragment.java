package com.eldevo.smartseeker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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
 * Login tab: mobile or e-mail and password, posted to login.php; the reply is stored in
 * "login_details" and MainActivity opens.
 */
public class LoginFragment extends Fragment {

    private EditText login_email, login_pwd;
    private Button login_button;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        login_email = (EditText) view.findViewById(R.id.login_email);
        login_pwd = (EditText) view.findViewById(R.id.login_pwd);
        login_button = (Button) view.findViewById(R.id.login_button);

        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (login_email.getText().toString().isEmpty() || login_pwd.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(), "Please Enter all fields", Toast.LENGTH_LONG).show();
                } else {
                    new Login().execute();
                }
            }
        });
        return view;
    }

    private class Login extends AsyncTask<String, Void, String> {
        private String user_type, nickname, id, fullname, email, mobile;
        private String ip, mobile_login, pwd_login;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sp = getActivity().getSharedPreferences("login_details", Context.MODE_PRIVATE);
            editor = sp.edit();
            ip = new SmartSeeker(getActivity()).getIP();

            mobile_login = login_email.getText().toString();
            pwd_login = login_pwd.getText().toString();
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                URL url = new URL("https://app-server.example/login.php");
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("ip", ip);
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
                Log.d("code", Integer.toString(responseCode));
                if (responseCode == HttpURLConnection.HTTP_OK) {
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
                    return "false : " + responseCode;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject response = new JSONObject(result);
                String status = response.getString("status");
                if (status.contentEquals("success")) {
                    user_type = response.getString("type");
                    nickname = response.getString("nickname");
                    if (user_type.contentEquals("Vendor")) {
                        id = response.getString("Vendor Id");
                        fullname = response.getString("fullname");
                        email = response.getString("email");
                        mobile = response.getString("mobile");
                    } else if (user_type.contentEquals("User")) {
                        id = response.getString("userid");
                    }

                    editor.putString("user_type", user_type);
                    editor.putString("nickname", nickname);
                    editor.putString("id", id);
                    editor.putString("fullname", fullname);
                    editor.putString("email", email);
                    editor.putString("mobile", mobile);
                    editor.putBoolean("login_status", true);
                    editor.apply();

                    Intent i = new Intent(getActivity(), MainActivity.class);
                    startActivity(i);
                    getActivity().finish();
                }

                if (status.contentEquals("fail")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("message");
                    builder.setMessage(response.getString("msg"));
                    builder.setPositiveButton("OK", null);
                    builder.create().show();
                }

            } catch (Exception e) {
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
}
