package com.eldevo.smartseeker;

import android.content.Context;

// Shell until its issue fills it.
public class TrackGPS {
    public TrackGPS(Context context) {
    }

    public boolean canGetLocation() {
        return false;
    }

    public double getLatitude() {
        return 0;
    }

    public double getLongitude() {
        return 0;
    }

    public void showSettingsAlert() {
    }
}
