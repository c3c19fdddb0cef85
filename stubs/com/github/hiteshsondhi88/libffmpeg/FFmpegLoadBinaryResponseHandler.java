package com.github.hiteshsondhi88.libffmpeg;

/** Part of the ffmpeg stand-in (see FFmpeg): told whether this machine's ffmpeg can run. */
public interface FFmpegLoadBinaryResponseHandler {
    void onStart();

    void onFailure();

    void onSuccess();

    void onFinish();
}
