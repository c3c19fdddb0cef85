/*
 * Robolectric checks of Player on a small text file that the shadow media player is told is
 * 3665000 ms long. Each test opens the screen the way the wish screen does, with a path, a name
 * and an asset. It then advances the main looper to move playback and the progress updates
 * forward. Finally it reads the labels, the seek bar, the play icon, the activity result and the
 * scanner shadow.
 */
package com.selrivik.birthday.audio.maker.AudioMaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrivik.birthday.audio.maker.R;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    // One hour, one minute and five seconds.
    static final int LENGTH = 3665000;
    File song = new File(Environment.getExternalStorageDirectory(), "Birthday Song Maker/song.mp3");
    ActivityController<Player> controller;
    Player player;

    @Before
    public void openThePlayer() throws Exception {
        // The bytes are never decoded; the shadow player takes the length from the media info
        // below.
        FileUtils.writeStringToFile(song, "audio", "UTF-8");
        // Zero preparation delay, so playback can start during setup.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        Intent open = new Intent().putExtra("mplayFilePath", song.getPath()).putExtra("playAudioName", "song.mp3")
                .putExtra("ASSETS_PATH", "Tune 1 (C4).m4a");
        controller = Robolectric.buildActivity(Player.class, open).setup();
        player = controller.get();
    }

    @Test
    public void opensPlayingTheFileWithItsNameAndTimes() {
        assertTrue(player.mp.isPlaying());
        assertEquals(DataSource.toDataSource(song.getPath()), shadowOf(player.mp).getDataSource());
        assertEquals("song.mp3", text(R.id.fragment_file_name));
        // Advancing 66.5 s moves the position to 66500 ms. The label reads "1:06", and the bar
        // shows 66500 / 3665000 × 100 = 1.81, cast to 1.
        ShadowLooper.idleMainLooper(66500, TimeUnit.MILLISECONDS);
        assertEquals("1:01:05", text(R.id.songTotalDurationLabel));
        assertEquals("1:06", text(R.id.songCurrentDurationLabel));
        assertEquals(1, player.songProgressBar.getProgress());
        assertEquals(R.drawable.ic_flat_pause_icon, playIcon());
    }

    @Test
    public void pauseThenPlayResumesWhereItStopped() {
        // Lets some playback happen so the paused position is not zero.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        player.findViewById(R.id.btnPlay).performClick();
        assertFalse(player.mp.isPlaying());
        assertEquals(R.drawable.ic_flat_play_icon, playIcon());
        int paused = player.mp.getCurrentPosition();
        // Time passing while paused must not move the position checked below.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        player.findViewById(R.id.btnPlay).performClick();
        assertTrue(player.mp.isPlaying());
        assertEquals(paused, player.mp.getCurrentPosition());
        assertEquals(R.drawable.ic_flat_pause_icon, playIcon());
    }

    @Test
    public void movingTheSeekBarSeeksThere() {
        SeekBar bar = player.findViewById(R.id.seek_bar);
        // Only the stop-tracking callback is delivered by hand. 50 of 100 on a 3665000 ms song is
        // 1832500 ms, half the length.
        bar.setProgress(50);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        ShadowLooper.idleMainLooper();
        assertEquals(LENGTH / 2, player.mp.getCurrentPosition());
    }

    @Test
    public void theIconGoesBackToPlayAtTheEndAndOneTapPlaysAgain() {
        // Runs one second past the end so the completion is handled.
        ShadowLooper.idleMainLooper(LENGTH + 1000, TimeUnit.MILLISECONDS);
        assertFalse(player.mp.isPlaying());
        assertEquals(R.drawable.ic_flat_play_icon, playIcon());
        player.findViewById(R.id.btnPlay).performClick();
        assertTrue(player.mp.isPlaying());
    }

    @Test
    public void leavingWhilePlayingPausesAndOneTapResumesOnReturn() {
        // Only pause is called, not stop, so the same player is expected on resume.
        controller.pause();
        assertFalse(player.mp.isPlaying());
        assertEquals(R.drawable.ic_flat_play_icon, playIcon());
        controller.resume();
        player.findViewById(R.id.btnPlay).performClick();
        assertTrue(player.mp.isPlaying());
    }

    @Test
    public void closingTheScreenReleasesThePlayerAndEndsTheUpdates() {
        // The full teardown must release the player and leave no pending progress update on the
        // looper.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.mp).getState());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Duration.ZERO means no task is left scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aFileThatCannotBeLoadedLeavesNothingToPlay() {
        // No media info is registered for this path, so loading it fails; the ASSETS_PATH extra is
        // also left out.
        Intent open = new Intent().putExtra("mplayFilePath", song.getParent() + "/missing.mp3").putExtra("playAudioName", "missing.mp3");
        Player broken = Robolectric.buildActivity(Player.class, open).setup().get();
        // A disabled play button is how the screen shows there is nothing to play.
        assertFalse(broken.findViewById(R.id.btnPlay).isEnabled());
    }

    @Test
    public void deleteRemovesTheFileAndAsksForARestart() {
        player.findViewById(R.id.delete_player).performClick();
        assertFalse(song.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        // The result asks the caller to restart, with "restart" stored under "reset_message".
        assertEquals("restart", shadowOf(player).getResultIntent().getStringExtra("reset_message"));
        assertTrue(player.isFinishing());
    }

    @Test
    public void saveHasTheMediaScannerScanTheFile() {
        player.findViewById(R.id.save_player).performClick();
        // Save is judged only by the path handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(song.getPath()));
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private int playIcon() {
        return shadowOf(((ImageButton) player.findViewById(R.id.btnPlay)).getDrawable()).getCreatedFromResId();
    }
}
