/*
 * Robolectric checks of the wish screen, each starting it with one chosen tune. The tests press
 * its buttons and read the shadows of the recorder, the speech engine and the application. They
 * check which files are written, which screen opens and which service intent is sent; the service
 * itself is never run.
 */
package com.selrivik.birthday.audio.maker.AudioMaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;

import com.selrivik.birthday.audio.maker.R;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainAudioMaker2Test {
    static final String TUNE = "Tune 5 (G4).m4a";
    ActivityMainAudioMaker2 activity;
    String cache;

    @Before
    public void chooseATune() {
        Intent chosen = new Intent().putExtra("assetFilePath", TUNE);
        // setup() runs onCreate through onResume, so the cache paths and button listeners exist
        // before each test.
        activity = Robolectric.buildActivity(ActivityMainAudioMaker2.class, chosen).setup().get();
        // Spelled out rather than read from resources, so any change to the folder names in the
        // strings breaks these tests.
        cache = Environment.getExternalStorageDirectory() + "/Birthday Song Maker/.cache/";
    }

    @Test
    public void recordingGoesToTheServicePathAndOpensThePlayer() {
        activity.findViewById(R.id.record_button).performClick();
        // Reads the activity's recorder field directly; it is set only after the first click.
        ShadowMediaRecorder recorder = shadowOf(activity.recorder);
        assertEquals(cache + "user_recorded_audio.3gp", recorder.getOutputPath());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        // This shadow is kept because the field becomes null after the stop click, while the
        // shadow still reports the released state.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());

        activity.findViewById(R.id.record_button).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(Player.class.getName(), player.getComponent().getClassName());
        assertEquals(cache + "user_recorded_audio.3gp", player.getStringExtra("mplayFilePath"));
        // playAudioName is only the file-name part of the path.
        assertEquals("user_recorded_audio.3gp", player.getStringExtra("playAudioName"));
        assertEquals(TUNE, player.getStringExtra("ASSETS_PATH"));
    }

    @Test
    public void typedWishIsSpokenToTheWavThenTheServiceStarts() throws Exception {
        ((EditText) activity.findViewById(R.id.wish_text)).setText("Happy birthday, Ann!");
        activity.findViewById(R.id.make_song_button).performClick();
        TextToSpeech speech = activity.textToSpeech;
        assertEquals("Happy birthday, Ann!", shadowOf(speech).getLastSynthesizeToFileText());
        assertEquals(new File(cache + "text_to_audio.wav"), shadowOf(speech).getLastSynthesizeToFile());
        // Synthesis has not been reported finished yet, so onDone has not run and no service may
        // have started.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        // Robolectric's engine reports the file done on the next synthesis it is told to finish.
        shadowOf(speech).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        // A second tap synthesizes again, and the simulated result completes it, which fires
        // onDone on the newest listener.
        activity.findViewById(R.id.make_song_button).performClick();
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(AudioJoinService.class.getName(), service.getComponent().getClassName());
        assertEquals("TEXT_TO_SPEECH", service.getStringExtra("TEXTTOSPEECH"));
        File tune = new File(service.getStringExtra("FirstFilePath"));
        // The tune's cached copy must hold exactly the asset's bytes.
        assertArrayEquals(IOUtils.toByteArray(activity.getAssets().open(TUNE)), FileUtils.readFileToByteArray(tune));
    }

    @Test
    public void withARecordingAndNoWishTheServiceTakesTheRecording() throws Exception {
        // Any content will do, since makeSong only checks that the file exists.
        FileUtils.writeStringToFile(new File(cache + "user_recorded_audio.3gp"), "voice", "UTF-8");
        activity.findViewById(R.id.make_song_button).performClick();
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(AudioJoinService.class.getName(), service.getComponent().getClassName());
        // Only rules out the speech path; the exact value sent for a recording is not pinned here.
        assertEquals(false, "TEXT_TO_SPEECH".equals(service.getStringExtra("TEXTTOSPEECH")));
        assertEquals(true, new File(service.getStringExtra("FirstFilePath")).exists());
    }

    @Test
    public void withNeitherNothingStartsAndTheScreenSaysSo() {
        // Neither a typed wish nor a recording file is present, so the toast is the only effect.
        activity.findViewById(R.id.make_song_button).performClick();
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertEquals("Record your voice or type a wish first.", ShadowToast.getTextOfLatestToast());
    }
}
