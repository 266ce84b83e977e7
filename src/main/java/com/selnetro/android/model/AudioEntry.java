package com.selnetro.android.model;

import io.realm.RealmObject;

/**
 * A hidden audio file kept in Realm (table class_AudioHideData): its file name and its path.
 * Managed copies are io.realm.AudioHideDataRealmProxy, which reads and writes the row instead.
 */
public class AudioEntry extends RealmObject {
    private String mAudioFileName;
    private String mAudioFilePath;

    public String getmAudioFileName() {
        return mAudioFileName;
    }

    public void setmAudioFileName(String mAudioFileName) {
        this.mAudioFileName = mAudioFileName;
    }

    public String getmAudioFilePath() {
        return mAudioFilePath;
    }

    public void setmAudioFilePath(String mAudioFilePath) {
        this.mAudioFilePath = mAudioFilePath;
    }
}
