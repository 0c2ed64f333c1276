/*
 * Hosts a two-tab screen that switches fragment_container between LoginFragment and
 * RegisterFragment. onCreate shows the login fragment with the login tab highlighted, and each tab
 * click swaps in a new fragment and moves the highlight colour between the two buttons.
 */
package com.eldevo.smartseeker;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener
{
    private Button tab_login,tab_register;
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        tab_login = (Button) findViewById(R.id.tab_Login);
        tab_register = (Button) findViewById(R.id.tab_Register);

        tab_login.setOnClickListener(this);
        tab_register.setOnClickListener(this);

        tab_login.setBackgroundColor(Color.parseColor("#F9BA4F"));

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // This runs on every onCreate, so a recreated activity shows the login tab again.
        ft.replace(R.id.fragment_container,new LoginFragment());
        ft.commit();
    }

    public void onClick(View v)
    {
        int id = v.getId();

        // The activity listens to both tab buttons, and clicks from any other id do nothing.
        switch (id)
        {
            case R.id.tab_Login :
                tab_register.setBackgroundColor(Color.WHITE);
                tab_login.setBackgroundColor(Color.parseColor("#F9BA4F"));
                fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.fragment_container,new LoginFragment());
                ft.commit();
                break;

            case R.id.tab_Register:
                tab_login.setBackgroundColor(Color.WHITE);
                tab_register.setBackgroundColor(Color.parseColor("#F9BA4F"));
                fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft1 = fragmentManager.beginTransaction();
                // Each switch uses replace with a new instance and no back stack entry, so text
                // typed in the old tab is dropped and Back does not step between tabs.
                ft1.replace(R.id.fragment_container,new RegisterFragment());
                ft1.commit();
                break;
        }
    }
}
