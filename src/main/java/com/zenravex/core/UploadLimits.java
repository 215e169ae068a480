package com.zenravex.core;

public final class UploadLimits {

    /**
     * 500 * 1024 = 512,000 bytes, and intervalSeconds is 120, i.e. two minutes.
     */
    public int maxFileBytes = 500 * 1024;
    public int maxRetries = 15;
    public int batchSizeLimit = 300;
    public int intervalSeconds = 2 * 60;
}
