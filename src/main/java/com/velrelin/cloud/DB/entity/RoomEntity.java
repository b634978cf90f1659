/*
 * Holds a room's data: ids for the room, hotel, floor, gateway and admin, the room's name, phone
 * and email, status and shield status, a background image URL and an avatar URL, and two pairs of
 * length and width values. The class has setters only, so nothing here reads any field back.
 */
package com.velrelin.cloud.DB.entity;

public class RoomEntity {

    private long roomId;
    private long hotelId;
    private long floorId;
    /**
     * The gateway id here is a room attribute and is set separately from DeviceEntity's gatewayId.
     */
    private long gatewayId;
    private String roomName;
    private String roomPhone;
    private String email;
    private long adminId;
    private int status;
    private int shieldStatus;
    private String backImageUrl;
    /**
     * The two length/width pairs, dmLength/dmWidth and gridsLength/gridsWidth, are stored
     * independently; no method here checks how they relate.
     */
    private int dmLength;
    private int dmWidth;
    private int gridsLength;
    private int gridsWidth;
    /**
     * The String fields stay null until their setters run.
     */
    private String avatarUrl;

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public void setHotelId(long hotelId) {
        this.hotelId = hotelId;
    }

    public void setFloorId(long floorId) {
        this.floorId = floorId;
    }

    public void setGatewayId(long gatewayId) {
        this.gatewayId = gatewayId;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setRoomPhone(String roomPhone) {
        this.roomPhone = roomPhone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAdminId(long adminId) {
        this.adminId = adminId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setShieldStatus(int shieldStatus) {
        this.shieldStatus = shieldStatus;
    }

    public void setBackImageUrl(String backImageUrl) {
        this.backImageUrl = backImageUrl;
    }

    public void setDmLength(int dmLength) {
        this.dmLength = dmLength;
    }

    public void setDmWidth(int dmWidth) {
        this.dmWidth = dmWidth;
    }

    public void setGridsLength(int gridsLength) {
        this.gridsLength = gridsLength;
    }

    public void setGridsWidth(int gridsWidth) {
        this.gridsWidth = gridsWidth;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
