/*
 * Binds the shared App.onPlayItems list into rows of row_audio_item and wires each row's play,
 * like, download, share, forward and delete actions. On each bind the item's YouTube URL is
 * reduced to a video id. That id decides whether the row shows a YouTube player card or an item
 * image. The image comes from local storage when the current resource list is of type DOWNLOADS
 * and from the resource URL otherwise. Audio and video playback are kept apart through the
 * "playing_mode" preference and the g_holder field: a row whose player starts PLAYING pauses audio
 * and switches the mode to video, and a play tap pauses video and switches back. User actions are
 * recorded as session events through App.localData.addJsonToSession.
 */
package org.torteren.enablevaani.adapter;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.greenfrvr.hashtagview.HashtagView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.torteren.enablevaani.App;
import org.torteren.enablevaani.R;
import org.torteren.enablevaani.activity.AudioListActivity;
import org.torteren.enablevaani.helper.AppSharedPreference;
import org.torteren.enablevaani.helper.AppUtil;
import org.torteren.enablevaani.helper.LocalData;
import org.torteren.enablevaani.model.HashTag;
import org.torteren.enablevaani.model.Item;
import org.jetbrains.annotations.NotNull;

public class AudioItemAdapter extends RecyclerView.Adapter<AudioItemAdapter.AudioItemViewHolder> {

    /**
     * Cast to AudioListActivity in the tag, share and reporter handlers, so the adapter must be
     * built with that activity.
     */
    Context activityContext;
    /**
     * Static, so each new adapter replaces the listener that every holder, from any adapter
     * instance, calls back into.
     */
    private static AudioAdapterListener itemListener;
    /**
     * Every bind and click reads its shared fields, onPlayItems, currentResourceList and
     * currentItemIndex, at the moment it runs, not when the row was built.
     */
    App app = App.getApplication();
    /**
     * Row whose YouTube player last reported PLAYING; the play handlers check it before pausing
     * video.
     */
    AudioItemViewHolder g_holder;
    /**
     * Package used for the second forward button. When it is null, that button shows a toast
     * instead of sending.
     */
    String packageName;
    /**
     * Set from each newly inflated row, so it refers to the row created last.
     */
    ImageView playerPlayPause;  //player play pause status bar
    AppSharedPreference sharedPref;

    /**
     * The bundle must be non-null because getString is called on it; a missing "packageName" key
     * leaves packageName null.
     */
    public AudioItemAdapter(Context context, AudioAdapterListener listener,Bundle b) {
        sharedPref =AppSharedPreference.getInstance(context.getApplicationContext());
        activityContext = context;
        itemListener = listener;
        packageName = b.getString("packageName");
    }

    @Override
    public AudioItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audio_item, parent, false);
        //get ref of player play pause
        playerPlayPause = view.findViewById(R.id.playerPlayPause);
        // Handing the holder the adapter's context, App and preferences lets its constructor build
        // its click listeners once per row.
        return new AudioItemViewHolder(view,activityContext,app,sharedPref);
    }

    @Override
    public void onBindViewHolder(final AudioItemViewHolder holder, int position) {
        // position indexes the same list whose size getItemCount returns.
        final Item audioItem = app.onPlayItems.get(position);

            //drop invalid youtube urls and extract the video id from youtube links
            if(audioItem.youtubeUrl!=null) {
                // A URL that does not match Patterns.WEB_URL is dropped here, and video_id is not
                // touched in this branch.
                if (!Patterns.WEB_URL.matcher(audioItem.youtubeUrl).matches()) {
                    audioItem.youtubeUrl = null;
                }
                else if(audioItem.youtubeUrl.trim() == ""){ //blank string after trim
                    audioItem.youtubeUrl = null;
                    audioItem.video_id = null;
                }
                else if (AppUtil.isValidDomainUrl(audioItem.youtubeUrl, "www.youtube.com") || AppUtil.isValidDomainUrl(audioItem.youtubeUrl, "youtube.com")) {
                    // For a youtube.com host, with or without www, the id is the value of the "v"
                    // parameter as read by AppUtil.getUriParamData.
                    audioItem.video_id = AppUtil.getUriParamData(audioItem.youtubeUrl, "v");
                } else if (AppUtil.isValidDomainUrl(audioItem.youtubeUrl, "www.youtube.com") || AppUtil.isValidDomainUrl(audioItem.youtubeUrl, "youtube.com")) {
                    //do nothing
                } else
                    audioItem.video_id = null;
            }
            else if(audioItem.youtubeUrl==null){
                // Without a URL there is no video, so the player card is hidden further down.
                audioItem.video_id = null;
            }

        if(audioItem.youtubeUrl != null)
        Log.wtf("YT", audioItem.video_id+"|"+audioItem.itemId+"|"+audioItem.title+" "+ audioItem.youtubeUrl+" | "+audioItem.image);

        // Click listeners are built once per holder and read this field when clicked, so rebinding
        // a row points its buttons at the new item.
        holder.position = position;
            holder.title.setText(audioItem.title);
            holder.transcription.setText(audioItem.transcription);
            // The not_available string marks missing text. transcription must be non-null here,
            // since equals is called on it.
            if (audioItem.transcription.equals(activityContext.getString(R.string.not_available)))
                holder.transcription.setVisibility(View.GONE);
            else
                holder.transcription.setVisibility(View.VISIBLE);

            // Liked state is kept locally in likedItems, and a locally liked item shows one more
            // than its stored count, e.g. likes 7 is shown as 8. The like handler below uses the
            // same rule.
            if (App.localData.likedItems.contains(app.onPlayItems.get(position).itemId)) {
                holder.likes.setImageResource(R.drawable.ic_thumbup);
                holder.labelLikes.setText(Integer.toString(audioItem.likes+1));
            } else {
                holder.likes.setImageResource(R.drawable.ic_thumbs1);
                holder.labelLikes.setText(Integer.toString(audioItem.likes));
            }
            // Rendered from creation_datetime relative to now by AppUtil.getTimeAge.
            holder.labelTimeLapse.setText(AppUtil.getTimeAge(audioItem.creation_datetime, activityContext));
            // Falls back to the contributor field when userName holds the not_available marker.
            if(audioItem.userName.equals(activityContext.getString(R.string.not_available)))
                holder.contributorName.setText(audioItem.contributor);
            else
                holder.contributorName.setText(audioItem.userName);
            // INVISIBLE, unlike GONE, keeps the line's space so the header layout does not shift.
            holder.contributorDescription.setText(audioItem.userShortDesc + " ");
            if (audioItem.userShortDesc.equals(activityContext.getString(R.string.not_available)))
                holder.contributorDescription.setVisibility(View.INVISIBLE);
            else
                holder.contributorDescription.setVisibility(View.VISIBLE);

            // Built as resource_url + "images/" + user_image. gv_logo covers both loading and
            // failure.
            Picasso.with(activityContext).load(app.currentResourceList.getResource_url() + "images/" + audioItem.user_image).placeholder(R.drawable.gv_logo).error(R.drawable.gv_logo).fit().into(holder.contributorImage);

            // Downloaded items are shown from the app's external files dir, where DownloadData
            // saves them.
            if (app.currentResourceList.getType().equals("DOWNLOADS")) {
                holder.itemImage.setVisibility(View.VISIBLE);
                // Items whose contributor equals the self_recording string never get an image.
                if (audioItem.contributor.equals(activityContext.getResources().getString(R.string.self_recording)))
                    holder.itemImage.setVisibility(View.GONE);
                else {
                    // Same images/ path that DownloadData passes as the download destination, so a
                    // finished image download is found here.
                    File f = new File(activityContext.getApplicationContext().getExternalFilesDir(null) + "/images/" + audioItem.image);
                    // If the image download has not finished or failed, the image is hidden rather
                    // than showing the placeholder.
                    if (f.exists()) {
                        Picasso.with(activityContext)
                                .load(f)
                                .placeholder(R.drawable.gv_logo)
                                .error(R.drawable.gv_logo).into(holder.itemImage);
                    } else
                        holder.itemImage.setVisibility(View.GONE);
                }
            } else {
                // Online items build the URL from the image name, passed through
                // AppUtil.imageRecast with 4 and then App.EncodeS3Urls.
                if (!audioItem.image.equals(activityContext.getString(R.string.not_available))) {
                    holder.itemImage.setVisibility(View.VISIBLE);
                    Picasso.with(activityContext).load(app.currentResourceList.getResource_url() + "images/" + app.EncodeS3Urls(AppUtil.imageRecast(audioItem.image, 4))).placeholder(R.drawable.gv_logo).error(R.drawable.gv_logo).into(holder.itemImage);
                } else
                    holder.itemImage.setVisibility(View.GONE);
            }
            // is_comment items show the comment panel, and it is hidden for all others so recycled
            // rows do not keep it.
            if (audioItem.is_comment) {
                holder.commentPanel.setVisibility(View.VISIBLE);
            } else {
                holder.commentPanel.setVisibility(View.GONE);
            }

            //show hash tags mapped to this item
            holder.hashtags_view.setVisibility(View.GONE);
            // The tag view starts hidden and is shown only for a non-null, non-empty list.
            if (audioItem.hashtags != null) {
                if (audioItem.hashtags.size() != 0) {
                    Log.wtf("HT", "hashtags is not null: " + audioItem.hashtags.toString());
                    holder.hashtags_view.setVisibility(View.VISIBLE);
                    // Only display_name and resourcelist_id are copied into fresh HashTag objects
                    // for the view.
                    List<HashTag> htlist = new ArrayList<>();
                    HashTag ht = new HashTag();
                    // If copying throws, the trace is printed and the tags copied so far are still
                    // shown.
                    try {
                        for (int i = 0; i < audioItem.hashtags.size(); i++) {
                            ht = new HashTag();
                            ht.display_name = audioItem.hashtags.get(i).display_name;
                            ht.resourcelist_id = audioItem.hashtags.get(i).resourcelist_id;

                            htlist.add(ht);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Each tag is drawn as its display_name only.
                    holder.hashtags_view.setData(htlist, new HashtagView.DataTransform<HashTag>() {
                        @Override
                        public CharSequence prepare(HashTag item) {
                            String label = item.display_name;
                            return new SpannableString(label);
                        }
                    });

                    // A recycled row drops the listener of the item it showed before.
                    holder.hashtags_view.removeListeners();
                    // Tapping a tag opens its resource list in AudioListActivity, unless that list
                    // is already the current one, in which case nothing happens.
                    holder.hashtags_view.addOnTagClickListener(new HashtagView.TagsClickListener() {
                        @Override
                        public void onItemClicked(Object item) {
                            HashTag selectedHT = (HashTag) item;
                            if (!Objects.equals(selectedHT.resourcelist_id, app.currentResourceList.getId())) {
                                ((AudioListActivity) activityContext).goToPlayActivity(selectedHT.resourcelist_id);
                            }
                        }
                    });

                }
            }

            // DOWNLOADS lists swap the normal bottom panel for the downloads panel, which holds
            // the delete action.
            if (app.currentResourceList.getType().equals("DOWNLOADS")) {
                holder.bottomPanel.setVisibility(View.GONE);
                holder.bottomPanelDownloads.setVisibility(View.VISIBLE);
            } else {
                holder.bottomPanel.setVisibility(View.VISIBLE);
                holder.bottomPanelDownloads.setVisibility(View.GONE);
            }

        // Made anew on each bind, so it captures this bind's item and holder.
        AbstractYouTubePlayerListener ytlistener = new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(@NotNull YouTubePlayer youTubePlayer) {
                Log.wtf("YT","ready");
                // Cues the video at 0 seconds once the player is ready.
                youTubePlayer.cueVideo(audioItem.video_id,0f);
            }
            @Override
            public void onStateChange(@NotNull YouTubePlayer youTubePlayer, @NotNull PlayerConstants.PlayerState state) {
                super.onStateChange(youTubePlayer, state);
                Log.wtf("YT", "title: "+audioItem.title+" state: "+state.toString());

                // Start of playback pauses any audio and switches the mode to video. It also makes
                // this row g_holder and App.app_holder, so later play taps and detaches know which
                // player to pause.
                if(state == PlayerConstants.PlayerState.PLAYING)
                {
                    app.audioPause(activityContext);
                    sharedPref.putString("playing_mode","video");

                    g_holder = holder;
                    app.app_holder = holder;
                    // The event records the item at App.currentItemIndex, not this row's item; the
                    // two differ when the video was started on another row.
                    App.localData.addJsonToSession(new LocalData.SessionJson().put("R", app.currentResourceList.getId()).put("I",app.onPlayItems.get(app.currentItemIndex).itemId).put("A","VIDEOSTART"));
                }
                else if(state == PlayerConstants.PlayerState.PAUSED)
                {
                    // A pause is logged with the same resource and item fields as the start.
                    App.localData.addJsonToSession(new LocalData.SessionJson().put("R", app.currentResourceList.getId()).put("I",app.onPlayItems.get(app.currentItemIndex).itemId).put("A","VIDEOPAUSE"));
                }
                else if(state==PlayerConstants.PlayerState.ENDED)
                {
                    // The end of a video is logged with the same fields under VIDEOCOMPLETE.
                    App.localData.addJsonToSession(new LocalData.SessionJson().put("R", app.currentResourceList.getId()).put("I",app.onPlayItems.get(app.currentItemIndex).itemId).put("A","VIDEOCOMPLETE"));
                }
            }
        };

        // Video rows hide the item image and show the player card, with this row's player listener
        // in place of the one of the item the row showed before.
        if (holder.ytlistener != null)
            holder.ytview.removeYouTubePlayerListener(holder.ytlistener);
        // A video row hides the item image chosen above, so only the player card shows.
        if(audioItem.video_id != null)
        {
            holder.itemImage.setVisibility(View.GONE);
            // App.app_ytview is taken from g_holder, the last row that played, not from this row.
            // On first binds it stays unset until a video plays.
            if(g_holder != null ) {
                app.app_ytview = g_holder.ytview;
            }
            holder.ytcardview.setVisibility(View.VISIBLE);
            // Kept so the next bind of this holder can detach this listener before adding its own.
            holder.ytlistener = ytlistener;
            holder.ytview.addYouTubePlayerListener(ytlistener);
        } else
            holder.ytcardview.setVisibility(View.GONE);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Removing the adapter from its RecyclerView pauses any YouTube playback through App.
        app.checkAndPauseYT();
        Log.wtf("YT","detached");
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull AudioItemViewHolder holder) {
        // Only in video mode does a row leaving the window pause the player. The pause goes
        // through App, not through this holder's own view.
        if(sharedPref.getString("playing_mode").equals("video")) {
            app.checkAndPauseYT();
            Log.wtf("YT","window detached");

        }
    }

    @Override
    public int getItemCount() {
        // Same shared list that onBindViewHolder indexes, so changes to it need a notify call to
        // reach the view.
        return app.onPlayItems.size();
    }


    /**
     * Callbacks from rows to the hosting screen. PLAY_POSITION passes the row's item index, and
     * BACK_TO_HOME is sent when the downloads list becomes empty.
     */
    public interface AudioAdapterListener {
        enum FUNC {
            PLAY_POSITION,
            STOP_PLAY_ACTIVITY,
            BACK_TO_HOME
        }
        /**
         * Takes the same name as the interface, so every call names it twice.
         */
        void AudioAdapterListener(FUNC f, int position);
    }

    /**
     * Inner class, so its handlers reach the adapter's g_holder, packageName, itemListener and
     * notifyDataSetChanged.
     */
    public class AudioItemViewHolder extends RecyclerView.ViewHolder{

        TextView title;
        TextView transcription;
        public int position;    //item index in AudioItemAdapter
        public int item_id;
        ImageView likes;        //ic_thumbup or ic_thumbs1
        TextView labelLikes;    //number of likes
        TextView contributorName;
        TextView contributorDescription;//line shown after contributor name
        ImageView contributorImage;//gv_logo if missing
        TextView labelTimeLapse;//time-ago of the item
        TextView labelDownloadFile;
        ImageView downloadFile;
        TextView labelShare;
        ImageView share;
        TextView labelDelete;
        ImageView delete;
        ImageView whatsapp;
        ImageView facebook;
        ImageView itemImage;
        TextView commentPanel;
        View topPanel;
        View bottomPanel;
        HashtagView hashtags_view;
        LinearLayout mainContainer;
        View middlePanel;
        View bottomPanelDownloads;
        /**
         * Public because the adapter publishes a holder's player view through App.app_ytview.
         */
        public YouTubePlayerView ytview;
        /**
         * Listener currently added to ytview, or null before the first video bind.
         */
        AbstractYouTubePlayerListener ytlistener;
        View ytcardview;

        AppSharedPreference sharedPref;
        Context activityContext;
        App app;

        /**
         * Looks up every view once and then attaches listeners that read position and App state at
         * click time.
         */
        public AudioItemViewHolder(View view, final Context context ,App app,AppSharedPreference sharedPref) {
            super(view);
            this.sharedPref=sharedPref;
            activityContext = context;
            this.app = app;
            title = view.findViewById(R.id.itemTitle);
            transcription = view.findViewById(R.id.itemTranscription);
            labelLikes = view.findViewById(R.id.labelLikes);
            likes = view.findViewById(R.id.iconLikes);

            contributorName = view.findViewById(R.id.contributorName);
            contributorDescription = view.findViewById(R.id.contributorDescription);
            contributorImage = view.findViewById(R.id.contributorImage);
            labelTimeLapse = view.findViewById(R.id.timeLapse);
            labelDownloadFile= view.findViewById(R.id.labelDownloadFile);
            downloadFile = view.findViewById(R.id.iconDownloadFile);
            labelShare= view.findViewById(R.id.labelShare);
            share = view.findViewById(R.id.iconShare);
            labelDelete= view.findViewById(R.id.labelDelete);
            delete = view.findViewById(R.id.iconDelete);
            whatsapp = view.findViewById(R.id.iconWhatsapp);
            facebook = view.findViewById(R.id.iconFacebook);
            itemImage = view.findViewById(R.id.itemImage);
            commentPanel = view.findViewById(R.id.commentPanel);

            topPanel = view.findViewById(R.id.topPanel);
            bottomPanel = view.findViewById(R.id.bottomPanel);
            middlePanel = view.findViewById(R.id.middlePanel);
            bottomPanelDownloads = view.findViewById(R.id.bottomPanelDownloads);
            hashtags_view = view.findViewById(R.id.hashtags_view);
            mainContainer = view.findViewById(R.id.main_container);
            ytview = view.findViewById(R.id.youtube_player_view);
            ytcardview = view.findViewById(R.id.ytviewcard);
            setOnClickListeners();
        }

        private void setOnClickListeners() {

            //play_position
            View.OnClickListener playPositionListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.wtf("YT","in playItem, playing_mode: "+ sharedPref.getString("playing_mode"));
                    // A play tap in video mode pauses the player first, and the mode is then set
                    // to audio before the listener is asked to play.
                    if(sharedPref.getString("playing_mode").equals("video") && g_holder!= null ) {
                        if(g_holder.ytview != null)
                        {
                            Log.wtf("YT","in playItem");
                            app.checkAndPauseYT();
                        }
                    }
                    sharedPref.putString("playing_mode","audio");
                    itemListener.AudioAdapterListener(AudioAdapterListener.FUNC.PLAY_POSITION, position);
                }
            };
            middlePanel.setOnClickListener(playPositionListener);
            // An empty listener makes the bottom panel clickable, so taps on its free area do
            // nothing.
            bottomPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            //download_file
            View.OnClickListener downloadClickLister=new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In the downloads list the button only shows download_failure; elsewhere it
                    // asks before downloading.
                    if(app.currentResourceList.getType().equals("DOWNLOADS"))
                        Toast.makeText(activityContext, R.string.download_failure, Toast.LENGTH_SHORT).show();
                    else {
                        // The dialog is built on the root view's context.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(view.getRootView().getContext());
                        dialog.setMessage(activityContext.getString(R.string.prompt_download_file));
                        dialog.setPositiveButton(activityContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The item is read at the moment the user confirms, using the
                                // holder's current position.
                                DownloadData(app.onPlayItems.get(position));
                            }
                        });
                        dialog.setNegativeButton(activityContext.getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });
                        AlertDialog alertDialog = dialog.create();
                        alertDialog.show();
                    }
                }
            };
            downloadFile.setOnClickListener(downloadClickLister);
            labelDownloadFile.setOnClickListener(downloadClickLister);

            //like_item, refresh likes/likedItems
            View.OnClickListener likeClickLister=new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles: an item not yet liked is added and logged as LIKE, and a liked one
                    // is removed and logged as UNLIKE. The count shown follows the same plus-one
                    // rule as the bind.
                    if(!App.localData.likedItems.contains(app.onPlayItems.get(position).itemId)) { // not yet liked
                        App.localData.likedItems.add(app.onPlayItems.get(position).itemId);
                        App.localData.addJsonToSession(new LocalData.SessionJson().put("R", app.currentResourceList.getId()).put("I",app.onPlayItems.get(position).itemId).put("A","LIKE"));
                        likes.setImageResource(R.drawable.ic_thumbup);
                        labelLikes.setText(Integer.toString(app.onPlayItems.get(position).likes+1));
                    }
                    else {  //toggle like:already liked
                        App.localData.likedItems.remove(app.onPlayItems.get(position).itemId);
                        App.localData.addJsonToSession(new LocalData.SessionJson().put("R", app.currentResourceList.getId()).put("I",app.onPlayItems.get(position).itemId).put("A","UNLIKE"));
                        likes.setImageResource(R.drawable.ic_thumbs1);
                        labelLikes.setText(Integer.toString(app.onPlayItems.get(position).likes));
                    }
                }
            };
            likes.setOnClickListener(likeClickLister);
            labelLikes.setOnClickListener(likeClickLister);

            //share, forward to contact
            View.OnClickListener shareClickLister=new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((AudioListActivity)activityContext).forwardToContact(app.onPlayItems.get(position).itemId);
                }
            };
            // Both the share label and its icon forward the item's itemId to the activity.
            labelShare.setOnClickListener(shareClickLister);
            share.setOnClickListener(shareClickLister);

            //open the reporter's list, or play the item
            View.OnClickListener audioOrPlaybackClickListener=new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(sharedPref.getString("playing_mode").equals("video") && g_holder != null ) {
                        if(g_holder.ytview != null)
                        {
                            Log.wtf("YT","in playItem");
                            app.checkAndPauseYT();
                        }
                    }
                    // A reporter's own resource list id is user_resourcelist_id, or when that is 0
                    // it is user_id plus 100000000. For example, user_id 42 gives 100000042.
                    int resourceId;
                    if(app.onPlayItems.get(position).user_resourcelist_id == 0){
                        resourceId = (int) app.onPlayItems.get(position).user_id + 100000000;
                    }else{
                        resourceId = app.onPlayItems.get(position).user_resourcelist_id;
                    }
                    // For a reporter item whose list is not already shown, the tap opens that
                    // list; any other case plays the item at this position.
                    if(app.onPlayItems.get(position).is_reporter && !Objects.equals(app.currentResourceList.getId(), Integer.toString(resourceId))) {
                        ((AudioListActivity) activityContext).goToPlayActivity(Integer.toString(resourceId));
                    }
                    else{
                        itemListener.AudioAdapterListener(AudioAdapterListener.FUNC.PLAY_POSITION, position);
                    }
                    // Set after either branch, so a tap on the top panel always leaves the mode as
                    // audio.
                    sharedPref.putString("playing_mode","audio");
                }
            };
            topPanel.setOnClickListener(audioOrPlaybackClickListener);

            //forward to whatsapp
            View.OnClickListener whatsappClickLister=new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // setPackage limits the send to the com.whatsapp package. If it is absent,
                    // startActivity throws ActivityNotFoundException and a toast is shown.
                    sendIntent.setPackage("com.whatsapp");

                    // The link query carries the audio file name as i, the device ANDROID_ID as d,
                    // the stored userId as u (default "0"), and a fixed app_name.
                    String deepLinkWa = "i="+app.onPlayItems.get(position).audio+"&d="+ Settings.Secure.getString(activityContext.getContentResolver(), Settings.Secure.ANDROID_ID)+"&u="+sharedPref.getString("userId","0")+"&app_name=EVAPP";

                    // Message is the welcome text, the quoted title and click_to_listen, then
                    // url_redirect + "audio?" + the query.
                    String msg = activityContext.getString(R.string.welcome_enablevaani) + "\n\n" + "\"" + app.onPlayItems.get(position).title + "\" -- " + activityContext.getString(R.string.click_to_listen) + "\n" + activityContext.getString(R.string.url_redirect)+"audio?"+deepLinkWa+ "\n";
                    sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    sendIntent.setType("text/plain");

                    try {
                        // The forward is logged before startActivity, so it is recorded even when
                        // no app can receive the intent.
                        App.localData.addJsonToSession(new LocalData.SessionJson().put("ACTIVITY", getClass().getSimpleName()).put("R", app.currentResourceList.getId()).put("A","WAFWD").put("I",app.onPlayItems.get(position).itemId));
                        activityContext.startActivity(sendIntent);
                    }
                    catch (ActivityNotFoundException e){
                        Toast.makeText(activityContext,activityContext.getString(R.string.whatsapp_error),Toast.LENGTH_SHORT).show();
                    }
                }
            };
            whatsapp.setOnClickListener(whatsappClickLister);

            //forward to facebook
            View.OnClickListener facebookClickLister=new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (packageName != null) {

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);

                        // A packageName of com.facebook.services is sent to com.facebook.katana
                        // instead. Any other value is used as given.
                        if(packageName.equalsIgnoreCase("com.facebook.services")){
                            sendIntent.setPackage("com.facebook.katana");
                        }else{
                            sendIntent.setPackage(packageName);
                        }
                        // Same link query and message as the WhatsApp forward; only the target
                        // package and the logged action differ.
                        String deepLinkFb = "i="+app.onPlayItems.get(position).audio+"&d="+ Settings.Secure.getString(activityContext.getContentResolver(), Settings.Secure.ANDROID_ID)+"&u="+sharedPref.getString("userId","0")+"&app_name=EVAPP";

                        String msg = activityContext.getString(R.string.welcome_enablevaani) + "\n\n" + "\"" + app.onPlayItems.get(position).title + "\" -- " + activityContext.getString(R.string.click_to_listen) + "\n" + activityContext.getString(R.string.url_redirect)+"audio?"+deepLinkFb+ "\n";
                        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        sendIntent.setType("text/plain");

                        try {
                            // Logged as FBFWD before the start, under the same rule as the
                            // WhatsApp forward.
                            App.localData.addJsonToSession(new LocalData.SessionJson().put("ACTIVITY", getClass().getSimpleName()).put("R", app.currentResourceList.getId()).put("A","FBFWD").put("I",app.onPlayItems.get(position).itemId));
                            activityContext.startActivity(sendIntent);
                        }
                        catch (ActivityNotFoundException e){
                            Toast.makeText(activityContext,activityContext.getString(R.string.facebook_error),Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Reached only when the constructor's bundle had no packageName.
                        Toast.makeText(activityContext, R.string.facebook_app_not_exist, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            facebook.setOnClickListener(facebookClickLister);

            //delete_file
            View.OnClickListener deleteClickLister=new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(view.getRootView().getContext());
                    dialog.setMessage(activityContext.getString(R.string.deleting_file_permission));
                    dialog.setPositiveButton(activityContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                dialogInterface.cancel();

                                // Playback in the activity is stopped before the list and the file
                                // are changed.
                                itemListener.AudioAdapterListener(AudioAdapterListener.FUNC.STOP_PLAY_ACTIVITY, position); //stop all playing in the activity

                                // The index resets and onPlayItems is emptied, then refilled from
                                // the downloads list once the item is gone.
                                app.currentItemIndex = 0;
                                app.onPlayItems.clear();
                                // position is used as an index into downloads.item_List. This
                                // holds because delete is only offered in DOWNLOADS lists, where
                                // onPlayItems is filled from that list in the same order.
                                File f = new File(activityContext.getApplicationContext().getExternalFilesDir(null) + "/audios/" + App.localData.downloads.item_List.get(position).audio);
                                if (f.exists()) {
                                    f.delete();
                                }
                                App.localData.downloads.item_List.remove(position);

                                // The downloads list is stored back under key "0" in
                                // resourceListsMap before the data is saved.
                                App.localData.resourceListsMap.put("0", App.localData.downloads);
                                App.localData.save(activityContext);
                                // When the last download is removed the screen is told to go home,
                                // but the empty list is still reloaded and notified below.
                                if (App.localData.downloads.getItem_List().size() == 0) {
                                    itemListener.AudioAdapterListener(AudioAdapterListener.FUNC.BACK_TO_HOME, position);  //no downloads left, go back to home
                                }
                                app.onPlayItems.addAll(App.localData.downloads.getItem_List());
                                notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    dialog.setNegativeButton(activityContext.getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    AlertDialog alertDialog = dialog.create();
                    alertDialog.show();
                }
            };
            delete.setOnClickListener(deleteClickLister);
            labelDelete.setOnClickListener(deleteClickLister);

        }

        /**
         * Returns 0 for an item already in downloads and when the audio file already exists;
         * otherwise it returns the DownloadManager id of the audio request.
         */
        private long DownloadData(Item _item) {
            long downloadID=0;
            for(Item item:App.localData.downloads.item_List){
                if(item.itemId.equals(_item.itemId)){
                    Toast.makeText(activityContext,R.string.download_duplicate,Toast.LENGTH_LONG).show();
                    return 0;
                }
            }
            Toast.makeText(activityContext,R.string.downloading_file,Toast.LENGTH_LONG).show();
            // Create request for android download manager
            DownloadManager downloadManager = (DownloadManager) activityContext.getSystemService(Context.DOWNLOAD_SERVICE);

            // Audio is queued only when the file is missing, and is saved to the same audios/ path
            // this check and the delete handler use.
            File f = new File(activityContext.getExternalFilesDir(null).toString()+"/audios/"+_item.audio);
            if(!f.exists()) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(app.currentResourceList.getResource_url() + "audios/" + app.EncodeS3Urls(_item.audio)));
                request.setTitle("AudioDownload " + _item.audio);
                request.setDescription("AudioDownload " + _item.audio);
                request.setDestinationInExternalFilesDir(activityContext, "/audios/", _item.audio);
                downloadID = downloadManager.enqueue(request);
            }
            // The image is queued the same way, but its request id is not returned.
            File fimg = new File(activityContext.getExternalFilesDir(null).toString()+"/images/"+_item.image);
            if(!fimg.exists()) {
                DownloadManager.Request requestImg = new DownloadManager.Request(Uri.parse(app.currentResourceList.getResource_url() + "images/" + app.EncodeS3Urls(_item.image)));
                requestImg.setTitle("ImageDownload " + _item.image);
                requestImg.setDescription("ImageDownload " + _item.itemId);
                requestImg.setDestinationInExternalFilesDir(activityContext, "/images/", _item.image);
                downloadManager.enqueue(requestImg);
            }
            // The item is added to local downloads at once, before DownloadManager has finished
            // either file.
            App.localData.addItems(_item, activityContext);
            App.localData.addJsonToSession(new LocalData.SessionJson().put("R",app.currentResourceList.getId()).put("I",_item.itemId).put("A","DOWNLOAD"));
            return downloadID;
        }
    }

}
