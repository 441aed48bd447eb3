package org.torteren.enablevaani.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.torteren.enablevaani.App;
import org.torteren.enablevaani.R;
import org.torteren.enablevaani.adapter.AudioItemAdapter;
import org.torteren.enablevaani.helper.AppSharedPreference;
import org.torteren.enablevaani.helper.AppUtil;
import org.torteren.enablevaani.helper.LocalData;
import org.torteren.enablevaani.helper.VolleyHelper;
import org.torteren.enablevaani.model.Item;
import org.torteren.enablevaani.model.ResourceList;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Implements the adapter callback so rows in audioList can ask this screen to play an index, stop
 * the recorder and playback, or go back home; the navigation listener is implemented but selects
 * nothing.
 */
public class AudioListActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        AudioItemAdapter.AudioAdapterListener {
    /* Declarations*/

    /*App Declarations*/
    App app;
    /*Player Declarations*/
    AudioItemAdapter audioItemAdapter;
    RecyclerView audioList;
    /*Resource List Description*/
    TextView resourceListDescription;
    /*Player Tab Declarations*/
    View player_tab;
    /**
     * Its click handler starts, pauses or resumes list playback depending on started and
     * app.isPlaying; jumpTo and resume switch it to the pause icon.
     */
    public ImageView playerPlayPause;
    ImageView playerNext;
    ImageView playerPrev;
    /**
     * Shows position/duration as mm:ss/mm:ss, written by Runner once a second while a list item
     * plays.
     */
    TextView timeString;
    ImageView channelArtwork;
    ProgressDialog progress;
    /**
     * jumpTo resets it to max 100 and progress 0, and Runner then sets max to the duration in
     * milliseconds, so progress and seekTo positions are both milliseconds.
     */
    SeekBar seekBar;
    /*Recorder Tab Declarations*/
    ImageView record_icon;
    TextView record_instructions;
    /**
     * The recorder panel; the microphone button shows it and hides player_tab, and the collapse
     * icon or a finished upload swaps them back.
     */
    View recording_tab;
    ImageView record_delete_icon;
    TextView record_delete_label;
    ImageView record_upload_icon;
    TextView record_upload_label;
    ImageView record_collapse_icon;
    /**
     * Shows elapsed recording or replay time from recordStart, reset to 00:00 when the state
     * returns to NOTSTARTED.
     */
    TextView record_timer;
    ImageView record_item_image_icon;
    TextView record_item_image_label;
    /**
     * Optional text typed before recording; inputTranscription copies it into its dialog as the
     * starting transcript.
     */
    EditText pre_recording_transcription;
    FloatingActionButton microphone;
    ImageView record_on_comment;
    /**
     * Shared by the panel recorder and forwardingGetRecording; each creates a new instance and
     * releases it after stop or a failed start.
     */
    MediaRecorder recorder;
    /**
     * The single local clip for this list: its path is the external files directory string
     * followed directly by the list id and recordingExtension, and whether it exists decides
     * RECORDED versus NOTSTARTED in onCreate, stopRecordAndPlayActivity and the recorder switch.
     */
    File recording;
    /**
     * The clip written by forwardingGetRecording; its existence gates the stop step there, and
     * forwardConfirmRecording replays the same path.
     */
    File forwardRecording;
    /**
     * Start time that Runner subtracts for the record timer; setRecordingState resets it on
     * entering RECORDING or PLAYING.
     */
    Date recordStart;
    RequestQueue requestQueue;
    HashMap<String, String> postDataParams;
    //Forward Audio
    String forwardToNumber;

    /*Linked Resource List Declaration*/
    View linked_rsl;
    /*Menu Declarations*/
    MenuItem callback;
    /**
     * Exactly one of the two favourite items is visible: favourite_on when the list id is already
     * in favourites, favourite_off when it is not.
     */
    MenuItem favourite_on;
    MenuItem favourite_off;
    MenuItem callback_barred;
    /*Recorder Declarations*/
    private final int MY_PERMISSIONS_RECORD_AUDIO = 1;
    /**
     * Request code sent with the storage permission request; it differs from the audio (1) and
     * contact (122) codes.
     */
    final int REQUEST_READ_STORAGE = 111;
    final int REQUEST_READ_CONTACT = 122;
    /**
     * Request codes for startActivityForResult; onActivityResult tells the image, contact and
     * audio pickers apart only by these values, so they must stay distinct.
     */
    private int PICK_IMAGE_REQUEST = 1505;
    public final int RESULT_PICK_CONTACT = 1506;
    public final int PICK_AUDIO_REQUEST = 1507;
    private static final String MULTIPART_FORM_DATA = "multipart/form-data";

    /**
     * Returns false for every item, so no navigation item is marked selected and nothing happens
     * here.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    /*Auto Play Activity*/
    Boolean auto_play;
    /*ItemId to forward*/
    private String forwardItemId;

    //**** PLAYING/RECORDING AUDIO ****//
    boolean forwardedAudioRecorded;
    /**
     * NOTSTARTED means no clip is kept, RECORDING means the MediaRecorder runs, RECORDED means the
     * clip file exists, PLAYING means the clip is being replayed through app.emAudioPlayer; the
     * record button cycles NOTSTARTED, RECORDING, RECORDED, PLAYING and back to RECORDED.
     */
    enum RecordingState {NOTSTARTED, RECORDING, RECORDED, PLAYING};
    int linked_rs_counter = -1;
    /**
     * False until the first jumpTo; while false, play, next and previous all just start the
     * current index instead of pausing or stepping.
     */
    private boolean started = false;
    RecordingState recordingState = RecordingState.NOTSTARTED;
    Boolean trans_visible;

    /*Image attached to the recording*/
    Uri fileImageUpload = null;

    /*Check to record comment*/
    int commentOnItemIndex = -1;
    /**
     * Toggles the pre-recording transcript box between visible and GONE and swaps its own icon to
     * match.
     */
    ImageView transcription_yn;

    /**
     * Suffix added to every clip path; the recorders themselves write an MPEG_4 container with AAC
     * audio whatever this suffix says.
     */
    String recordingExtension = ".mp3";
    /**
     * Replaced by the inputTitle and inputTranscription dialogs before uploadRecording runs, since
     * uploadRecording is reached only from inputTranscription, and then sent as the title and
     * transcript form fields.
     */
    String recordingTitle = "Title";
    String recordingTranscription = "Tr";

    // Shared Preferences //
    AppSharedPreference sharedPref;

    /**
     * Handed to AudioItemAdapter; onCreate sets its packageName key only when some installed
     * package name contains the searched prefix.
     */
    Bundle bundleAdaptor = new Bundle();

    /* Handle timer updates */
    class Runner implements Runnable {
        /**
         * Runs once a second on the main thread. Outside the recorder's PLAYING and RECORDING
         * states it mirrors list playback into the seek bar and time text; in those two states it
         * shows elapsed time since recordStart instead.
         */
        public void run() {
            try {
                if ((recordingState != RecordingState.PLAYING) && (recordingState != RecordingState.RECORDING)) {
                    // Skipped while the player is stopped or paused, so the bar and text keep
                    // their last values.
                    if (app.emAudioPlayer.isPlaying()) {
                        int duration = (int) app.emAudioPlayer.getDuration();
                        int currentPosition = (int) app.emAudioPlayer.getCurrentPosition();
                        seekBar.setMax(duration);
                        seekBar.setProgress(currentPosition);
                        // Minutes and leftover seconds for both values, e.g. position 125000 ms
                        // gives 2 and 125-120=5, duration 200000 ms gives 3 and 20, shown as
                        // 02:05/03:20; minutes are not wrapped into hours, so 3725000 ms shows as
                        // 62:05.
                        timeString.setText(String.format("%02d:%02d/%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(currentPosition),
                                TimeUnit.MILLISECONDS.toSeconds(currentPosition) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentPosition)), TimeUnit.MILLISECONDS.toMinutes(duration),
                                TimeUnit.MILLISECONDS.toSeconds(duration) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
                    }
                }else {
                    Date recordEnd = new Date();
                    // Elapsed milliseconds split into minutes and remaining seconds, e.g. 75500 ms
                    // gives 1 minute, then 75500-60000=15500 ms gives 15 seconds, shown as 01:15.
                    long diff = recordEnd.getTime() - recordStart.getTime();
                    long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                    long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff - (diffMinutes * 60 * 1000));
                    record_timer.setText(String.format("%02d:%02d", diffMinutes, diffSeconds));
                }
            } catch (Exception e) {
            }
            // Reposted after the catch as well, so one failing tick does not end the loop; onPause
            // removes it and onResume starts it again.
            mHandler.postDelayed(this, 1000);
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so the Handler uses the main
     * looper and Runner's view updates run on the UI thread.
     */
    private Handler mHandler = new Handler();
    Runnable mRunnable = new Runner();

    /**
     * Inflates the menu and keeps references to the favourite and callback items so
     * onOptionsItemSelected can toggle their visibility later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_audio_list, menu);
        favourite_on = menu.findItem(R.id.favourite_on);
        favourite_off = menu.findItem(R.id.favourite_off);
        callback = menu.findItem(R.id.callback);
        // The visible item shows the current state: favourite_on when the list id is already
        // stored as a favourite.
        if (app.localData.favourites.contains(app.currentResourceList.getId())) {
            favourite_on.setVisible(true);
            favourite_off.setVisible(false);
        } else {
            favourite_on.setVisible(false);
            favourite_off.setVisible(true);
        }
        return true;
    }



    /**
     * Each branch checks the id separately and then falls through to super, so the home/up item is
     * still handled by the framework and reaches onSupportNavigateUp.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.favourite_on) {
            // Tapping favourite_on means the list was a favourite, so its id is removed, the items
            // swap and an UNFAV event is logged with item 0.
            app.localData.favourites.remove(app.currentResourceList.getId());
            favourite_on.setVisible(false);
            favourite_off.setVisible(true);
            app.localData.addJsonToSession(new LocalData.SessionJson().put("ACTIVITY", getClass().getSimpleName())
                    .put("R", app.currentResourceList.getId()).put("A", "UNFAV").put("I", "0"));
            Toast.makeText(this, R.string.mark_Favourite_off, Toast.LENGTH_SHORT).show();
            // Flags the preference download_list_refresh as true after any favourite change, in
            // both branches.
            sharedPref.putBoolean("download_list_refresh", true);
        }
        if (id == R.id.favourite_off) {
            // Mirror of the branch above: adds the id, swaps the items and logs FAV.
            app.localData.favourites.add(app.currentResourceList.getId());
            favourite_on.setVisible(true);
            favourite_off.setVisible(false);
            app.localData.addJsonToSession(new LocalData.SessionJson().put("ACTIVITY", getClass().getSimpleName())
                    .put("R", app.currentResourceList.getId()).put("A", "FAV").put("I", "0"));
            Toast.makeText(this, R.string.mark_Favourite_on, Toast.LENGTH_SHORT).show();
            sharedPref.putBoolean("download_list_refresh", true);
        }
        // Sends the callback request for the current list and item through setCallBack.
        if (id == R.id.callback) {
            setCallBack();
        }
        return super.onOptionsItemSelected(menuItem);
    }


    /**
     * The toolbar up arrow goes through checkAndGoPrevious instead of the default parent
     * navigation, so it can return to a linked-from list.
     */
    @Override
    public boolean onSupportNavigateUp() {
        checkAndGoPrevious();
        return true;
    }

    /**
     * Dispatches adapter requests: PLAY_POSITION plays that index, STOP_PLAY_ACTIVITY pauses
     * playback and settles the recorder, BACK_TO_HOME opens HomeActivity and closes this screen.
     */
    @Override
    public void AudioAdapterListener(AudioItemAdapter.AudioAdapterListener.FUNC func, int currentIndex) {
        if (AudioItemAdapter.AudioAdapterListener.FUNC.PLAY_POSITION == func) {
            jumpTo(currentIndex);
        } else if(AudioItemAdapter.AudioAdapterListener.FUNC.STOP_PLAY_ACTIVITY == func) {
            pause();
            stopRecordAndPlayActivity();
        } else if(AudioItemAdapter.AudioAdapterListener.FUNC.BACK_TO_HOME == func) {
            // finish only marks this activity to close, so the HomeActivity intent started
            // afterwards still launches.
            Intent i = new Intent(this, HomeActivity.class);
            finish();
            startActivity(i);
        }
    }

    /**
     * Builds the whole screen inside one try: any exception while reading app state or wiring
     * views opens SplashActivity and finishes this screen, so a missing current list or view never
     * leaves a half-built player.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<ApplicationInfo> packages;
        PackageManager pm;
        pm = getPackageManager();
        // Scans installed applications and stores the first package name containing the prefix
        // into bundleAdaptor, which the adapter receives below.
        packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.contains("com.facebook")){
                bundleAdaptor.putString("packageName", packageInfo.packageName);
                break;
            }
        }
        // Keeps the display on while this screen is visible so playback and recording are not
        // interrupted by screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Lets the first onResume start playback; onResume clears it afterwards so returning from
        // pickers or other screens does not restart the item.
        auto_play = true;
        //on any failure, restart from the splash screen
        try {
            app = App.getApplication();
            app.localData.addJsonToSession(new LocalData.SessionJson()
                    .put("R", app.currentResourceList.getId()));
            // Each new instance starts from the first item; onResume may still move to
            // app.jumpToItemId.
            app.currentItemIndex = 0;
            // Gives Runner a start time to subtract from before any recording or replay has begun.
            recordStart = new Date();
            // Preferences and the shared Volley queue are fetched before any view work, since
            // listeners below read them.
            sharedPref = AppSharedPreference.getInstance(getApplication());
            requestQueue = VolleyHelper.getInstance(getApplicationContext()).getRequestQueue();

            setContentView(R.layout.activity_audio_list);
            Toolbar toolbar = findViewById(R.id.AudioActivityToolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Registers phoneStateListener so a ringing call pauses playback; onDestroy
            // unregisters it with LISTEN_NONE.
            TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (mgr != null) {
                mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
            // Non-cancelable loading dialog shown for the rest of setup and dismissed at its end;
            // if setup throws, the activity finishes instead.
            progress = new ProgressDialog(this);
            progress.setCancelable(false);
            progress.setTitle(getString(R.string.app_name));
            progress.setMessage(getString(R.string.loading));
            progress.show();
            // Clears any ringing flag left from an earlier call; phoneStateListener sets it back
            // to true on the next ring.
            sharedPref.putBoolean("isRinging", false);

            this.setTitle(app.currentResourceList.getName());
            channelArtwork = findViewById(R.id.ResourceListImage);
            resourceListDescription = findViewById(R.id.ResourceListDescription);
            //Player
            player_tab = findViewById(R.id.mod_player);
            playerPlayPause = findViewById(R.id.playerPlayPause);
            playerNext = findViewById(R.id.playerNext);
            playerPrev = findViewById(R.id.playerPrev);
            timeString = findViewById(R.id.timeString);
            //Recorder
            seekBar = findViewById(R.id.seekBarPlayer);
            seekBar.setProgress(0);
            seekBar.setMax(100);
            // Same path the recorder writes and the audio picker copies into, so a clip saved by
            // either is found here.
            recording = new File("" + getApplicationContext().getExternalFilesDir(null)
                    + app.currentResourceList.getId() + recordingExtension);
            microphone = findViewById(R.id.fab);
            forwardRecording = new File(getApplicationContext().getExternalFilesDir(null)
                    + "forwardRecording" + recordingExtension);
            // If the animated drawable cannot be decoded the exception is printed and the
            // microphone gets a null drawable.
            GifDrawable gifFromResource = null;
            try {
                gifFromResource = new GifDrawable( getResources(), R.drawable.microphone_gif_700 );
            } catch (IOException e) {
                e.printStackTrace();
            }
            microphone.setImageDrawable(gifFromResource);
            recording_tab = findViewById(R.id.mod_recorder);
            record_icon = findViewById(R.id.rec_iconrecord);
            record_instructions = findViewById(R.id.rec_instructions);
            record_delete_icon = findViewById(R.id.rec_icondelete);
            record_delete_label = findViewById(R.id.rec_labeldelete);
            record_upload_icon = findViewById(R.id.rec_iconupload);
            record_upload_label = findViewById(R.id.rec_labelupload);
            record_collapse_icon = findViewById(R.id.rec_collapse);
            record_timer = findViewById(R.id.rec_timer);
            record_item_image_icon = findViewById(R.id.rec_iconphoto);
            record_item_image_label = findViewById(R.id.rec_labelphoto);
            record_on_comment = findViewById(R.id.rec_addcomment);
            pre_recording_transcription = findViewById(R.id.pre_recording_transcript);
            transcription_yn = findViewById(R.id.transcription_yn);
            trans_visible = false;
            // A clip left from an earlier visit to the same list comes back as RECORDED, ready to
            // replay or upload.
            if (recording.exists()) {
                setRecordingState(RecordingState.RECORDED);
            } else {
                setRecordingState(RecordingState.NOTSTARTED);
            }

            // Visibility decides the toggle: GONE shows the box, switches to the dark edit icon
            // and focuses it; otherwise it clears focus first, so the focus listener hides the
            // keyboard, then hides the box.
            transcription_yn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pre_recording_transcription.getVisibility() == View.GONE) {
                        pre_recording_transcription.setVisibility(View.VISIBLE);
                        transcription_yn.setImageDrawable(getResources().getDrawable(R.drawable.ic_edit_black));
                        pre_recording_transcription.requestFocus();
                    } else {
                        pre_recording_transcription.clearFocus();
                        pre_recording_transcription.setVisibility(View.GONE);
                        transcription_yn.setImageDrawable(getResources().getDrawable(R.drawable.ic_edit_white));
                    }
                }
            });
            // A tap on the box focuses it and asks the input method to show the keyboard.
            pre_recording_transcription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pre_recording_transcription.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(pre_recording_transcription, 0);
                }
            });
            // Shows the keyboard on gaining focus and hides it from the box's window on losing
            // focus.
            pre_recording_transcription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Log.wtf("Focus", "hasFocus: ");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (hasFocus) {
                        imm.showSoftInput(pre_recording_transcription, 0);
                    } else imm.hideSoftInputFromWindow(pre_recording_transcription.getWindowToken(), 0);
                }
            });

            // Only opens the recorder panel, clears the transcript text and asks for the
            // microphone permission; recording itself starts from record_icon.
            microphone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    microphone.setVisibility(View.INVISIBLE);
                    player_tab.setVisibility(View.INVISIBLE);
                    recording_tab.setVisibility(View.VISIBLE);
                    pre_recording_transcription.setText("");
                    requestAudioPermissions();
                }
            });
            // Swaps the panels back without touching recordingState or the recorder.
            record_collapse_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    microphone.setVisibility(View.VISIBLE);
                    player_tab.setVisibility(View.VISIBLE);
                    recording_tab.setVisibility(View.INVISIBLE);
                }
            });

            // One button drives the recorder state machine; list playback is paused first, and in
            // video mode the app's video view too, so nothing overlaps the recording or replay.
            View.OnClickListener recordClickListener = new View.OnClickListener() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onClick(View view) {
                    pause();
                    if(sharedPref.getString("playing_mode").equals("video")){
                        if (app.app_holder != null && app.app_holder.ytview != null) {
                            app.checkAndPauseYT();
                        }
                    }
                    switch (recordingState) {
                        case NOTSTARTED:
                            // Mono AAC in an MPEG_4 container at 64 kbps and 44.1 kHz, capped at
                            // 300000 ms, which is 5 minutes, written to the clip path.
                            try {
                                recorder = new MediaRecorder();
                                recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                                recorder.setAudioChannels(1);
                                recorder.setAudioEncodingBitRate(64000);
                                recorder.setAudioSamplingRate(44100);
                                recorder.setOutputFile("" + getApplicationContext().getExternalFilesDir(null)
                                        + app.currentResourceList.getId() + recordingExtension);
                                recorder.setMaxDuration(300000);
                                recorder.prepare();
                            } catch (Exception e) {
                                recorder.release();
                                Toast.makeText(getApplicationContext(), R.string.unable_to_record, Toast.LENGTH_LONG).show();
                                requestAudioPermissions();
                                requestExternalReadPermission();
                                break;
                            }
                            // The state is set before start so recordStart marks the beginning of
                            // the timer; if start throws, the state goes back to NOTSTARTED.
                            setRecordingState(RecordingState.RECORDING);
                            try {
                                recorder.start();
                            } catch (Exception e) {
                                recorder.release();
                                setRecordingState(RecordingState.NOTSTARTED);
                            }
                            break;
                        case RECORDING:
                            // Any exception from stop is ignored and the recorder released anyway;
                            // whether the clip file exists then decides RECORDED or NOTSTARTED.
                            try {
                                recorder.stop();
                            } catch (Exception e) {
                            }
                            recorder.release();
                            if (recording.exists()) {
                                setRecordingState(RecordingState.RECORDED);
                            } else {
                                setRecordingState(RecordingState.NOTSTARTED);
                            }
                            break;
                        case RECORDED:
                            // Replays the clip through the shared list player; PLAYING makes
                            // Runner show the replay timer and makes the completion listener
                            // return to RECORDED instead of advancing the list.
                            try {
                                app.emAudioPlayer.setDataSource(getApplicationContext(), Uri.parse("" + getApplicationContext()
                                        .getExternalFilesDir(null) + app.currentResourceList.getId() + recordingExtension));
                                app.emAudioPlayer.start();
                                setRecordingState(RecordingState.PLAYING);
                            } catch (Exception e) {
                            }
                            break;
                        case PLAYING:
                            // Stops the replay; the file check picks the next state the same way
                            // as after recording.
                            try {
                                app.emAudioPlayer.stopPlayback();
                            } catch (Exception e) {
                            }
                            if (recording.exists()) {
                                setRecordingState(RecordingState.RECORDED);
                            } else {
                                setRecordingState(RecordingState.NOTSTARTED);
                            }
                            break;
                    }
                }
            };
            record_icon.setOnClickListener(recordClickListener);

            // Only a RECORDED clip can be deleted, after a confirmation dialog; in other states
            // the button shows a hint instead.
            View.OnClickListener deleteClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (recordingState != RecordingState.RECORDED) {
                        record_instructions.setText(getString(R.string.description_delete_button));
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getRootView().getContext());
                        builder.setMessage(getApplicationContext().getString(R.string.prompt_delete_recording));
                        builder.setPositiveButton(getApplicationContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The state moves to NOTSTARTED only when a file was present to
                                // delete.
                                if (recording.exists()) {
                                    try {
                                        recording.delete();
                                    } catch (Exception e) {
                                    }
                                    setRecordingState(RecordingState.NOTSTARTED);
                                }
                            }
                        });
                        builder.setNegativeButton(getApplicationContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        builder.create().show();
                    }
                }
            };
            record_delete_icon.setOnClickListener(deleteClickListener);
            record_delete_label.setOnClickListener(deleteClickListener);

            // Settles the recorder first, so only NOTSTARTED or RECORDED remain. With no clip it
            // offers to pick audio from the phone; with a clip it requires registration, then
            // confirmation, then the chain inputTitle, inputTranscription, uploadRecording.
            View.OnClickListener uploadClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopRecordAndPlayActivity();
                    if (recordingState == RecordingState.NOTSTARTED) {
                        record_instructions.setText(getString(R.string.description_upload_button));
                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getRootView().getContext());
                        builder.setMessage(getApplicationContext().getString(R.string.upload_audio_from_phone));
                        builder.setPositiveButton(getApplicationContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The picked audio is copied over the clip path in
                                // onActivityResult under PICK_AUDIO_REQUEST, which then sets
                                // RECORDED.
                                if (!recording.exists()) {
                                    try {
                                        pause();
                                        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(pickIntent, PICK_AUDIO_REQUEST);

                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });
                        builder.setNegativeButton(getApplicationContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        builder.create().show();
                    } else {
                        //Continue for recorded state
                        if (!sharedPref.getBoolean("isRegistered")) {
                            Toast.makeText(getApplicationContext(), R.string.request_registration, Toast.LENGTH_LONG).show();
                            Intent StartIntent = new Intent(AudioListActivity.this, UserRegistrationActivity.class);
                            startActivity(StartIntent);
                            finish();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(view.getRootView().getContext());
                            builder.setMessage(getApplicationContext().getString(R.string.prompt_upload_recording));
                            builder.setPositiveButton(getApplicationContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (recording.exists()) {
                                        try {
                                            inputTitle();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            });
                            builder.setNegativeButton(getApplicationContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            builder.create().show();
                        }
                    }
                }
            };
            record_upload_icon.setOnClickListener(uploadClickListener);
            record_upload_label.setOnClickListener(uploadClickListener);

            // Consumes taps on the recorder panel so they do not reach the views behind it.
            recording_tab.setOnClickListener(new View.OnClickListener() { //Ignore taps on Recorder tab
                @Override
                public void onClick(View view) {
                }
            });

            // The chosen image Uri is stored in fileImageUpload by onActivityResult and attached
            // by uploadRecording.
            View.OnClickListener pickImageClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pickImageIntent, PICK_IMAGE_REQUEST);
                }
            };
            record_item_image_icon.setOnClickListener(pickImageClickListener);
            record_item_image_label.setOnClickListener(pickImageClickListener);

            // Toggles whether the next upload is a comment: the first tap stores the current item
            // index (e.g. 3), which uploadRecording sends as parent_id, and a second tap sets -1
            // to turn it off.
            View.OnClickListener commentClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (commentOnItemIndex < 0) {
                        record_instructions.setText(getString(R.string.comment_on)
                                + " \"" + app.onPlayItems.get(app.currentItemIndex).title + "\"");
                        commentOnItemIndex = app.currentItemIndex;
                        record_on_comment.setImageResource(R.drawable.ic_comment_on);
                    } else {
                        commentOnItemIndex = -1;
                        record_instructions.setText(getString(R.string.comment_off));
                        record_on_comment.setImageResource(R.drawable.ic_comment_off);
                    }
                    return;
                }
            };
            record_on_comment.setOnClickListener(commentClickListener);

            // Before any item has started, play starts the current index; afterwards it pauses or
            // resumes, logging BTNPAUSE or BTNPLAY.
            playerPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!started) {
                        // In video mode the app's video view is paused and the mode switched to
                        // audio before the audio player starts.
                        if(sharedPref.getString("playing_mode").equals("video")){
                            if (app.app_holder != null && app.app_holder.ytview != null) {
                                Log.wtf("YT", "playing_mode: " + sharedPref.getString("playing_mode"));
                                app.checkAndPauseYT();
                                sharedPref.putString("playing_mode", "audio");
                            } 
                        }
                        jumpTo(app.currentItemIndex);
                    } else {
                        if (app.isPlaying) {
                            app.localData.addJsonToSession(new LocalData.SessionJson()
                                    .put("R", app.currentResourceList.getId())
                                    .put("I", app.onPlayItems.get(app.currentItemIndex).itemId)
                                    .put("A", "BTNPAUSE"));
                            pause();
                        } else {
                            app.localData.addJsonToSession(new LocalData.SessionJson()
                                    .put("R", app.currentResourceList.getId())
                                    .put("I", app.onPlayItems.get(app.currentItemIndex).itemId)
                                    .put("A", "BTNPLAY"));
                            if(sharedPref.getString("playing_mode").equals("video")){
                                if (app.app_holder != null && app.app_holder.ytview != null) {
                                Log.wtf("YT", "playing_mode: " + sharedPref.getString("playing_mode"));

                                app.checkAndPauseYT();
                                    sharedPref.putString("playing_mode", "audio");
                                }
                            }
                            resume();

                        }
                    }
                }
            });
            // Logs BTNNEXT for the item playing before the step, then advances with wraparound
            // once playback has started.
            playerNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.localData.addJsonToSession(new LocalData.SessionJson()
                            .put("R", app.currentResourceList.getId())
                            .put("I", app.onPlayItems.get(app.currentItemIndex).itemId)
                            .put("A", "BTNNEXT"));
                    if (!started) {
                        jumpTo(app.currentItemIndex);
                    } else {
                        playNext();
                    }
                }
            });
            // Logs BTNPREV for the current item, then steps back once playback has started.
            playerPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.localData.addJsonToSession(new LocalData.SessionJson()
                            .put("R", app.currentResourceList.getId())
                            .put("I", app.onPlayItems.get(app.currentItemIndex).itemId)
                            .put("A", "BTNPREV"));
                    if (!started) {
                        jumpTo(app.currentItemIndex);
                    } else {
                        playPrev();
                    }
                }
            });

            // Artwork and microphone depend on the list type: DOWNLOADS uses a bundled folder
            // image, USER loads images/ plus the image name from the resource URL, and both hide
            // the microphone; other types load a recast, encoded image name.
            if (app.currentResourceList.getType().equals("DOWNLOADS")) {
                Picasso.with(getApplicationContext()).load(R.drawable.download_folder)
                        .placeholder(R.drawable.ic_downloads_folder_3)
                        .error(R.drawable.gv_logo).into(channelArtwork);
                microphone.setVisibility(View.INVISIBLE);
            } else if (app.currentResourceList.getType().equals("USER")) {
                Picasso.with(getApplicationContext()).load(app.currentResourceList.getResource_url()
                        + "images/" + app.currentResourceList.getImage())
                        .placeholder(R.drawable.gv_logo)
                        .error(R.drawable.gv_logo).fit().into(channelArtwork);
                microphone.setVisibility(View.INVISIBLE);
            } else {
                Picasso.with(getApplicationContext()).load(app.currentResourceList.getResource_url()
                        + "images/" + app.EncodeS3Urls(AppUtil.imageRecast(app.currentResourceList.getImage(), 4)))
                        .placeholder(R.drawable.gv_logo)
                        .error(R.drawable.gv_logo).fit().into(channelArtwork);
            }
            // The last character of perms controls recording: '0' hides the microphone, anything
            // else keeps it, and a null perms hides it too.
            String resPerms = app.currentResourceList.perms;
            if (resPerms != null) {
                if (resPerms.charAt(resPerms.length() - 1) == '0') {
                    microphone.setVisibility(View.INVISIBLE);
                }
            } else {
                microphone.setVisibility(View.INVISIBLE);
            }

            getSupportActionBar().setTitle(app.currentResourceList.getName());
            linked_rsl = findViewById(R.id.linked_res_list);
            // Lists with linked lists get a popup rebuilt on each tap; each menu item id is the
            // index into linked_rs, which goToLinkedResource reads back.
            if (app.currentResourceList.linked_rs.size() > 0) {
                PopupMenu RSLpopup = new PopupMenu(this, linked_rsl);
                linked_rsl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.wtf("LRS", "in onclick");
                        PopupMenu popup = new PopupMenu(AudioListActivity.this, linked_rsl);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.linked_resource_lists_popup, popup.getMenu());
                        for (int i = 0; i < app.currentResourceList.linked_rs.size(); i++) {
                            popup.getMenu().add(0, i, 0, app.currentResourceList.linked_rs.get(i).name);
                        }
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                goToLinkedResource(menuItem.getItemId());
                                return true;
                            }
                        });
                        popup.show();
                    }
                });
            } else {
                linked_rsl.setVisibility(View.GONE);
            }
            resourceListDescription.setText(app.currentResourceList.getDescription());
            // The adapter gets this activity both as context and as its AudioAdapterListener, so
            // row actions come back through AudioAdapterListener.
            audioItemAdapter = new AudioItemAdapter(this, this, bundleAdaptor);
            audioList = findViewById(R.id.audioList);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            audioList.setLayoutManager(mLayoutManager);
            audioList.setAdapter(audioItemAdapter);
            audioList.setNestedScrollingEnabled(false);
            // When the recycled row is the one the app holds in app_holder, its video is paused
            // before the row is reused.
            audioList.setRecyclerListener(new RecyclerView.RecyclerListener() {
                @Override
                 public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
                    if (holder.equals(app.app_holder)){
                        if (app.app_holder != null && app.app_holder.ytview != null) {
                            Log.wtf("YT", "recycle listener recycled");
                            app.checkAndPauseYT();
                            }
                        }
                    }
                });

            // In video mode any row leaving the window pauses the held video view.
            audioList.addOnChildAttachStateChangeListener((new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(@NonNull View view) {}

                @Override
                public void onChildViewDetachedFromWindow(@NonNull View view) {
                    if (sharedPref.getString("playing_mode").equals("video")) {
                        if (app.app_holder != null && app.app_holder.ytview != null) {
                            Log.wtf("YT", "child view detached");
                            app.checkAndPauseYT();
                        }
                    }
                }
            }));
            
            // The player is shared by list items and the clip replay: finishing a replay returns
            // the recorder to RECORDED, while finishing a list item logs ITEMCOMPLETE and plays
            // the next item on the main looper.
            app.emAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (recordingState == RecordingState.PLAYING) {
                        setRecordingState(RecordingState.RECORDED);
                    } else {
                        Log.wtf("Test: ", String.valueOf(app.currentItemIndex));
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                app.localData.addJsonToSession(new LocalData.SessionJson()
                                        .put("R", app.currentResourceList.getId())
                                        .put("A", "ITEMCOMPLETE")
                                        .put("I", app.onPlayItems.get(app.currentItemIndex).itemId));
                                playNext();
                            }
                        });
                    }
                }
            });
            // Returning true reports every error as handled and nothing else is done with it.
            app.emAudioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return true;
                }
            });
            // Seeks only when the user drags (fromUser true), so Runner's setProgress calls each
            // second do not feed back into seekTo.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    if (b) {
                        app.emAudioPlayer.seekTo(i);
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Setup finished without error: the list is drawn, the loading dialog closes and
            // storage read permission is requested if missing.
            audioItemAdapter.notifyDataSetChanged();
            progress.dismiss();
            requestExternalReadPermission();
        } catch (Exception e){
            startActivity(new Intent(this, SplashActivity.class));
            finish(); 
        }
    }


    /**
     * Stops a running replay or recording and then sets RECORDED or NOTSTARTED from whether the
     * clip file exists, so after it returns the state is never PLAYING or RECORDING.
     */
    public void stopRecordAndPlayActivity() {
        if (recordingState == RecordingState.PLAYING) {
            try {
                app.emAudioPlayer.stopPlayback();
            } catch (Exception e) {
            }
        }
        if (recordingState == RecordingState.RECORDING) {
            try {
                recorder.stop();
            } catch (Exception e) {
            }
            recorder.release();
        }
        if (recording.exists()) {
            setRecordingState(RecordingState.RECORDED);
        } else {
            setRecordingState(RecordingState.NOTSTARTED);
        }
    }

    public void pause() {
        // Passes this activity to the app's pause routine, which owns how playback is paused.
        app.audioPause(this);
    }

    /**
     * Logs FUNRESUME; when nothing plays it restarts the player where it stopped and shows the
     * pause icon, otherwise it reloads the current index from the start through jumpTo.
     */
    public void resume() {
        app.localData.addJsonToSession(new LocalData.SessionJson()
                .put("R", app.currentResourceList.getId())
                .put("I", app.onPlayItems.get(app.currentItemIndex).itemId)
                .put("A", "FUNRESUME"));
        if (!app.isPlaying) {
            app.emAudioPlayer.start();
            app.isPlaying = true;
            playerPlayPause.setImageResource(R.drawable.playerpause);
        } else {
            jumpTo(app.currentItemIndex);
        }
    }

    /**
     * Leaving the screen stops the timer loop, pauses audio and the video view, and ends any
     * recording or replay; a recorded clip stays on disk.
     */
    @Override
    protected void onPause() {
        super.onPause();
        app.localData.addJsonToSession(new LocalData.SessionJson()
                .put("ACTIVITY", getClass().getSimpleName())
                .put("METHOD", "ONPAUSE"));
        mHandler.removeCallbacks(mRunnable);
        pause();
        if(sharedPref.getString("playing_mode").equals("video")){
            if (app.app_holder != null && app.app_holder.ytview != null) {
                app.checkAndPauseYT();
                }
            }
        stopRecordAndPlayActivity();
    }

    /**
     * runOnUiThread runs the Runner at once on the main thread, which then keeps reposting itself
     * until onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        app.localData.addJsonToSession(new LocalData.SessionJson()
                .put("ACTIVITY", getClass().getSimpleName())
                .put("METHOD", "ONRESUME"));
        runOnUiThread(mRunnable);
        // On the first resume with a target item id, the first item whose itemId matches is played
        // and the target cleared; with no match nothing plays but the target is still cleared.
        if (app.jumpToItemId != ""  &&  auto_play) {
            for (int i = 0; i < app.onPlayItems.size(); i++) {
                if (app.onPlayItems.get(i).itemId.equals(app.jumpToItemId)) {
                    jumpTo(i);
                    break;
                }
            }
            app.jumpToItemId = "";
        } else if (auto_play) {
            jumpTo(app.currentItemIndex);
        }
        // Later resumes, such as returning from a picker, leave playback as it is.
        if (auto_play) auto_play = false;
    }

    /**
     * Steps forward and wraps: with 5 items, index 2 becomes 3 and index 4 becomes 0; a negative
     * index also becomes 0.
     */
    public void playNext() {
        if (app.currentItemIndex >= 0 && app.currentItemIndex < (app.onPlayItems.size() - 1)) {
            app.currentItemIndex++;
        } else {
            app.currentItemIndex = 0;
        }
        jumpTo(app.currentItemIndex);
    }

    /**
     * Steps back without wrapping: with 5 items, index 3 becomes 2, index 0 stays 0, and an index
     * past the end becomes 0.
     */
    public void playPrev() {
        if (app.currentItemIndex > 0 && app.currentItemIndex <= (app.onPlayItems.size() - 1)) {
            app.currentItemIndex--;
        } else {
            app.currentItemIndex = 0;
        }
        jumpTo(app.currentItemIndex);
    }

    /**
     * The only place recordingState changes; it also sets the record icon and instruction text.
     * Entering RECORDING or PLAYING resets recordStart so the timer counts from zero, and RECORDED
     * keeps the last shown time since Runner stops updating record_timer.
     */
    public void setRecordingState(RecordingState fRecordingState) {
        recordingState = fRecordingState;
        switch (fRecordingState) {
            case NOTSTARTED:
                record_icon.setImageResource(R.drawable.ic_record_mic);
                record_icon.setColorFilter(getResources().getColor(R.color.redcolor));
                record_instructions.setText(R.string.record);
                record_timer.setText("00:00");
                break;
            case RECORDING:
                record_icon.setImageResource(R.drawable.ic_stop);
                record_icon.setColorFilter(getResources().getColor(R.color.redcolor));
                record_instructions.setText(R.string.recording_started);
                recordStart = new Date();
                break;
            case RECORDED:
                record_icon.setImageResource(R.drawable.ic_play);
                record_icon.setColorFilter(getResources().getColor(R.color.redcolor));
                record_instructions.setText(R.string.recording_stopped);
                break;
            case PLAYING:
                record_icon.setImageResource(R.drawable.ic_stop);
                record_icon.setColorFilter(getResources().getColor(R.color.redcolor));
                record_instructions.setText(R.string.recording_stopped);
                recordStart = new Date();
                break;
        }
    }

    /**
     * Loads and starts one item: settles the recorder, marks playback started, shows the title for
     * 6 seconds, stops any current audio, resets the seek bar, sets the source URL, starts
     * playback and logs ITEMSTART.
     */
    public void jumpTo(int fCurrentItemIndex) {
        try {
            stopRecordAndPlayActivity();
            started = true;
            // Stays false until start succeeds, so a failure caught below leaves the screen marked
            // as not playing.
            app.isPlaying = false;
            app.currentItemIndex = fCurrentItemIndex;
            Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinatorRootLayout),
                    "\"" + app.onPlayItems.get(fCurrentItemIndex).title + "\"", Snackbar.LENGTH_INDEFINITE);
            snackbar.setDuration(6000); //6 seconds
            snackbar.show();
            if (app.emAudioPlayer.isPlaying()) app.emAudioPlayer.stopPlayback();
            seekBar.setMax(100);
            seekBar.setProgress(0);
            // Audio URL is the list's resource URL plus audios/ and the item's audio name, used as
            // is for DOWNLOADS and passed through EncodeS3Urls for other types.
            if (app.currentResourceList.getType().equals("DOWNLOADS")) {
                app.emAudioPlayer.setDataSource(getApplicationContext(), Uri.parse(app.currentResourceList.getResource_url() + "audios/"
                        + app.onPlayItems.get(app.currentItemIndex).audio));
            } else {
                app.emAudioPlayer.setDataSource(getApplicationContext(), Uri.parse(app.currentResourceList.getResource_url() + "audios/"
                        + app.EncodeS3Urls(app.onPlayItems.get(app.currentItemIndex).audio)));
            }
            app.emAudioPlayer.start();

            playerPlayPause.setImageResource(R.drawable.playerpause);
            app.isPlaying = true;
            // Add Stats Record
            app.localData.addJsonToSession(new LocalData.SessionJson()
                    .put("R", app.currentResourceList.getId())
                    .put("I", app.onPlayItems.get(app.currentItemIndex).itemId)
                    .put("A", "ITEMSTART"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * super runs first and finishes this screen; checkAndGoPrevious may then open the previous
     * list in a new instance.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        checkAndGoPrevious();
    }

    /**
     * Asks the server for a callback on the current list: logs CALLBACK, posts with the numeric
     * part of the list id and the stored number, and toasts the outcome.
     */
    private void setCallBack() {
        app.localData.addJsonToSession(new LocalData.SessionJson()
                .put("R", app.currentResourceList.getId())
                .put("I", app.onPlayItems.get(app.currentItemIndex).itemId)
                .put("A", "CALLBACK"));
        String requestUrl = getResources().getString(R.string.url_setcallback)
                + "&resource_list_id=" + app.currentResourceList.getId().split("-")[1]
                + "&app_version=1.0.2&contact=" + sharedPref.getString("number");
        requestUrl = AppUtil.formRequestUrl(getApplicationContext(), AppUtil.addDeviceIdToUrl(getApplicationContext(),requestUrl));
        StringRequest myReq = new StringRequest(Request.Method.POST, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //get JSONresponse
                        try {
                            // Reinterprets a body decoded as Latin-1 as UTF-8: é arrives as the
                            // two characters Ã©, encoding as iso8859-1 gives %C3%A9, and decoding
                            // that as UTF-8 gives é back.
                            String resp = URLDecoder.decode(URLEncoder.encode(response, "iso8859-1"), "UTF-8");
                            JSONObject js = new JSONObject(resp);
                            // getBoolean throws when a key is missing, so a failed response
                            // without obd_limit_exceeded ends in the connection_error_1 toast.
                            if (js.getBoolean("success")) {
                                Toast.makeText(getApplicationContext(), getString(R.string.obd_success), Toast.LENGTH_LONG).show();
                                app.localData.addJsonToSession(new LocalData.SessionJson()
                                        .put("R", app.currentResourceList.getId())
                                        .put("I", app.onPlayItems.get(app.currentItemIndex).itemId)
                                        .put("A", "CALLBACK_ACK"));
                            } else {
                                // When success is false, one of two fixed messages is shown
                                // depending on obd_limit_exceeded.
                                if (js.getBoolean("obd_limit_exceeded")) {
                                    Toast.makeText(getApplicationContext(), "कॉल सीमा पार", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "कृपया पुन: प्रयास करें", Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (Exception e) {
                            Toast.makeText(AudioListActivity.this, R.string.connection_error_1, Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(AudioListActivity.this, R.string.connection_error_2, Toast.LENGTH_LONG).show();
                return;
            }
        });
        // 5 second timeout with no retries, so a slow server produces one error toast.
        myReq.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(myReq);
    }

    /**
     * First step of the upload chain; a blank title or Cancel ends it silently, and the dialog
     * cannot be dismissed by tapping outside.
     */
    private void inputTitle() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.prompt_recording_title);
        final EditText input = new EditText(this);
        builder.setView(input);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                recordingTitle = input.getText().toString();
                if (recordingTitle != null && !recordingTitle.trim().isEmpty()) inputTranscription();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Second step: the dialog starts with the text typed before recording, and only a non-blank
     * transcript leads on to uploadRecording.
     */
    private void inputTranscription() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.prompt_recording_transcription);
        final EditText input = new EditText(this);
        input.setText(pre_recording_transcription.getText());
        builder.setView(input);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                recordingTranscription = input.getText().toString();
                if (recordingTranscription != null && !recordingTranscription.trim().isEmpty()) uploadRecording();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Sends the clip as a multipart upload with title, transcript and list id, adding parent_id
     * when commenting and an image when one was picked; success saves a local copy and resets the
     * recorder panel.
     */
    private void uploadRecording() {
        Toast.makeText(this, R.string.uploading_recording, Toast.LENGTH_LONG).show();
        // Send audio recording as form data with other attributes to server
        try {
            sharedPref.getString("userId", "");
            MultipartUploadRequest m_request;
            // The two builders differ only in the notification config, which is set only below API
            // 26.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                m_request = new MultipartUploadRequest(this,
                        AppUtil.addDeviceIdToUrl(this, getResources().getString(R.string.url_recording_upload))
                                + "&contact=" + sharedPref.getString("number"))
                        .addHeader("Authorization", "ApiKey YOUR_API_USER:YOUR_API_KEY")
                        .addFileToUpload(recording.getPath(), "audio_file")
                        .addParameter("title", recordingTitle)
                        .addParameter("transcript", recordingTranscription)
                        .addParameter("resource_list_id", String.valueOf(app.currentResourceList.getId().split("-")[1]))
                        .setMaxRetries(1)
                        .setUtf8Charset();
            } else {
                m_request = new MultipartUploadRequest(this,
                        AppUtil.addDeviceIdToUrl(this, getResources().getString(R.string.url_recording_upload))
                                + "&contact=" + sharedPref.getString("number"))
                        .addHeader("Authorization", "ApiKey YOUR_API_USER:YOUR_API_KEY")
                        .addFileToUpload(recording.getPath(), "audio_file")
                        .addParameter("title", recordingTitle)
                        .addParameter("transcript", recordingTranscription)
                        .addParameter("resource_list_id", String.valueOf(app.currentResourceList.getId().split("-")[1]))
                        .setNotificationConfig(new UploadNotificationConfig())
                        .setMaxRetries(1)
                        .setUtf8Charset();
            }
            // Uses the part after the first dash of the commented item's id, e.g. it-17 sends 17.
            if (commentOnItemIndex >= 0) {
                m_request.addParameter("parent_id", String.valueOf(app.onPlayItems.get(commentOnItemIndex).itemId.split("-")[1]));
            }
            //Adding Photo with File Uri
            String imageURLForUpload = null;
            // Resolves the picked image Uri to a file path through the DATA column and attaches it
            // as image_file only when that file exists.
            if (fileImageUpload!=null){
                String[] uriPartsFile = {MediaStore.Images.Media.DATA};
                Cursor cursor = this.getContentResolver().query(fileImageUpload,uriPartsFile,
                        null,null,null);
                cursor.moveToFirst();
                imageURLForUpload = cursor.getString(cursor.getColumnIndex(uriPartsFile[0]));
                cursor.close();
                File imageUploadFromFile = new File(imageURLForUpload);
                if (imageUploadFromFile.exists()){
                    m_request.addFileToUpload(imageURLForUpload,"image_file");
                }
            }
            // A final copy so the anonymous delegate below can pass the image path to
            // saveUploadedItem.
            final String cloneImageAbsolutePath = imageURLForUpload;

            m_request.setDelegate(new UploadStatusDelegate() {
                @Override
                public void onProgress(UploadInfo uploadInfo) {
                }

                @Override
                public void onError(UploadInfo uploadInfo, Exception exception) {
                    // Failure and cancellation show the same message for 8 seconds and leave the
                    // clip in place for another try.
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinatorRootLayout),
                            getString(R.string.unable_to_upload), Snackbar.LENGTH_INDEFINITE);
                    snackbar.setDuration(8000); //8 seconds
                    snackbar.show();
                }

                @Override
                public void onCompleted(UploadInfo uploadInfo, ServerResponse serverResponse) {
                    // Update Data
                    saveUploadedItem(cloneImageAbsolutePath);
                    deleteRecordingAfterUpload();
                    recording_tab.setVisibility(View.INVISIBLE);
                    player_tab.setVisibility(View.VISIBLE);
                    microphone.setVisibility(View.VISIBLE);
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinatorRootLayout),
                            getString(R.string.uploaded_recording), Snackbar.LENGTH_INDEFINITE);
                    snackbar.setDuration(8000); //8 seconds
                    snackbar.show();
                }

                @Override
                public void onCancelled(UploadInfo uploadInfo) {
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinatorRootLayout),
                            getString(R.string.unable_to_upload), Snackbar.LENGTH_INDEFINITE);
                    snackbar.setDuration(8000); //8 seconds
                    snackbar.show();
                }
            }).startUpload();
        } catch (Exception e) {
            return;
        }
    }
    /**
     * Saves the uploaded clip as a new local item. Its id is one more than the highest numeric
     * prefix among self-recorded items, e.g. ids 3-a and 7-b give 8 and the file audios/recording8
     * plus the extension.
     */
    private void saveUploadedItem(String localImage) {
        int highestItemId = 0;
        for (Item item : app.localData.downloads.item_List) {
            if (item.contributor.equals(getString(R.string.self_recording))) {
                int thisItemId = Integer.parseInt(item.itemId.split("-")[0]);
                if (highestItemId < thisItemId) highestItemId = thisItemId;
            }
        }
        highestItemId++;
        String metadataRecordingFile = "recording" + String.valueOf(highestItemId) + recordingExtension;
        File metadataRecording = new File(getExternalFilesDir(null).toString()
                + "/audios/" + metadataRecordingFile);
        // If a file with that name already exists, nothing is copied or added.
        if (!metadataRecording.exists()) {
            try {
                // Save Metadata to Items Retrieving parameters from Audio Player
                AppUtil.copy(recording, metadataRecording);
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(getApplicationContext(),
                        Uri.parse(getExternalFilesDir(null).toString() + "/audios/" + metadataRecordingFile));
                int duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                retriever.release();
                // Passes the same self_recording string that the loop above looks for in
                // item.contributor, which is how this item is counted when the next id is chosen.
                Item item = new Item(String.valueOf(highestItemId), metadataRecordingFile,
                        getResources().getString(R.string.self_recording), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
                        localImage == null ? "" :localImage, 0, getResources().getString(R.string.not_available),
                        sharedPref.getString("number", getString(R.string.not_available)), getResources().getString(R.string.dummy_date), 5,
                        recordingTitle, recordingTranscription, duration, 0L,
                        getResources().getString(R.string.not_available), getResources().getString(R.string.not_available),
                        getResources().getString(R.string.not_available), false, false, 0L,
                        null, 0, null);
                app.localData.addItems(item, getApplicationContext());
                Toast.makeText(this, R.string.recording_saved, Toast.LENGTH_LONG).show();
                app.localData.addJsonToSession(new LocalData.SessionJson()
                        .put("R", app.currentResourceList.getId())
                        .put("I", app.onPlayItems.get(app.currentItemIndex).itemId)
                        .put("A", "UPLOADRECORD"));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Resets the panel after a successful upload: deletes the clip, returns to NOTSTARTED, turns
     * commenting off and clears the picked image.
     */
    private void deleteRecordingAfterUpload() {
        if (recording.exists()) {
            try {
                recording.delete();
            } catch (Exception e) {
            }
        }
        setRecordingState(RecordingState.NOTSTARTED);
        commentOnItemIndex = -1;
        record_instructions.setText(getString(R.string.comment_off));
        record_on_comment.setImageResource(R.drawable.ic_comment_off);
        fileImageUpload = null;
        record_item_image_icon.setImageResource(R.drawable.ic_add_photo);
    }

    /**
     * Confirms jumping to the linked list at the given index of linked_rs and then opens it
     * through goToPlayActivity.
     */
    private void goToLinkedResource(final int linkCounter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.jump_to_linked_rs));
        builder.setTitle("\"" + app.currentResourceList.linked_rs.get(linkCounter).name + "\"");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goToPlayActivity(app.currentResourceList.linked_rs.get(linkCounter).id);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    // Recorder
    private void requestAudioPermissions() {
        //When permission is not granted by user, show them message why this permission is needed.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // A rationale toast is shown first when the system says one is due; both branches then
            // request the microphone permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                Toast.makeText(this, R.string.request_audio_permissions, Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_RECORD_AUDIO);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_RECORD_AUDIO);
            }
        } else {
            //Permission already granted
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        }
    }

    /**
     * Requests storage read permission only when it is not yet granted.
     */
    private void requestExternalReadPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
        }
    }

    private void requestContactReadPermissions() {
        //When permission is not granted by user, show them message why this permission is needed.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Same pattern as requestAudioPermissions, for contact read permission under
            // REQUEST_READ_CONTACT.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                Toast.makeText(this, R.string.request_contact_read_permissions, Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACT);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACT);
            }
        } else {
            //Permission already granted
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        }
    }

    /**
     * Unregistered users go to registration and this screen finishes; otherwise the item id is
     * kept in forwardItemId and a phone-number picker opens, whose result arrives under
     * RESULT_PICK_CONTACT.
     */
    public void forwardToContact(String itemId) {
        auto_play = false;
        if (!sharedPref.getBoolean("isRegistered")) {
            Toast.makeText(getApplicationContext(), R.string.request_registration, Toast.LENGTH_LONG).show();
            startActivity(new Intent(AudioListActivity.this, UserRegistrationActivity.class));
            finish();
        } else {
            forwardItemId = itemId;
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI);
            // Setting the phone content type makes the returned Uri point at a phone row, which is
            // why onActivityResult can read the NUMBER column from it.
            contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(Intent.createChooser(contactPickerIntent, "Select Contact"), RESULT_PICK_CONTACT);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any exception in the branches below, such as a null Uri or cursor, ends in the
        // connection_error_3 toast.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (resultCode == RESULT_OK && requestCode == RESULT_PICK_CONTACT) {
                Uri uri = data.getData();
                String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};

                Cursor cursor = getContentResolver().query(uri, projection,
                        null, null, null);

                cursor.moveToFirst();
                int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                forwardToNumber = cursor.getString(column);
                cursor.close();
                if (forwardToNumber != null) {
                    // Keeps only digits and dots, e.g. +12 (345) 678-90 becomes 1234567890, before
                    // it is shown and sent as forwarded_to.
                    forwardToNumber = forwardToNumber.replaceAll("[^\\d.]", "");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(true);
                    builder.setMessage(getString(R.string.prompt_confirm_forwarding) + " \"" + forwardToNumber + "\" ?");
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            forwardRecording();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null
                    && data.getData() != null) {
                //We have Selected Image
                fileImageUpload= data.getData();
                // The picked image also becomes the icon, falling back to the add-photo icon if it
                // cannot load.
                Picasso.with(getApplicationContext()).load(fileImageUpload)
                        .error(R.drawable.ic_add_photo)
                        .fit()
                        .into(record_item_image_icon);
            } else if (requestCode == PICK_IMAGE_REQUEST) {
                //Select Default Image
                fileImageUpload = null;
                // A cancelled or empty image pick clears any earlier choice.
                record_item_image_icon.setImageResource(R.drawable.ic_add_photo);
            }
            else if(requestCode == PICK_AUDIO_REQUEST  && resultCode == RESULT_OK && data != null && data.getData() != null){
                 // Copies the picked audio over the clip path in 1 KiB chunks until read reports
                 // the end, then marks the clip RECORDED so it can be replayed or uploaded.
                 Uri _uri = data.getData();
                InputStream inputStream = getContentResolver().openInputStream(_uri);
                OutputStream outputStream = new FileOutputStream(new File(""
                        + getApplicationContext().getExternalFilesDir(null) + app.currentResourceList.getId() + recordingExtension));
                byte[] buffer = new byte[1024];
                int counter;

                while( ( counter = inputStream.read(buffer)) > 0 ) {
                    outputStream.write(buffer, 0, counter);
                }

                outputStream.close();
                inputStream.close();
                setRecordingState(RecordingState.RECORDED);
            }
        } catch (Exception e) {

            Toast.makeText(this, R.string.connection_error_3, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers three choices for the forward clip: yes sends the forward request, record_new records
     * a new clip through forwardingGetRecording, and the neutral button replays it.
     */
    public void forwardConfirmRecording() {
        AlertDialog.Builder alert = new AlertDialog.Builder(AudioListActivity.this);
        alert.setCancelable(false);
        alert.setMessage(getString(R.string.prompt_attach_this_audio));
        alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                forwardRecording();
            }
        });
        alert.setNegativeButton(getString(R.string.record_new), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                forwardingGetRecording();
            }
        });
        alert.setNeutralButton(getString(R.string.play_forwarded_pre), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        // Replacing the button's own listener keeps the dialog open. Each tap plays the forward
        // clip on a new MediaPlayer, released when the clip ends.
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPlayer mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(getApplicationContext().getExternalFilesDir(null)
                            + "forwardRecording" + recordingExtension);
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception e) {
                    mediaPlayer.release();
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Records a forward clip in a dialog whose positive button first starts recording and changes
     * its label, then on the next tap stops and moves on to forwardConfirmRecording.
     */
    public void forwardingGetRecording() {
        recorder = new MediaRecorder();
        forwardedAudioRecorded = false;
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setCancelable(false);
        alertBuilder.setMessage(getString(R.string.prompt_record_message));
        alertBuilder.setPositiveButton(getString(R.string.label_record), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Set OnClickListener to override Default Behaviour of closing the dialog
            }
        });
        alertBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = alertBuilder.create();
        alert.show();
        Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Record, STOP has been pressed
                if (forwardedAudioRecorded == false) {
                    //START Recording
                    try {
                        // Same encoder settings as the panel recorder, capped at 120000 ms, which
                        // is 2 minutes, and written to the forwardRecording path.
                        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        recorder.setAudioChannels(1);
                        recorder.setAudioEncodingBitRate(64000);
                        recorder.setAudioSamplingRate(44100);
                        recorder.setOutputFile(getApplicationContext().getExternalFilesDir(null) + "forwardRecording" + recordingExtension);
                        recorder.setMaxDuration(120000);
                        recorder.prepare();
                        recorder.start();
                        forwardedAudioRecorded = true;
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setText(getResources().getString(R.string.stop_recording));
                    } catch (Exception e) {
                        // If setup or start fails the recorder is released, permissions are
                        // requested again and the dialog closes.
                        recorder.release();
                        Toast.makeText(getApplicationContext(), R.string.unable_to_record, Toast.LENGTH_LONG).show();
                        requestAudioPermissions();
                        requestExternalReadPermission();
                        alert.dismiss();
                    }
                } else {
                    // The stop tap does anything only when the forward file exists; otherwise the
                    // dialog stays open as it is.
                    if (forwardRecording.exists()) {
                        forwardedAudioRecorded = true;
                        try {
                            recorder.stop();
                        } catch (Exception e) {
                        }
                        recorder.release();
                        alert.dismiss();
                        forwardConfirmRecording();
                    }
                }
            }
        });
    }
    /**
     * Posts the forward of forwardItemId to forwardToNumber, thanks the user as soon as the
     * request is queued whatever the server answers, and logs PHFWD with the number.
     */
    public void forwardRecording() {
        try {
            // The part after the first dash is parsed as a long, so it-0042 is sent as 42, and a
            // non-numeric part throws and is ignored by the catch.
            String itemIdNum = forwardItemId.split("-")[1];
            String path = getString(R.string.apiForwarding) +
                    "item_id=" +
                    Long.parseLong(itemIdNum) +
                    "&forwarded_to=" + forwardToNumber;
            String requestUrl = AppUtil.formRequestUrl(getApplicationContext(), path);

            RequestQueue queue = VolleyHelper.getInstance(getApplicationContext()).getRequestQueue();
            StringRequest sr = new StringRequest(Request.Method.POST, requestUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Volley asks for these headers when sending, so the map is built on each
                    // call.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "ApiKey YOUR_API_USER:YOUR_API_KEY");
                    return headers;
                }
            };
            /* Add your Requests to the RequestQueue to execute */
            queue.add(sr);
            Snackbar.make(findViewById(R.id.coordinatorRootLayout), getString(R.string.thanks_request_taken), Snackbar.LENGTH_LONG).show();
            app.localData.addJsonToSession(new LocalData.SessionJson()
                    .put("ACTIVITY", getClass().getSimpleName())
                    .put("R", app.currentResourceList.getId())
                    .put("A", "PHFWD")
                    .put("I", forwardItemId)
                    .put("TO", forwardToNumber));

        } catch (Exception e) {

        }
    }

    /**
     * Opens a linked list. A list cached in resourceListsMap with a timestamp under 10 minutes old
     * (600000 ms) is used at once; otherwise it is fetched, stored with a new timestamp, and this
     * method is called again, which then takes the cached branch.
     */
    public void goToPlayActivity(final String fResourceListId) {
        //check if ResourceList is in memory and is not too old
        try {
            // Age check example: a list cached 9 minutes ago (540000 ms) is reused, one cached 11
            // minutes ago is fetched again.
            if ((fResourceListId == "" || app.localData.resourceListsMap.get(fResourceListId) != null)
                    && app.localData.resourceListsCacheMap.get(fResourceListId) != null
                    && (((new Date()).getTime() - app.localData.resourceListsCacheMap.get(fResourceListId).getTime()) <= 1000 * 60 * 10)) {
                //List is in memory and less than 10 minutes old
                app.previousResourcelistId = app.currentResourceList.getId();
                // previousResourcelistId was set just before, so back or up from the new screen
                // returns here through checkAndGoPrevious.
                app.currentResourceList = app.localData.resourceListsMap.get(fResourceListId);
                // An empty list is refused with a toast and the current screen stays.
                if (app.currentResourceList.getItem_List().size() == 0) {
                    Toast.makeText(this, app.currentResourceList.getName() + ": " + getString(R.string.unable_to_enqueue_empty_queue), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    app.onPlayItems.clear();
                    app.onPlayItems.addAll(app.currentResourceList.getItem_List());
                    app.currentItemIndex = 0;
                    // Restarts this activity for the new list; its onCreate resets the index to 0
                    // and rebuilds everything from app.currentResourceList.
                    startActivity(new Intent(this, AudioListActivity.class));
                    finish();
                    return;
                }
            } else {
                //ResourceList not in memory, or older than 10 minutes, downloading Resource List
                Toast.makeText(this, getString(R.string.updating_resourcelist), Toast.LENGTH_SHORT).show();
                String requestUrl = getString(R.string.resourcelists) + fResourceListId;
                Log.wtf("Reporters", "url: " + requestUrl);
                StringRequest myReq = new StringRequest(Request.Method.GET, requestUrl,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                //get JSONresponse
                                try {
                                    ResourceList resourceList = new Gson().fromJson(response, ResourceList.class);
                                    if (resourceList != null) {
                                        // Empty lists are not cached and nothing is shown to the
                                        // user.
                                        if (resourceList.getItem_List().size() == 0) {
                                            //Do not save empty resourcelist to Map
                                            return;
                                        }
                                        // Caches only when the returned id equals the requested
                                        // one, so a mismatched answer cannot recurse forever.
                                        if (fResourceListId != null && fResourceListId.equals(resourceList.getId())) {
                                            resourceList.removeNullsFromItems(getApplicationContext());
                                            app.localData.resourceListsMap.put(fResourceListId, resourceList);
                                            app.localData.resourceListsCacheMap.put(fResourceListId, new Date());
                                            goToPlayActivity(fResourceListId); //at this point Played ResourceList is in Map
                                        }
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(AudioListActivity.this, getString(R.string.connection_error_3), Toast.LENGTH_LONG).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(AudioListActivity.this, getString(R.string.connection_error_4), Toast.LENGTH_LONG).show();
                        return;
                    }
                });
                // 25 second timeout with no retries.
                myReq.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                app.getRequestQueue().add(myReq); // We need to add this request to application's RequestQueue.
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.unable_to_enqueue, Toast.LENGTH_SHORT).show();
            return;
        }
    }

    // Pause playback on incoming calls
    PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only the ringing state is handled: it flags isRinging and pauses playback; other
            // call states do nothing here.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                sharedPref.putBoolean("isRinging", true);
                AudioListActivity.this.pause();
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
    /**
     * Stops listening to call states and releases the YouTube view held by the app, if any.
     */
    @Override
    protected void onDestroy() {
        // Unregisters the call listener registered in onCreate.
        super.onDestroy();
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (app.app_holder != null && app.app_holder.ytview != null) {
            Log.wtf("YT", "ytview on destroy: " +  app.app_holder.ytview.toString());
            app.app_holder.ytview.release();
        }
    }
    /**
     * Goes back one linked list at most. When a previous list id is set and present in the cache
     * map, that list is loaded into onPlayItems from index 0 and this activity restarts with it;
     * either way previousResourcelistId is cleared, so the next back press finishes normally.
     */
    public void checkAndGoPrevious() {
        if (app.previousResourcelistId != ""
                && app.localData.resourceListsCacheMap.get(app.previousResourcelistId) != null) {
            //list exists in localdata
            app.currentResourceList = app.localData.resourceListsMap.get(app.previousResourcelistId);
            app.onPlayItems.clear();
            app.onPlayItems.addAll(app.currentResourceList.getItem_List());
            app.currentItemIndex = 0;
            app.previousResourcelistId = "";
            Intent audioActivity = new Intent(this, AudioListActivity.class);
            startActivity(audioActivity);
            finish();
        } else {
            app.previousResourcelistId = "";
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale chosen by AppUtil, so strings and layout
        // inflation use the app's language.
        super.attachBaseContext(AppUtil.updateBaseContextLocale(newBase));
    }
}
