package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the FFmpeg Android library, whose packaged ffmpeg binaries are built for Android
 * devices: this one runs the machine's own "ffmpeg" program with exactly the given arguments and
 * reports through the same handlers, in the calling thread: each output line as it comes, then the
 * result once the program has ended.
 */
public class FFmpeg {

    /**
     * Returns a new object on every call, unlike the library, which hands out one shared instance.
     */
    public static FFmpeg getInstance(Context context) {
        return new FFmpeg();
    }

    public void loadBinary(FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        handler.onStart();
        if (run(new String[]{"-version"}, new ExecuteBinaryResponseHandler())) {
            handler.onSuccess();
        } else {
            handler.onFailure();
        }
        handler.onFinish();
    }

    /**
     * Never throws the declared exception, because each run ends before execute returns; the
     * library throws it while an earlier command is still running.
     */
    public void execute(String[] command, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        handler.onStart();
        run(command, handler);
        handler.onFinish();
    }

    /** Runs ffmpeg, one onProgress per output line, then onSuccess or onFailure with the output. */
    private boolean run(String[] arguments, ExecuteBinaryResponseHandler handler) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(arguments));
        StringBuilder output = new StringBuilder();
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // No input: ffmpeg takes an existing output file as "do not overwrite" and fails.
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = reader.readLine()) != null; ) {
                output.append(line).append('\n');
                handler.onProgress(line);
            }
            if (process.waitFor() == 0) {
                handler.onSuccess(output.toString());
                return true;
            }
        } catch (IOException | InterruptedException e) {
            output.append(e);
        }
        handler.onFailure(output.toString());
        return false;
    }
}
