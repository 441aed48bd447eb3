/*
 * Keeps the app's persisted user state in one object that Gson writes whole to a JSON file under
 * the app's external files directory and reads back. init must run first: it builds the downloads
 * list, merges the file's contents into the current collections, purges stale cached lists and
 * registers the downloads list under key "0" in resourceListsMap. addItems and setResourceWrapper
 * save right after changing state, while addJsonToSession only appends in memory until a later
 * save. When no file exists, createDefaultWrapper seeds the resources wrapper from a bundled asset
 * and writes the first file.
 */
package org.torteren.enablevaani.helper;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.torteren.enablevaani.R;
import org.torteren.enablevaani.model.Item;
import org.torteren.enablevaani.model.ResourceList;
import org.torteren.enablevaani.model.ResourcesWrapper;
import org.json.JSONObject;

/**
 * Locally persisted data: favourites, liked items, downloads, session data and cached resource lists.
 */
public class LocalData {

    /**
     * Keys that purgeResourceLists compares against resourceListsCacheMap keys; a matching cached
     * list is kept whatever its age.
     */
    public List<String> favourites;
    public List<String> likedItems;
    public ResourceList downloads;
    public ResourcesWrapper resourcesWrapper;
    /**
     * Session events, one JSON string per entry, capped at 2000 entries by addJsonToSession.
     */
    public List<String> sessionData;
    /**
     * Cached resource lists by key; init puts the downloads list, whose id is "0", under key "0".
     */
    public HashMap<String,ResourceList> resourceListsMap;
    /**
     * Date recorded for each cached list, keyed like resourceListsMap; purgeResourceLists removes
     * entries from both maps together.
     */
    public HashMap<String,Date> resourceListsCacheMap;

    public LocalData() {
        this.favourites = new ArrayList<>();
        this.likedItems = new ArrayList<>();
        this.downloads = new ResourceList();
        this.resourcesWrapper = new ResourcesWrapper();
        this.sessionData = new ArrayList<>();
        this.resourceListsMap = new HashMap<>();
        this.resourceListsCacheMap = new HashMap<>();
    }

    public void purgeResourceLists(){
        Iterator iterator = resourceListsCacheMap.entrySet().iterator();
        while(iterator.hasNext()) {
            HashMap.Entry mData = (HashMap.Entry) iterator.next();
            System.out.println(mData.getKey() + " = " + mData.getValue());
            // getTime values are milliseconds, so an entry is dropped once it is more than 36 ms
            // old, unless its key is a favourite or "0". For example, key "42" dated one second
            // ago and not in favourites gives 1000 > 36 and is removed.
            if(( (new Date()).getTime() - ((Date)mData.getValue()).getTime() > 36) && !favourites.contains(mData.getKey()) && !"0".equals(mData.getKey())) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the map; the cached list goes under the same key.
                iterator.remove();
                resourceListsMap.remove(mData.getKey());
            }
        }
    }

    /**
     * No duplicate check is made, so adding the same item twice stores it twice; the whole file is
     * rewritten on each call.
     */
    public void addItems(Item item, Context context) {
        downloads.item_List.add(item);
        save(context);
    }

    public void setResourceWrapper(ResourcesWrapper resourceWrapper, Context context) {
        this.resourcesWrapper = resourceWrapper;
        save(context);
    }


    /**
     * Any exception, such as an unreadable or malformed file, is printed and swallowed, keeping
     * whatever was set before it, and the "0" registration at the end is then skipped.
     */
    public void init(Context context) {
        File fav = new File(context.getExternalFilesDir(null) + "/data//localData.txt");
        try {
            // Built before reading so a default downloads list exists when the file holds none;
            // its id "0" is the key purgeResourceLists never removes.
            this.downloads = new ResourceList("0", context.getString(R.string.your_downloads), "", context.getString(R.string.your_downloads), 0,
                    context.getExternalFilesDir(null).toString() + "/", context.getString(R.string.not_available), "DOWNLOADS", new ArrayList<>(), new ArrayList<>(), "1110");

            if (fav.exists()) {
                FileInputStream fis = new FileInputStream(fav);
                String jsonString = "";
                try {
                    FileChannel fc = fis.getChannel();
                    // Maps the whole file and decodes it with the platform default charset, the
                    // same charset the OutputStreamWriter in save uses.
                    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                    jsonString = Charset.defaultCharset().decode(bb).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    fis.close();
                }

                Gson gson = new Gson();
                // Gson returns null for an empty string, which a newly created empty file or a
                // failed read produces, so the merge below is skipped.
                LocalData tempLocalData = gson.fromJson(jsonString, LocalData.class);

                if (tempLocalData != null) {

                    // Lists and maps are refilled in place rather than reassigned, so code already
                    // holding these collections sees the loaded data; downloads and
                    // resourcesWrapper are swapped by reference instead.
                    if (tempLocalData.favourites != null) {
                        this.favourites.clear();
                        this.favourites.addAll(tempLocalData.favourites);
                    }
                    if (tempLocalData.downloads != null)
                        this.downloads = tempLocalData.downloads;
                    if (tempLocalData.resourcesWrapper != null)
                        this.resourcesWrapper = tempLocalData.resourcesWrapper;
                    if (tempLocalData.sessionData != null) {
                        this.sessionData.clear();
                        this.sessionData.addAll(tempLocalData.sessionData);
                    }
                    if (tempLocalData.likedItems != null) {
                        this.likedItems.clear();
                        this.likedItems.addAll(tempLocalData.likedItems);
                    }
                    if(tempLocalData.resourceListsMap != null){
                        this.resourceListsMap.clear();
                        this.resourceListsMap.putAll(tempLocalData.resourceListsMap);
                    }
                    if(tempLocalData.resourceListsCacheMap != null){
                        this.resourceListsCacheMap.clear();
                        this.resourceListsCacheMap.putAll(tempLocalData.resourceListsCacheMap);
                    }
                    // Runs after both maps are loaded so each cached list and its date are pruned
                    // together.
                    purgeResourceLists();
                }
            } else {
                // First run: creates the data directory and an empty file, which
                // createDefaultWrapper then fills through save.
                fav.getParentFile().mkdirs();
                fav.createNewFile();
                fav.setReadable(true);
                fav.setWritable(true);
                createDefaultWrapper(context);
            }
            // Leaves an entry loaded from the file under "0" in place; otherwise the downloads
            // list becomes reachable by that key.
            if(!resourceListsMap.containsKey("0")){
                resourceListsMap.put("0",downloads);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Serializes every field of this object and overwrites the file; it relies on the data
     * directory that init creates, and failures are only printed, so callers cannot tell that
     * nothing was written.
     */
    public void save(Context context) {
        File fav = new File(context.getExternalFilesDir(null) + "/data//localData.txt");
        OutputStreamWriter outputStreamWriter = null;
        try {
            FileOutputStream fos = new FileOutputStream(fav);
            Gson gson = new Gson();
            outputStreamWriter = new OutputStreamWriter(fos);
            String jsonString = gson.toJson(LocalData.this, LocalData.class);
            outputStreamWriter.write(jsonString);
            outputStreamWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
            } catch (Exception e) {

            }
        }
    }

    public void createDefaultWrapper(Context context) {
        InputStream inputStream;
        byte[] buffer;
        try {
            // Reads the asset in one read sized by available(), decodes it as UTF-8 and maps only
            // its "data" object onto ResourcesWrapper.
            inputStream = context.getAssets().open("defaultResourceWrapper.json");
            int size = inputStream.available();
            buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            JSONObject jobj = new JSONObject(new String(buffer, "utf-8")).getJSONObject("data");
            Gson gson = new Gson();
            this.resourcesWrapper = gson.fromJson(String.valueOf(jobj), ResourcesWrapper.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Saves even when reading the asset failed, in which case the wrapper from the constructor
        // is written.
        save(context);
    }


    /**
     * At 2000 entries further events are dropped without notice; nothing is saved here.
     */
    public void addJsonToSession(SessionJson sessionjson) {
        if (this.sessionData.size() >= 2000) {
            return;
        }
        this.sessionData.add(sessionjson.obj.toString());
    }


    /**
     * Builds one session event: each instance starts with key "T" holding the local creation time
     * as yyyy-MM-dd HH:mm:ss, and both put methods return this so calls chain.
     */
    public static class SessionJson {

        private JSONObject obj;

        public SessionJson() {
            obj = new JSONObject();
            try {
                obj.put("T", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            } catch (Exception e) {
                //ignore
            }
        }

        /**
         * A failing JSONObject.put is ignored and leaves the object unchanged; putting an existing
         * key replaces its value.
         */
        public SessionJson put(String key, String val) {
            try {
                obj.put(key, val);
            } catch (Exception e) {
                //ignore
            }
            return this;
        }

        public SessionJson put(String key, long val) {
            try {
                obj.put(key, val);
            } catch (Exception e) {
                //ignore
            }
            return this;
        }
    }

}
