package com.selnetro.android.model;

/**
 * An audio file found by the hidden-audio scan: its file name and its path.
 */
public class AudioFileItem {
    private String fileName;
    private String filePath;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
