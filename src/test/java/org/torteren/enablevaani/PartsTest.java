/*
 * Calls helpers directly rather than through a screen: the channel-card adapter, the
 * human-readable timestamp, request URL building, and HttpHelper's GET and POST calls against the
 * local backend. Each test reads its results straight from the returned values.
 */
package org.torteren.enablevaani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.torteren.enablevaani.adapter.ResourceListAdapter;
import org.torteren.enablevaani.helper.AppUtil;
import org.torteren.enablevaani.helper.HttpHelper;
import org.torteren.enablevaani.model.ResourcesWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/** Public parts no screen uses yet, the channel-card adapter, times and HttpHelper; request URLs. */
public class PartsTest extends AppTest {

    @Test
    public void channelCardsShowTheirNameAndReportTheTappedList() {
        ResourcesWrapper.ResourceDesc farming = App.localData.resourcesWrapper.libraries_map.get(1).resource_lists.get(0);
        List<String> tapped = new ArrayList<>();
        // The listener and the loop both append to tapped, so the expected list alternates click
        // id and shown title. The null entry must still bind: its click reports a null id and its
        // card shows not_available.
        ResourceListAdapter adapter = new ResourceListAdapter(Arrays.asList(farming, null),
                (view, id) -> tapped.add(id), 2);
        RecyclerView parent = new RecyclerView(app);
        parent.setLayoutManager(new LinearLayoutManager(app));
        for (int position = 0; position < 2; position++) {
            // Each card is created and bound by hand with view type 0, with no layout pass
            // involved.
            ResourceListAdapter.ResourcesViewHolder card = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(card, position);
            card.itemView.performClick();
            tapped.add(((TextView) card.itemView.findViewById(R.id.title)).getText().toString());
        }
        assertEquals(Arrays.asList("rl-2", "Farming tips", null, app.getString(R.string.not_available)), tapped);
    }

    @Test
    public void readableTimesAreIndiaTimeWhateverTheDeviceZone() {
        TimeZone deviceZone = TimeZone.getDefault();
        try {
            for (String zone : new String[] {"Asia/Kolkata", "America/New_York"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(zone));
                // Epoch 0 is 05:30 AM on 1 January 1970 at UTC+5:30. Getting the same text with
                // the default zone set to New York shows the format fixes its own zone rather than
                // using the device's.
                assertEquals(zone, "01-01-1970-05:30:00-AM", AppUtil.getFormattedTimestamp_Human_Readable(0));
            }
        } finally {
            // Restoring the saved zone keeps this change from reaching other tests.
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void requestUrlsNameTheAppUserBeforeAndAfterRegistration() {
        // The surrounding & characters make the match the whole mv_app_user_id value, not a prefix
        // of a longer one.
        String appUser = "&mv_app_user_id=" + app.getString(R.string.app_based_auth_user_user) + "&";
        assertTrue(AppUtil.formRequestUrl(app, app.getString(R.string.url_registration)).contains(appUser));
        register("Asha", "9876543210");
        // Registering a user leaves the mv_app_user_id parameter unchanged.
        assertTrue(AppUtil.formRequestUrl(app, app.getString(R.string.url_registration)).contains(appUser));
    }

    @Test
    public void httpHelperGetsAndPostsAsTextAndJson() throws Exception {
        String checkVersion = app.getString(R.string.url_checkversion) + "1.0.2";
        // The backend reports version 1.0.2 as supported.
        assertTrue(HttpHelper.getHttpResponseJSONObject(checkVersion).getBoolean("is_supported"));
        assertTrue(HttpHelper.getHttpResponseString(app.getString(R.string.resourcelists) + "rl-1").contains("\"Village News\""));
        // An error reply gives nothing.
        assertEquals("", HttpHelper.getHttpResponseString(app.getString(R.string.resourcelists) + "rl-9"));

        // The registration form posts name and number fields.
        HashMap<String, String> form = new HashMap<>();
        form.put("name", "Asha");
        form.put("number", "9876543210");
        JSONObject reply = HttpHelper.getHttpResponseJSONObject_post(app.getString(R.string.url_registration), form);
        assertTrue(reply.getBoolean("success"));
        // A five-digit number is refused, and the string variant returns the reply body as raw
        // text.
        form.put("number", "12345");
        assertEquals("{\"success\":false}", HttpHelper.getHttpResponseString_post(app.getString(R.string.url_registration), form));
        // An unknown redirect path gives an empty JSONObject, whose names() is null.
        assertNull(HttpHelper.getHttpResponseJSONObject_post(app.getString(R.string.url_redirect) + "none/", form).names());
    }
}
