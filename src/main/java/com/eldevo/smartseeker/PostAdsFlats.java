package com.eldevo.smartseeker;

import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

// Shell until its issue fills it.
public class PostAdsFlats extends AppCompatActivity {
}
