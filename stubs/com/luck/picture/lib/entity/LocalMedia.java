// Stand-in for PictureSelector 2.x LocalMedia: one picked file (the stand-in neither compresses nor copies it).
package com.luck.picture.lib.entity;

public class LocalMedia {
    private final String path;

    public LocalMedia(String path) { this.path = path; }

    public String getPath() { return path; }
    public boolean isCompressed() { return false; }
    public String getCompressPath() { return null; }
    public String getAndroidQToPath() { return null; }
}
