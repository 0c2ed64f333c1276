package com.eldevo.smartseeker;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Place suggestions for SearchFragment's place field: the Filter asks Google's Places Autocomplete
 * web service for the typed text and the adapter then holds the answered descriptions
 * ("location, city, state, country").
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> {

    private static final String PLACES_API_BASE = "https://maps.googleapis.com/maps/api/place/autocomplete/json";
    private String apiKey;

    public PlacesAutoCompleteAdapter(Context context, int resource) {
        super(context, resource);
        apiKey = context.getString(R.string.places_api_key);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's own thread, so the service may be asked here.
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    ArrayList<String> resultList = autocomplete(constraint.toString());
                    filterResults.values = resultList;
                    filterResults.count = resultList.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                clear();
                if (results != null && results.count > 0) {
                    addAll((ArrayList<String>) results.values);
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    private ArrayList<String> autocomplete(String input) {

        ArrayList<String> resultList = new ArrayList<>();
        try {
            URL url = new URL(PLACES_API_BASE + "?input=" + URLEncoder.encode(input, "UTF-8")
                    + "&key=" + URLEncoder.encode(apiKey, "UTF-8"));

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            int responseCode = conn.getResponseCode();
            Log.d("code", Integer.toString(responseCode));

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder("");
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();

                JSONArray predictions = new JSONObject(sb.toString()).getJSONArray("predictions");
                for (int i = 0; i < predictions.length(); i++) {
                    resultList.add(predictions.getJSONObject(i).getString("description"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultList;
    }
}
