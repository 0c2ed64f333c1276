package com.eldevo.smartseeker;

/**
 * The ad form for a hotel: rooms, and no tfor.
 */
public class PostAdsHotels extends PostAdsForm {
    public PostAdsHotels() {
        super("Hotels", "POST HOTELS", "Hotel Name", "Rooms Available", false, null, null);
    }
}
