package com.eldevo.smartseeker;

/**
 * The ad form for a hostel: beds, and for Boys or Girls.
 */
public class PostAdsHostels extends PostAdsForm {
    public PostAdsHostels() {
        super("Hostels", "POST HOSTELS", "Hostel Name", "Beds Available", false, "Boys", "Girls");
    }
}
