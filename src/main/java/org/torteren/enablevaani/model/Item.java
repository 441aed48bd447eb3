/*
 * Holds one content item as public fields, set by the full constructor or by Gson when
 * ResourceList items are read back from the saved file. Item has no no-argument constructor, so
 * Gson creates instances without running any constructor and fields absent from the JSON stay
 * null. removeNulls, called for each item by ResourceList.removeNullsFromItems, replaces those
 * nulls with defaults taken from string resources.
 */
package org.torteren.enablevaani.model;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.torteren.enablevaani.R;

public class Item {
    public String audio;
    public String itemId;
    public String contributor;
    public String creation_datetime;
    public String image;
    public int likes;
    public String location;
    public String msisdn;
    public String published_datetime;
    public int rating;
    public String title;
    public String transcription;
    public int duration;
    public long user_id;
    public String userName;
    public String userShortDesc;
    public String user_image;
    public boolean is_reporter;
    public boolean is_comment;
    public long parent_id;
    public int ai_id;
    public String youtubeUrl;
    public String video_id;
    public int user_resourcelist_id;
    public ArrayList<HashTag> hashtags;

    /**
     * Each string field is first set to "" and then overwritten by its argument, so a null
     * argument still ends up null; ai_id is not assigned here and stays 0.
     */
    public Item(String itemId,String audio, String contributor, String creation_datetime, String image, int likes, String location, String msisdn, String published_datetime, int rating, String title,
                String transcription, int duration, long user_id, String userName, String userShortDesc, String user_image, boolean is_reporter, boolean is_comment, long parent_id,
                String youtubeUrl, int user_resourcelist_id, ArrayList<HashTag> hashtags) {
        // Logs the incoming YouTube URL at assert level under tag "YT" for every item built.
        Log.wtf("YT","Item | " + youtubeUrl);

        this.audio = "";
        this.contributor = "";
        this.creation_datetime = "";
        this.image = "";
        this.location = "";
        this.msisdn = "";
        this.published_datetime = "";
        this.title = "";
        this.transcription = "";
        this.userName = "";
        this.userShortDesc = "";
        this.user_image = "";
        this.is_reporter = false;
        this.is_comment = false;
        this.youtubeUrl = "";
        this.video_id = "";

        this.itemId = itemId;
        this.audio = audio;
        this.contributor = contributor;
        this.creation_datetime = creation_datetime;
        this.image = image;
        this.likes = likes;
        this.location = location;
        this.msisdn = msisdn;
        this.published_datetime = published_datetime;
        this.rating = rating;
        this.title = title;
        this.transcription = transcription;
        this.duration = duration;
        this.user_id = user_id;
        this.userName = userName;
        this.userShortDesc = userShortDesc;
        this.user_image = user_image;
        this.is_reporter = is_reporter;
        this.is_comment = is_comment;
        this.parent_id = parent_id;
        this.youtubeUrl = youtubeUrl;
        // video_id is not a separate argument; it gets the same value as youtubeUrl.
        this.video_id = youtubeUrl;
        this.user_resourcelist_id =  user_resourcelist_id;
        // The hashtag list is stored by reference, so changes to the caller's list show up here.
        this.hashtags = hashtags;
    }


    /**
     * Fills only null fields and leaves empty strings, audio, youtubeUrl and video_id untouched,
     * so a second call changes nothing. Dates fall back to a placeholder date resource, the user
     * image to "default.jpeg" and hashtags to an empty list, so callers can iterate hashtags
     * without a null check.
     */
    public void removeNulls(Context context) {

        if (contributor == null) {
            contributor = context.getString(R.string.not_available);
        }
        if (creation_datetime == null) {
            creation_datetime = context.getString(R.string.dummy_date);
        }
        if (image == null) {
            image = context.getString(R.string.not_available);
        }
        if (location == null) {
            location = context.getString(R.string.not_available);
        }
        if (msisdn == null) {
            msisdn = context.getString(R.string.not_available);
        }
        if (published_datetime == null) {
            published_datetime = context.getString(R.string.dummy_date);
        }
        if (title == null) {
            title = context.getString(R.string.not_available);
        }
        if (transcription == null) {
            transcription = context.getString(R.string.not_available);
        }
        if (userName == null) {
            userName = context.getString(R.string.not_available);
        }
        if (userShortDesc == null) {
            userShortDesc = context.getString(R.string.not_available);
        }
        if (user_image == null) {
            user_image = "default.jpeg";
        }
        if(hashtags == null){
            hashtags = new ArrayList<>();
        }
    }

}
