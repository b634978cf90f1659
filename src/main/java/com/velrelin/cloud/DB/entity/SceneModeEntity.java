/*
 * Holds a scene mode: its id, owning room, name, two icon names, status, creation value, and the
 * list of its groups. Most fields have both a getter and a setter. created has only a getter, and
 * the group list is reached only through getGroupInfoList.
 */
package com.velrelin.cloud.DB.entity;

import java.util.ArrayList;
import java.util.List;

public class SceneModeEntity {

    private long sceneModeId;
    private long roomId;
    private String sceneModeName;
    private String iconName;
    private String hitIconName;
    private int status;
    /**
     * No method in this class assigns created, so getCreated returns 0 unless the field is filled
     * by other means.
     */
    private int created;
    /**
     * The list is created with the entity, so getGroupInfoList never returns null here. It returns
     * this same mutable list, so callers add or remove groups on it directly.
     */
    private List<SceneModeGroupEntity> groupInfoList = new ArrayList<>();

    public long getSceneModeId() {
        return sceneModeId;
    }

    public void setSceneModeId(long sceneModeId) {
        this.sceneModeId = sceneModeId;
    }

    public long getRoomId() {
        return roomId;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public String getSceneModeName() {
        return sceneModeName;
    }

    public void setSceneModeName(String sceneModeName) {
        this.sceneModeName = sceneModeName;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getHitIconName() {
        return hitIconName;
    }

    public void setHitIconName(String hitIconName) {
        this.hitIconName = hitIconName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCreated() {
        return created;
    }

    public List<SceneModeGroupEntity> getGroupInfoList() {
        return groupInfoList;
    }
}
