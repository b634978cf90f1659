/*
 * Carries the result of one firmware upgrade step. The kind is fixed at construction, and progress
 * stays 0 unless the sender calls setProgress.
 */
package com.velrelin.cloud.event;

/**
 * 固件升级各步骤的结果; 下载中带进度 (0-100)
 */
public class UpgradeEvent {

    public enum Event {
        FIRMWARE_DOWNLOAD_SUCCESS, FIRMWARE_DOWNLOAD_PROGRESS, FIRMWARE_DOWNLOAD_FAIL,
        FIRMWARE_COPY_SUCCESS, FIRMWARE_COPY_FAIL,
        FIRMWARE_VERIFY_SUCCESS, FIRMWARE_VERIFY_FAIL
    }

    private Event event;
    private int progress;

    public UpgradeEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
