/*
 * Shows the details of one listing, picked by the "position" extra from parallel string lists in
 * the launching Intent, and chooses between two layouts based on the listing type. It builds a
 * four-page image pager with a row of dot indicators whose highlight follows the current page, and
 * a daemon Timer advances the page every three seconds. When the shared preference login flag is
 * set, the contact button runs ContactVendor, which posts the user id, post id and user type as a
 * form-encoded body. On a success status it switches the button to a disabled "contacted" state
 * and shows the vendor mobile. onCreate sets sp, search_contact, tv_mob and contact_mobile, and
 * the task reads them later, so the task can only start after onCreate has finished.
 */
package com.eldevo.smartseeker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own page change listener, so the dots follow manual swipes as well as
 * timer-driven page changes.
 */
public class SearchSingleActivity  extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    private ProgressDialog pDialog;
    private Button search_contact;
    /**
     * Created in onPreExecute and used in onPostExecute to show alert dialogs.
     */
    private SmartSeeker smartSeeker;
    /**
     * Assigned in both layout branches of onCreate, then read by the click listeners and by
     * onPreExecute.
     */
    private SharedPreferences sp;
    /**
     * The same fields hold views from whichever layout onCreate inflates. brooms is only looked up
     * in the flats layout, so it stays null for other types.
     */
    private TextView location, qty, tv_mob,tfor, city, price, country, state, type, name, tView5, brooms, contact_mobile;
    private SingleImageAdapter mAdapter;
    private ViewPager mPager;
    /**
     * Index of the page on screen. It starts at 0, so onCreate highlights the first dot, and
     * onPageSelected keeps it current.
     */
    private int mPosition;
    /**
     * Parallel lists where one index describes one listing. onCreate replaces all of them with the
     * Intent's lists, and each list it reads must hold an entry at position.
     */
    private ArrayList<String> bName = new ArrayList<>();
    private ArrayList<String> bType = new ArrayList<>();
    private ArrayList<String> bQty = new ArrayList<>();
    private ArrayList<String> bLoc = new ArrayList<>();
    private ArrayList<String> bImg1 = new ArrayList<>();
    private ArrayList<String> bImg2 = new ArrayList<>();
    private ArrayList<String> bImg3 = new ArrayList<>();
    private ArrayList<String> bImg4 = new ArrayList<>();
    private ArrayList<String> bPrice = new ArrayList<>();
    private ArrayList<String> bTName = new ArrayList<>();
    private ArrayList<String> bTFor = new ArrayList<>();
    private ArrayList<String> bCity = new ArrayList<>();
    private ArrayList<String> bState = new ArrayList<>();
    private ArrayList<String> bVid = new ArrayList<>();
    /**
     * onPreExecute reads the entry at position and sends it as the post id.
     */
    private ArrayList<String> pId = new ArrayList<>();
    /**
     * Holds the four image values of the chosen listing in order. The adapter receives this list,
     * and its size sets the dot count.
     */
    private ArrayList<String> arrayList = new ArrayList<>();
    private LinearLayout mDotsLayout;
    private Timer timer;
    private int mDotsCount;
    /**
     * msg equal to "contacted" marks a listing that was already contacted. user_id, post_id and
     * user_type are filled on the UI thread in onPreExecute and read on the worker thread in
     * doInBackground.
     */
    private String msg, contacted_mobile, user_id, post_id, user_type;
    /**
     * Index into every parallel list. It defaults to 0 when the Intent has no "position" extra.
     */
    private int position;
    /**
     * One dot TextView per pager page, indexed the same way as the pages.
     */
    static TextView[] mDotsText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The up arrow raises android.R.id.home, which onOptionsItemSelected handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        updateToolbarText("POST DETAILS");

        // getStringArrayListExtra returns null for a missing extra, and the later get(position)
        // calls would then throw. Every list read below must therefore be supplied.
        Intent i = getIntent();
        pId = i.getStringArrayListExtra("i_post_id");
        bName = i.getStringArrayListExtra("i_bs_name");
        bType = i.getStringArrayListExtra("i_bs_type");
        bQty = i.getStringArrayListExtra("i_bs_qty");
        bLoc = i.getStringArrayListExtra("i_bs_loc");
        bImg1 = i.getStringArrayListExtra("i_bs_img1");
        bImg2 = i.getStringArrayListExtra("i_bs_img2");
        bImg3 = i.getStringArrayListExtra("i_bs_img3");
        bImg4 = i.getStringArrayListExtra("i_bs_img4");
        bPrice = i.getStringArrayListExtra("i_bs_price");
        bTName = i.getStringArrayListExtra("i_bs_tname");
        bTFor = i.getStringArrayListExtra("i_bs_tfor");
        bCity = i.getStringArrayListExtra("i_bs_city");
        bState = i.getStringArrayListExtra("i_bs_state");
        bVid = i.getStringArrayListExtra("i_bs_vid");
        position = i.getIntExtra("position",0);
        // msg must be non-null, because both layout branches call contentEquals on it.
        msg = i.getStringExtra("i_msg");
        contacted_mobile = i.getStringExtra("i_mobile");

        // Flats and Villas use the flats layout with its extra brooms field, and every other type
        // uses the default layout. For example, "Hotels" falls into this first branch.
        if(!bType.get(position).contentEquals("Flats") && !bType.get(position).contentEquals("Villas")) {

            setContentView(R.layout.activity_searchsingle);

            mPager = (ViewPager) findViewById(R.id.images_details);
            name = (TextView) findViewById(R.id.bs_name_details);
            type = (TextView) findViewById(R.id.bs_type_details);
            qty = (TextView) findViewById(R.id.bs_qty_details);
            tView5 = (TextView) findViewById(R.id.tView5);
            location = (TextView) findViewById(R.id.bs_loc_details);
            tv_mob = (TextView) findViewById(R.id.tView10);
            contact_mobile = (TextView) findViewById(R.id.contact_mobile);
            price = (TextView) findViewById(R.id.bs_price_details);
            tfor = (TextView) findViewById(R.id.bs_tfor_details);
            city = (TextView) findViewById(R.id.bs_city_details);
            country = (TextView) findViewById(R.id.bs_country_details);
            state = (TextView) findViewById(R.id.bs_state_details);
            TextView tview3 = (TextView) findViewById(R.id.tView3);
            TextView tView1 = (TextView)findViewById(R.id.tView1);

            name.setText(bName.get(position));
            type.setText(bType.get(position));
            qty.setText(bQty.get(position));
            location.setText(bLoc.get(position));
            // Hotels hide the tfor value and its label and use room and hotel wording. Any other
            // type in this branch shows tfor and uses bed and hostel wording.
            if(bType.get(position).contentEquals("Hotels")){
                tfor.setVisibility(View.INVISIBLE);
                tview3.setVisibility(View.INVISIBLE);
                tView5.setText("Rooms Available");
                tView1.setText("Hotel Name");
            }else {
                tfor.setText(bTFor.get(position));
                tView5.setText("Beds Available");
                tView1.setText("Hostel Name");
            }
            price.setText(bPrice.get(position));
            city.setText(bCity.get(position));
            state.setText(bState.get(position));
            // The country is fixed text and is not taken from the Intent.
            country.setText("India");
            sp = getSharedPreferences("login_details", Context.MODE_PRIVATE);
            search_contact = (Button) findViewById(R.id.search_contact);
            // When opened with msg "contacted", the button is disabled at once and the passed
            // mobile is shown, so no second contact request can start from this screen.
            if(msg.contentEquals("contacted")){
                search_contact.setText(msg);
                search_contact.setEnabled(false);
                tv_mob.setText("Vendor Mobile");
                contact_mobile.setText(contacted_mobile);
            }
            search_contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If login_status is false or absent, only a toast is shown and no request is
                    // made.
                    if (!sp.getBoolean("login_status", false)) {
                        Toast.makeText(getApplicationContext(), "Please login before contacting vendor", Toast.LENGTH_SHORT).show();
                    } else {
                        new ContactVendor().execute();
                    }
                }
            });
        }else{
            setContentView(R.layout.activity_searchsingle_flats);

            mPager = (ViewPager) findViewById(R.id.flats_images_details);
            name = (TextView) findViewById(R.id.bs_flats_name_details);
            type = (TextView) findViewById(R.id.bs_flats_type_details);
            qty = (TextView) findViewById(R.id.bs_flats_qty_details);
            tView5 = (TextView)findViewById(R.id.flats_tView5);
            location = (TextView) findViewById(R.id.bs_flats_loc_details);
            brooms = (TextView)findViewById(R.id.bs_flats_tfor_brooms);
            tv_mob = (TextView) findViewById(R.id.flats_tView10);
            contact_mobile = (TextView) findViewById(R.id.flats_contact_mobile);
            price = (TextView) findViewById(R.id.bs_flats_price_details);
            tfor = (TextView) findViewById(R.id.bs_flats_tfor_details);
            city = (TextView) findViewById(R.id.bs_flats_city_details);
            country = (TextView) findViewById(R.id.bs_flats_country_details);
            state = (TextView) findViewById(R.id.bs_flats_state_details);
            TextView tView1 = (TextView)findViewById(R.id.flats_tView1);
            // This branch only receives Flats or Villas, so the else case means Villas.
            if(bType.get(position).contentEquals("Flats")){
                tView5.setText("Flats Available");
                tView1.setText("Flat Name");
            }else{
                tView5.setText("Villas Available");
                tView1.setText("Villa Name");
            }


            // brooms shows the bTName entry, which only this layout displays.
            brooms.setText(bTName.get(position));
            name.setText(bName.get(position));
            type.setText(bType.get(position));
            qty.setText(bQty.get(position));
            location.setText(bLoc.get(position));
            tfor.setText(bTFor.get(position));
            price.setText(bPrice.get(position));
            city.setText(bCity.get(position));
            state.setText(bState.get(position));
            country.setText("India");
            sp = getSharedPreferences("login_details", Context.MODE_PRIVATE);
            search_contact = (Button) findViewById(R.id.flats_search_contact);
            if(msg.contentEquals("contacted")){
                search_contact.setText(msg);
                search_contact.setEnabled(false);
                tv_mob.setText("Vendor Mobile");
                contact_mobile.setText(contacted_mobile);
            }
            search_contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!sp.getBoolean("login_status", false)) {
                        Toast.makeText(getApplicationContext(), "Please login before contacting vendor", Toast.LENGTH_SHORT).show();
                    } else {
                        new ContactVendor().execute();
                    }
                }
            });
        }
        // Four image entries are added at indices 0 to 3 whatever their values, so the pager
        // always has four pages and four dots.
        arrayList.add(0, bImg1.get(position));
        arrayList.add(1, bImg2.get(position));
        arrayList.add(2, bImg3.get(position));
        arrayList.add(3, bImg4.get(position));

        mPager.addOnPageChangeListener(SearchSingleActivity.this);

        mAdapter = new SingleImageAdapter(getApplicationContext());
        // Always 4, because four images were added above.
        mDotsCount = arrayList.size();
        mDotsText = new TextView[mDotsCount];
        mDotsLayout = (LinearLayout) findViewById(R.id.dots);

        // Builds one large bold "." per page and adds them in page order, so dot i matches page i.
        for (int j = 0; j < mDotsCount; j++) {
            mDotsText[j] = new TextView(getApplicationContext());
            mDotsText[j].setText(".");
            mDotsText[j].setTextSize(45);
            mDotsText[j].setTypeface(null, Typeface.BOLD);
            mDotsText[j].setTextColor(Color.GRAY);
            mDotsLayout.addView(mDotsText[j]);
        }
        mAdapter.setList(arrayList);
        mPager.setAdapter(mAdapter);
        // Highlights the dot for mPosition, which is still 0 here.
        setSelectedDotColor(mPosition);
        // Timer(true) runs on a daemon thread. The first advance comes after 3000 ms and repeats
        // every 3000 ms until onDestroy cancels it.
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new UpdateTimeTask(), 3000, 3000);
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        // A request still running must not leave its dialog on a screen that is gone.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The home item goes back and finishes the activity. Every other item is passed to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Applies only when the action bar already has a title. The text is wrapped in a span covering
     * its full length that uses the font loaded from assets.
     */
    private void updateToolbarText(CharSequence text) {
        if (getSupportActionBar().getTitle() != null) {
            Typeface font1 = Typeface.createFromAsset(getApplicationContext().getAssets(),
                    "circula-medium.otf");
            SpannableStringBuilder SS = new SpannableStringBuilder(text);
            SS.setSpan(new CustomTypefaceSpan("", font1), 0, SS.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            getSupportActionBar().setTitle(SS);
        }
    }

    /**
     * onPreExecute copies the ids into fields on the UI thread before doInBackground reads them on
     * a worker thread. onPostExecute then updates the views back on the UI thread.
     */
    class ContactVendor extends AsyncTask<String,Void,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so it blocks further taps until onPostExecute
            // dismisses it.
            pDialog = new ProgressDialog(SearchSingleActivity.this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
            // Preferences that are absent are sent as empty strings.
            user_id = sp.getString("id","");
            post_id = pId.get(position);
            user_type = sp.getString("user_type","");
            smartSeeker = new SmartSeeker(getApplicationContext());
        }

        @Override
        protected String doInBackground(String... params) {

            String response = null;
            try {
                URL url = new URL("https://vendor-portal.example/contact.php");

                // getPostDataString turns these three keys into the request body.
                JSONObject postDataParams = new JSONObject();

                postDataParams.put("userid", user_id);
                postDataParams.put("postid", post_id);
                postDataParams.put("usertype", user_type);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connecting and reading each give up after 15 seconds. The exception is then
                // caught below.
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The body is a form-encoded string such as userid=7&postid=12&usertype=..., with
                // pairs in the order the key iterator yields them.
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                // The writer and stream are closed before getResponseCode, so the whole body is
                // sent before the reply is read.
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                Log.d("code", Integer.toString(responseCode));

                // A non-200 reply becomes a plain "false : code" string. That string is not JSON,
                // so onPostExecute hits JSONException and shows the connection message.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder("");
                    String line = "";

                    // Only the first line of the body is kept, and onPostExecute parses that line
                    // as JSON.
                    if ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    response = sb.toString();
                } else {
                    response = "false : " + responseCode;
                }

            } catch (Exception e) {
                // Any failure here, including a timeout, leaves response null. onPostExecute
                // shows the connection message and returns early on null.
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is dismissed first so it does not sit over the alert that follows.
            if (pDialog.isShowing())
                pDialog.dismiss();
            // request failed before any response was read
            if (s == null) {
                smartSeeker.alertDialog(SearchSingleActivity.this,"Please check your Internet connection");
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(s);
                // Only a status of "success" updates the button and mobile views. Any other status
                // only shows the message, and a missing key throws JSONException, which leads to
                // the connection message.
                if (jsonObject.getString("status").contentEquals("success")) {
                    search_contact.setText("contacted");
                    search_contact.setEnabled(false);
                    tv_mob.setText("Vendor Mobile");
                    contact_mobile.setText(jsonObject.getString("mobile"));
                    smartSeeker.alertDialog(SearchSingleActivity.this,jsonObject.getString("message"));
                } else {
                    smartSeeker.alertDialog(SearchSingleActivity.this,jsonObject.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                smartSeeker.alertDialog(SearchSingleActivity.this,"Please check your Internet connection");
            }
        }
    }

    /**
     * Joins every key of params as key=value pairs separated by "&", encoding each key and value
     * with URLEncoder in UTF-8. For example, usertype "a b&c" becomes usertype=a+b%26c. An object
     * with no keys returns an empty string.
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);

            // The first flag keeps a "&" from being placed before the first pair.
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
     * All dots are first reset to dark grey, then the selected one is set to magenta, so only one
     * dot is ever highlighted. position must be below mDotsCount, or the array access throws.
     */
    private void setSelectedDotColor(int position) {
        for (int i = 0; i < mDotsCount; i++) {
            mDotsText[i].setTextColor(getApplicationContext().getResources().getColor(R.color.dark_grey));
        }
        mDotsText[position].setTextColor(getApplicationContext().getResources().getColor(R.color.magenta));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Called for swipes and for timer-driven setCurrentItem calls alike.
        mPosition = position;
        setSelectedDotColor(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    // Advances the image pager by one page, wrapping back to the first image
    class UpdateTimeTask extends TimerTask {

        /**
         * Runs on the timer's thread, so the page change is posted to run on the pager's UI
         * thread.
         */
        public void run() {
            mPager.post(new Runnable() {

                @Override
                public void run() {
                    // With four pages the item goes 0 to 1 to 2 to 3. At 3, which equals
                    // getCount() - 1, it wraps back to 0.
                    if (mPager.getCurrentItem() < (mAdapter.getCount() - 1))
                        mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                    else
                        mPager.setCurrentItem(0, true);
                }
            });
        }
    }
}
