package com.eldevo.smartseeker;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Home screen: two tabs that swap the search fragment and the settings fragment into
 * fragment_container. The search tab starts selected.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener
{
    private Button tab_search,tab_settings;
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tab_search = (Button) findViewById(R.id.tab_search);
        tab_settings = (Button) findViewById(R.id.tab_settings);

        tab_search.setOnClickListener(this);
        tab_settings.setOnClickListener(this);

        tab_search.setBackgroundColor(Color.parseColor("#F9BA4F"));

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_container,new SearchFragment());
        ft.commit();
    }

    public void onClick(View v)
    {
        int id = v.getId();

        switch (id)
        {
            case R.id.tab_search :
                tab_settings.setBackgroundColor(Color.WHITE);
                tab_search.setBackgroundColor(Color.parseColor("#F9BA4F"));
                fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.fragment_container,new SearchFragment());
                ft.commit();
                break;

            case R.id.tab_settings:
                tab_search.setBackgroundColor(Color.WHITE);
                tab_settings.setBackgroundColor(Color.parseColor("#F9BA4F"));
                fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft1 = fragmentManager.beginTransaction();
                ft1.replace(R.id.fragment_container,new SettingsFragment());
                ft1.commit();
                break;
        }
    }
}
