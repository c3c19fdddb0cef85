/*
 * Collects the user's part of a birthday song and then starts the job that joins it to the tune.
 * The record button toggles a MediaRecorder that writes to a fixed cache path, and a null recorder
 * field means no recording is running. Stopping a recording opens Player on it. The make-song
 * button prefers typed text: TextToSpeech writes it to a wav, and only its onDone callback starts
 * the service. With no text, an existing recording is sent instead. All files sit under the cache
 * folder built in onCreate, so onCreate must run first.
 */
package com.selrivik.birthday.audio.maker.AudioMaker;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selrivik.birthday.audio.maker.R;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Adds the user's part to the tune chosen in ActivityMainAudioMaker: a voice recording, or a typed
 * wish spoken by text-to-speech. Making the song copies the tune out of the assets and hands both
 * to AudioJoinService, which reads the user's part from the cache paths below.
 */
public class ActivityMainAudioMaker2 extends AppCompatActivity {

    /**
     * Kept as a field so the anonymous listeners below can pass the activity as a Context.
     */
    Context c = this;

    /**
     * The asset name chosen on the previous screen; it is also reused as the file name of the
     * tune's copy in the cache folder.
     */
    String assetFilePath;
    String cacheDir, recordedAudioPath, textToSpeechPath;
    /**
     * Non-null exactly while a recording is in progress; the record button reads it to choose
     * between start and stop.
     */
    MediaRecorder recorder;
    TextToSpeech textToSpeech;
    Button recordButton, makeSongButton;
    EditText wishText;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_audio_maker2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Add Your Wish");

        // Set by ActivityMainAudioMaker when a tune row is tapped.
        assetFilePath = getIntent().getStringExtra("assetFilePath");

        // The same paths that AudioJoinService reads.
        cacheDir = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.APP_FOLDER_NAME)
                + "/" + getResources().getString(R.string.CACHE_DIRECTORY_NAME) + "/";
        recordedAudioPath = cacheDir + "user_recorded_audio.3gp";
        textToSpeechPath = cacheDir + "text_to_audio.wav";
        // Created up front so the recorder and the speech engine have a folder to write into; if
        // the folder already exists the false result is ignored.
        new File(cacheDir).mkdirs();

        textToSpeech = new TextToSpeech(c, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
            }
        });

        recordButton = findViewById(R.id.record_button);
        makeSongButton = findViewById(R.id.make_song_button);
        wishText = findViewById(R.id.wish_text);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the state: the first starts a recording, the next stops it.
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });

        makeSongButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeSong();
            }
        });
    }

    private void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // Every recording goes to the same path, so a new one replaces the previous one.
        recorder.setOutputFile(recordedAudioPath);
        try {
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        recorder.start();
        // The label shows the action the next tap will take.
        recordButton.setText("Stop recording");
    }

    /**
     * Stops the recorder and opens Player on the recording, so it can be heard, deleted or saved.
     */
    private void stopRecording() {
        recorder.stop();
        recorder.release();
        // Cleared so the next tap builds a fresh recorder rather than stopping this released one
        // again.
        recorder = null;
        recordButton.setText("Record your voice");

        Intent i = new Intent(c, Player.class);
        // Player gets the full path to play, the bare name for display (here
        // "user_recorded_audio.3gp") and the tune's asset name.
        i.putExtra("mplayFilePath", recordedAudioPath);
        i.putExtra("playAudioName", new File(recordedAudioPath).getName());
        i.putExtra("ASSETS_PATH", assetFilePath);
        startActivity(i);
    }

    /**
     * A typed wish wins over a recording: it is spoken into the wav file first, and the service
     * starts once that file is done.
     */
    private void makeSong() {
        String wish = wishText.getText().toString().trim();
        if (!wish.isEmpty()) {
            // The listener is replaced on each tap, so only the newest one is called. onStart and
            // onError do nothing, so a failed synthesis starts no service.
            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    startAudioJoinService("TEXT_TO_SPEECH");
                }

                @Override
                public void onError(String utteranceId) {
                }
            });
            // "wish" is the utterance id passed back to the listener; the wav at textToSpeechPath
            // is overwritten on each call.
            textToSpeech.synthesizeToFile(wish, null, new File(textToSpeechPath), "wish");
        } else if (new File(recordedAudioPath).exists()) {
            startAudioJoinService("RECORDED_AUDIO");
        } else {
            Toasty.error(c, "Record your voice or type a wish first.", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * ffmpeg reads files, not assets, so the chosen tune is copied into the cache folder first.
     */
    private void startAudioJoinService(String userPart) {
        // For example "Tune 5 (G4).m4a" becomes the cache folder followed by "Tune 5 (G4).m4a".
        String tunePath = cacheDir + assetFilePath;
        try {
            // If opening or copying fails, the trace is printed and the service still starts with
            // this path.
            ActivityMainAudioMaker.createFileFromInputStream(null, getAssets().open(assetFilePath), tunePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent i = new Intent(c, AudioJoinService.class);
        i.putExtra("FirstFilePath", tunePath);
        // Tells the service which cached file to join after the tune: "TEXT_TO_SPEECH" for the
        // wav, "RECORDED_AUDIO" for the 3gp.
        i.putExtra("TEXTTOSPEECH", userPart);
        startService(i);
    }

    @Override
    protected void onDestroy() {
        // Frees the speech engine created in onCreate before the activity goes away.
        textToSpeech.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply closes this screen, returning to the tune list.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
