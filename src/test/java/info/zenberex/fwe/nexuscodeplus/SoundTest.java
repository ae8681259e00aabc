/*
 * Tests the sound-file sync that runs before the home page loads, and bgm and voice playback. The
 * sync fetches /game/manageapi/filelist and downloads each listed file into the app's files
 * directory. It records what it got in the SOUNDFILE_BACKUP preference and shows a progress dialog
 * whose maximum is the sum of the file sizes. Later syncs skip unchanged files, fetch changed ones
 * again and delete those no longer listed. A failed or unparsable list changes nothing, and a
 * refused download is not recorded, so the next sync fetches it. Tests change the served sounds
 * folder between syncs to drive these cases, and send bgm and voice links that control the music
 * volume and the activity's single voicePlayer.
 */
package info.zenberex.fwe.nexuscodeplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.GameServer;

public class SoundTest extends AppTestBase {

    /**
     * Robolectric's media player learns each source's duration and preparation delay only from
     * this provider. Here every source lasts 1000 ms and prepares at once, so a voice ends after
     * one second of looper time.
     */
    @Before
    public void mediaInfo() {
        // the host's part: what a media player learns of each data source
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Gives "" when no backup exists, so contains() checks need no null test.
     */
    String soundBackup() {
        return activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE).getString("SOUNDFILE_BACKUP", "");
    }

    byte[] downloaded(String name) throws Exception {
        return Files.readAllBytes(activity.getFileStreamPath(name).toPath());
    }

    /**
     * Loading about:blank first keeps the later endsWith check from passing on the earlier page.
     * initAttributionAndLoad then runs the sync and the page load again.
     */
    void syncAgain() throws Exception {
        activity.webView.loadUrl("about:blank");
        activity.initAttributionAndLoad();
        waitFor(() -> lastLoadedUrl().endsWith("game/top/index"));
    }

    @Test
    public void syncDownloadsEachListedFileWithProgressDialog() throws Exception {
        // Two files of 3000 bytes each give a dialog maximum of 6000, and progress of 3000 once
        // the first file is in.
        byte[] bgm = new byte[3000];
        Arrays.fill(bgm, (byte) 'b');
        Files.write(new File(sounds, "bgm_title.wav").toPath(), bgm);
        Files.write(new File(sounds, "voice_001.wav").toPath(), bgm);
        launch();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Polls for up to 200 × 25 ms = 5 s until the backup lists the second file, before the
        // main looper is drained.
        for (int i = 0; i < 200 && !soundBackup().contains("voice_001.wav"); i++) Thread.sleep(25);
        List<Integer> progress = new ArrayList<>();
        // Runs the main looper one task at a time and records each new progress value. Idling all
        // at once would show only the final one.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (progress.isEmpty() || progress.get(progress.size() - 1) != dialog.getProgress()) progress.add(dialog.getProgress());
        }
        // the bar stands at the first file's size once that file is in, and is full at the end
        assertEquals(6000, dialog.getMax());
        assertTrue(progress.contains(3000));
        assertEquals(6000, (int) progress.get(progress.size() - 1));
        assertFalse(dialog.isShowing());

        assertEquals("https://game-server.example/game/top/index", lastLoadedUrl());
        assertArrayEquals(bgm, downloaded("bgm_title.wav"));
        assertArrayEquals(bgm, downloaded("voice_001.wav"));
        assertTrue(soundBackup().contains("\"filename\":\"bgm_title.wav\""));
    }

    @Test
    public void syncKeepsUnchangedRefreshesChangedAndDeletesRemovedFiles() throws Exception {
        start();
        syncAgain();
        // Two syncs give two list requests but only two downloads in all, so files that did not
        // change are not fetched again.
        assertEquals(2, server.requests("/game/manageapi/filelist").size());
        assertEquals(2, server.requests("/sounds/bgm_title.wav").size() + server.requests("/sounds/voice_001.wav").size());

        File bgm = new File(sounds, "bgm_title.wav");
        writeSound("bgm_title.wav", "bgm v2");
        // The list reports last_modified in seconds, so adding 60 s marks bgm as changed. The
        // deleted voice file drops out of the list, so the app deletes its copy and its backup
        // entry.
        bgm.setLastModified(bgm.lastModified() + 60000);
        new File(sounds, "voice_001.wav").delete();
        syncAgain();
        assertEquals("bgm v2", new String(downloaded("bgm_title.wav")));
        assertFalse(activity.getFileStreamPath("voice_001.wav").exists());
        assertFalse(soundBackup().contains("voice_001.wav"));
    }

    @Test
    public void missingOrUnparsableListEndsAsSuccessWithNothingChanged() throws Exception {
        start();
        String backup = soundBackup();
        // With the server stopped, the list request fails, yet syncAgain still reaches the home
        // page, and the files and backup stay as they were.
        server.stop();
        syncAgain();
        assertEquals(backup, soundBackup());
        assertTrue(activity.getFileStreamPath("voice_001.wav").exists());

        // parseFileList gives null both for a JSON object that is not a list and for text that is
        // not JSON.
        assertNull(new SoundFileDownloadTask(activity).parseFileList("{\"filename\":\"x\"}"));
        assertNull(new SoundFileDownloadTask(activity).parseFileList("not a list"));
    }

    @Test
    public void volumeAndVoiceCommandsDriveAudioAndThePage() throws Exception {
        start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        openLink("app-api://bgm,getVolume");
        // The page gets current/max as a float. For setVolume,0.5, a maximum of 15 would round 7.5
        // to 8 and write bgmFnc.volume(0.53333336).
        assertEquals("javascript:bgmFnc.volume(" + (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) max + ")", lastLoadedUrl());
        openLink("app-api://bgm,setVolume,0.5");
        assertEquals(Math.round(max * 0.5f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("javascript:bgmFnc.volume(" + (float) Math.round(max * 0.5f) / (float) max + ")", lastLoadedUrl());

        openLink("app-api://voice,play,voice_001.wav");
        MediaPlayer voice = activity.voicePlayer;
        assertTrue(voice.isPlaying());
        // Playing the file that is already playing must keep the same player.
        openLink("app-api://voice,play,voice_001.wav");
        assertSame(voice, activity.voicePlayer);

        // A bgm play command is checked through the same voicePlayer and currentVoiceFile fields.
        openLink("app-api://bgm,play,bgm_title.wav");
        assertEquals("bgm_title.wav", activity.currentVoiceFile);
        assertTrue(activity.voicePlayer.isPlaying());

        // Pausing and resuming the activity must pause and resume the playing voice.
        controller.pause();
        assertFalse(activity.voicePlayer.isPlaying());
        controller.resume();
        assertTrue(activity.voicePlayer.isPlaying());

        openLink("app-api://voice,stop");
        assertNull(activity.voicePlayer);
    }

    @Test
    public void finishedOrPausedVoiceIsReleasedAndPlaysAgain() throws Exception {
        start();
        openLink("app-api://voice,play,voice_001.wav");
        MediaPlayer first = activity.voicePlayer;
        // Idling 2 s runs past the 1000 ms duration, so the first voice finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(first.isPlaying());

        openLink("app-api://voice,play,voice_001.wav");
        // Playing after completion must release the old player, leaving it in END, and start a new
        // one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(activity.voicePlayer.isPlaying());

        MediaPlayer second = activity.voicePlayer;
        // A stop while paused must release the player, and the resume that follows must not create
        // another.
        controller.pause();
        openLink("app-api://voice,stop");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        controller.resume();
        assertNull(activity.voicePlayer);
    }

    @Test
    public void refusedDownloadIsNotKeptAsDownloadedAndIsFetchedAtNextSync() throws Exception {
        server.stop();
        boolean[] refuse = {true};
        // The one-element array lets the test lift the refusal after the server is built. Until
        // then, voice_001.wav gets 503 and everything else gets the normal answers.
        server = new GameServer(sounds) {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return refuse[0] && request.getPath().equals("/sounds/voice_001.wav") ? new MockResponse().setResponseCode(503) : super.dispatch(request);
            }
        };
        server.start();
        launch();
        // The dialog closes when the sync ends; the refused file must then be missing from the
        // backup.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(soundBackup().contains("bgm_title.wav"));
        assertFalse(soundBackup().contains("voice_001.wav"));

        refuse[0] = false;
        syncAgain();
        assertEquals("voice one", new String(downloaded("voice_001.wav")));
    }

    @Test
    public void voiceNotYetDownloadedIsSyncedThenPlayed() throws Exception {
        start();
        // The new file is added to the served folder after the first sync. Playing it must trigger
        // a sync that fetches it, and only then start playback.
        writeSound("voice_002.wav", "voice two");
        openLink("app-api://voice,play,voice_002.wav");
        waitFor(() -> activity.voicePlayer != null && activity.voicePlayer.isPlaying());
        assertEquals("voice_002.wav", activity.currentVoiceFile);
        assertEquals("voice two", new String(downloaded("voice_002.wav")));
    }
}
