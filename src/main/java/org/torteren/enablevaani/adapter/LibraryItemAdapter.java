/*
 * Adapts library entries for a ListView. Each row shows the name and image of a
 * ResourcesWrapper.ResourceDesc. Item count and lookup come from the adapter's own list rather
 * than ArrayAdapter storage, and the add methods fill both. A row tap looks up the entry at that
 * position in app.foldersInFolderMap under app.currentFolderId. A non-zero type opens the play
 * screen. Type 0 is a folder: the tap moves app.currentFolderId into it, refills the list with the
 * folder's contents and invalidates the view, so the list and the map entry for the current folder
 * must stay in the same order.
 */
package org.torteren.enablevaani.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.torteren.enablevaani.App;
import org.torteren.enablevaani.R;
import org.torteren.enablevaani.activity.HomeActivity;
import org.torteren.enablevaani.helper.AppSharedPreference;
import org.torteren.enablevaani.helper.AppUtil;
import org.torteren.enablevaani.model.ResourcesWrapper;

public class LibraryItemAdapter extends ArrayAdapter {
    /**
     * getCount and getItem read only this list, so items appear on screen only once they are added
     * here. Folder navigation rewrites this list without touching ArrayAdapter's own storage.
     */
    List list = new ArrayList();
    App app = App.getApplication();
    AppSharedPreference sharedPref = AppSharedPreference.getInstance(getContext());
    private Context activityContext;

    public LibraryItemAdapter(Context context, int resource){
        super(context, resource);
        activityContext = context;
    }

    /**
     * Each add override forwards to ArrayAdapter and also appends to list, so both hold the same
     * items in the same order.
     */
    public void add(Object object){
        super.add(object);
        list.add(object);
    }

    public void addAll(Object[] collection){
        super.addAll(collection);
        for (Object object : collection) {
            list.add(object);
        }
    }

    public void addAll(Collection object){
        super.addAll(object);
        list.addAll(object);
    }

    /**
     * Replaces the items that getCount and getItem report with the given collection.
     */
    public void ClearAndAddAll(Collection object){
        super.clear();
        super.addAll();
        this.list.clear();
        this.list.addAll(object);
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        return this.list.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        DataHandler handler;
        // A new row is inflated only when no recycled view is supplied. Its child views are cached
        // in a DataHandler tag so reused rows skip findViewById.
        if(row == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.row_library, parent, false);
            handler = new DataHandler();
            handler.name = row.findViewById(R.id.lib_text);
            handler.itemImage = row.findViewById(R.id.lib_image);
            row.setTag(handler);
        }else{
            handler = (DataHandler)row.getTag();
        }

        // Every item must be a ResourceDesc, and any other object added to the adapter throws
        // ClassCastException here.
        final ResourcesWrapper.ResourceDesc desc = (ResourcesWrapper.ResourceDesc) getItem(position);

        handler.position = position;
        handler.name.setText(desc.name);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The index comes from where the clicked row sits in its parent, so the row must
                // be a direct child of the ListView. For example, if the current folder maps to
                // [folder A of type 0, item B of type 2], tapping index 1 plays B. Tapping index 0
                // makes A's id current and lists A's contents.
                ListView listView = ((ListView)view.getParent());
                int position = listView.getPositionForView(view);

                if(app.foldersInFolderMap.get(app.currentFolderId).get(position).type!=0){
                    ((HomeActivity)activityContext).goToPlayActivity(app.foldersInFolderMap.get(app.currentFolderId).get(position).id);
                } else {
                    Toast.makeText(getContext(), app.foldersInFolderMap.get(app.currentFolderId).get(position).name + ": " +getContext().getResources().getString(R.string.folder_jump), Toast.LENGTH_SHORT).show();
                    app.currentFolderId = app.foldersInFolderMap.get(app.currentFolderId).get(position).id;
                    list.clear();
                    list.addAll(app.foldersInFolderMap.get(app.currentFolderId));
                    notifyDataSetInvalidated();
                }
            }
        };

        View.OnClickListener onClickListener2 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.currentFolderId = app.rootFolderId;
                list.clear();
                list.addAll(app.foldersInFolderMap.get(app.currentFolderId));
                notifyDataSetInvalidated();
                Toast.makeText(getContext(), R.string.library_home, Toast.LENGTH_SHORT).show();
            }
        };

        row.setOnClickListener(onClickListener);
        // Image URLs are built from the shared root_url plus "images/" and the recast, encoded
        // image name. The logo is shown while the image loads and if it fails.
        Picasso.with(getContext()).load(App.localData.resourcesWrapper.root_url + "images/" + app.EncodeS3Urls(AppUtil.imageRecast(desc.image, 4)))
                .placeholder(R.drawable.gv_logo)
                .fit()
                .error(R.drawable.gv_logo)
                .into(handler.itemImage);

        return row;
    }

    public static class DataHandler{
        public int type;
        public int position;
        TextView name;
        ImageView itemImage;
    }
}
