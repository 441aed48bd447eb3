/*
 * Shows ResourceDesc entries as cards with a title and an image loaded from a fixed base URL. A
 * null entry shows the "not available" text and the logo. Each view holder keeps the id it was
 * last bound to and the adapter's groupId, and a tap on the card passes that id to the
 * RecyclerViewClickListener.
 */
package org.torteren.enablevaani.adapter;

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
import org.torteren.enablevaani.helper.AppUtil;
import org.torteren.enablevaani.model.ResourcesWrapper;

public class ResourceListAdapter extends RecyclerView.Adapter<ResourceListAdapter.ResourcesViewHolder> {

    /**
     * The field is static, so every instance of this adapter and all its holders share the
     * listener passed to the most recently constructed adapter.
     */
    private static RecyclerViewClickListener itemListener;

    public List<ResourcesWrapper.ResourceDesc> resourceDesc = new ArrayList<>();
    public int groupId;

    public ResourceListAdapter(List<ResourcesWrapper.ResourceDesc> resourceDesc, RecyclerViewClickListener itemListener, int groupId) {
        this.resourceDesc = resourceDesc;
        this.itemListener = itemListener;
        this.groupId = groupId;
    }

    @NonNull
    @Override
    public ResourcesViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View listView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_channel, viewGroup, false);
        ResourcesViewHolder resourcesViewHolder = new ResourcesViewHolder(listView);
        return resourcesViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ResourcesViewHolder resourcesViewHolder, int position) {
        // A null entry binds a null id, and that null is what reaches the listener when the card
        // is tapped.
        resourcesViewHolder.resourceListId = resourceDesc.get(position) != null ? resourceDesc.get(position).id : null;
        resourcesViewHolder.groupId = groupId;
        if (resourceDesc.get(position) != null) {
            resourcesViewHolder.tView.setText(resourceDesc.get(position).name);
            // The image name passes through AppUtil.imageRecast with 4 and then EncodeS3Urls
            // before it is appended to the fixed base path.
            Picasso.with(resourcesViewHolder.iView.getContext()).load("https://s3.ap-south-1.amazonaws.com/media-bucket/images/" + App.getApplication().EncodeS3Urls(AppUtil.imageRecast(resourceDesc.get(position).image, 4)))
                    .placeholder(R.drawable.gv_logo)
                    .error(R.drawable.gv_logo)
                    .into(resourcesViewHolder.iView);
        } else {
            // The null case sets text and image explicitly so a recycled card does not keep the
            // previous item's content.
            resourcesViewHolder.tView.setText(R.string.not_available);
            Picasso.with(resourcesViewHolder.iView.getContext()).load(R.drawable.gv_logo).into(resourcesViewHolder.iView);
        }
    }

    @Override
    public int getItemCount() {
        return resourceDesc.size();
    }

    public static class ResourcesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        protected ImageView iView;
        protected TextView tView;
        String resourceListId;
        int groupId;

        public ResourcesViewHolder(View v) {
            super(v);
            iView = v.findViewById(R.id.ResourceListImage);
            tView = v.findViewById(R.id.title);
            // The whole card view is the click target, with the holder acting as its own listener.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            itemListener.recyclerViewListClicked(v, resourceListId);
        }
    }

    /**
     * Receives the tapped view and the id bound to its card, which may be null.
     */
    public interface RecyclerViewClickListener {
        void recyclerViewListClicked(View v, String resourceListId);
    }
}
