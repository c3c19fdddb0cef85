/*
 * Static helpers that turn a folder's files into display strings: which files count as audio, and
 * each file's size, length and modification time. Each call reads the file system or the media
 * decoder directly. A missing folder or file gives an unchanged list, a zero size or a default
 * length rather than an exception.
 */
package com.selrivik.birthday.audio.maker.AudioViewer;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * File helpers for FragmentAudioViewer, which calls them off the main thread.
 */
public class CommonUtils {

    private static final String[] AUDIO_EXTENSIONS = {"mp3", "m4a", "wav", "3gp", "aac", "ogg"};

    /**
     * Adds the audio files lying directly in the folder; sub-folders such as .cache are not read.
     */
    public static void listFilesAudio(String folderPath, List<File> audioList) {
        File[] files = new File(folderPath).listFiles();
        // listFiles returns null when the folder is missing or is not a directory, and the list is
        // then left as it was.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // The name is lowercased first, so "SONG.MP3" matches "mp3". Matches are appended to
            // whatever the list already holds.
            if (file.isFile() && FilenameUtils.isExtension(file.getName().toLowerCase(Locale.US), AUDIO_EXTENSIONS)) {
                audioList.add(file);
            }
        }
    }

    public static String getFileSize(String path) {
        // A missing file has length 0 and shows as "0 bytes".
        return FileUtils.byteCountToDisplaySize(new File(path).length());
    }

    /**
     * The length as "mm:ss", or "00:00" where the file can't be read as media.
     */
    public static String getAudioDurationFileInfo(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            long milliseconds = Long.parseLong(duration);
            // Minutes are not wrapped at 60, so 3665000 ms gives "61:05".
            return String.format(Locale.US, "%02d:%02d", milliseconds / 60000, milliseconds / 1000 % 60);
        } catch (Exception e) {
            // Covers a path the retriever rejects, and also a null or non-numeric duration, which
            // makes parseLong throw.
            return "00:00";
        }
    }

    /**
     * The last-modified time in exactly "dd/MM/yyyy hh:mm a", the form FragmentAudioViewer's sort
     * parses with the default locale.
     */
    public static String getFileCreatedDate(String path) {
        // Formatted with the default locale, so the am/pm marker is in that locale's language.
        return new SimpleDateFormat("dd/MM/yyyy hh:mm a").format(new Date(new File(path).lastModified()));
    }
}
