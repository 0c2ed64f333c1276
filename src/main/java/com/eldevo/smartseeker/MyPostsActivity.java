package com.eldevo.smartseeker;

import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

// Shell until its issue fills it.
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
}
