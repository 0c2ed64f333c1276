/*
 * Reads the device location when constructed and then keeps latitude and longitude current from
 * location updates. getLocation checks the fine and coarse permissions; when both are missing it
 * asks for them, but only from an Activity context, and leaves canGetLocation false. Otherwise it
 * registers this object with each enabled provider and takes the network provider's last fix
 * first, using the GPS one only when that is null. Callers check canGetLocation before reading the
 * coordinates, and call showSettingsAlert when it is false.
 */
package com.eldevo.smartseeker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

/**
 * The device's location from the network or GPS provider: the last known fix, kept up to date by
 * location updates. Where the location permission is missing it is asked for (from an Activity),
 * and canGetLocation stays false until it is granted and a provider is on.
 */
public class TrackGPS implements LocationListener {

    private final Context mContext;
    /**
     * Set true once a permission is held and at least one provider is on, even before any fix
     * exists; nothing sets it back to false.
     */
    private boolean canGetLocation = false;
    private Location loc;
    /**
     * 0.0 until a last known fix or an update arrives, so a position of 0,0 also means no fix yet.
     */
    private double latitude;
    private double longitude;
    // updates at most every minute or 10 metres
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
    protected LocationManager locationManager;

    public TrackGPS(Context mContext) {
        this.mContext = mContext;
        // getLocation runs only here, so a permission granted after construction takes effect only
        // in a new TrackGPS.
        getLocation();
    }

    private void getLocation() {
        try {
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            boolean checkGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean checkNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Asks only when both permissions are missing; holding either one lets the code go on
            // to the providers.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (mContext instanceof Activity) {
                    // Request code 1; the user's answer goes to the Activity's
                    // onRequestPermissionsResult, not to this object.
                    ActivityCompat.requestPermissions((Activity) mContext, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
            } else if (checkGPS || checkNetwork) {
                this.canGetLocation = true;
                // Network is read first, so its last fix wins; the GPS last fix is used only when
                // the network gave none.
                if (checkNetwork) {
                    // Both providers report to the same onLocationChanged, so the latest update
                    // from either overwrites the position.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (checkGPS) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (loc == null) {
                        loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }
                // With no last known fix from either provider the coordinates stay 0.0 until
                // onLocationChanged runs.
                if (loc != null) {
                    latitude = loc.getLatitude();
                    longitude = loc.getLongitude();
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public boolean canGetLocation() {
        return this.canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Offers the location settings. A dialog needs an Activity; from another context only a toast
     * is shown.
     */
    public void showSettingsAlert() {
        if (!(mContext instanceof Activity)) {
            Toast.makeText(mContext, "Please turn on location", Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle("Location");
        alertDialog.setMessage("Please turn on location and allow SmartSeeker to use it");
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mContext.startActivity(intent);
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every update replaces the stored fix and both coordinates together.
        loc = location;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
