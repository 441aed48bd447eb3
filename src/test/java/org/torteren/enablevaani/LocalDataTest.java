/*
 * Fills App.localData with two cached lists, both an hour old, plus a favourite, a download and a
 * session entry. It saves them, then reads them back into a fresh LocalData through init. Both
 * lists are stale, but only rl-2, the favourite, survives in both maps. A load therefore drops
 * stale cached lists unless they are favourites, while favourites, downloads and the session log
 * come back as saved.
 */
package org.torteren.enablevaani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.torteren.enablevaani.helper.LocalData;
import org.torteren.enablevaani.model.ResourceList;

import java.nio.file.Files;
import java.util.Date;
import java.util.List;

/** The local data file keeps favourites, downloads and the session log; stale lists go. */
public class LocalDataTest extends AppTest {

    private static ResourceList list(String id) throws Exception {
        // Lists are parsed with Gson from the JSON files under DATA/resourcelists.
        return new Gson().fromJson(Files.readString(DATA.resolve("resourcelists/" + id + ".json")), ResourceList.class);
    }

    @Test
    public void savedDataIsReadBackAndStaleCachedListsGoUnlessFavourite() throws Exception {
        LocalData data = App.localData;
        Date hourAgo = new Date(System.currentTimeMillis() - 3600 * 1000);
        data.resourceListsMap.put("rl-1", list("rl-1"));
        data.resourceListsCacheMap.put("rl-1", hourAgo);
        data.resourceListsMap.put("rl-2", list("rl-2"));
        data.resourceListsCacheMap.put("rl-2", hourAgo);
        data.favourites.add("rl-2");
        // Item 1 of rl-1 is it-12, and it becomes the only download, so it is first after the
        // reload.
        data.addItems(list("rl-1").getItem_List().get(1), app);
        data.addJsonToSession(new LocalData.SessionJson().put("A", "FAV").put("R", "rl-2"));
        data.save(app);

        LocalData loaded = new LocalData();
        loaded.init(app);
        assertEquals(List.of("rl-2"), loaded.favourites);
        assertEquals("it-12", loaded.downloads.getItem_List().get(0).itemId);
        assertEquals(data.sessionData, loaded.sessionData);
        assertTrue(loaded.resourceListsMap.containsKey("rl-2") && loaded.resourceListsCacheMap.containsKey("rl-2"));
        assertFalse(loaded.resourceListsMap.containsKey("rl-1") || loaded.resourceListsCacheMap.containsKey("rl-1"));
    }
}
