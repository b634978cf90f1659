/*
 * Pairs an image's name with its path, both set by the constructor.
 */
package com.velrelin.cloud.model;

public class ImageInfo {
    public String name;
    public String path;
    public ImageInfo(String name, String path) {
        this.name = name;
        this.path = path;
    }
}
