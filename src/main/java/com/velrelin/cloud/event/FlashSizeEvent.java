/*
 * Carries total and available size as two public longs, always set together.
 */
package com.velrelin.cloud.event;

/**
 * 可用空间、总空间
 */
public class FlashSizeEvent {

    public long totalSize;
    public long availSize;

    public FlashSizeEvent(long totalSize, long availSize) {
        this.totalSize = totalSize;
        this.availSize = availSize;
    }
}
