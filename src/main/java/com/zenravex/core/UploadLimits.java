package com.zenravex.core;

public final class UploadLimits {

    /**
     * 500 * 1024 = 512,000 bits per second, and chunkSeconds is 120, i.e. two minutes.
     */
    public int bitrate = 500 * 1024;
    public int frameRate = 15;
    public int maxSessionSeconds = 300;
    public int chunkSeconds = 2 * 60;
}
