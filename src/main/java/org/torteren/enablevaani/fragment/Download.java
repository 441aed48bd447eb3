/*
 * Shows the user's downloads list followed by each favourite resource list in a vertical list.
 * When the view is created, it names the shared downloads list and registers it under key "0" in
 * the resource-list map with a cache date. It then saves local data and raises the
 * "download_list_refresh" preference flag. onResume checks that flag, clears it and rebuilds the
 * adapter's backing list from App.localData. Because onResume follows onCreateView, each new view
 * is filled once, and later resumes reuse the list until the flag is set again.
 */
package org.torteren.enablevaani.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.torteren.enablevaani.App;
import org.torteren.enablevaani.R;
import org.torteren.enablevaani.adapter.DownLoadItemAdapter;
import org.torteren.enablevaani.helper.AppSharedPreference;
import org.torteren.enablevaani.model.ResourceList;

public class Download extends Fragment {
    RecyclerView downloadList;
    DownLoadItemAdapter downLoadItemAdapter;
    AppSharedPreference sharedPref;
    /**
     * Backing list shared with the adapter; onResume edits it in place and notifies, so
     * reassigning it would leave the adapter showing the old list.
     */
    List<ResourceList> rl = new ArrayList<>();
    public Download() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // Application-wide preferences singleton, used here only for the refresh flag.
        sharedPref = AppSharedPreference.getInstance(App.getApplication());
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_download, container, false);

        App.localData.downloads.setName(getString(R.string.your_downloads));
        App.localData.resourceListsMap.put("0", App.localData.downloads);
        // Dated in the cache too, so opening it takes the cached list instead of asking the backend.
        App.localData.resourceListsCacheMap.put("0", new Date());
        // Persists the renamed downloads list and the new map and cache entries.
        App.localData.save(getContext());

        // Forces the next onResume to rebuild the list.
        sharedPref.putBoolean("download_list_refresh", true);

        downLoadItemAdapter = new DownLoadItemAdapter(getContext(), rl);
        downloadList = v.findViewById(R.id.downloadList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        downloadList.setLayoutManager(mLayoutManager);
        downloadList.setAdapter(downLoadItemAdapter);
        downloadList.setNestedScrollingEnabled(false);
        downloadList.setAdapter(downLoadItemAdapter);
        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Defaults to true, so a missing flag also triggers a rebuild.
        if( sharedPref.getBoolean("download_list_refresh",true)) {
            // Cleared before rebuilding, so later resumes skip the work until the flag is set
            // again.
            sharedPref.putBoolean("download_list_refresh",false);
            rl.clear();
            // The downloads list is always the first row.
            rl.add(App.localData.downloads);
            for(int i=0; i<App.localData.favourites.size(); i++) {
                // favourites holds keys into resourceListsMap, and keys with no loaded list are
                // skipped; for example, favourites [a, b] with only b in the map yields
                // [downloads, b].
                ResourceList rlObj = App.localData.resourceListsMap.get(App.localData.favourites.get(i));
                if( rlObj != null )
                    rl.add(rlObj);
            }
            downLoadItemAdapter.notifyDataSetChanged();
        }
    }

    public void Download() {
    }
}
