/*
 * Builds one mp3 in the background from a chosen tune followed by the user's voice. The tune at
 * "FirstFilePath" is converted to mp3. Then either the recorded 3gp or the text-to-speech wav,
 * chosen by the "TEXTTOSPEECH" extra, is converted to a second mp3. The two are then joined end to
 * end into a time-stamped file in the app folder. Each FFmpeg step starts the next one from its
 * onSuccess callback, in the order m4AToMp3Command, then threeGpTomp3Conver or wavTomp3Conver,
 * then execFFmpegBinary. All steps read the path fields set in onHandleIntent. Progress is shown
 * by ongoing notification 751 and the preference key Name, and success posts notification 752,
 * which opens MainFileViewer.
 */
package com.selrivik.birthday.audio.maker.AudioMaker;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.selrivik.birthday.audio.maker.AudioViewer.MainFileViewer;
import com.selrivik.birthday.audio.maker.R;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioJoinService extends IntentService {

    private final String TAG = AudioJoinService.class.getName();
    /**
     * These are fixed intermediate mp3 paths in the cache folder: the converted voice and the
     * converted tune. Each job reuses and overwrites the same names.
     */
    String recordedAudioToMp3,assetAudioToMp3;
    String finalOutPutPath;
    String userEditedPath;
    String intentReceivedPath;
    String userTextToSpeech;
    /**
     * This is the name of the private SharedPreferences file that holds the run state under Name.
     */
    public static final String mypreference = "MySharedProfrence";
    /**
     * Under this key "YES_RUNNING" is stored while a job is under way and "NOT_RUNNING" once the
     * join has succeeded or a step has failed.
     */
    public static final String Name = "ProgressOrNot";
    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;

    FFmpeg ffmpeg;


    /**
     * IntentService needs a name for its worker thread, and the class name is used.
     */
    public AudioJoinService() {
        super(AudioJoinService.class.getName());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // The FFmpeg instance is fetched only on the first call. The binary load is requested
        // before any command runs.
        loadFFmpegBinary();
        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        // The name holds day, month, full year, 12-hour time down to milliseconds and an AM/PM
        // marker. Underscores keep slashes and colons out of the file name, so each run gets its
        // own output file.
        DateFormat dateFormat = new SimpleDateFormat("dd_MM_yyy hh_mm_ss_SSS a");
        Date date = new Date();

        // This is the voice recorded in the cache folder, used when the job is not text-to-speech.
        // It is removed after a successful join.
        userEditedPath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.APP_FOLDER_NAME)
                + "/" + getResources().getString(R.string.CACHE_DIRECTORY_NAME) +"/user_recorded_audio.3gp";

        userTextToSpeech = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.APP_FOLDER_NAME)
                + "/" + getResources().getString(R.string.CACHE_DIRECTORY_NAME) +"/text_to_audio.wav";

        // This is the tune chosen by the caller and the input of the first conversion.
        intentReceivedPath    = intent.getStringExtra("FirstFilePath");

        recordedAudioToMp3 = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.APP_FOLDER_NAME)
                + "/" + getResources().getString(R.string.CACHE_DIRECTORY_NAME) +"/recordedConvertedPath.mp3";

        assetAudioToMp3 = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.APP_FOLDER_NAME)
                + "/" + getResources().getString(R.string.CACHE_DIRECTORY_NAME) + "/assetConverterPath.mp3";

        finalOutPutPath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.APP_FOLDER_NAME)
                + "/Birthday_audio_"+dateFormat.format(date) + ".mp3";

        // Leftovers from an earlier run are removed, because an existing output file would make
        // ffmpeg ask whether to overwrite it, as no -y flag is passed.
        File f = new File(assetAudioToMp3);
        if (f.exists()) {
            f.delete();
        }

        File f1 = new File(recordedAudioToMp3);
        if (f1.exists()) {
            f1.delete();
        }

        Log.e(TAG, "" + assetAudioToMp3);
        Log.e(TAG, "" + recordedAudioToMp3);
        Log.e(TAG, "" + finalOutPutPath);
        // -aq 2 selects LAME variable-bitrate quality 2, where lower numbers mean higher quality.
        String[] command1 = {"-i",intentReceivedPath,"-acodec", "libmp3lame", "-aq","2",assetAudioToMp3};

        // The second argument only decides which voice conversion follows once the tune is
        // converted.
        m4AToMp3Command(command1, intent.getStringExtra("TEXTTOSPEECH"));

    }


    /**
     * Runs the first step, tune to mp3. On success it picks the voice conversion by msg, and on
     * failure it ends the job.
     */
    public void m4AToMp3Command(String[] command, final String msg) {


        try {

            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    Toasty.error(getApplicationContext(), "Error.", Toast.LENGTH_SHORT, true).show();
                    // Every failure path cancels the progress notification and stores NOT_RUNNING,
                    // so a failed job leaves no running state behind.
                    NotificationManagerCompat.from(getApplicationContext()).cancel(751);
                    editor.putString(Name, "NOT_RUNNING").commit();
                    Log.e("m4AToMp3Command", "m4a to mp3 : "+s);


                }

                @Override
                public void onSuccess(String message) {
                    Log.e("m4AToMp3Command", "SUCCESS m4a to mp3 : "+message);

                    // Any value other than "TEXT_TO_SPEECH" takes the recorded-3gp path.
                    if(msg.equals("TEXT_TO_SPEECH")){

                        // The speech wav is resampled to 44100 Hz stereo at 192 kbit/s and written
                        // to the same voice mp3 path that the 3gp branch uses.
                        String[] command = {"-i", userTextToSpeech, "-vn", "-ar", "44100", "-ac", "2", "-ab", "192k", "-f", "mp3", recordedAudioToMp3};
                        wavTomp3Conver(command);
                    }else{

                        String[] command = {"-i", userEditedPath, "-c:a", "libmp3lame", recordedAudioToMp3};
                        threeGpTomp3Conver(command);

                    }

                }

                @Override
                public void onProgress(String message) {
                    Log.e("m4AToMp3Command", "m4a to mp3 progress : " + message);
                }

                @Override
                public void onStart() {

                    // Only the first step's onStart shows the progress notification and stores
                    // YES_RUNNING; the later steps run under it.
                    showNotification();
                    Log.e("m4AToMp3Command", "m4a to mp3 Started : FFmpeg ");
                }

                @Override
                public void onFinish() {
                    Log.e("m4AToMp3Command", "m4a to mp3 Finished : FFmpeg ");
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }





    }

    /**
     * Converts the recorded 3gp voice to mp3 with libmp3lame, then starts the join on success.
     */
    public void threeGpTomp3Conver(String[] command) {
        try {

            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    Toasty.error(getApplicationContext(), "Error.", Toast.LENGTH_SHORT, true).show();
                    NotificationManagerCompat.from(getApplicationContext()).cancel(751);
                    editor.putString(Name, "NOT_RUNNING").commit();
                    Log.e("threeGpTomp3Conver", "FAILED 3gp to mp3 : "+s);


                }

                @Override
                public void onSuccess(String message) {
                    Log.e("threeGpTomp3Conver", "SUCCESS 3gp to mp3 : "+message);

//                  And here after successful 3gp to mp3 convert join audio file

                    String[] command = {"-i", assetAudioToMp3 , "-i", recordedAudioToMp3, "-filter_complex", "[0:0] [1:0]concat=n=2:v=0:a=1[out]" , "-map", "[out]", finalOutPutPath};
                    // Input 0's first stream (the tune) is followed by input 1's first stream (the
                    // voice). The filter takes n=2 segments, no video and one audio stream, and
                    // the result is mapped as the only output.
                    execFFmpegBinary(command);


                }

                @Override
                public void onProgress(String message) {
                    Log.e("threeGpTomp3Conver", "3gp to mp3 progress : " + message);
                }

                @Override
                public void onStart() {
                    Log.e("threeGpTomp3Conver", "3gp to mp3 Started : FFmpeg ");
                }

                @Override
                public void onFinish() {
                    Log.e("threeGpTomp3Conver", "3gp to mp3 Finished : FFmpeg ");
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }





    }


    /**
     * Converts the text-to-speech wav to mp3, then starts the same join as the 3gp branch.
     */
    public void wavTomp3Conver(String[] command) {
        try {

            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    Toasty.error(getApplicationContext(), "Error.", Toast.LENGTH_SHORT, true).show();
                    NotificationManagerCompat.from(getApplicationContext()).cancel(751);
                    editor.putString(Name, "NOT_RUNNING").commit();
                    Log.e("wavTomp3Conver", "FAILED wav to mp3 : "+s);


                }

                @Override
                public void onSuccess(String message) {
                    Log.e("wavTomp3Conver", "SUCCESS wav to mp3 : "+message);

//                  And here after successful wav to mp3 convert join audio file

                    String[] command = {"-i", assetAudioToMp3 , "-i", recordedAudioToMp3, "-filter_complex", "[0:0] [1:0]concat=n=2:v=0:a=1[out]" , "-map", "[out]", finalOutPutPath};
                    execFFmpegBinary(command);


                }

                @Override
                public void onProgress(String message) {
                    Log.e("wavTomp3Conver", "wav to mp3 progress : " + message);
                }

                @Override
                public void onStart() {
                    Log.e("wavTomp3Conver", "wav to mp3 Started : FFmpeg ");
                }

                @Override
                public void onFinish() {
                    Log.e("wavTomp3Conver", "wav to mp3 Finished : FFmpeg ");
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }





    }

    /**
     * Final step: joins the tune and voice mp3s into finalOutPutPath, then swaps the progress
     * notification for the completion one.
     */
    public void execFFmpegBinary(String[] command) {


        try {

            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    Toasty.error(getApplicationContext(), "Error.", Toast.LENGTH_SHORT, true).show();
                    NotificationManagerCompat.from(getApplicationContext()).cancel(751);
                    editor.putString(Name, "NOT_RUNNING").commit();
                    Log.e(TAG, "FAILED with output : " + s);


                }

                @Override
                public void onSuccess(String message) {
                    Log.e(TAG, "First SUCCESS with output : " + message);

                    Toasty.success(getApplicationContext(), "Your birthday audio is ready!", Toast.LENGTH_SHORT, true).show();
                    //Manually cancel notification
                    NotificationManagerCompat.from(getApplicationContext()).cancel(751);
                    // The ongoing notification 751 is cancelled first, and onCompleteNotification
                    // then stores NOT_RUNNING and posts 752.
                    onCompleteNotification();

                    // Intermediate files and the recorded 3gp are deleted only after a successful
                    // join; on failure they stay until the next job's cleanup.
                    File f = new File(assetAudioToMp3);
                    if (f.exists()) {
                        f.delete();
                    }

                    File f1 = new File(recordedAudioToMp3);
                    if (f1.exists()) {
                        f1.delete();
                    }

                    File f2 = new File(userEditedPath);
                    if (f2.exists()) {
                        f2.delete();
                    }
                }

                @Override
                public void onProgress(String message) {
                    Log.e(TAG, "progress : " + message);
                }

                @Override
                public void onStart() {
                    Log.e(TAG, "Audio Joining Started : FFmpeg ");
                }

                @Override
                public void onFinish() {
                    Log.e(TAG, "Audio Joining Finished : FFmpeg ");
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }




    }

    /**
     * Gets the FFmpeg singleton once and asks it to load its binary on every job. A load failure
     * or unsupported device is only logged, and the commands are still attempted.
     */
    public void loadFFmpegBinary() {

        try {
            if (ffmpeg == null) {
                Log.d(TAG, "loadFFmpegBinary: ");
                ffmpeg = FFmpeg.getInstance(this);
            }
            ffmpeg.loadBinary(new FFmpegLoadBinaryResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFailure() {
                    Log.e(TAG, "FFmpeg Load Fail...");
                }

                @Override
                public void onSuccess() {
                    Log.d(TAG, "FFmpeg currect loaded");
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegNotSupportedException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception i) {
            i.printStackTrace();
        }
    }

    public void showNotification() {

        // commit writes synchronously, so a reader sees YES_RUNNING as soon as this returns.
        editor.putString(Name, "YES_RUNNING");
        editor.commit();

        // The later setAutoCancel(false) overrides the earlier true. With setOngoing, the user
        // cannot swipe this notification away; it is removed by id 751 once the join ends or a
        // step fails.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText("Your birthday song in progress....")
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(false);

        // Id 751 is the one that every failure handler and the final success handler cancel.
        int notificationId = 751;
        NotificationManager notifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.notify(notificationId, mBuilder.build());

    }

    public void onCompleteNotification() {

        editor.putString(Name, "NOT_RUNNING");
        editor.commit();

        Intent intent_open = new Intent(this, MainFileViewer.class);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for each completion
        // notification.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent_open, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText("Your birthday song is ready!")
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent);

        // A separate id keeps this notice visible after 751 is cancelled. setAutoCancel removes it
        // when the user taps it.
        int notificationId = 752;
        NotificationManager notifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.notify(notificationId, mBuilder.build());

    }


}
