/*
 * Exercises the recorder panel of the audio list: recording, playback and deletion; restoring a
 * clip left on disk; uploading with a title and transcript; picking an audio file instead; and the
 * registration and microphone-permission checks. MediaRecorder writes nothing under Robolectric,
 * so the helpers put CLIP at the path the screen records to. The backend's stored upload is then
 * read from the test store to see what was sent. Panel state is asserted through the instruction
 * text and the record icon, which both follow it.
 */
package org.torteren.enablevaani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.torteren.enablevaani.activity.AudioListActivity;
import org.torteren.enablevaani.model.Item;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;

/** The recorder panel, and uploading a recording. */
public class RecorderTest extends ListScreenTest {
    /**
     * Bytes written as the recorded clip. Uploaded files, kept copies and picked files are
     * compared byte for byte against them to prove the content was carried through unchanged.
     */
    private static final byte[] CLIP = {73, 68, 51, 4, 0, 0, 0, 0, 0, 9};

    /** Where the recorder writes rl-1's recording: the path the screen builds, without a '/'. */
    private File recording() {
        return new File("" + app.getExternalFilesDir(null) + "rl-1.mp3");
    }

    private static String instructions(AudioListActivity list) {
        return ((TextView) list.findViewById(R.id.rec_instructions)).getText().toString();
    }

    private static int recordIcon(AudioListActivity list) {
        return icon((ImageView) list.findViewById(R.id.rec_iconrecord));
    }

    private static void tap(AudioListActivity list, int id) {
        list.findViewById(id).performClick();
    }

    /** Records a clip; MediaRecorder writes nothing here, so the clip is put where it would have. */
    private void record(AudioListActivity list) throws Exception {
        // The file is written between the two taps so that the stopping tap finds a recording and
        // reports it as stopped. With no file, the panel would instead fall back to the record
        // prompt, as recorderStateFollowsTheRecordingFile shows.
        tap(list, R.id.rec_iconrecord);
        assertEquals(app.getString(R.string.recording_started), instructions(list));
        Files.write(recording().toPath(), CLIP);
        tap(list, R.id.rec_iconrecord);
        assertEquals(app.getString(R.string.recording_stopped), instructions(list));
    }

    /** Types into the latest dialog's field and taps OK. */
    private static AlertDialog answer(String text) {
        // The text goes into the latest dialog's custom view, which must be an EditText, and yes()
        // confirms it. Returning the dialog lets callers check with assertSame whether it was
        // still the latest after a rejected answer.
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        yes();
        return dialog;
    }

    /** The text fields of the backend's stored upload with this title, and its folder as "dir". */
    private static Properties upload(String title) throws Exception {
        // The backend keeps each upload in its own folder holding a fields.properties file.
        // Folders are scanned in listing order and the first with a matching title wins. The
        // folder is added under "dir" so the uploaded audio next to it can be read.
        try (Stream<Path> dirs = Files.list(store.resolve("uploads"))) {
            for (Path dir : (Iterable<Path>) dirs::iterator) {
                Properties fields = new Properties();
                try (InputStream in = Files.newInputStream(dir.resolve("fields.properties"))) {
                    fields.load(in);
                }
                if (title.equals(fields.getProperty("title"))) {
                    fields.put("dir", dir);
                    return fields;
                }
            }
        }
        // With no matching folder this returns null, so a test that expects an upload fails on its
        // first property read.
        return null;
    }

    @Test
    public void recordStopPlayStopAndDelete() throws Exception {
        register("Asha", "9876543210");
        AudioListActivity list = openList("rl-1");
        // The floating button swaps the player panel for the recorder panel; rec_collapse at the
        // end of the test swaps them back.
        tap(list, R.id.fab);
        assertEquals(View.VISIBLE, list.findViewById(R.id.mod_recorder).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.mod_player).getVisibility());

        record(list);
        assertEquals(R.drawable.ic_play, recordIcon(list));
        // Registers a 4000 ms duration for the recording's path, so the player that the record
        // button now starts reports exactly that.
        addMedia(recording().getPath(), 4000);
        tap(list, R.id.rec_iconrecord);
        assertEquals(4000, app.emAudioPlayer.getDuration());
        assertTrue(app.emAudioPlayer.isPlaying());
        tap(list, R.id.rec_iconrecord);
        assertFalse(app.emAudioPlayer.isPlaying());
        assertEquals(R.drawable.ic_play, recordIcon(list));

        // Deleting asks first. After yes, the file is gone and the instruction returns to the
        // initial record prompt.
        tap(list, R.id.rec_icondelete);
        assertEquals(app.getString(R.string.prompt_delete_recording), message(dialog()));
        yes();
        assertFalse(recording().exists());
        assertEquals(app.getString(R.string.record), instructions(list));

        tap(list, R.id.rec_collapse);
        assertEquals(View.VISIBLE, list.findViewById(R.id.mod_player).getVisibility());
    }

    @Test
    public void recorderStateFollowsTheRecordingFile() throws Exception {
        register("Asha", "9876543210");
        // A recording left from an earlier visit comes back as recorded.
        Intent intent = listIntent("rl-1");
        // The file is written before launch, so the screen finds a recording when the panel opens
        // even though none was made in this visit.
        Files.write(recording().toPath(), CLIP);
        AudioListActivity list = launch(intent);
        tap(list, R.id.fab);
        assertEquals(app.getString(R.string.recording_stopped), instructions(list));

        // When the own clip ends the recorder is back to recorded; the list does not move on.
        addMedia(recording().getPath(), 4000);
        tap(list, R.id.rec_iconrecord);
        // The time advanced runs past the 4000 ms clip, so completion fires. currentItemIndex
        // staying 0 shows the end was handled as the own clip, not as a list item finishing.
        advance(5);
        assertEquals(R.drawable.ic_play, recordIcon(list));
        assertFalse(app.emAudioPlayer.isPlaying());
        assertEquals(0, app.currentItemIndex);

        // Without a recording, delete only explains itself.
        tap(list, R.id.rec_icondelete);
        // This yes deletes the clip written before launch. The next delete tap finds no file, so
        // no new dialog appears (the latest stays the same object) and only the instruction text
        // changes.
        yes();
        AlertDialog shown = dialog();
        tap(list, R.id.rec_icondelete);
        assertSame(shown, dialog());
        assertEquals(app.getString(R.string.description_delete_button), instructions(list));

        // Stopping a recording that wrote no file leaves nothing recorded.
        tap(list, R.id.rec_iconrecord);
        // Nothing is written between these two taps, so stopping leaves the panel in its initial
        // state: the record prompt and the microphone icon.
        tap(list, R.id.rec_iconrecord);
        assertEquals(app.getString(R.string.record), instructions(list));
        assertEquals(R.drawable.ic_record_mic, recordIcon(list));
    }

    @Test
    public void commentWithTitleAndTranscriptIsUploadedAndKeptAsSelfRecording() throws Exception {
        register("Asha", "9811100002");
        AudioListActivity list = openList("rl-1");
        // Selecting a row makes its item the comment's target. The quoted title in the add-comment
        // instruction and the upload's parent_id both come from this row.
        row(list, 1, R.id.middlePanel).performClick();
        tap(list, R.id.fab);
        // The toggle reveals the pre-recording transcript field. Its text is later offered,
        // already filled in, in the transcription dialog.
        tap(list, R.id.transcription_yn);
        EditText transcript = list.findViewById(R.id.pre_recording_transcript);
        assertEquals(View.VISIBLE, transcript.getVisibility());
        transcript.setText("Onion prices fell again.");
        record(list);
        tap(list, R.id.rec_addcomment);
        assertEquals(app.getString(R.string.comment_on) + " \"Market prices this week\"", instructions(list));
        // The duration the phone reads from the kept copy.
        ShadowMediaMetadataRetriever.addMetadata(app.getExternalFilesDir(null) + "/audios/recording1.mp3",
                MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");

        // Uploading runs three dialogs in order: confirm, title, then transcription. The upload
        // starts only after the last one is confirmed.
        tap(list, R.id.rec_iconupload);
        assertEquals(app.getString(R.string.prompt_upload_recording), message(dialog()));
        yes();
        assertEquals(app.getString(R.string.prompt_recording_title), shadowOf(dialog()).getTitle().toString());
        answer("Onion prices");
        assertEquals(app.getString(R.string.prompt_recording_transcription), shadowOf(dialog()).getTitle().toString());
        assertEquals("Onion prices fell again.", ((EditText) shadowOf(dialog()).getView()).getText().toString());
        yes();

        // The upload completes asynchronously. Waiting for the kept item to appear in the
        // downloads list makes sure the checks below run after it has finished.
        waitUntil(() -> !App.localData.downloads.item_List.isEmpty());
        Properties upload = upload("Onion prices");
        assertEquals("Onion prices fell again.", upload.getProperty("transcript"));
        // The list and parent are sent as numeric ids, not as the string ids the screen was opened
        // with.
        assertEquals("1", upload.getProperty("resource_list_id"));
        assertEquals("12", upload.getProperty("parent_id"));
        assertEquals("9811100002", upload.getProperty("contact"));
        // Inside the upload folder the audio keeps the recording's file name, and its bytes must
        // equal CLIP.
        assertArrayEquals(CLIP, Files.readAllBytes(((Path) upload.get("dir")).resolve(recording().getName())));

        // The kept copy is labelled as a self recording. Its duration comes from the metadata
        // registered above for audios/recording1.mp3. The original recording file no longer exists
        // afterwards.
        Item kept = App.localData.downloads.item_List.get(0);
        assertEquals(app.getString(R.string.self_recording), kept.contributor);
        assertEquals("Onion prices", kept.title);
        assertEquals("Onion prices fell again.", kept.transcription);
        assertEquals(4000, kept.duration);
        assertArrayEquals(CLIP, Files.readAllBytes(new File(app.getExternalFilesDir(null), "audios/" + kept.audio).toPath()));
        assertFalse(recording().exists());
    }

    @Test
    public void blankTitleOrTranscriptStopsWithoutUploading() throws Exception {
        register("Asha", "9876543210");
        AudioListActivity list = openList("rl-1");
        tap(list, R.id.fab);
        record(list);
        tap(list, R.id.rec_iconupload);
        yes();
        // A whitespace-only title is refused: the title dialog is still the latest, so no
        // transcription dialog followed it.
        AlertDialog title = answer("   ");
        assertSame(title, dialog());

        tap(list, R.id.rec_iconupload);
        yes();
        answer("Onion prices");
        // A whitespace-only transcript also stops the upload. No uploading toast appears, and the
        // recording stays on disk for another try.
        answer("  ");
        assertNotEquals(app.getString(R.string.uploading_recording), ShadowToast.getTextOfLatestToast());
        assertTrue(recording().exists());
    }

    @Test
    public void withoutARecordingAPickedAudioFileBecomesTheRecording() throws Exception {
        register("Asha", "9876543210");
        AudioListActivity list = openList("rl-1");
        tap(list, R.id.fab);
        // With no recording file, the upload button offers to pick audio from the phone instead.
        tap(list, R.id.rec_iconupload);
        assertEquals(app.getString(R.string.upload_audio_from_phone), message(dialog()));
        yes();
        ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        Uri picked = Uri.parse("content://media/external/audio/media/5");
        // The content resolver serves CLIP for the picked URI, so the copy the result handler
        // writes to the recording path can be compared with it.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(CLIP));
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(CLIP, Files.readAllBytes(recording().toPath()));
        assertEquals(app.getString(R.string.recording_stopped), instructions(list));
    }

    @Test
    public void unregisteredUploadOpensRegistration() throws Exception {
        // No register call comes first here, so the upload reaches the registration check.
        AudioListActivity list = openList("rl-1");
        tap(list, R.id.fab);
        record(list);
        tap(list, R.id.rec_iconupload);
        assertRegistrationRequested(list);
    }

    @Test
    public void microphonePermissionIsAskedForOnlyWhenMissing() throws Exception {
        register("Asha", "9876543210");
        AudioListActivity list = openList("rl-1");
        tap(list, R.id.fab);
        // Robolectric grants the permission by default, so opening the recorder requests nothing.
        assertNull(shadowOf(list).getLastRequestedPermission());

        tap(list, R.id.rec_collapse);
        // After the denial, opening the recorder requests RECORD_AUDIO. No rationale toast appears
        // yet, because the system does not ask for one.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        tap(list, R.id.fab);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(list).getLastRequestedPermission().requestedPermissions);
        assertNotEquals(app.getString(R.string.request_audio_permissions), ShadowToast.getTextOfLatestToast());

        // After a refusal the phone suggests explaining why.
        tap(list, R.id.rec_collapse);
        // Once the system says a rationale should be shown, opening the recorder explains the
        // request with the request_audio_permissions toast.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        tap(list, R.id.fab);
        assertEquals(app.getString(R.string.request_audio_permissions), ShadowToast.getTextOfLatestToast());
    }
}
