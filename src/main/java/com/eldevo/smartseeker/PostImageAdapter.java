package com.eldevo.smartseeker;

import android.content.Context;

/**
 * PostsSingleActivity's name for the image pager adapter: the same pages as SingleImageAdapter.
 */
public class PostImageAdapter extends SingleImageAdapter {
    public PostImageAdapter(Context context) {
        super(context);
    }
}
