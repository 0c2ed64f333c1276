/*
 * Shows search results that arrive as parallel string lists in the launching Intent, with one card
 * per entry. A tap on a card or its image stores the tapped position in the "contacted"
 * preferences and starts ContactCheck. ContactCheck reads the position back and posts the user id,
 * post id and user type as a URL-encoded form. It then opens SearchSingleActivity with the
 * server's message and every list. The lists share one index order, since an adapter position
 * picks the post id and detail entries at that same index.
 */
package com.eldevo.smartseeker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchDetails extends AppCompatActivity {
    /**
     * The adapter is given this same list object, so the Ad1 entries that prepareAds adds after
     * setAdapter are the ones it shows.
     */
    private List<Ad1> adList;
    /**
     * Used only as the loop counter in prepareAds.
     */
    private int index=0;
    /**
     * Set from the server reply in onPostExecute just before SearchSingleActivity is started.
     */
    private String message, contacted_mobile;

    /**
     * Parallel lists: entry k of each describes the same post. prepareAds walks s_bsName and reads
     * s_bsType and s_bsImg1 at the same index, so those two must be at least as long.
     */
    private ArrayList<String> s_postId,s_bsName,s_bsType,s_bsQty,s_bsLoc,s_bsImg1,s_bsImg2,s_bsImg3,s_bsImg4,s_bsPrice,
            s_bsTName,s_bsTFor,s_bsCity,s_bsState,s_VendorId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchdetails);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        updateToolbarText("SEARCH RESULTS");

        adList = new ArrayList<>();
        // Each empty list is replaced on the lines below. An extra absent from the Intent leaves
        // its field null rather than empty.
        s_postId = new ArrayList<>();
        s_bsName = new ArrayList<>();
        s_bsType = new ArrayList<>();
        s_bsQty = new ArrayList<>();
        s_bsLoc = new ArrayList<>();
        s_bsImg1 = new ArrayList<>();
        s_bsImg2 = new ArrayList<>();
        s_bsImg3 = new ArrayList<>();
        s_bsImg4 = new ArrayList<>();
        s_bsPrice = new ArrayList<>();
        s_bsTName = new ArrayList<>();
        s_bsTFor = new ArrayList<>();
        s_bsCity = new ArrayList<>();
        s_bsState = new ArrayList<>();
        s_VendorId = new ArrayList<>();

        Intent i = getIntent();
        s_postId = i.getStringArrayListExtra("i_post_id");
        s_bsName = i.getStringArrayListExtra("i_bs_name");
        s_bsType = i.getStringArrayListExtra("i_bs_type");
        s_bsQty = i.getStringArrayListExtra("i_bs_qty");
        s_bsLoc = i.getStringArrayListExtra("i_bs_loc");
        s_bsImg1 = i.getStringArrayListExtra("i_bs_img1");
        s_bsImg2 = i.getStringArrayListExtra("i_bs_img2");
        s_bsImg3 = i.getStringArrayListExtra("i_bs_img3");
        s_bsImg4 = i.getStringArrayListExtra("i_bs_img4");
        s_bsPrice = i.getStringArrayListExtra("i_bs_price");
        s_bsTName = i.getStringArrayListExtra("i_bs_tname");
        s_bsTFor = i.getStringArrayListExtra("i_bs_tfor");
        s_bsCity = i.getStringArrayListExtra("i_bs_city");
        s_bsState = i.getStringArrayListExtra("i_bs_state");
        s_VendorId = i.getStringArrayListExtra("i_bs_vid");

        RecyclerView mRecyclerView = findViewById(R.id.search_recycle);
        mRecyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Starts with an empty list; prepareAds fills it on the next step.
        SearchAdsAdapter adsAdapter = new SearchAdsAdapter(this, adList);

        mRecyclerView.setAdapter(adsAdapter);
        prepareAds();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        switch(item.getItemId()) {
            case android.R.id.home:
                // The parent comes from the activity's declared parent. The flags bring an
                // existing instance of it forward instead of stacking a new one, and finish
                // removes this screen.
                Intent parentIntent = NavUtils.getParentActivityIntent(this);
                parentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(parentIntent);
                finish();
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
        }
        return returnVal;
    }

    private void updateToolbarText(CharSequence text) {
        // The styled title is applied only when the action bar already has a title. The span
        // covers the whole text, from 0 to its length, with the asset font.
        if (getSupportActionBar().getTitle() != null) {

            Typeface font2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "circula-medium.otf");
            SpannableStringBuilder SS = new SpannableStringBuilder(text);
            SS.setSpan(new CustomTypefaceSpan("", font2), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            getSupportActionBar().setTitle(SS);

        }
    }

    public class SearchAdsAdapter extends RecyclerView.Adapter<SearchAdsAdapter.ViewHolder> {
        private List<Ad1> adList;
        private Context mContext;
        /**
         * Shared by both click listeners; each tap reopens the "contacted" preferences before
         * writing.
         */
        private SharedPreferences sPref;
        private SharedPreferences.Editor editor1;

        public SearchAdsAdapter(Context mContext, List<Ad1> adList) {
            this.mContext = mContext;
            this.adList = adList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_cardview_layout, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The adapter position is the index into adList and so into the parallel lists. Only
            // name, type and the first image appear on the card.
            Ad1 ad = adList.get(position);
            holder.adName.setText(ad.getName());
            holder.adType.setText(ad.getType());
            // Glide loads the image address asynchronously into the card's ImageView.
            Glide.with(mContext).load(ad.getImg()).into(holder.adImg);
        }

        @Override
        public int getItemCount() {
            return adList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView adName, adType;
            public ImageView adImg;

            public ViewHolder(View view) {
                super(view);
                adName = view.findViewById(R.id.ad_name);
                adType = view.findViewById(R.id.ad_type);
                adImg = view.findViewById(R.id.img);

                // The image and the whole card run identical handlers. Each stores the tapped
                // position and then starts a new ContactCheck.
                adImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sPref = mContext.getSharedPreferences("contacted", MODE_PRIVATE);
                        // The position goes through the preference rather than as a task argument;
                        // ContactCheck.onPreExecute reads it back under the key "position".
                        int position = getAdapterPosition();

                        editor1 = sPref.edit();
                        editor1.putInt("position", position);
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so the getInt in onPreExecute already sees this position.
                        editor1.apply();

                        // execute runs onPreExecute synchronously on this UI thread before
                        // returning, so the position is read before another tap can overwrite it.
                        new ContactCheck().execute();
                    }
                });

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sPref = mContext.getSharedPreferences("contacted", MODE_PRIVATE);
                        int position = getAdapterPosition();

                        editor1 = sPref.edit();
                        editor1.putInt("position", position);
                        editor1.apply();

                        new ContactCheck().execute();
                    }
                });
            }
        }
    }

    void prepareAds(){
        // With three names, adList gets indices 0 to 2, and a tap on row 2 later posts
        // s_postId.get(2).
        for (index = 0; index < s_bsName.size(); index++) {
            Ad1 a = new Ad1(s_bsName.get(index), s_bsType.get(index), s_bsImg1.get(index));
            // adList starts empty and index equals its current size, so each insert is an append.
            adList.add(index,  a);
        }
    }

    /**
     * onPreExecute runs on the UI thread and copies the ids into the task's own fields, so a
     * second tap does not change them. doInBackground posts them, and onPostExecute opens
     * SearchSingleActivity on either server status.
     */
    private class ContactCheck extends AsyncTask<String, Void, String> {
        private SharedPreferences sp;
        SharedPreferences.Editor editor;
        /**
         * Row index read from the "contacted" preference; it is also forwarded to
         * SearchSingleActivity.
         */
        private int pos;
        private String user_id, post_id, user_type;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sp = getSharedPreferences("contacted", MODE_PRIVATE);
            editor = sp.edit();
            // Falls back to 0 when no position has been stored.
            pos = sp.getInt("position", 0);
            Log.d("pos", String.valueOf(pos));
            // User id and user type come from the SmartSeeker helper on each run, not from fields
            // of this activity.
            user_id = new SmartSeeker(SearchDetails.this).getUserId();
            post_id = s_postId.get(pos);
            Log.d("pId", post_id);
            user_type = new SmartSeeker(SearchDetails.this).getUserType();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL("https://app.example/postcheck.php");

                JSONObject postDataParams = new JSONObject();

                postDataParams.put("userid", user_id);
                postDataParams.put("postid", post_id);
                postDataParams.put("usertype", user_type);

                Log.e("params", postDataParams.toString());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Either 15-second limit throws when it expires. The catch below turns that into
                // null, which shows the connection message.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The JSON object serves only as a key/value holder; getPostDataString turns it
                // into a body such as userid=5&postid=9&usertype=x.
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                // Reading the status code completes the request; the body written above is sent by
                // this point.
                int responseCode = conn.getResponseCode();
                Log.d("code", Integer.toString(responseCode));

                String s;
                // A non-200 reply becomes "false : <code>". That is not JSON, so onPostExecute's
                // parser throws, the exception is caught and the connection message is shown.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    // The response is decoded with the platform default charset, while the request
                    // body was written as UTF-8.
                    BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder("");
                    String line;

                    // Only the first line of the response is used
                    while((line = in.readLine()) != null) {
                        sb.append(line);
                        break;
                    }

                    in.close();
                    s = sb.toString();
                } else {
                    s = "false : " + responseCode;
                }

                return s;

            } catch(Exception e){
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A null result means the request itself failed, so no parsing is attempted.
            if (s == null) {
                new SmartSeeker(SearchDetails.this).alertDialog(SearchDetails.this, "Please check your Internet connection");
                return;
            }
            try {
                JSONObject response = new JSONObject(s);
                Log.d("onPostExecute", s);

                // The match is exact and case-sensitive. Any other status takes the else path with
                // a placeholder mobile. A missing "status" or "msg" key throws JSONException and
                // shows the connection message.
                if (response.getString("status").contentEquals("Success")) {
                    message = response.getString("msg");
                    // On this path "mobile" is also required; if it is missing, the same
                    // JSONException path shows the connection message.
                    contacted_mobile = response.getString("mobile");

                    Intent i = new Intent(getApplicationContext(), SearchSingleActivity.class);
                    i.putExtra("i_msg", response.getString("msg"));
                    i.putExtra("i_mobile", response.getString("mobile"));

                    // Every list except s_VendorId is forwarded along with pos, so
                    // SearchSingleActivity can index the tapped post out of the same lists.
                    i.putStringArrayListExtra("i_post_id", s_postId);
                    i.putStringArrayListExtra("i_bs_name", s_bsName);
                    i.putStringArrayListExtra("i_bs_type", s_bsType);
                    i.putStringArrayListExtra("i_bs_qty", s_bsQty);
                    i.putStringArrayListExtra("i_bs_loc", s_bsLoc);
                    i.putStringArrayListExtra("i_bs_price", s_bsPrice);
                    i.putStringArrayListExtra("i_bs_tname", s_bsTName);
                    i.putStringArrayListExtra("i_bs_tfor", s_bsTFor);
                    i.putStringArrayListExtra("i_bs_city", s_bsCity);
                    i.putStringArrayListExtra("i_bs_state", s_bsState);
                    i.putStringArrayListExtra("i_bs_img1", s_bsImg1);
                    i.putStringArrayListExtra("i_bs_img2", s_bsImg2);
                    i.putStringArrayListExtra("i_bs_img3", s_bsImg3);
                    i.putStringArrayListExtra("i_bs_img4", s_bsImg4);
                    i.putExtra("position", pos);

                    startActivity(i);
                }
                else {
                    message = response.getString("msg");
                    // The else path does not read "mobile" from the reply. This fixed text is sent
                    // as i_mobile instead.
                    contacted_mobile = "Please contact";

                    Intent i = new Intent(getApplicationContext(), SearchSingleActivity.class);
                    i.putExtra("i_msg", response.getString("msg"));
                    i.putExtra("i_mobile", contacted_mobile);

                    i.putStringArrayListExtra("i_post_id", s_postId);
                    i.putStringArrayListExtra("i_bs_name", s_bsName);
                    i.putStringArrayListExtra("i_bs_type", s_bsType);
                    i.putStringArrayListExtra("i_bs_qty", s_bsQty);
                    i.putStringArrayListExtra("i_bs_loc", s_bsLoc);
                    i.putStringArrayListExtra("i_bs_price", s_bsPrice);
                    i.putStringArrayListExtra("i_bs_tname", s_bsTName);
                    i.putStringArrayListExtra("i_bs_tfor", s_bsTFor);
                    i.putStringArrayListExtra("i_bs_city", s_bsCity);
                    i.putStringArrayListExtra("i_bs_state", s_bsState);
                    i.putStringArrayListExtra("i_bs_img1", s_bsImg1);
                    i.putStringArrayListExtra("i_bs_img2", s_bsImg2);
                    i.putStringArrayListExtra("i_bs_img3", s_bsImg3);
                    i.putStringArrayListExtra("i_bs_img4", s_bsImg4);
                    i.putExtra("position", pos);

                    startActivity(i);

                    Log.d("message", message);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                new SmartSeeker(SearchDetails.this).alertDialog(SearchDetails.this, "Please check your Internet connection");
            }
        }
    }

    /**
     * Builds an application/x-www-form-urlencoded body from each key of params, for example
     * {"userid":"a b"} gives userid=a+b. An object with no keys gives an empty string.
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {

            String key = itr.next();
            Object value = params.get(key);

            // The flag keeps the separator off the first pair, so "&" appears only between pairs.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            // Each value is passed through toString before encoding, so non-string JSON values are
            // sent as their text form.
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }
}
