/*
 * Holds a scene-mode group's start and end times as ints. The class has getters but no setters, so
 * both read 0 unless the fields are filled by other means.
 */
package com.velrelin.cloud.DB.entity;

public class SceneModeGroupEntity {

    private int startTime;
    private int endTime;

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }
}
