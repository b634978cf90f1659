/*
 * Interface declaring lookups for image and audio paths in a directory and a video's subtitle
 * file.
 */
package com.velrelin.cloud.listener;

import com.velrelin.cloud.model.FileInfo;

import java.util.ArrayList;

public interface DataProgressListener {
    public ArrayList<String> getImages(String dirPath);
    public ArrayList<String> getAudios(String dirPath);
    public FileInfo getSubtitleFile(String videoPath);
}
