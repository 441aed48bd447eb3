/*
 * Shows the contents of one library folder as a list and lets the user jump back to the root
 * folder. onCreateView first turns every folder in resourcesWrapper.libraries_map into a type-0
 * descriptor and records the root folder id on App. It then fills App.foldersInFolderMap, mapping
 * each folder id to its child folders followed by its resource lists, which are marked type 1. The
 * adapter shows the entries for app.currentFolderId. The floating button calls resetToLibraryHome,
 * which reads the same App fields, so onCreateView must run before it.
 */
package org.torteren.enablevaani.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.torteren.enablevaani.App;
import org.torteren.enablevaani.R;
import org.torteren.enablevaani.adapter.LibraryItemAdapter;
import org.torteren.enablevaani.model.ResourcesWrapper;

public class Library extends Fragment {
    ListView folderList;
    FloatingActionButton fab;
    LibraryItemAdapter libraryItemAdapter;
    /**
     * Same application object that App.getApplication() returns below; it holds the shared folder
     * state.
     */
    App app = App.getApplication();

    public Library() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_library, container, false);

        ResourcesWrapper resourcesWrapper = App.getApplication().localData.resourcesWrapper;

        libraryItemAdapter = new LibraryItemAdapter(getActivity(), R.layout.row_library);
        // First pass: folder id to descriptor, so the second pass can resolve child ids in any
        // order.
        Map<String,ResourcesWrapper.ResourceDesc> map = new HashMap<String,ResourcesWrapper.ResourceDesc>();

        for( ResourcesWrapper.LibraryFolder folder : resourcesWrapper.libraries_map ) {
            // ResourceDesc is an inner class and needs an enclosing ResourcesWrapper instance; 0
            // marks the entry as a folder.
            ResourcesWrapper.ResourceDesc rd = (new ResourcesWrapper()).new ResourceDesc( folder.id, folder.name, folder.image, 0, folder.root_folder );
            map.put( folder.id, rd );
            // If several folders are flagged as root, the last one in libraries_map wins.
            if( folder.root_folder ) {
                app.rootFolderId = folder.id;
                if( "" == app.currentFolderId )
                    app.currentFolderId = folder.id;
            }
        }

        // Second pass runs only after every folder is in map, because a child may be listed after
        // its parent.
        for( ResourcesWrapper.LibraryFolder folder : resourcesWrapper.libraries_map ) {
            List<ResourcesWrapper.ResourceDesc> li =  new ArrayList<>();
            for( Integer resourceIndex : folder.folders ) {
                // Child ids are integers matched against string folder ids, and unknown ids are
                // dropped; for example, folders [3, 7] with only "3" defined adds one entry.
                if( map.get(resourceIndex.toString()) != null )
                    li.add( map.get(resourceIndex.toString()) );
            }
            for( ResourcesWrapper.ResourceDesc rd : folder.resource_lists ) {
                // Marks the descriptors inside resourcesWrapper itself as resource lists, so the
                // change persists beyond this call.
                rd.type = 1;
                li.add(rd);
            }
            // put replaces any earlier entry, so recreating the view rebuilds every folder's
            // contents.
            app.foldersInFolderMap.put( folder.id, li );
        }

        // Shows the current folder rather than the root, so a recreated view keeps the folder the
        // user was in.
        libraryItemAdapter.addAll( app.foldersInFolderMap.get(app.currentFolderId) );
        folderList = v.findViewById(R.id.libraryList);
        folderList.setAdapter(libraryItemAdapter);
        folderList.setEmptyView(v.findViewById(R.id.emptyDownloads));
        fab = v.findViewById(R.id.icon_up);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Library.this.resetToLibraryHome();
            }
        });
        return v;
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Returns false with no other effect when already at the root; otherwise it switches to the
     * root, reloads the adapter, shows a toast and returns true.
     */
    public boolean resetToLibraryHome() {
        if(app.currentFolderId.equals(app.rootFolderId)) {
            return false;
        }
        app.currentFolderId = app.rootFolderId;
        libraryItemAdapter.ClearAndAddAll( app.foldersInFolderMap.get(app.currentFolderId) );
        // Invalidates rather than only notifying a change, so the list fully redraws from the
        // replaced contents.
        libraryItemAdapter.notifyDataSetInvalidated();
        Toast.makeText(getContext(), R.string.library_home, Toast.LENGTH_SHORT).show();
        return true;
    }
}
