/*
 * Holds a group's id, name, owning room id, group status and switch status. The class has setters
 * only, and both status values are kept as plain ints.
 */
package com.velrelin.cloud.DB.entity;

public class GroupEntity {

    private long groupId;
    private String groupName;
    private long roomId;
    private int groupStatus;
    private int switchStatus;

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public void setGroupStatus(int groupStatus) {
        this.groupStatus = groupStatus;
    }

    public void setSwitchStatus(int switchStatus) {
        this.switchStatus = switchStatus;
    }
}
