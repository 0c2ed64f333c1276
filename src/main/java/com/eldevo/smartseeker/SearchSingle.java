/*
 * Shows one listing's details, picked from parallel lists passed in the launching Intent, and lets
 * a logged-in user ask for the vendor's mobile number. onCreate reads every list and the index
 * "position", chooses one of two layouts by the listing's type, fills the text views, and builds a
 * ViewPager of four images with one indicator dot per image, which onPageSelected recolours. The
 * contact button starts ContactVendor, which reads the login preferences on the UI thread and
 * posts form-encoded fields built by getPostDataString on a background thread. On a "success" JSON
 * reply it disables the button and shows the returned mobile. ContactVendor depends on sp, pId and
 * position, which onCreate sets before the button can be clicked.
 */
package com.eldevo.smartseeker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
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
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the pager's page listener, so page changes come back to this activity and drive the
 * dot colours.
 */
public class SearchSingle extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    /**
     * sp is the "login_details" file, read for login_status, id and user_type; sp1 is the
     * "contacted" file, which this class only ever clears through editor1.
     */
    private SharedPreferences sp, sp1;
    private SharedPreferences.Editor editor1;
    /**
     * Holds one dot view per image page. Because it is static it is shared by every instance of
     * this activity, and each onCreate replaces it with a new array.
     */
    static TextView[] mDotsText;
    /**
     * These lists are parallel: the same index across all of them describes one listing. Each
     * initial empty list is replaced in onCreate by the matching Intent extra.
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
    private ArrayList<String> pId = new ArrayList<>();
    /**
     * The current listing's four image entries, in the order img1, img2, img3, img4, handed to the
     * pager adapter.
     */
    private ArrayList<String> arrayList = new ArrayList<>();
    /**
     * position indexes every parallel list; mDotsCount is the number of image pages and dots.
     */
    private int position, mDotsCount;
    /**
     * When msg is "contacted", the screen opens with the button already disabled and
     * contacted_mobile shown.
     */
    private String msg, contacted_mobile;
    private TextView brooms, country, city, name, type, qty, tView5, location, contact_mobile, price, tfor, tv_mob, state;
    private ViewPager mPager;
    private LinearLayout mDotsLayout;
    private Button search_contact;
    private SingleImageAdapter mAdapter;
    private ProgressDialog pDialog;
    private String user_id, post_id, user_type;
    private SmartSeeker smartSeeker;

    @Override
    @SuppressLint("CommitPrefEdits")
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        updateToolbarText("POST DETAILS"); // Setting Toolbar Titles
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Enabling Back Button on Action Bar
        sp1 = getSharedPreferences("contacted", MODE_PRIVATE);
        editor1 = sp1.edit();

        Intent i = getIntent();

        this.pId = i.getStringArrayListExtra("i_post_id");
        this.bName = i.getStringArrayListExtra("i_bs_name");
        this.bType = i.getStringArrayListExtra("i_bs_type");
        this.bQty = i.getStringArrayListExtra("i_bs_qty");
        this.bLoc = i.getStringArrayListExtra("i_bs_loc");
        this.bImg1 = i.getStringArrayListExtra("i_bs_img1");
        this.bImg2 = i.getStringArrayListExtra("i_bs_img2");
        this.bImg3 = i.getStringArrayListExtra("i_bs_img3");
        this.bImg4 = i.getStringArrayListExtra("i_bs_img4");
        this.bPrice = i.getStringArrayListExtra("i_bs_price");
        this.bTName = i.getStringArrayListExtra("i_bs_tname");
        this.bTFor = i.getStringArrayListExtra("i_bs_tfor");
        this.bCity = i.getStringArrayListExtra("i_bs_city");
        this.bState = i.getStringArrayListExtra("i_bs_state");

        // With no "position" extra the index defaults to 0, so the first listing is shown.
        this.position = i.getIntExtra("position", 0);
        this.msg = i.getStringExtra("i_msg");
        this.contacted_mobile = i.getStringExtra("i_mobile");

        // contentEquals is an exact, case-sensitive match. Flats and Villas use the flats layout,
        // which has the extra brooms field; every other type falls to the generic layout below.
        if (bType.get(position).contentEquals("Flats") || bType.get(position).contentEquals("Villas")) {

            setContentView(R.layout.activity_searchsingle_flats); // Setting Contentview

            mPager = (ViewPager) findViewById(R.id.flats_images_details);
            name = (TextView) findViewById(R.id.bs_flats_name_details);
            type = (TextView) findViewById(R.id.bs_flats_type_details);
            qty = (TextView) findViewById(R.id.bs_flats_qty_details);
            tView5 = (TextView) findViewById(R.id.flats_tView5);
            location = (TextView) findViewById(R.id.bs_flats_loc_details);
            brooms = (TextView) findViewById(R.id.bs_flats_tfor_brooms);
            tv_mob = (TextView) findViewById(R.id.flats_tView10);
            contact_mobile = (TextView) findViewById(R.id.flats_contact_mobile);
            price = (TextView) findViewById(R.id.bs_flats_price_details);
            tfor = (TextView) findViewById(R.id.bs_flats_tfor_details);
            city = (TextView) findViewById(R.id.bs_flats_city_details);
            country = (TextView) findViewById(R.id.bs_flats_country_details);
            state = (TextView) findViewById(R.id.bs_flats_state_details);
            final TextView tView1 = (TextView) findViewById(R.id.flats_tView1);

            if (bType.get(position).contentEquals("Flats")) {
                tView5.setText("Flats Available");
                tView1.setText("Flat Name");
            } else {
                tView5.setText("Villas Available");
                tView1.setText("Villa Name");
            }

            // brooms shows the bTName entry, which only the flats layout has a view for.
            brooms.setText(bTName.get(position));
            name.setText(bName.get(position));
            type.setText(bType.get(position));
            qty.setText(bQty.get(position));
            location.setText(bLoc.get(position));
            Log.d("locationindetails", location.getText().toString());
            tfor.setText(bTFor.get(position));
            price.setText(bPrice.get(position));
            city.setText(bCity.get(position));
            state.setText(bState.get(position));
            country.setText("India");


            sp = getSharedPreferences("login_details", MODE_PRIVATE);

            // Contact Vendor
            search_contact = (Button) findViewById(R.id.flats_search_contact);

            // msg must not be null at this point. A listing already contacted keeps its button
            // disabled and shows the stored mobile, then every key in the "contacted" file is
            // removed; apply writes the change asynchronously.
            if (msg.contentEquals("contacted")) {
                search_contact.setText(msg);
                search_contact.setEnabled(false);
                tv_mob.setText("Vendor Mobile");
                contact_mobile.setText(contacted_mobile);
                editor1.clear();
                editor1.apply();
            }

            search_contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The login flag is read at click time, so a login made after this screen
                    // opened is honoured.
                    if (!sp.getBoolean("login_status", false))
                        Toast.makeText(getApplicationContext(), "Please login before contacting vendor", Toast.LENGTH_SHORT).show();
                    else
                        new ContactVendor().execute();
                }
            });

        } else {
            setContentView(R.layout.activity_searchsingle); // Setting Contentview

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
            final TextView tView1 = (TextView) findViewById(R.id.tView1);

            name.setText(bName.get(position));
            type.setText(bType.get(position));
            qty.setText(bQty.get(position));
            location.setText(bLoc.get(position));

            // For Hotels the tfor value and its label are hidden with INVISIBLE, which keeps their
            // layout space; any other type reaching this branch is labelled as a hostel.
            if(bType.get(position).contentEquals("Hotels")){
                tfor.setVisibility(View.INVISIBLE);
                tview3.setVisibility(View.INVISIBLE);
                tView5.setText("Rooms Available");
                tView1.setText("Hotel Name");
            }
            else {
                tfor.setText(bTFor.get(position));
                tView5.setText("Beds Available");
                tView1.setText("Hostel Name");
            }

            price.setText(bPrice.get(position));
            city.setText(bCity.get(position));
            state.setText(bState.get(position));
            country.setText("India");


            sp = getSharedPreferences("login_details", MODE_PRIVATE);

            // Contact Vendor
            search_contact = (Button) findViewById(R.id.search_contact);

            if (msg.contentEquals("contacted")) {
                search_contact.setText(msg);
                search_contact.setEnabled(false);
                tv_mob.setText("Vendor Mobile");
                contact_mobile.setText(contacted_mobile);
                editor1.clear();
                editor1.apply();
            }

            search_contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!sp.getBoolean("login_status", false))
                        Toast.makeText(getApplicationContext(), "Please login before contacting vendor", Toast.LENGTH_SHORT).show();
                    else
                        new ContactVendor().execute();
                }
            });

        }

        // Images Viewpager Adapter
        arrayList.add(0, bImg1.get(position));
        // Inserting at indexes 0 to 3 of an empty list in order is the same as appending, so the
        // pager always gets four entries, even if some image strings are empty.
        arrayList.add(1, bImg2.get(position));
        arrayList.add(2, bImg3.get(position));
        arrayList.add(3, bImg4.get(position));

        // The listener is registered here, before the adapter is attached below.
        mPager.addOnPageChangeListener(this);

        mAdapter = new SingleImageAdapter(getApplicationContext());

        // Always 4, because exactly four images were added above.
        mDotsCount = arrayList.size();

        mDotsText = new TextView[mDotsCount];
        mDotsLayout = (LinearLayout) findViewById(R.id.dots);

        // Every dot starts gray; setSelectedDotColor later recolours them by page index.
        for (int j = 0; j < mDotsCount; j++) {
            mDotsText[j] = new TextView(getApplicationContext());
            mDotsText[j].setText(".");
            mDotsText[j].setTextSize(45);
            mDotsText[j].setTypeface(null, Typeface.BOLD);
            mDotsText[j].setTextColor(Color.GRAY);
            mDotsLayout.addView(mDotsText[j]);
        }

        // The adapter is given its list before it is attached to the pager.
        mAdapter.setList(arrayList);
        mPager.setAdapter(mAdapter);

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
        // Stays true when the home button is handled here, which marks the event as consumed.
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The flags bring an existing parent screen to the front instead of stacking a new
                // copy, and finish removes this screen from the back stack.
                Intent parentIntent = NavUtils.getParentActivityIntent(this);
                parentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(parentIntent);
                finish();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onBackPressed() {
        // Ends the activity directly instead of calling the superclass.
        finish();
    }

    // Method to change toolbar Title
    private void updateToolbarText(CharSequence text) {
        // The styled title is applied only when the action bar already has a title. The font is
        // loaded from assets on every call.
        if (getSupportActionBar().getTitle() != null) { //Check if toolbar has a title
            Typeface font2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "circula-medium.otf");
            SpannableStringBuilder SS = new SpannableStringBuilder(text);
            // The span covers the whole text, from 0 to its length, so the entire title uses the
            // loaded font.
            SS.setSpan(new CustomTypefaceSpan("", font2), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            getSupportActionBar().setTitle(SS);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Records the last page reported by onPageSelected.
     */
    private int mPosition = 0;

    @Override
    public void onPageSelected(int position) {
        mPosition = position;
        // Highlight the dot of the selected page
        setSelectedDotColor(position);

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    // Changing Color of Indicator Dot
    private void setSelectedDotColor(int position) {
        // Every dot is reset to dark grey first, so exactly one dot stays highlighted. position
        // must lie within 0 to mDotsCount - 1.
        for (int i = 0; i < mDotsCount; i++) {
            mDotsText[i].setTextColor(getApplicationContext().getResources().getColor(R.color.dark_grey));
        }
        mDotsText[position].setTextColor(getApplicationContext().getResources().getColor(R.color.magenta));    // Changing color of current dot (magenta)
    }

    /**
     * Moves the pager forward one page on each run, wrapping back to the first page after the
     * last. run is called off the UI thread, so the page change is posted to the pager's thread.
     */
    class UpdateTimeTask extends TimerTask {

        @Override
        public void run() {
            mPager.post(new Runnable() {

                @Override
                public void run() {
                    // With 4 pages, pages 0 to 2 advance by one, and page 3 wraps to 0.
                    if (mPager.getCurrentItem() < (mAdapter.getCount()) - 1) {
                        mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                    } else {
                        mPager.setCurrentItem(0, true);
                    }
                }
            });
        }
    }

    /**
     * Sends the contact request and updates the screen. The result string is null when the request
     * throws, and otherwise holds either the first response line or a "false : <code>" text.
     */
    class ContactVendor extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A non-cancelable dialog blocks the screen until onPostExecute dismisses it.
            pDialog = new ProgressDialog(SearchSingle.this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();

            // These values are read on the UI thread before doInBackground runs; a missing key
            // gives an empty string.
            user_id = sp.getString("id", "");
            post_id = pId.get(position);
            user_type = sp.getString("user_type", "");
            smartSeeker = new SmartSeeker(getApplicationContext());
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays null if any exception is thrown below, which onPostExecute reports as a
            // connection problem.
            String result = null;

            try {
                URL url = new URL("https://vendor-portal.example/contact.php");

                JSONObject postDataParams = new JSONObject();
                postDataParams.put("userid", user_id);
                postDataParams.put("postid", post_id);
                postDataParams.put("usertype", user_type);

                Log.e("params", postDataParams.toString());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both the connect and read timeouts are 15 seconds.
                conn.setReadTimeout(15000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The body is form-encoded, not JSON; for example, userid=5, postid=7 and
                // usertype=u are sent as userid=5&postid=7&usertype=u, in the JSONObject's key
                // order.
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                // Closing the writer flushes and closes the stream beneath it.
                writer.close();
                os.close();

                // Reading the response code completes the request and waits for the server's
                // status line.
                int responseCode = conn.getResponseCode();
                Log.d("code", Integer.toString(responseCode));

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuilder sb = new StringBuilder("");
                    String line;
                    // The loop breaks after the first line, so only the first line of the body is
                    // kept, and the server's JSON must fit on that line.
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                        break;
                    }

                    in.close();
                    result = sb.toString();
                } else {
                    // This text is not JSON, so onPostExecute fails to parse it, catches the
                    // JSONException and shows the connection message after the dialog closes.
                    result = "false : " + responseCode;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The dialog is dismissed before any alert, so the two never overlap.
            if (pDialog.isShowing())
                pDialog.dismiss();

            // Request failed before any response was read
            if (result == null) {
                smartSeeker.alertDialog(SearchSingle.this, "Please check your Internet connection");
                return;
            }

            try {
                JSONObject response = new JSONObject(result);
                // getString throws JSONException when "status", "mobile" or "message" is missing,
                // which ends in the catch below and shows the connection message.
                if (response.getString("status").contentEquals("success")) {
                    // On success the button is set to the same state onCreate uses for a listing
                    // opened as already contacted.
                    search_contact.setText("contacted");
                    search_contact.setEnabled(false);
                    tv_mob.setText("Vendor Mobile");
                    contact_mobile.setText(response.getString("mobile"));
                    smartSeeker.alertDialog(SearchSingle.this, response.getString("message"));
                } else {
                    smartSeeker.alertDialog(SearchSingle.this, response.getString("message"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                smartSeeker.alertDialog(SearchSingle.this, "Please check your Internet connection");
            }

        }
    }


    /**
     * Joins each key and value as key=value pairs separated by &, URL-encoding both parts as
     * UTF-8. For example, keys userid=5 and postid="a b" give userid=5&postid=a+b, since
     * URLEncoder turns a space into +. An empty object gives an empty string.
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {

            String key = itr.next();
            // Each value is turned into text with toString before encoding, so non-string values
            // are sent in their printed form.
            Object value = params.get(key);

            // The flag puts an & before every pair except the first, so the string never starts
            // with &.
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
