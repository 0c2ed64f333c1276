/*
 * Shows a list of image URLs as ViewPager pages, one ImageView per URL with its picture loaded by
 * Glide. setList replaces the list and tells the pager to refresh; instantiateItem builds and adds
 * the page for a position, and destroyItem removes it.
 */
package com.eldevo.smartseeker;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Pages of a post's images: one ImageView a URL, loaded with Glide.
 */
public class SingleImageAdapter extends PagerAdapter {
    private Context mContext;
    /**
     * Starts empty, so getCount is 0 until setList is called.
     */
    private ArrayList<String> mList = new ArrayList<>();

    public SingleImageAdapter(Context context) {
        this.mContext = context;
    }

    public void setList(ArrayList<String> list) {
        // The caller's list is held by reference, so changes made to it later need another
        // notifyDataSetChanged.
        this.mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object for each page is the ImageView that instantiateItem returns.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(mContext).load(mList.get(position)).into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
