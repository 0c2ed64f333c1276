package com.eldevo.smartseeker;

/**
 * The ad form for flats: the bedrooms line, and for Singles or Family.
 */
public class PostAdsFlats extends PostAdsForm {
    public PostAdsFlats() {
        super("Flats", "POST FLATS", "Flat Name", "Flats Available", true, "Singles", "Family");
    }
}
