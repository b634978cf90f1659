/*
 * Carries one scene-mode result as an Event, optionally with a list of SceneModeEntity and a scene
 * mode id that are attached through setters after construction.
 */
package com.velrelin.cloud.shservice.event;

import com.velrelin.cloud.DB.entity.SceneModeEntity;

import java.util.List;

public class SceneEvent {

    public enum Event {
        NONE,
        GET_SCENE_MODE_LIST_OK,
        GET_SCENE_MODE_LIST_FAIL,
        CREATE_SCENE_MODE_OK,
        CREATE_SCENE_MODE_FAIL,
        MODIFY_SCENE_MODE_OK,
        MODIFY_SCENE_MODE_FAIL,
        DELETE_SCENE_MODE_OK,
        DELETE_SCENE_MODE_FAIL
    }

    private Event event;
    /**
     * Stays null unless setSceneModeEntityList is called; sceneModeId below likewise stays 0 until
     * it is set.
     */
    private List<SceneModeEntity> sceneModeEntityList;
    private long sceneModeId;

    public SceneEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }

    public void setSceneModeEntityList(List<SceneModeEntity> sceneModeEntityList) {
        this.sceneModeEntityList = sceneModeEntityList;
    }

    public void setSceneModeId(long sceneModeId) {
        this.sceneModeId = sceneModeId;
    }
}
