package com.eldevo.smartseeker;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The vendor's posts as rows. The lists ProfileActivity sends are kept in the static lists that
 * MyPostsAdsAdapter hands on to PostsSingleActivity when a row is tapped.
 */
public class MyPostsActivity extends AppCompatActivity {
    static ArrayList<String> my_posts_postId;
    static ArrayList<String> my_posts_bsName;
    static ArrayList<String> my_posts_bsType;
    static ArrayList<String> my_posts_bsQty;
    static ArrayList<String> my_posts_bsLoc;
    static ArrayList<String> my_posts_bsPrice;
    static ArrayList<String> my_posts_bsTName;
    static ArrayList<String> my_posts_bsTFor;
    static ArrayList<String> my_posts_bsCity;
    static ArrayList<String> my_posts_bsState;
    static ArrayList<String> my_posts_bsImg1;
    static ArrayList<String> my_posts_bsImg2;
    static ArrayList<String> my_posts_bsImg3;
    static ArrayList<String> my_posts_bsImg4;
    private List<Ad1> adList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myposts);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        updateToolbarText("MY POSTS");

        Intent i = getIntent();
        my_posts_postId = i.getStringArrayListExtra("i_post_id");
        my_posts_bsName = i.getStringArrayListExtra("i_bs_name");
        my_posts_bsType = i.getStringArrayListExtra("i_bs_type");
        my_posts_bsQty = i.getStringArrayListExtra("i_bs_qty");
        my_posts_bsLoc = i.getStringArrayListExtra("i_bs_loc");
        my_posts_bsPrice = i.getStringArrayListExtra("i_bs_price");
        my_posts_bsTName = i.getStringArrayListExtra("i_bs_tname");
        my_posts_bsTFor = i.getStringArrayListExtra("i_bs_tfor");
        my_posts_bsCity = i.getStringArrayListExtra("i_bs_city");
        my_posts_bsState = i.getStringArrayListExtra("i_bs_state");
        my_posts_bsImg1 = i.getStringArrayListExtra("i_bs_img1");
        my_posts_bsImg2 = i.getStringArrayListExtra("i_bs_img2");
        my_posts_bsImg3 = i.getStringArrayListExtra("i_bs_img3");
        my_posts_bsImg4 = i.getStringArrayListExtra("i_bs_img4");

        for (int j = 0; j < my_posts_postId.size(); j++) {
            adList.add(new Ad1(my_posts_bsName.get(j), my_posts_bsType.get(j), my_posts_bsImg1.get(j)));
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_posts_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(new MyPostsAdsAdapter(MyPostsActivity.this, adList));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateToolbarText(CharSequence text) {
        if (getSupportActionBar().getTitle() != null) {
            Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), "circula-medium.otf");
            SpannableStringBuilder SS = new SpannableStringBuilder(text);
            SS.setSpan(new CustomTypefaceSpan("", font), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            getSupportActionBar().setTitle(SS);
        }
    }
}
