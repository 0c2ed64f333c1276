package com.eldevo.smartseeker;

import android.support.v4.app.Fragment;

// Shell until its issue fills it.
public class LoginFragment extends Fragment {
}
