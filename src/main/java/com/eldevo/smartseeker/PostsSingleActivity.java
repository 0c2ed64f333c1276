/*
 * Shows one listing chosen from parallel string lists passed in the launching Intent, and lets the
 * user ask a server to delete it. onCreate picks one entry from every list by the "position" extra
 * and chooses a layout by the listing's type. It fills the text views, builds a four-page image
 * pager with dot indicators, and starts a timer that turns the pager every three seconds;
 * onDestroy cancels that timer. The delete button runs PostDelete, which sends a form-encoded POST
 * off the main thread. Its JSON reply then either confirms and returns to ProfileActivity or shows
 * the server's message. Page changes recolor the dots.
 */
package com.eldevo.smartseeker;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

public class PostsSingleActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    private ViewPager mPager;
    private PostImageAdapter mAdapter;
    private LinearLayout mDotsLayout;
    private Timer timer;
    /**
     * Static, so it is shared by every instance of this activity; each onCreate replaces it with a
     * new array sized to the current pager.
     */
    static TextView[] mDotsText;
    private int mDotsCount;
    private TextView name, type, qty,tfor,brooms,tView3,tView5,price,location,city,state;
    private ArrayList<String> bsName = new ArrayList<>(); //for hotels and rooms single post details
    private ArrayList<String> bsType = new ArrayList<>();
    private ArrayList<String> bsQty = new ArrayList<>();
    private ArrayList<String> bsLoc = new ArrayList<>();
    /**
     * The empty initial lists are replaced in onCreate by the Intent's lists, and every list must
     * hold an entry at index position.
     */
    private ArrayList<String> postId = new ArrayList<>();
    private ArrayList<String> bsImg1 = new ArrayList<>();
    private ArrayList<String> bsImg2 = new ArrayList<>();
    private ArrayList<String> bsImg3 = new ArrayList<>();
    private ArrayList<String> bsImg4 = new ArrayList<>();
    private ArrayList<String> bsPrice = new ArrayList<>();
    private ArrayList<String> bsTName = new ArrayList<>();
    private ArrayList<String> bsTFor = new ArrayList<>();
    private ArrayList<String> bsCity = new ArrayList<>();
    private ArrayList<String> bsState = new ArrayList<>();
    /**
     * Page currently selected, starting at 0 and updated by onPageSelected; onCreate uses it to
     * mark the first dot.
     */
    private int mPosition = 0;
    /**
     * Index of the shown listing in every parallel list, taken from the "position" extra and
     * defaulting to 0.
     */
    private int position;
    /**
     * Image entries of the shown listing, in the order img1 to img4, handed to the pager adapter.
     */
    private ArrayList<String> arrayList = new ArrayList<>();
    private ProgressDialog pDialog;
    /**
     * Filled in onPreExecute on the main thread, before doInBackground reads them on the worker
     * thread.
     */
    private String user_id,post_id;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        updateToolbarText("POST DETAILS");
        Intent i = getIntent();
        // The lists are parallel: the same index in each one describes the same post.
        postId = i.getStringArrayListExtra("i_post_id");
        bsName = i.getStringArrayListExtra("i_bs_name");
        bsType = i.getStringArrayListExtra("i_bs_type");
        bsQty = i.getStringArrayListExtra("i_bs_qty");
        bsLoc = i.getStringArrayListExtra("i_bs_loc");
        bsImg1 = i.getStringArrayListExtra("i_bs_img1");
        bsImg2 = i.getStringArrayListExtra("i_bs_img2");
        bsImg3 = i.getStringArrayListExtra("i_bs_img3");
        bsImg4 = i.getStringArrayListExtra("i_bs_img4");
        bsPrice = i.getStringArrayListExtra("i_bs_price");
        bsTName = i.getStringArrayListExtra("i_bs_tname");
        bsTFor = i.getStringArrayListExtra("i_bs_tfor");
        bsCity = i.getStringArrayListExtra("i_bs_city");
        bsState = i.getStringArrayListExtra("i_bs_state");
        position = i.getIntExtra("position", 0);

        // The comparison is exact and case-sensitive: only "Flats" or "Villas" get the flats
        // layout with its extra brooms view, and any other type, such as "Hotels", gets the second
        // layout.
        if (bsType.get(position).contentEquals("Flats") || bsType.get(position).contentEquals("Villas")) {
            setContentView(R.layout.activity_postsingle_flats);
            mPager = (ViewPager) findViewById(R.id.flats_images_pdetails);
            name = (TextView) findViewById(R.id.bs_flats_name_pdetails);
            type = (TextView) findViewById(R.id.bs_flats_type_pdetails);
            qty = (TextView) findViewById(R.id.bs_flats_qty_pdetails);
            location = (TextView) findViewById(R.id.bs_flats_loc_pdetails);
            brooms = (TextView) findViewById(R.id.bs_flats_tfor_brooms);
            tView5 = (TextView) findViewById(R.id.flats_tView5);
            tfor = (TextView) findViewById(R.id.bs_flats_tfor_pdetails);
            price = (TextView) findViewById(R.id.bs_flats_price_pdetails);
            city = (TextView) findViewById(R.id.bs_flats_city_pdetails);
            state = (TextView) findViewById(R.id.bs_flats_state_pdetails);
            TextView country = (TextView) findViewById(R.id.bs_flats_country_pdetails);
            TextView tView1 = (TextView) findViewById(R.id.flats_tView1);


            country.setText("India");

            //checks if its flats or villas
            if (bsType.get(position).contentEquals("Flats")) {
                tView5.setText("Flats Available");
                tView1.setText("Flat Name");
            } else {
                tView5.setText("Villas Available");
                tView1.setText("Villa Name");
            }

            // In the flats layout the brooms view shows the bsTName entry.
            brooms.setText(bsTName.get(position));
            name.setText(bsName.get(position));
            type.setText((bsType.get(position)));
            qty.setText(bsQty.get(position));
            location.setText(bsLoc.get(position));
            tfor.setText(bsTFor.get(position));
            price.setText(bsPrice.get(position));
            city.setText(bsCity.get(position));
            state.setText(bsState.get(position));
            country.setText("India");

            Button post_delete = (Button) findViewById(R.id.flats_post_delete);
            post_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click creates a new task, since an AsyncTask instance can be executed
                    // only once.
                    new PostDelete().execute();
                }
            });

        } else {
            setContentView(R.layout.activity_postssingle);
            mPager = (ViewPager) findViewById(R.id.images_pdetails);
            name = (TextView) findViewById(R.id.bs_name_pdetails);
            type = (TextView) findViewById(R.id.bs_type_pdetails);
            qty = (TextView) findViewById(R.id.bs_qty_pdetails);
            location = (TextView) findViewById(R.id.bs_loc_pdetails);
            tView5 = (TextView)findViewById(R.id.tView5);
            tView3 = (TextView)findViewById(R.id.tView3);
            tfor = (TextView) findViewById(R.id.bs_tfor_pdetails);
            price = (TextView) findViewById(R.id.bs_price_pdetails);
            city = (TextView) findViewById(R.id.bs_city_pdetails);
            state = (TextView) findViewById(R.id.bs_state_pdetails);
            TextView country = (TextView)findViewById(R.id.bs_country_pdetails);
            TextView tView1 = (TextView)findViewById(R.id.tView1);
            country.setText("India");


            name.setText(bsName.get(position));
            type.setText((bsType.get(position)));
            qty.setText(bsQty.get(position));
            location.setText(bsLoc.get(position));
            tfor.setText(bsTFor.get(position));

            // For "Hotels" the tfor value and its label tView3 become INVISIBLE, which keeps their
            // space in the layout; any other type shows tfor and uses the bed and hostel labels.
            if(bsType.get(position).contentEquals("Hotels")){
                tfor.setVisibility(View.INVISIBLE);
                tView3.setVisibility(View.INVISIBLE);
                tView5.setText("Rooms Available");
                tView1.setText("Hotel Available");
            }else {
                tfor.setText(bsTFor.get(position));
                tView5.setText("Beds Available");
                tView1.setText("Hostel Available");
            }

            price.setText(bsPrice.get(position));
            city.setText(bsCity.get(position));
            state.setText(bsState.get(position));
            country.setText("India");

            Button post_delete = (Button) findViewById(R.id.post_delete);
            post_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new PostDelete().execute();
                }
            });
        }

        // arrayList starts empty and gets exactly these four entries, so the pager has four pages
        // even if some image entries are empty strings.
        arrayList.add(0, bsImg1.get(position));
        arrayList.add(1, bsImg2.get(position));
        arrayList.add(2, bsImg3.get(position));
        arrayList.add(3, bsImg4.get(position));

        mPager.addOnPageChangeListener(this);
        mAdapter = new PostImageAdapter(getApplicationContext());
        // mDotsCount is therefore 4, one dot per pager page.
        mDotsCount = arrayList.size();
        mDotsText = new TextView[mDotsCount];
        mDotsLayout = (LinearLayout) findViewById(R.id.dots);
        // Each dot is a bold "." at size 45, first gray; setSelectedDotColor then recolors them
        // all.
        for (int j = 0; j < mDotsCount; j++) {
            mDotsText[j] = new TextView(getApplicationContext());
            mDotsText[j].setText(".");
            mDotsText[j].setTextSize(45);
            mDotsText[j].setTypeface(null, Typeface.BOLD);
            mDotsText[j].setTextColor(Color.GRAY);
            mDotsLayout.addView(mDotsText[j]);
        }
        // This must run after the loop above, because setSelectedDotColor reads every element of
        // mDotsText.
        setSelectedDotColor(mPosition);
        mAdapter.setList(arrayList);
        mPager.setAdapter(mAdapter);
        // Timer(true) runs on a daemon thread, so it does not keep the process alive; the first
        // tick comes after 3000 ms and then one every 3000 ms at a fixed rate.
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new UpdateTimeTask(), 3000, 3000);

    }

    @Override
    protected void onDestroy() {
        // Stops further ticks, so UpdateTimeTask no longer posts page changes to this activity's
        // pager.
        timer.cancel();
        // A request still running must not leave its dialog on a screen that is gone.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
        super.onDestroy();
    }

    /**
     * The home arrow enabled in onCreate triggers android.R.id.home, which goes back and finishes
     * this activity; every other item goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateToolbarText(CharSequence text) {
        // The styled title is applied only when the action bar already has a title; if it has
        // none, the text is not set at all.
        if (getSupportActionBar().getTitle() != null) {
            // The font is loaded from the app's assets on every call.
            Typeface font2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "circula-medium.otf");

            SpannableStringBuilder SS = new SpannableStringBuilder(text);

            // The span covers the whole text, from 0 to its length.
            SS.setSpan(new CustomTypefaceSpan("", font2), 0, SS.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


            // Update the action bar title with the TypefaceSpan instance
            getSupportActionBar().setTitle(SS);
        }
    }     //sets appbar

    /**
     * Walks the keys that params.keys() yields and joins them as key=value pairs separated by "&",
     * URL-encoding both key and value in UTF-8. For example, userid "7" and postid "a b" become
     * "userid=7&postid=a+b", because URLEncoder turns a space into "+". The pairs follow the order
     * the iterator returns.
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {

            String key = itr.next();
            Object value = params.get(key);
            // The flag keeps a "&" from coming before the first pair; an empty object gives an
            // empty string.
            if (first) {
                first = false;
            } else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return result.toString();
    }     //encodes the values as a form body for posting to url

    /**
     * Runs the delete request. onPreExecute shows a blocking dialog and gathers the ids on the
     * main thread. doInBackground does the network call and returns the reply or null.
     * onPostExecute shows the outcome on the main thread.
     */
    private class PostDelete extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled by the user, and it is kept in a field so that
            // onDestroy can also dismiss it.
            pDialog = new ProgressDialog(PostsSingleActivity.this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
            SharedPreferences sp = getSharedPreferences("login_details", MODE_PRIVATE);
            // If no id is stored under "id", an empty string is sent.
            user_id = sp.getString("id", "");
            post_id = postId.get(position);
        }

        @Override
        protected String doInBackground(String... strings) {
            // result stays null if any step below throws, and onPostExecute then shows the
            // connection message.
            String result = null;
            try {
                URL url = new URL("https://smartseeker.example/postdelete.php");
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("userid", user_id);
                postDataParams.put("postid", post_id);

                // The request parameters are written to the log at error level.
                Log.e("params", postDataParams.toString());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // The connect and read timeouts are 15 seconds each; a timeout throws, is caught
                // below, and leaves result null.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                // setDoOutput allows a request body to be written for the POST.
                conn.setDoOutput(true);

                // The body must be written and closed before getResponseCode, which sends the
                // request and reads the status line.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();              //getting response code
                Log.d("code", Integer.toString(responseCode));

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder("");
                    String line = "";
                    // Because of the break, only the first line of the body is kept; an empty body
                    // gives "", which new JSONObject rejects with a JSONException, so the
                    // connection message is shown.
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                        break;
                    }
                    in.close();
                    result = sb.toString();                 //response body
                } else {
                    // A non-200 reply becomes, for example, "false : 500". That text is not JSON,
                    // so new JSONObject in onPostExecute throws, and the JSONException shows the
                    // connection message.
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

            // The progress dialog is closed before any outcome is shown.
            if (pDialog.isShowing())
                pDialog.dismiss();
            // request failed, nothing to parse
            if (result == null) {
                new SmartSeeker(PostsSingleActivity.this).alertDialog(PostsSingleActivity.this, "Please check your Internet connection");
                return;
            }
            try {
                JSONObject response = new JSONObject(result);
                // The reply must carry "status". On any value other than "Success" it must also
                // carry "msg", or getString throws and the connection message is shown.
                if (response.getString("status").contentEquals("Success")) {
                    // The server has already answered "Success" when this dialog opens; Ok opens
                    // ProfileActivity and finishes this screen, while the No button has a null
                    // listener and only closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(PostsSingleActivity.this);
                    builder.setTitle("Message");
                    builder.setMessage("Your post will be deleted");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent back = new Intent(PostsSingleActivity.this, ProfileActivity.class);
                            startActivity(back);
                            finish();
                        }
                    });
                    builder.setNegativeButton("No",null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    // The server's "msg" text is shown as a short toast, and the activity stays
                    // open.
                    Toast.makeText(getApplicationContext(), response.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                new SmartSeeker(PostsSingleActivity.this).alertDialog(PostsSingleActivity.this, "Please check your Internet connection");
            }
        }
    }

    /**
     * position must be from 0 to mDotsCount - 1. The gray that onCreate gives the dots is replaced
     * here by the dark_grey resource, and only the chosen dot turns magenta.
     */
    private void setSelectedDotColor(int position) {
        for (int i = 0; i < mDotsCount; i++) {
            mDotsText[i].setTextColor(getApplicationContext().getResources().getColor(R.color.dark_grey));
        }
        mDotsText[position].setTextColor(getApplicationContext().getResources().getColor(R.color.magenta));
    }  //resets all dots to dark grey, then marks the selected one in magenta

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The page index is recorded, and the dot for that page is highlighted.
        mPosition = position;
        setSelectedDotColor(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * The timer fires on its own background thread, so run posts the page change to mPager, which
     * applies it on the main thread.
     */
    class UpdateTimeTask extends TimerTask {

        @Override
        public void run() {
            // With four pages, current item 1 moves to 2 and current item 3 wraps to 0; each move
            // is animated.
            mPager.post(new Runnable() {

                @Override
                public void run() {
                    // advance to the next image, wrapping back to the first
                    if (mPager.getCurrentItem() < mAdapter.getCount() - 1)
                        mPager.setCurrentItem(mPager.getCurrentItem() + 1,
                                true);
                    else
                        mPager.setCurrentItem(0, true);
                }
            });
        }

    }
}
