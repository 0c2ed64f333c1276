/*
 * Lets the user pick a kind of stay, a price band, an optional sub-type and a place, then posts
 * these as a form to a search endpoint and opens a results screen with the matches. The kind
 * buttons, the sub-type radio buttons, the price radio group and the place autocomplete each write
 * into shared fields (selStay, aType, pBand, desc). The search button checks that kind and band
 * are set and that the device is online before starting SearchAsync. That task copies the fields
 * on the UI thread, sends the request in the background, then fills parallel result lists that
 * travel to SearchDetails as intent extras.
 */
package com.eldevo.smartseeker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

/**
 * Registers itself as the price-band group's listener, so onCheckedChanged turns the checked
 * button's position into the band string.
 */
public class SearchFragment extends Fragment  implements RadioGroup.OnCheckedChangeListener{

    private SmartSeeker smartSeeker;
    private Button rb_hostels, rb_flats, rb_hotels, rb_houses ;

    private String selStay;
    private EditText loc, city, state;
    private String pBand, priceBand, aType, tName;
    /**
     * Copied from the UI fields in onPreExecute, so the background request uses the values fixed
     * at the moment the search started.
     */
    private String getSelStay, getSelState, getSelectCity, getSelectLoc;
    private RadioButton rb_range1, rb_range2, rb_range3, rb_range4, rb_type1, rb_type2;
    private AutoCompleteTextView autocompleteView;
    /**
     * Parts of the chosen place split on ", ". Its length decides in onPreExecute which part
     * becomes state, city and location.
     */
    private String[] desc;

    private ProgressDialog pDialog;

    /**
     * Parallel lists: index i in each holds one field of the i-th result. They are recreated empty
     * in onStart and passed to SearchDetails under the i_* keys.
     */
    private ArrayList<String> search_postId;
    private ArrayList<String> search_bsName;
    private ArrayList<String> search_bsType;
    private ArrayList<String> search_bsQty;
    private ArrayList<String> search_bsLoc;
    private ArrayList<String> search_bsPrice;
    private ArrayList<String> search_bsImg1;
    private ArrayList<String> search_bsImg2;
    private ArrayList<String> search_bsImg3;
    private ArrayList<String> search_bsImg4;
    private ArrayList<String> search_bsTName;
    private ArrayList<String> search_bsTFor;
    private ArrayList<String> search_bsCity;
    private ArrayList<String> search_bsState;
    private ArrayList<String> search_vid;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_search, container, false);
        // Starts as three null slots, so a search without a picked place takes the three-part
        // branch in onPreExecute and its place fields stay null.
        desc = new String[3];
        // An empty string means "not chosen"; the search button requires both selStay and pBand to
        // be non-empty.
        pBand = "";
        selStay = "";
        // Helper used below for the connectivity check and for showing alert dialogs.
        smartSeeker = new SmartSeeker(getContext());

        rb_hostels = (Button) v.findViewById(R.id.tab_hostels);
        rb_flats = (Button) v.findViewById(R.id.tab_flats);
        rb_hotels = (Button) v.findViewById(R.id.tab_hotels);
        rb_houses = (Button) v.findViewById(R.id.tab_houses);

        final RadioGroup rg = (RadioGroup) v.findViewById(R.id.rg_pRange);
        rg.setOnCheckedChangeListener(this);
        rb_range1 = (RadioButton) v.findViewById(R.id.search_rb2kto5k);
        rb_range2 = (RadioButton) v.findViewById(R.id.search_rb6kto12k);
        rb_range3 = (RadioButton) v.findViewById(R.id.search_rb13kto20k);
        rb_range4 = (RadioButton) v.findViewById(R.id.search_rbg20k);

        // Container for the two shared sub-type buttons; each kind button empties it and re-adds
        // only the buttons that kind uses.
        final RadioGroup dynamic_rb = (RadioGroup) v.findViewById(R.id.dynamic_rb);

        autocompleteView =  (AutoCompleteTextView) v.findViewById(R.id.autocomplete);
        autocompleteView.setAdapter(new PlacesAutoCompleteAdapter(getContext(), R.layout.autocomplete_list_item));

        autocompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String description = (String) parent.getItemAtPosition(position);

                // Place description parts: location, city, state
                desc = description.split(", ");
                // Only the first part stays in the box, while city and state live on only in desc.
                // For example "A, B, C" gives a desc of length 3 and the box shows "A".
                autocompleteView.setText(desc[0]);
            }
        });

        rb_type1 = (RadioButton) v.findViewById(R.id.rb_type1);
        rb_type2 = (RadioButton) v.findViewById(R.id.rb_type2);
        // Hidden until a kind with sub-types is picked; until then aType stays null.
        rb_type1.setVisibility(View.GONE);
        rb_type2.setVisibility(View.GONE);

        final Button search = (Button) v.findViewById(R.id.button_search);

        rb_hostels.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // clearCheck fires onCheckedChanged with id -1, which matches no case there, so
                // pBand is reset explicitly a few lines further down.
                autocompleteView.setText("");
                rg.clearCheck();

                rb_hotels.setBackgroundColor(Color.parseColor("#FFFFFF"));
                rb_flats.setBackgroundColor(Color.parseColor("#FFFFFF"));
                // The chosen kind is highlighted and the other three are set back to white.
                rb_hostels.setBackgroundColor(Color.parseColor("#F9BA4F"));
                rb_houses.setBackgroundColor(Color.parseColor("#FFFFFF"));
                selStay = "Hostels";

                // A sub-type, band or place picked under another kind is not kept.
                dynamic_rb.clearCheck();
                aType = null;
                pBand = "";
                desc = new String[3];
                // The sub-type buttons are reused across kinds, and addView on a view that still
                // has a parent throws, so they must be removed before being re-added.
                dynamic_rb.removeAllViews();
                rb_type1.setVisibility(View.VISIBLE);
                rb_type2.setVisibility(View.VISIBLE);
                // These labels become aType, which is sent as the typefor parameter.
                rb_type1.setText("Boys");
                rb_type2.setText("Girls");

                dynamic_rb.addView(rb_type1);
                dynamic_rb.addView(rb_type2);


            }
        });

        rb_flats.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                autocompleteView.setText("");
                rg.clearCheck();
                rb_hotels.setBackgroundColor(Color.parseColor("#FFFFFF"));
                rb_flats.setBackgroundColor(Color.parseColor("#F9BA4F"));
                rb_hostels.setBackgroundColor(Color.parseColor("#FFFFFF"));
                rb_houses.setBackgroundColor(Color.parseColor("#FFFFFF"));
                selStay = "Flats";

                dynamic_rb.clearCheck();
                aType = null;
                pBand = "";
                desc = new String[3];
                dynamic_rb.removeAllViews();
                rb_type1.setVisibility(View.VISIBLE);
                rb_type2.setVisibility(View.VISIBLE);
                rb_type1.setText("Singles");
                rb_type2.setText("Family");

                dynamic_rb.addView(rb_type1);
                dynamic_rb.addView(rb_type2);
            }
        });

        // Hotels adds no sub-type buttons, so aType stays null for this kind.
        rb_hotels.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                autocompleteView.setText("");
                rg.clearCheck();
                rb_hotels.setBackgroundColor(Color.parseColor("#F9BA4F"));
                rb_flats.setBackgroundColor(Color.parseColor("#FFFFFF"));
                rb_houses.setBackgroundColor(Color.parseColor("#FFFFFF"));
                rb_hostels.setBackgroundColor(Color.parseColor("#FFFFFF"));
                selStay = "Hotels";
                dynamic_rb.clearCheck();
                aType = null;
                pBand = "";
                desc = new String[3];
                dynamic_rb.removeAllViews();

            }
        });

        rb_houses.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                autocompleteView.setText("");
                rg.clearCheck();
                rb_hotels.setBackgroundColor(Color.parseColor("#FFFFFF"));
                rb_flats.setBackgroundColor(Color.parseColor("#FFFFFF"));
                rb_hostels.setBackgroundColor(Color.parseColor("#FFFFFF"));
                rb_houses.setBackgroundColor(Color.parseColor("#F9BA4F"));
                // The houses button sends the kind value "Villas".
                selStay = "Villas";

                dynamic_rb.clearCheck();
                aType = null;
                pBand = "";
                desc = new String[3];
                dynamic_rb.removeAllViews();
                rb_type1.setVisibility(View.VISIBLE);
                rb_type2.setVisibility(View.VISIBLE);
                rb_type1.setText("Singles");
                rb_type2.setText("Family");

                dynamic_rb.addView(rb_type1);
                dynamic_rb.addView(rb_type2);

            }
        });

        rb_type1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The button's label text becomes the sub-type sent with the search.
                aType = rb_type1.getText().toString();


            }
        });
        rb_type2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                aType = rb_type2.getText().toString();


            } });
        search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Place and sub-type are optional here; only kind and price band block the search.
                if((!selStay.isEmpty() && !pBand.isEmpty())){

                    if (smartSeeker.isConnected(getContext())) {

                        // A new task is created on each click, because an AsyncTask instance can
                        // be executed only once.
                        new SearchAsync().execute();
                    }
                    else {
                        smartSeeker.alertDialog(getActivity(),"Please check your Internet connection");
                    }
                }
                else {
                    Toast.makeText(getActivity(),"Please fill required fields", Toast.LENGTH_SHORT).show();
                }
            }
        });


        return v;
    }

    /**
     * Result lists are recreated each time the fragment starts, for example after returning from
     * the results screen.
     */
    @Override
    public void onStart() {
        super.onStart();

    /*
     ArrayList init
     */

        search_postId = new ArrayList<>();
        search_bsName = new ArrayList<>();
        search_bsType = new ArrayList<>();
        search_bsQty = new ArrayList<>();
        search_bsLoc = new ArrayList<>();
        search_bsImg1 = new ArrayList<>();
        search_bsImg2 = new ArrayList<>();
        search_bsImg3 = new ArrayList<>();
        search_bsImg4 = new ArrayList<>();

        search_bsPrice = new ArrayList<>();
        search_bsTName = new ArrayList<>();
        search_bsTFor = new ArrayList<>();
        search_bsCity = new ArrayList<>();
        search_bsState = new ArrayList<>();
        search_vid = new ArrayList<>();


    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {

        // The band comes from the button's position in the group, not its id, so reordering the
        // layout's buttons changes the mapping. For example, the third child gives index 2 and the
        // band "13-20k".
        View radioButton = radioGroup.findViewById(i);
        // When the group is cleared, i is -1. No child is found, the index is -1, no case matches
        // and pBand keeps its value.
        int index = radioGroup.indexOfChild(radioButton);

        switch (index) {
            case 0:
                pBand = "2k-5k";
                break;
            case 1:
                pBand = "5k-13k";
                break;
            case 2:
                pBand = "13-20k";
                break;
            case 3:
                pBand = "20k-above";
                break;
        }
    }

    /**
     * Builds a form-encoded body from the object's keys in iteration order, joining "key=value"
     * pairs with "&" and UTF-8 URL-encoding each key and value. For example, type Flats and city
     * New Delhi give "type=Flats&city=New+Delhi".
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {

            String key = itr.next();
            Object value = params.get(key);

            // The "&" goes before every pair except the first, so the body has no leading or
            // trailing separator.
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


    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs off it, so the
     * network call never blocks the screen.
     */
    private class SearchAsync extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();

            getSelStay = selStay;
            // One part ("A") fills all three fields with A. Two parts ("A, B") give location A
            // with city and state B. Three or more use parts 0 to 2, and extra parts are ignored.
            if(desc.length == 1){

                getSelState = desc[0];
                getSelectCity = desc[0];
                getSelectLoc = desc[0];

            }
            else if(desc.length == 2){

                getSelState = desc[1];
                getSelectCity = desc[1];
                getSelectLoc = desc[0];

            } else{
                getSelState = desc[2];
                getSelectCity = desc[1];
                getSelectLoc = desc[0];

            }
            priceBand = pBand;

            tName = aType;


        }

        @Override
        protected String doInBackground(String... params) {

            // s becomes "Exception: ..." when any step below throws.
            String s = null;

            try {

                URL url = new URL("https://backend.example/search.php");
                JSONObject postDataParams = new JSONObject();

                // The country is fixed. JSONObject.put with a null value removes the key, so unset
                // place or sub-type fields are left out of the body.
                postDataParams.put("type",getSelStay);
                postDataParams.put("pband",priceBand);
                postDataParams.put("country","India");
                postDataParams.put("state",getSelState);
                postDataParams.put("city",getSelectCity);
                postDataParams.put("location",getSelectLoc);
                postDataParams.put("typefor",aType);

                Log.e("params",postDataParams.toString());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // If either 15-second limit expires, an exception is thrown and handled by the
                // catch below.
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                // Output must be enabled before getOutputStream so the form body can be written as
                // the POST payload.
                conn.setDoOutput(true);


                // The body has to be fully written and closed before getResponseCode, which sends
                // the request and waits for the reply.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                int responseCode=conn.getResponseCode();

                Log.d("code",Integer.toString(responseCode));


                // Only a 200 reply is read; any other code produces the non-JSON text below.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuilder sb = new StringBuilder("");
                    String line;
                    // A single if, not a loop, so only the first line of the reply is kept and the
                    // JSON has to arrive on one line.
                    if ((line = in.readLine()) != null) {
                        sb.append(line);

                    }

                    in.close();
                    s = sb.toString();

                }
                else {
                    // This text is not JSON, so onPostExecute's JSONObject constructor throws, the
                    // exception is caught, and the connection message is shown.
                    s = "false : " + responseCode;
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Network, timeout and encoding failures all end here and return text that is not
                // JSON.
                s = "Exception: " + e.getMessage();
            }
            return s;

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Dismissed before parsing so the dialog closes on every outcome, including parse
            // errors.
            if(pDialog.isShowing())
                pDialog.dismiss();

            Log.d("onPostExecute",s);

            try {

                // Any "Exception: ..." or "false : ..." text from doInBackground fails here and
                // goes to the catch.
                JSONObject response = new JSONObject(s);

                // Only "success" carries a "data" array. Any other status shows the server's
                // "msg". A missing key makes getString throw, which the catch below reports.
                if(response.getString("status").contentEquals("success")){

                    JSONArray data = response.getJSONArray("data");

                    // Each field is read with getString, so one element missing any key throws and
                    // aborts the whole result. On empty lists, add(i, ...) appends at the end.
                    for(int i=0; i<data.length(); i++){

                        search_postId.add(i,data.getJSONObject(i).getString("postid"));
                        search_bsName.add(i,data.getJSONObject(i).getString("bsname"));
                        search_bsType.add(i,data.getJSONObject(i).getString("tob"));
                        search_bsQty.add(i,data.getJSONObject(i).getString("qty"));
                        search_bsLoc.add(i,data.getJSONObject(i).getString("location"));
                        search_bsPrice.add(i,data.getJSONObject(i).getString("sprice"));
                        search_bsTName.add(i,data.getJSONObject(i).getString("tname"));
                        search_bsTFor.add(i,data.getJSONObject(i).getString("tfor"));
                        search_bsCity.add(i,data.getJSONObject(i).getString("city"));
                        search_bsState.add(i,data.getJSONObject(i).getString("state"));
                        search_bsQty.add(i,data.getJSONObject(i).getString("qty"));

                        search_bsImg1.add(i,data.getJSONObject(i).getString("image1"));
                        search_bsImg2.add(i,data.getJSONObject(i).getString("image2"));
                        search_bsImg3.add(i,data.getJSONObject(i).getString("image3"));
                        search_bsImg4.add(i,data.getJSONObject(i).getString("image4"));
                        search_vid.add(i,data.getJSONObject(i).getString("Vendorid"));

                    }

                    // SearchDetails receives the lists by these keys and pairs their entries by
                    // index.
                    Intent i = new Intent(getActivity(), SearchDetails.class);

                    i.putStringArrayListExtra("i_post_id", search_postId);
                    i.putStringArrayListExtra("i_bs_name", search_bsName);
                    i.putStringArrayListExtra("i_bs_type", search_bsType);
                    i.putStringArrayListExtra("i_bs_qty", search_bsQty);
                    i.putStringArrayListExtra("i_bs_loc", search_bsLoc);
                    i.putStringArrayListExtra("i_bs_price", search_bsPrice);
                    i.putStringArrayListExtra("i_bs_tname", search_bsTName);
                    i.putStringArrayListExtra("i_bs_tfor", search_bsTFor);
                    i.putStringArrayListExtra("i_bs_city", search_bsCity);
                    i.putStringArrayListExtra("i_bs_state", search_bsState);

                    i.putStringArrayListExtra("i_bs_img1", search_bsImg1);
                    i.putStringArrayListExtra("i_bs_img2", search_bsImg2);
                    i.putStringArrayListExtra("i_bs_img3", search_bsImg3);
                    i.putStringArrayListExtra("i_bs_img4", search_bsImg4);

                    i.putStringArrayListExtra("i_bs_vid", search_vid);

                    startActivity(i);

                }
                else {

                    // The server's own message is shown for a non-success status, and no results
                    // screen opens.
                    smartSeeker.alertDialog(getActivity(),response.getString("msg"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed replies, non-200 codes and network failures all end up here and show
                // the same connectivity message.
                smartSeeker.alertDialog(getActivity(),"Please check your Internet connection");
            }
        }
    }


}
