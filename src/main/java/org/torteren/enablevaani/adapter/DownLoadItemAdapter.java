/*
 * Shows a list of ResourceList items as rows, each with a name and an image. Items of type
 * "DOWNLOADS" get fixed folder art and hide both badges. Every other item loads a remote image and
 * shows either a favourite star or a suggestion label, depending on whether its id is in
 * App.localData.favourites. Each view holder records the id it was last bound to. Tapping its
 * image or name opens that id through HomeActivity.goToPlayActivity, so the adapter's context must
 * be a HomeActivity.
 */
package org.torteren.enablevaani.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.torteren.enablevaani.App;
import org.torteren.enablevaani.R;
import org.torteren.enablevaani.activity.HomeActivity;
import org.torteren.enablevaani.helper.AppSharedPreference;
import org.torteren.enablevaani.helper.AppUtil;
import org.torteren.enablevaani.model.ResourceList;

public class DownLoadItemAdapter extends RecyclerView.Adapter<DownLoadItemAdapter.DownloadViewHolder> {

    /**
     * The constructor always replaces this initial empty list with the caller's list. Item count
     * and binding read that shared list directly, so the adapter reflects later changes to it only
     * after it is notified.
     */
    public List<ResourceList> resourceLists = new ArrayList<>();//List to load
    public int groupId;
    Context activityContext;
    App app;
    AppSharedPreference sharedPref;

    public DownLoadItemAdapter(Context activityContext, List<ResourceList> resourceLists) {
        this.sharedPref = AppSharedPreference.getInstance(activityContext.getApplicationContext());
        this.app = App.getApplication();
        this.activityContext = activityContext;
        this.resourceLists = resourceLists;
    }

    @NonNull
    @Override
    public DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View listView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_downloads, parent, false);
        DownloadViewHolder downloadViewHolder = new DownloadViewHolder(listView, activityContext, app);
        return downloadViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull DownloadViewHolder holder, int position) {
        // Holders are recycled, so position and id are rewritten on every bind. The click listener
        // reads resourceListId when the tap happens, so it opens the item the row currently shows.
        holder.position = position;
        holder.resourceListId = resourceLists.get(position).getId();
        holder.name.setText(resourceLists.get(position).getName());

        // The type is compared by calling equals on it, so an item with a null type throws
        // NullPointerException here.
        if (resourceLists.get(position).getType().equals("DOWNLOADS")) {
            Picasso.with(activityContext).load(R.drawable.download_folder)
                    .placeholder(R.drawable.ic_downloads_folder_3)
                    .error(R.drawable.gv_logo)
                    .into(holder.image);
            // Both branches set both badges explicitly because a recycled holder may still carry
            // the visibility left by a previous item.
            holder.star.setVisibility(View.INVISIBLE);
            holder.suggestion.setVisibility(View.INVISIBLE);
        } else {
            if (resourceLists.get(position).getType().equals("USER")) {
                Picasso.with(activityContext)
                        .load(resourceLists.get(position).getResource_url() + "images/" + resourceLists.get(position).getImage())
                        .placeholder(R.drawable.gv_logo)
                        .error(R.drawable.gv_logo)
                        .fit()
                        .into(holder.image);
            } else {
                Picasso.with(activityContext)
                        .load(resourceLists.get(position).getResource_url() + "images/" + app.EncodeS3Urls(AppUtil.imageRecast(resourceLists.get(position).getImage(), 4)))
                        .placeholder(R.drawable.gv_logo)
                        .error(R.drawable.gv_logo)
                        .fit()
                        .into(holder.image);
            }

            // Membership is checked by the item id. A favourite shows the star and hides the
            // suggestion, and any other item shows the reverse.
            if(App.localData.favourites.contains(holder.resourceListId)){
                holder.star.setVisibility(View.VISIBLE);
                holder.suggestion.setVisibility(View.INVISIBLE);
            } else {
                holder.star.setVisibility(View.INVISIBLE);
                holder.suggestion.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return resourceLists.size();
    }

    public static class DownloadViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView name;
        TextView suggestion;
        ImageView star;

        String resourceListId;
        Context activityContext;
        App app;
        public int position;

        /**
         * The holder is a static nested class with no outer instance, so it receives the context
         * and App it needs through this constructor.
         */
        public DownloadViewHolder(@NonNull View itemView, Context activityContext, App app) {
            super(itemView);
            this.activityContext = activityContext;
            this.app = app;
            image = itemView.findViewById(R.id.ResourceListImage);
            name = itemView.findViewById(R.id.title);
            star = itemView.findViewById(R.id.star);
            suggestion = itemView.findViewById(R.id.suggestion);
            setOnClickListeners();
        }

        /**
         * Only the image and the name react to taps, and the star and suggestion do not. The
         * listener casts the context to HomeActivity, so any other context throws
         * ClassCastException on click.
         */
        private void setOnClickListeners(){
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((HomeActivity)activityContext).goToPlayActivity(resourceListId);
                }
            };
            image.setOnClickListener(onClickListener);
            name.setOnClickListener(onClickListener);
        }
    }
}
