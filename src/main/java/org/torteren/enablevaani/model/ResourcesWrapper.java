/*
 * Holds the library structure that LocalData stores: a list of library folders plus tutorial and
 * root URLs, with nested classes for groups, folders, top items and resource descriptors. The
 * nested classes are inner classes, so code creating one needs an enclosing ResourcesWrapper
 * instance.
 */
package org.torteren.enablevaani.model;

import java.util.ArrayList;
import java.util.List;

public class ResourcesWrapper {
    public List<LibraryFolder> libraries_map;
    public String tutorial_url;
    public String root_url;

    public ResourcesWrapper() {
        this.tutorial_url = "";
        this.root_url = "";
        this.libraries_map = new ArrayList<>();
    }

    public class ResourceGroup {
        public String name;
        public List<ResourceDesc> resource_lists;
        public int id;
        public List<TopItem> top_items;


        public ResourceGroup() {
            this.name = "";
            this.resource_lists = new ArrayList<>();
            this.top_items = new ArrayList<>();
        }
    }

    public class LibraryFolder {
        public String image;
        public String name;
        public List<ResourceDesc> resource_lists;
        public List<Integer> folders;
        public boolean root_folder;
        public String id;

        public LibraryFolder() {
            this.image = "";
            this.name = "";
            this.folders = new ArrayList<>();
            this.resource_lists = new ArrayList<>();
        }
    }

    public class TopItem {
        public String image;
        public String title;
        public int res_id;
        public int item_id;

        public TopItem(int item_id, int res_id, String image, String title){
            this.item_id = item_id;
            this.res_id = res_id;
            this.image = image;
            this.title = title;
        }

    }

    public class ResourceDesc {
        public String image;
        public String id;
        public int type;
        public String name;
        boolean root;
        /**
         * Defaults are set and then overwritten by the arguments, so a null name or image stays
         * null; root has package access, so only code in this package can read it.
         */
        public ResourceDesc(String id, String name, String image, int type, boolean root) {
            this.name = "";
            this.image = "";
            this.type = 1;
            this.id = id;
            this.name = name;
            this.image = image;
            this.type = type;
            this.root = root;
        }
    }
}
