/*
 * Holds one saved video's path, name and duration. It is Serializable, so an entry or a list of
 * entries can be put into an Intent or Bundle as an extra.
 */
package com.selnetro.android.model;

import java.io.Serializable;

/**
 * One saved video: its path, its file name and its duration in milliseconds.
 */
public class HistoryEntry implements Serializable {
    /**
     * Milliseconds, as stored by the caller; the value is not checked.
     */
    private long duration;
    private String filePath;
    private String fileName;

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
