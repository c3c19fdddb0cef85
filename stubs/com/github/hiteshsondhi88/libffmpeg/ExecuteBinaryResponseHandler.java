package com.github.hiteshsondhi88.libffmpeg;

/** Part of the ffmpeg stand-in (see FFmpeg): what one ffmpeg run reports; override what you need. */
public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
