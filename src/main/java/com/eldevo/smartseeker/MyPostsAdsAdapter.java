/*
 * Shows a list of ad posts as cards in a RecyclerView, filling each card with an ad's name, type
 * and image, and opens PostsSingleActivity when a card or its image is tapped. onCreateViewHolder
 * inflates a card, and the ViewHolder constructor finds its views and attaches both click
 * listeners once. onBindViewHolder only refills the text and image for the row being shown. The
 * click handlers do not read the adapter list; they send the static lists held by MyPostsActivity
 * together with the tapped row's index.
 */
package com.eldevo.smartseeker;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

public class MyPostsAdsAdapter extends RecyclerView.Adapter<MyPostsAdsAdapter.ViewHolder> {

  /**
   * The context is handed to Glide for image loading, and the list reference is kept exactly as
   * passed in.
   */
  private Context mContext;
  private List<Ad1> adList;

  public MyPostsAdsAdapter(Context mContext, List<Ad1> adList){
    this.mContext = mContext;
    this.adList = adList;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView adds the item view itself; the parent is still
    // passed so the card gets layout params from it.
    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_cardview_layout, parent, false);

    return new ViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
      // position runs from 0 to getItemCount()-1, so adList must not shrink without the adapter
      // being told.
      Ad1 ad = adList.get(position);

      holder.adName.setText(ad.getName());
      holder.adType.setText(ad.getType());

      // Glide loads whatever getImg returns in the background and sets it on this recycled
      // ImageView, replacing any earlier request made on that view.
      Glide.with(mContext)
              .load(ad.getImg())
              .into(holder.adImg);
  }

  @Override
  public int getItemCount() {
    return adList.size();
  }

  /**
   * As an inner class, each holder can call getAdapterPosition when clicked instead of keeping the
   * position it was first bound with; its views are looked up once here and reused on every
   * rebind.
   */
  public class ViewHolder extends RecyclerView.ViewHolder {

    public TextView adName;
    public TextView adType;
    public ImageView adImg;

    public ViewHolder(View view) {
      super(view);

      adName = (TextView) view.findViewById(R.id.ad_name);
      adType = (TextView) view.findViewById(R.id.ad_type);
      adImg = (ImageView) view.findViewById(R.id.img);

      // Tapping the image and tapping the rest of the card build the same intent; this listener
      // takes the click when the image itself is pressed.
      adImg.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The position is read when the click happens, so a recycled holder reports the row it
            // currently shows.
            int position = getAdapterPosition();

            Intent i = new Intent(v.getContext(),PostsSingleActivity.class);
            // Each static list is sent whole, and the tapped row is identified only by the
            // "position" extra, an index into these lists.
            i.putStringArrayListExtra("i_post_id", MyPostsActivity.my_posts_postId);
            i.putStringArrayListExtra("i_bs_name",MyPostsActivity.my_posts_bsName);
            i.putStringArrayListExtra("i_bs_type",MyPostsActivity.my_posts_bsType);
            i.putStringArrayListExtra("i_bs_qty", MyPostsActivity.my_posts_bsQty);
            i.putStringArrayListExtra("i_bs_loc",MyPostsActivity.my_posts_bsLoc);
            i.putStringArrayListExtra("i_bs_price",MyPostsActivity.my_posts_bsPrice);
            i.putStringArrayListExtra("i_bs_tname",MyPostsActivity.my_posts_bsTName);
            i.putStringArrayListExtra("i_bs_tfor",MyPostsActivity.my_posts_bsTFor);
            i.putStringArrayListExtra("i_bs_city",MyPostsActivity.my_posts_bsCity);
            i.putStringArrayListExtra("i_bs_state",MyPostsActivity.my_posts_bsState);
            i.putStringArrayListExtra("i_bs_img1",MyPostsActivity.my_posts_bsImg1);
            i.putStringArrayListExtra("i_bs_img2",MyPostsActivity.my_posts_bsImg2);
            i.putStringArrayListExtra("i_bs_img3",MyPostsActivity.my_posts_bsImg3);
            i.putStringArrayListExtra("i_bs_img4",MyPostsActivity.my_posts_bsImg4);
            i.putExtra("position", position);
            v.getContext().startActivity(i);
        }
      });



      // This builds the same intent as the image listener, with the city and state extras put in
      // the other order, which does not change the resulting extras.
      view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              int position = getAdapterPosition();

              Intent i = new Intent(v.getContext(),PostsSingleActivity.class);
              i.putStringArrayListExtra("i_post_id", MyPostsActivity.my_posts_postId);
              i.putStringArrayListExtra("i_bs_name",MyPostsActivity.my_posts_bsName);
              i.putStringArrayListExtra("i_bs_type",MyPostsActivity.my_posts_bsType);
              i.putStringArrayListExtra("i_bs_qty", MyPostsActivity.my_posts_bsQty);
              i.putStringArrayListExtra("i_bs_loc",MyPostsActivity.my_posts_bsLoc);
              i.putStringArrayListExtra("i_bs_price",MyPostsActivity.my_posts_bsPrice);
              i.putStringArrayListExtra("i_bs_tname",MyPostsActivity.my_posts_bsTName);
              i.putStringArrayListExtra("i_bs_tfor",MyPostsActivity.my_posts_bsTFor);
              i.putStringArrayListExtra("i_bs_state",MyPostsActivity.my_posts_bsState);
              i.putStringArrayListExtra("i_bs_city",MyPostsActivity.my_posts_bsCity);
              i.putStringArrayListExtra("i_bs_img1",MyPostsActivity.my_posts_bsImg1);
              i.putStringArrayListExtra("i_bs_img2",MyPostsActivity.my_posts_bsImg2);
              i.putStringArrayListExtra("i_bs_img3",MyPostsActivity.my_posts_bsImg3);
              i.putStringArrayListExtra("i_bs_img4",MyPostsActivity.my_posts_bsImg4);
              i.putExtra("position", position);
              v.getContext().startActivity(i);
          }
      });


    }
  }

}
