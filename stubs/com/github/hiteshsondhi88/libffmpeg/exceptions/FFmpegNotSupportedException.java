package com.github.hiteshsondhi88.libffmpeg.exceptions;

/** Part of the ffmpeg stand-in (see FFmpeg): declared by FFmpeg.loadBinary. */
public class FFmpegNotSupportedException extends Exception {
}
