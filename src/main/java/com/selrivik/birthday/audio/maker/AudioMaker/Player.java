/*
 * Plays one audio file whose path, name and duration arrive as Intent extras, and starts playback
 * as soon as the screen opens. A Handler reruns mUpdateTimeTask every 100 ms to refresh the two
 * time labels and the seek bar. Dragging the bar stops that task, and on release the player seeks
 * and the task is restarted. The play button toggles pause and resume through playbtnClicked and
 * stateIndicator. Save scans the file into the media store and then opens an edit screen. Delete,
 * onPause and onDestroy each return a "restart" result to the caller.
 */
package com.selrivik.birthday.audio.maker.AudioMaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrivik.birthday.audio.maker.R;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Player extends Activity implements View.OnClickListener,MediaPlayer.OnCompletionListener,SeekBar.OnSeekBarChangeListener{
    /**
     * True when the next tap on play should start or resume, false while playing. It starts true,
     * but the playSong call in onCreate sets it false, so the first tap pauses.
     */
    boolean playbtnClicked=true;
    /**
     * Chooses the playSong branch: 0 loads the file from scratch, 2 resumes the existing player. A
     * play tap sets 2, and nothing in this class sets it back to 0.
     */
    int stateIndicator=0;
    String playFilePath,playFileName,playFileDuration;
        MediaPlayer mp;
        ImageButton play,play_next,play_previous;
        private Handler mHandler = new Handler();
        private Utilities utils;
        private int seekForwardTime = 5000; // 5000 milliseconds
        private int seekBackwardTime = 5000; // 5000 milliseconds
        private int currentSongIndex = 0;
        SeekBar  songProgressBar;
        TextView txt_start,txt_end,txt_file_name;
        String playFilesize,playFileFormat,playFileCreatedDate;
Button btn_save, btn_delete;
        Uri audioURI;
    String assetPath;
    /**
     * Wraps the base context with Calligraphy so its font handling applies to the views this
     * activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
        /**
         * Refreshes the labels and the bar from the player, then reposts itself 100 ms later, so
         * it keeps running until removeCallbacks in onStartTrackingTouch, onStopTrackingTouch or
         * onDestroy.
         */
        private Runnable mUpdateTimeTask = new Runnable() {
            @Override
            public void run() {
                long totalDuration = mp.getDuration();
                long currentDuration= mp.getCurrentPosition();
                // Displaying Total Duration time
                txt_end.setText("" + utils.milliSecondsToTimer(totalDuration));
                // Displaying time completed playing
                txt_start.setText("" + utils.milliSecondsToTimer(currentDuration));
                // Updating progress bar
                int progress = (int)(utils.getProgressPercentage(currentDuration,totalDuration));
                // The bar's max is set to 100 in playSong, so this value is a share of the total
                // duration on a 0–100 scale.
                songProgressBar.setProgress(progress);
                // Running this thread after 100 milliseconds
                mHandler.postDelayed(this, 100);
            }
        };

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // requestWindowFeature has to run before setContentView, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_player);
            // Touches outside the window, when it is shown as a dialog, do not close the player.
            setFinishOnTouchOutside(false);
            txt_file_name = findViewById(R.id.fragment_file_name);
            //
            Intent intent=getIntent();
            playFilePath=intent.getStringExtra("mplayFilePath");
            playFileName=intent.getStringExtra("playAudioName");
            playFileDuration=intent.getStringExtra("playAudioDuration");
            // Extension taken from the display name; for example, "wish.mp3" gives "mp3".
            playFileFormat = FilenameUtils.getExtension(playFileName);
            txt_file_name.setText(playFileName);
            //
            play=findViewById(R.id.btnPlay);
            play_next=findViewById(R.id.btnNext);
            play_previous=findViewById(R.id.btnPrevious);
            songProgressBar=findViewById(R.id.seek_bar);
            txt_start=findViewById(R.id.songCurrentDurationLabel);
            txt_end=findViewById(R.id.songTotalDurationLabel);
            btn_delete = findViewById(R.id.delete_player);
            btn_save = findViewById(R.id.save_player);
            play.setOnClickListener(this);
            play_next.setOnClickListener(this);
            play_previous.setOnClickListener(this);
            btn_delete.setOnClickListener(this);
            btn_save.setOnClickListener(this);
            mp=new MediaPlayer();
            utils = new Utilities();
            songProgressBar.setOnSeekBarChangeListener(this);
            mp.setOnCompletionListener(this);

            // play, songProgressBar and mp are all assigned above, as playSong uses them;
            // stateIndicator is still 0, so this loads and starts the file.
            playSong(playFilePath);
        // Read only for the save action, which forwards it under the different key "assetsPath".
        assetPath = getIntent().getStringExtra("ASSETS_PATH");

    }

        @Override
        public void onClick(View v) {
            int id=v.getId();
            switch (id)
            {
    case R.id.save_player: {
        // The edit screen is started only from the scan callback, after the file is in the media
        // store, with the file's Uri as data.
        audioURI = Uri.parse(playFilePath);
        MediaScannerConnection
                .scanFile(getApplicationContext(), new String[]{playFilePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Intent intent = new Intent(Intent.ACTION_EDIT, audioURI);
                        intent.putExtra("assetsPath", assetPath);
                        Log.e("AssetsPath",""+assetPath);
                        intent.setClassName("com.selrivik.birthday.song.maker", "com.selrivik.birthday.song.maker.AudioMaker.ActivityEditAudio");
                        startActivity(intent);
                    }
                });
        break;

    }
    case R.id.delete_player:
        // Removes the file, reports "restart" to the caller and closes the screen.
        File f = new File(playFilePath);
        f.delete();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("reset_message", "restart");
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
        break;
                case R.id.btnPlay:
                // Tap while paused or stopped: state 2 makes playSong resume the current player
                // instead of reloading it. After onCompletion, start on a completed MediaPlayer
                // plays again from the beginning.
                if(playbtnClicked==true){
                    stateIndicator=2;
                    play.setImageResource(R.drawable.ic_flat_pause_icon);
                    playSong(playFilePath);
                    playbtnClicked=false;
                }else {
                    // Tap while playing: pause only, so the position is kept for the next resume.
                    play.setImageResource(R.drawable.ic_flat_play_icon);
                    mp.pause();
                    playbtnClicked=true;
                }break;

            }
        }

        /**
         * State 0: reset, set the source, prepare synchronously, then start. On a failure the play
         * button is disabled, as there is nothing to play, and the progress updater is not
         * scheduled. State 2: resume the current player.
         */
        public void playSong(String path){
            if(stateIndicator==0) {
                try {
                    mp.reset();
                    mp.setDataSource(path);
                    Log.e("Root"," "+path);
                    mp.prepare();
                    mp.start();
                    play.setImageResource(R.drawable.ic_flat_pause_icon);
                    songProgressBar.setProgress(0);
                    songProgressBar.setMax(100);
                    // Updating progress bar
                    updateProgressBar();
                } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                    e.printStackTrace();
                    play.setEnabled(false);
                }
            }else if(stateIndicator==2){
                // The position is read before start, so the bar shows where playback resumes from.
                long totalDuration = mp.getDuration();
                long currentDuration= mp.getCurrentPosition();
                mp.start();
                int progress = (int)(utils.getProgressPercentage(currentDuration,totalDuration));
                songProgressBar.setProgress(progress);
                songProgressBar.setMax(100);
                // Updating progress bar
                updateProgressBar();

            }
            // Set after either branch, so the next play tap pauses.
            playbtnClicked=false;

        }
        @Override
        public void onCompletion(MediaPlayer mp) {
            // At the end of playback the button offers play again; the next tap sets state 2 and
            // calls start.
            play.setImageResource(R.drawable.ic_flat_play_icon);
            playbtnClicked=true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops the updater so it does not pull the thumb back while it is being dragged.
            mHandler.removeCallbacks(mUpdateTimeTask);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Removing again and then posting once leaves exactly one pending run. The bar value
            // is turned back into milliseconds against the total duration via utils, for seekTo.
            mHandler.removeCallbacks(mUpdateTimeTask);
            // get current song position
            int totalDuration = mp.getDuration();
            int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);
            // forward or backward to certain seconds
            mp.seekTo(currentPosition);
            // update timer progress again
            updateProgressBar();

        }

        public void updateProgressBar() {
            // The first refresh comes 100 ms after the call; each call posts one more run of
            // mUpdateTimeTask.
            mHandler.postDelayed(mUpdateTimeTask, 100);
        }
        @Override
        protected void onPause() {
            super.onPause();
            // The caller gets the "restart" result however the screen is left. Pausing the player
            // does not finish the activity; finish is called only when nothing was playing. The
            // button then offers play, and one tap resumes where the pause left off.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("reset_message", "restart");
            setResult(Activity.RESULT_OK, resultIntent);
            if (mp.isPlaying()) {
                mp.pause();
                play.setImageResource(R.drawable.ic_flat_play_icon);
                playbtnClicked=true;
            } else {
                finish();
            }
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Same result as onPause, but a playing player is stopped. Then the updater ends and
            // the player is released, as the screen is gone.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("reset_message", "restart");
            setResult(Activity.RESULT_OK, resultIntent);
            if (mp.isPlaying()) {
                mp.stop();
            } else {
                finish();
            }
            // Pending runs are removed before release, as each run calls getDuration and
            // getCurrentPosition on the player.
            mHandler.removeCallbacks(mUpdateTimeTask);
            mp.release();
        }
        // Back Button
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Only the home item is acted on, by routing it to onBackPressed; every item is
            // reported as consumed.
            switch (item.getItemId()) {
                case android.R.id.home:
                    onBackPressed();
                    break;
            }

            return true;
        }

        @Override
        public void onBackPressed() {
            // The default back handling finishes the activity; a playing player is also stopped
            // here.
            super.onBackPressed();
            if (mp.isPlaying()) {
                mp.stop();

            }
            else {
                finish();
            }
        }
        void shareAudio(){
            // The path is built from the external storage root, the app_name string and
            // playFileName, not from playFilePath. It is shared as a file Uri through a chooser.
            String mFilePath2 = Environment.getExternalStorageDirectory().getAbsolutePath();
            mFilePath2 = mFilePath2 + "/" + (getResources().getString(R.string.app_name)) + "/" + playFileName;
            File file = new File(mFilePath2);
            Uri uri_share = Uri.fromFile(file);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("audio/*");
            share.putExtra(Intent.EXTRA_STREAM, uri_share);
            startActivity(Intent.createChooser(share, "Share this audio"));

        }
    }
