/*
 * Holds one user, with one field for each column of the UserInfo table that
 * DBInterface.getByLoginId copies from a cursor row. peerId is that table's primary key and the
 * value looked up by login id. Some fields have both a getter and a setter. pinyinName, status,
 * departmentId, roleId, created and updated have setters only.
 */
package com.velrelin.cloud.DB.entity;

public class UserEntity {

    /**
     * Receives the row's peerId, which is the same number used as loginId when the user is looked
     * up.
     */
    private long peerId;
    private String mainName;
    private String realName;
    private String pinyinName;
    private String avatar;
    private String phone;
    private String email;
    private int gender;
    private int status;
    private int departmentId;
    private int roleId;
    /**
     * The only id besides peerId stored as a long, matching the cursor read with getLong.
     */
    private long inRoomId;
    /**
     * created and updated are read from the database with getInt, so they hold 32-bit values.
     */
    private int created;
    private int updated;

    public long getPeerId() {
        return peerId;
    }

    public void setPeerId(long peerId) {
        this.peerId = peerId;
    }

    public String getMainName() {
        return mainName;
    }

    public void setMainName(String mainName) {
        this.mainName = mainName;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setPinyinName(String pinyinName) {
        this.pinyinName = pinyinName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDepartmentId(int departmentId) {
        this.departmentId = departmentId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public long getInRoomId() {
        return inRoomId;
    }

    public void setInRoomId(long inRoomId) {
        this.inRoomId = inRoomId;
    }

    public void setCreated(int created) {
        this.created = created;
    }

    public void setUpdated(int updated) {
        this.updated = updated;
    }
}
