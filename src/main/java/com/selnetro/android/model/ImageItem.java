package com.selnetro.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A selected photo: originalPath is its source file, imagePath what is shown and rendered (the
 * source, or the edited copy once type is 1), elements the layers of its edit.
 */
public class ImageItem {
    private String originalPath = "";
    private String imagePath = "";
    private int type = 0;
    public String status = "";
    public List<TextStyle> elements = new ArrayList<>();

    public ImageItem() {
    }

    public ImageItem(String path) {
        originalPath = path;
        imagePath = path;
    }

    public ImageItem(ImageItem other) {
        originalPath = other.originalPath;
        imagePath = other.imagePath;
        type = other.type;
        status = other.status;
        elements = new ArrayList<>(other.elements);
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The edited copy, or "" for a photo that has not been edited.
     */
    public String getCachePath() {
        return type == 1 ? imagePath : "";
    }
}
