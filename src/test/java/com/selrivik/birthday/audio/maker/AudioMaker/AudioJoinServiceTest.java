/*
 * Drives AudioJoinService end to end through Robolectric's intent service controller, with real
 * files and the machine's own ffmpeg and ffprobe. Each test copies a two-second tune into the
 * cache and writes the user's part as silence. It then runs the job once and checks the toast, the
 * running flags written to shared preferences, the notifications and the single song left in the
 * app folder. Where the silence begins shows where the tune ends, and the total length shows that
 * both parts were kept.
 */
package com.selrivik.birthday.audio.maker.AudioMaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.selrivik.birthday.audio.maker.AudioViewer.MainFileViewer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs the service whole on this machine's ffmpeg, on audio that the test makes with it. */
@RunWith(RobolectricTestRunner.class)
public class AudioJoinServiceTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The same folder the app uses; its .cache child is where the service reads its inputs.
     */
    File folder = new File(Environment.getExternalStorageDirectory(), "Birthday Song Maker");
    File cache = new File(folder, ".cache");
    List<String> flags = new ArrayList<>();
    /**
     * Records every value written to the service's preferences file, in order, so the running flag
     * can be checked as a sequence.
     */
    SharedPreferences.OnSharedPreferenceChangeListener flagListener = (prefs, key) -> flags.add(prefs.getString(key, null));

    @Before
    public void copyTheChosenTune() throws Exception {
        FileUtils.copyFile(new File("src/main/assets/Tune 1 (C4).m4a"), new File(cache, "tune.m4a"));
        // Registered before the service runs, so no flag write is missed.
        app.getSharedPreferences("MySharedProfrence", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(flagListener);
    }

    @Test
    public void recordingIsJoinedAfterTheTune() throws Exception {
        // A silent part shows where the two-second tune ends in the song.
        run("ffmpeg", "-f", "lavfi", "-i", "anullsrc=r=44100:cl=mono", "-t", "1", "-c:a", "aac", cache + "/user_recorded_audio.3gp");
        File song = makeSong("RECORDED_AUDIO");
        assertEquals(2.0, silenceStart(song), 0.15);
        // Two seconds of tune plus one of recording, within 0.2 s.
        assertEquals(3.0, duration(song), 0.2);
    }

    @Test
    public void typedWishIsJoinedAfterTheTune() throws Exception {
        // 1.5 s of silence at 22050 Hz, written as the wav the service reads for typed wishes.
        run("ffmpeg", "-f", "lavfi", "-i", "anullsrc=r=22050:cl=mono", "-t", "1.5", cache + "/text_to_audio.wav");
        File song = makeSong("TEXT_TO_SPEECH");
        assertEquals(2.0, silenceStart(song), 0.15);
        // 2 + 1.5 seconds.
        assertEquals(3.5, duration(song), 0.2);
    }

    @Test
    public void aFailingStepSaysErrorEndsTheJobAndWritesNoSong() throws Exception {
        // No user file was written to the cache, so a step of the job has nothing to read.
        startService("RECORDED_AUDIO");
        assertEquals("Error.", ShadowToast.getTextOfLatestToast());
        // Even on failure the flag goes to running and back again.
        assertEquals(Arrays.asList("YES_RUNNING", "NOT_RUNNING"), flags);
        assertEquals(0, songs().length);
        // Neither notification id may be left posted after a failure.
        assertNull(shadowOf(notifications()).getNotification(751));
        assertNull(shadowOf(notifications()).getNotification(752));
    }

    private File makeSong(String userPart) throws Exception {
        startService(userPart);
        assertEquals("Your birthday audio is ready!", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("YES_RUNNING", "NOT_RUNNING"), flags);
        assertNull(shadowOf(notifications()).getNotification(751));
        // The ready notification, under id 752, opens MainFileViewer when tapped.
        Notification ready = shadowOf(notifications()).getNotification(752);
        assertEquals(MainFileViewer.class.getName(), shadowOf(ready.contentIntent).getSavedIntent().getComponent().getClassName());
        // The intermediate files and the user's recording must all be gone after a successful job.
        for (String temporary : new String[]{"assetConverterPath.mp3", "recordedConvertedPath.mp3", "user_recorded_audio.3gp"}) {
            assertFalse(temporary, new File(cache, temporary).exists());
        }
        assertEquals(1, songs().length);
        // Only the prefix and the extension are fixed; the middle of the name may vary.
        assertTrue(songs()[0].getName().matches("Birthday_audio_.+\\.mp3"));
        return songs()[0];
    }

    private void startService(String userPart) {
        Intent job = new Intent(app, AudioJoinService.class)
                .putExtra("FirstFilePath", new File(cache, "tune.m4a").getPath())
                .putExtra("TEXTTOSPEECH", userPart);
        // handleIntent runs the job synchronously on the test thread, so everything has finished
        // when it returns.
        Robolectric.buildIntentService(AudioJoinService.class, job).create().handleIntent();
    }

    private File[] songs() {
        // Only files are counted, so the .cache folder inside is never taken for a song.
        return folder.listFiles(File::isFile);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static double duration(File song) throws Exception {
        // csv=p=0 makes ffprobe print just the number of seconds.
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", song.getPath()).trim());
    }

    private static double silenceStart(File song) throws Exception {
        Matcher start = Pattern.compile("silence_start: ([0-9.]+)")
                .matcher(run("ffmpeg", "-i", song.getPath(), "-af", "silencedetect=d=0.5", "-f", "null", "-"));
        assertTrue(start.find());
        return Double.parseDouble(start.group(1));
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        // A non-zero exit fails the test with the tool's whole output, which includes stderr
        // because the streams are merged.
        assertEquals(output, 0, process.waitFor());
        return output;
    }
}
