package com.github.hiteshsondhi88.libffmpeg.exceptions;

/** Part of the ffmpeg stand-in (see FFmpeg): declared by FFmpeg.execute. */
public class FFmpegCommandAlreadyRunningException extends Exception {
}
