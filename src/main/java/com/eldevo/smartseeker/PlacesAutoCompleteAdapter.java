package com.eldevo.smartseeker;

import android.content.Context;
import android.widget.ArrayAdapter;

// Shell until its issue fills it.
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> {
    public PlacesAutoCompleteAdapter(Context context, int resource) {
        super(context, resource);
    }
}
