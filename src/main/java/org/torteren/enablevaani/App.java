/*
 * Application subclass that holds process-wide playback and navigation state shared by the
 * screens: the audio player, the current resource list and its items, folder data, and a static
 * LocalData session store. onCreate must run first. It sets the static instance, creates the audio
 * player and a fresh LocalData, which getApplication then initializes once. Helpers here build a
 * Volley request queue on demand, copy content URIs to files, URL-encode strings, and pause audio
 * or YouTube playback while logging the pause into the session store.
 */
package org.torteren.enablevaani;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.devbrackets.android.exomedia.EMAudioPlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.torteren.enablevaani.activity.AudioListActivity;
import org.torteren.enablevaani.adapter.AudioItemAdapter;
import org.torteren.enablevaani.helper.AppUtil;
import org.torteren.enablevaani.helper.LocalData;
import org.torteren.enablevaani.model.Item;
import org.torteren.enablevaani.model.ResourceList;
import org.torteren.enablevaani.model.ResourcesWrapper;
import org.jetbrains.annotations.NotNull;

public class App extends Application {

    /**
     * Set outside this class; checkAndPauseYT reads its ytview, so it must be non-null before that
     * call.
     */
    public  AudioItemAdapter.AudioItemViewHolder app_holder;

    public EMAudioPlayer emAudioPlayer;
    public YouTubePlayerView app_ytview;
    public static LocalData localData;

    public List<Item> onPlayItems = new ArrayList<>();
    public boolean isPlaying = false;
    /**
     * Indexes onPlayItems; audioPause reads onPlayItems.get(currentItemIndex) to record which item
     * was paused.
     */
    public int currentItemIndex = 0;
    public ResourceList currentResourceList = null;
    public String jumpToItemId = "";
    public String previousResourcelistId = "";
    public HashMap<String, List<ResourcesWrapper.ResourceDesc>> foldersInFolderMap = new HashMap<>();
    public String rootFolderId = "";
    public String currentFolderId = "";

    public List<String> tempSessionData = new ArrayList<>();
    Context ctx;

    private RequestQueue mRequestQueue;

    /**
     * Created from the application context on the first call and reused by every later call, so
     * all requests share one queue.
     */
    public RequestQueue getRequestQueue(){
        if (mRequestQueue == null){
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    private static App application;
    private static boolean initialized;

    /**
     * Requires onCreate to have run, because the instance passed to localData.init and localData
     * itself are both assigned there; the init happens only on the first call per process.
     */
    public static App getApplication() {


        if (!initialized) {
            localData.init(application);
            initialized = true;
        }

        return application;
    }



    public static Date initDate;

    @Override
    public void onCreate() {
        super.onCreate();
        AppSignatureHelper appSignatureHelper = new AppSignatureHelper(this);
        appSignatureHelper.getAppSignatures();

                // This is the instance that getApplication later returns to other components.
                application = this;
                emAudioPlayer = new EMAudioPlayer(getApplicationContext());
                currentItemIndex = 0;

        localData = new LocalData();

        ctx = getApplicationContext();



    }



    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Kept as one shared callback for checkAndPauseYT; the view invokes it once the player is
     * ready, which may be after checkAndPauseYT has returned.
     */
    final YouTubePlayerCallback ytp_pause = new YouTubePlayerCallback() {
        @Override
        public void onYouTubePlayer(@NotNull YouTubePlayer youTubePlayer) {
                       Log.wtf("YT", "In YTCallback");
            youTubePlayer.pause();
        }
    };

    public final void checkAndPauseYT() {
        app_holder.ytview.getYouTubePlayerWhenReady(ytp_pause);
        Log.wtf("YT", "in App.checkAndPauseYT");
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before the superclass stores it, so resources resolved through
        // the application use the locale chosen by AppUtil.
        super.attachBaseContext(AppUtil.updateBaseContextLocale(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Percent-encodes the whole string as UTF-8, so "a b/c" becomes "a+b%2Fc"; if encoding throws,
     * the string is returned as it was before encoding.
     */
    public String EncodeS3Urls(String url){
        String s3_part = url.replace("", "");
        String encodedUrl = s3_part;
        try {
            encodedUrl = URLEncoder.encode(s3_part, "utf-8");
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return ""+encodedUrl;
    }

    /**
     * Streams the content behind the Uri, opened through the content resolver, into dest in 1 KB
     * chunks and returns true on success. Any exception is logged and yields false, and the
     * finally block closes whichever streams were opened. The loop ends when read returns 0 or -1.
     */
    public boolean uriToFile(Uri filePath, File dest) {
        int read = 0;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        final byte[] bytes = new byte[1024];
        try {
            // get input stream
            inputStream = ctx.getContentResolver().openInputStream(filePath);
            outputStream = new FileOutputStream(dest);
            while ((read = inputStream.read(bytes)) > 0) {
                // Only the first read bytes of the buffer are written, so a last partial chunk of,
                // say, 300 bytes carries no stale data from the previous read.
                outputStream.write(Arrays.copyOfRange(bytes,0, Math.max(0,read)));
            }
        } catch (Exception e) {
            Log.e("Something went wrong: ", e.getMessage());
            return false;
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            }catch (IOException ioe) { }
        }

        return true;
    }

    /**
     * Records a FUNPAUSE event, pauses the player, clears isPlaying, switches the play button icon
     * and persists the session. context must be an AudioListActivity, or the cast throws.
     */
    public void audioPause(Context context) {
        try {
            localData.addJsonToSession(new LocalData.SessionJson().put("R", currentResourceList.getId()).put("A", "FUNPAUSE").put("I", onPlayItems.get(currentItemIndex).itemId).put("CURRDURATION", emAudioPlayer.getCurrentPosition()));
        }
        catch (Exception e) {
            // Reached when the item lookup or position read throws, for instance when
            // currentItemIndex is past the end of onPlayItems; the event is then logged with only
            // the resource id and action.
            localData.addJsonToSession(new LocalData.SessionJson().put("R", currentResourceList.getId()).put("A", "FUNPAUSE"));
        }
        emAudioPlayer.pause();
        isPlaying = false;
        ((AudioListActivity) context).playerPlayPause.setImageResource(R.drawable.playerplay);
        // Persists the pause entry added above, along with whatever else the session store holds.
        localData.save(getApplicationContext());

    }

}
