package com.eldevo.smartseeker;

/**
 * The ad form for houses, posted as "Villas" (the type SearchFragment searches them under).
 */
public class PostAdsHouses extends PostAdsForm {
    public PostAdsHouses() {
        super("Villas", "POST HOUSES", "Villa Name", "Villas Available", true, "Singles", "Family");
    }
}
