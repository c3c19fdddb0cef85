/*
 * A plain holder of one listed file's strings, all formatted for display before construction.
 * Nothing here parses or checks them.
 */
package com.selrivik.birthday.audio.maker.AudioViewer;

/**
 * One row of FragmentAudioViewer: a file found in the app folder and what is shown of it.
 */
public class FileInfoModel {
    String fileType, fileName, filePath, fileSize, duration, fileCreatedDate;

    /**
     * Arguments are stored as given, in this order, with no null checks; size, duration and date
     * arrive already formatted.
     */
    public FileInfoModel(String fileType, String fileName, String filePath, String fileSize, String duration, String fileCreatedDate) {
        this.fileType = fileType;
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.duration = duration;
        this.fileCreatedDate = fileCreatedDate;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * In the form "dd/MM/yyyy hh:mm a", which FragmentAudioViewer's sort parses.
     */
    public String getFileCreatedDate() {
        return fileCreatedDate;
    }
}
