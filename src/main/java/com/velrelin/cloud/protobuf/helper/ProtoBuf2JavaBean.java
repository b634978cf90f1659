/*
 * Converts SHBaseDefine protobuf messages into the database entity classes, and maps protobuf enum
 * constants to the plain int codes those entities store. Each entity builder creates a fresh
 * entity, copies scalar fields across unchanged, and routes every enum field through one of the
 * static mapper methods further down. The class keeps no fields, so the methods depend only on
 * their arguments and may be called in any order. Most mappers throw IllegalArgumentException for
 * a constant they do not list, which aborts the enclosing conversion. getDeviceType is the one
 * exception and falls back to 0.
 */
package com.velrelin.cloud.protobuf.helper;

import com.velrelin.cloud.DB.entity.DeviceEnergyUsedEntity;
import com.velrelin.cloud.DB.entity.DeviceEntity;
import com.velrelin.cloud.DB.entity.GroupEntity;
import com.velrelin.cloud.DB.entity.PermissionsEntity;
import com.velrelin.cloud.DB.entity.RoleEntity;
import com.velrelin.cloud.DB.entity.RoomEntity;
import com.velrelin.cloud.DB.entity.SceneModeEntity;
import com.velrelin.cloud.DB.entity.UserEntity;
import com.velrelin.cloud.protobuf.SHBaseDefine;

public class ProtoBuf2JavaBean {

    /**
     * UserInfo转换成UserEntity
     */
    public static UserEntity getUserEntity(SHBaseDefine.UserInfo userInfo) {
        // Builds a new user from the message. The status and gender mappers run inside this chain,
        // so an unlisted status or gender throws IllegalArgumentException and no entity is
        // returned.
        UserEntity user = new UserEntity();
        // Seconds since the epoch, truncated by integer division: 12,345,678 ms becomes 12,345.
        // The same value goes to both created and updated, so a freshly converted user shows no
        // edit after creation.
        int nowTime = (int) (System.currentTimeMillis() / 1000);
        user.setStatus(getUserStatusType(userInfo.getStatus()));
        user.setAvatar(userInfo.getAvatarUrl());
        user.setCreated(nowTime);
        user.setDepartmentId(userInfo.getDepartmentId());
        user.setEmail(userInfo.getEmail());
        user.setGender(getUserGenGenderType(userInfo.getUserGender()));
        // Field names differ between the two sides and are copied as they stand: the nickname goes
        // to mainName, userDomain to pinyinName and userId to peerId.
        user.setMainName(userInfo.getUserNickName());
        user.setPhone(userInfo.getUserPhone());
        user.setPinyinName(userInfo.getUserDomain());
        user.setRealName(userInfo.getUserRealName());
        user.setUpdated(nowTime);
        user.setPeerId(userInfo.getUserId());
        user.setInRoomId(userInfo.getInroomId());
        user.setRoleId(userInfo.getRoleId());
        return user;
    }

    /**
     * DeviceInfo转换成DeviceEntity
     */
    public static DeviceEntity getDeviceEntity(SHBaseDefine.DeviceInfo deviceInfo) {
        // Fills a new device from the message. deviceType goes through getDeviceType, which never
        // throws. The send type, infrared type, three status fields and five switch fields go
        // through throwing mappers, so any unlisted constant there stops the conversion with
        // nothing returned.
        DeviceEntity device = new DeviceEntity();
        device.setDeviceId(deviceInfo.getDeviceId());
        device.setHotelId(deviceInfo.getHotelId());
        device.setFloorId(deviceInfo.getFloorId());
        device.setRoomId(deviceInfo.getRoomId());
        device.setGatewayId(deviceInfo.getGatewayId());
        device.setDeviceType(getDeviceType(deviceInfo.getDeviceType()));
        device.setPn(deviceInfo.getPn());
        device.setSn(deviceInfo.getSn());
        device.setMac(deviceInfo.getMac());
        // Appending an empty string turns the ip address into its string form whatever its type in
        // the message, so the entity always receives a String.
        device.setIpAddress(deviceInfo.getIpAddress() + "");
        device.setControlGroupId(deviceInfo.getControlGroupId());
        device.setSendType(getInfraredSendType(deviceInfo.getSendType()));
        device.setInfraredType(getInfraredDeviceType(deviceInfo.getInfraredType()));
        // The infrared identifiers, sequence, level count and rotate angle are copied raw; no
        // range or consistency check happens here.
        device.setInfraredFid(deviceInfo.getInfraredFid());
        device.setInfraredMatchUserId(deviceInfo.getInfraredMatchUserId());
        device.setInfraredSquency(deviceInfo.getInfraredSquency());
        device.setTotalLevels(deviceInfo.getTotalLevels());
        device.setResetInfraredLno(deviceInfo.getResetInfraredLno());
        device.setRotateAngle(deviceInfo.getRotateAngle());
        // Three similarly named message fields feed three different mappers. status feeds the
        // device status type, workStatus the connection state, and deviceStatus the history status
        // type; keep these pairs matched when editing.
        device.setDeviceStatusType(getDeviceStatusType(deviceInfo.getStatus()));
        device.setDeviceWorkStatusType(getDeviceWorkStatusType(deviceInfo.getWorkStatus()));
        device.setDeviceHistoryStatusType(getDeviceHistoryStatusType(deviceInfo.getDeviceStatus()));
        // All five switch channels share one mapper, so closed, open and disconnected are 0, 1 and
        // 2 on every channel.
        device.setSwitch1Status(getDeviceSwitchStatusType(deviceInfo.getSwitch1Status()));
        device.setSwitch2Status(getDeviceSwitchStatusType(deviceInfo.getSwitch2Status()));
        device.setSwitch3Status(getDeviceSwitchStatusType(deviceInfo.getSwitch3Status()));
        device.setSwitch4Status(getDeviceSwitchStatusType(deviceInfo.getSwitch4Status()));
        device.setSwitch5Status(getDeviceSwitchStatusType(deviceInfo.getSwitch5Status()));
        // Lightness, colour channels and sensor readings pass through without scaling or clamping.
        device.setLightness(deviceInfo.getLightness());
        device.setColorTemperature(deviceInfo.getColorTemperature());
        device.setColorR(deviceInfo.getColorR());
        device.setColorG(deviceInfo.getColorG());
        device.setColorB(deviceInfo.getColorB());
        device.setSense(deviceInfo.getSense());
        device.setTemperature(deviceInfo.getTemperature());
        device.setHumidity(deviceInfo.getHumidity());
        device.setDeviceName(deviceInfo.getDeviceName());
        device.setAirQuality(deviceInfo.getAirQuality());
        return device;
    }

    /**
     * 用DeviceHistoryInfo更新DeviceEntity
     */
    public static DeviceEntity updateDeviceEntity(DeviceEntity device, SHBaseDefine.DeviceHistoryInfo historyInfo) {
        // Updates the given device in place and returns that same instance, copying only the state
        // fields a history record carries. Identity, location, naming and infrared fields keep
        // their current values. Setters run top to bottom, so if a switch status mapper throws,
        // the history status and any earlier switches have already been overwritten on the
        // caller's object.
        device.setDeviceHistoryStatusType(getDeviceHistoryStatusType(historyInfo.getDeviceStatus()));
        device.setSwitch1Status(getDeviceSwitchStatusType(historyInfo.getSwitch1Status()));
        device.setSwitch2Status(getDeviceSwitchStatusType(historyInfo.getSwitch2Status()));
        device.setSwitch3Status(getDeviceSwitchStatusType(historyInfo.getSwitch3Status()));
        device.setSwitch4Status(getDeviceSwitchStatusType(historyInfo.getSwitch4Status()));
        device.setSwitch5Status(getDeviceSwitchStatusType(historyInfo.getSwitch5Status()));
        // The numeric readings below are copied without conversion or range checks, exactly as in
        // getDeviceEntity.
        device.setLightness(historyInfo.getLightness());
        device.setColorTemperature(historyInfo.getColorTemperature());
        device.setColorR(historyInfo.getColorR());
        device.setColorG(historyInfo.getColorG());
        device.setColorB(historyInfo.getColorB());
        device.setSense(historyInfo.getSense());
        device.setTemperature(historyInfo.getTemperature());
        device.setHumidity(historyInfo.getHumidity());
        device.setAirQuality(historyInfo.getAirQuality());
        return device;
    }

    /**
     * RoleInfo转换成RoleEntity
     */
    public static RoleEntity getRoleEntity(SHBaseDefine.RoleInfo roleInfo) {
        // The isEnabled mapper throws on an unlisted constant, so a role with a bad flag yields no
        // entity.
        RoleEntity role = new RoleEntity();
        role.setRoleId(roleInfo.getRoleId());
        role.setRoleName(roleInfo.getRoleName());
        role.setIsEnabled(getIsEnabledType(roleInfo.getIsEnabled()));
        return role;
    }

    /**
     * PermissionsInfo转换成PermissionsEntity
     */
    public static PermissionsEntity getPermissionsEntity(SHBaseDefine.PermissionsInfo permissionsInfo) {
        // Function number and parent function number are copied as they come; nothing here checks
        // that the parent exists or belongs to the same role.
        PermissionsEntity permissions = new PermissionsEntity();
        permissions.setPermissionId(permissionsInfo.getPermissionId());
        permissions.setFunctionNo(permissionsInfo.getFunctionNo());
        permissions.setParentFunctionNo(permissionsInfo.getParentFunctionNo());
        permissions.setFunctionName(permissionsInfo.getFunctionName());
        permissions.setRoleId(permissionsInfo.getRoleId());
        permissions.setIsEnabled(getIsEnabledType(permissionsInfo.getIsEnabled()));
        return permissions;
    }

    /**
     * RoomInfo转换成RoomEntity
     */
    public static RoomEntity getRoomEntity(SHBaseDefine.RoomInfo roomInfo) {
        // Room status and shield status go through separate mappers with different code sets:
        // status uses 0 to 3, shield status 0 to 2.
        RoomEntity room = new RoomEntity();
        room.setRoomId(roomInfo.getRoomId());
        room.setHotelId(roomInfo.getHotelId());
        room.setFloorId(roomInfo.getFloorId());
        room.setGatewayId(roomInfo.getGatewayId());
        room.setRoomName(roomInfo.getRoomName());
        room.setRoomPhone(roomInfo.getRoomPhone());
        room.setEmail(roomInfo.getEmail());
        room.setAdminId(roomInfo.getAdminId());
        room.setStatus(getRoomStatusType(roomInfo.getStatus()));
        room.setShieldStatus(getRoomShieldStatusType(roomInfo.getShieldStatus()));
        room.setBackImageUrl(roomInfo.getBackImageUrl());
        // The dm and grids dimensions are copied as raw numbers with no unit conversion.
        room.setDmLength(roomInfo.getDmLength());
        room.setDmWidth(roomInfo.getDmWidth());
        room.setGridsLength(roomInfo.getGridsLength());
        room.setGridsWidth(roomInfo.getGridsWidth());
        room.setAvatarUrl(roomInfo.getAvatarUrl());
        return room;
    }

    /**
     * GroupInfo转换成GroupEntity
     */
    public static GroupEntity getGroupEntity(SHBaseDefine.GroupInfo groupInfo) {
        // Group status uses the same four-code layout as user and room status, while switchStatus
        // has its own three codes with reverse as 2.
        GroupEntity group = new GroupEntity();
        group.setGroupId(groupInfo.getGroupId());
        group.setGroupName(groupInfo.getGroupName());
        group.setRoomId(groupInfo.getRoomId());
        group.setGroupStatus(getGroupStatusType(groupInfo.getGroupStatus()));
        group.setSwitchStatus(getGroupSwitchType(groupInfo.getSwitchStatus()));
        return group;
    }

    /**
     * SceneModeInfo转换成SceneModeEntity
     */
    public static SceneModeEntity getSceneModeEntity(SHBaseDefine.SceneModeInfo sceneModeInfo) {
        // Scene mode status is stored through getUsedStatusType, giving invalid 0, valid 1, pause
        // 2 and expired 3.
        SceneModeEntity sceneMode = new SceneModeEntity();
        sceneMode.setSceneModeId(sceneModeInfo.getSceneModeId());
        sceneMode.setRoomId(sceneModeInfo.getRoomId());
        sceneMode.setSceneModeName(sceneModeInfo.getSceneModeName());
        sceneMode.setIconName(sceneModeInfo.getIconName());
        sceneMode.setHitIconName(sceneModeInfo.getHitIconName());
        sceneMode.setStatus(getUsedStatusType(sceneModeInfo.getStatus()));
        return sceneMode;
    }

    /**
     * DeviceEnergyUsedInfo转换成DeviceEnergyUsedEntity
     */
    public static DeviceEnergyUsedEntity getDeviceEnergyUsedEntity(SHBaseDefine.DeviceEnergyUsedInfo deviceEnergyUsedInfo) {
        // Start time, end time and the watt-hour figure pass through untouched; only the period
        // type is mapped, from hour 0 up to year 3.
        DeviceEnergyUsedEntity deviceEnergyUsed = new DeviceEnergyUsedEntity();
        deviceEnergyUsed.setEnergyUsedId(deviceEnergyUsedInfo.getEnergyUsedId());
        deviceEnergyUsed.setDeviceId(deviceEnergyUsedInfo.getDeviceId());
        deviceEnergyUsed.setSeqNo(deviceEnergyUsedInfo.getSeqNo());
        deviceEnergyUsed.setStartTime(deviceEnergyUsedInfo.getStartTime());
        deviceEnergyUsed.setEndTime(deviceEnergyUsedInfo.getEndTime());
        deviceEnergyUsed.setWattHour(deviceEnergyUsedInfo.getWattHour());
        deviceEnergyUsed.setDatePeriodType(getDatePeriodType(deviceEnergyUsedInfo.getDatePeriodType()));
        return deviceEnergyUsed;
    }

    /**
     * 下面是枚举类型的转换,protobuf的enum值需要找java对应的枚举转换
     */
    public static int getJavaMsgType(SHBaseDefine.MsgType protoValue) {
        // Single message types map to 1 and 2, group types to 17 and 18. The codes are not
        // consecutive, so callers must not derive them from the enum's order. As in every mapper
        // here, a null argument throws NullPointerException from the switch itself, before default
        // is reached.
        switch (protoValue) {
            case MSG_TYPE_SINGLE_TEXT:
                return 1;
            case MSG_TYPE_SINGLE_AUDIO:
                return 2;
            case MSG_TYPE_GROUP_TEXT:
                return 17;
            case MSG_TYPE_GROUP_AUDIO:
                return 18;
            default:
                throw new IllegalArgumentException("msgType is illegal,cause by #getProtoMsgType#" + protoValue);
        }
    }

    /**
     * Single maps to 1 and group to 2; any other session type throws IllegalArgumentException.
     */
    public static int getJavaSessionType(SHBaseDefine.SessionType protoValue) {
        switch (protoValue) {
            case SESSION_TYPE_SINGLE:
                return 1;
            case SESSION_TYPE_GROUP:
                return 2;
            default:
                throw new IllegalArgumentException("sessionType is illegal,cause by #getProtoSessionType#" + protoValue);
        }
    }

    /**
     * Invalid 0, valid 1, pause 2, expired 3; the same layout recurs in the room, group and used
     * status mappers.
     */
    public static int getUserStatusType(SHBaseDefine.UserStatusType protoValue) {
        switch (protoValue) {
            case USER_STATUS_INVALID:
                return 0;
            case USER_STATUS_VALID:
                return 1;
            case USER_STATUS_PAUSE:
                return 2;
            case USER_STATUS_EXPIRED:
                return 3;
            default:
                throw new IllegalArgumentException("getUserStatusType is illegal,cause by " + protoValue);

        }
    }

    /**
     * GENDER_UNKNOW is 2, not 0; male holds the 0 code, so a stored 0 means male.
     */
    public static int getUserGenGenderType(SHBaseDefine.UserGenderType protoValue) {
        switch (protoValue) {
            case GENDER_MALE:
                return 0;
            case GENDER_FEMALE:
                return 1;
            case GENDER_UNKNOW:
                return 2;
            default:
                throw new IllegalArgumentException("getUserGenGenderType is illegal,cause by " + protoValue);
        }
    }

    /**
     * Unlike the other mappers this one never throws for a listed enum type: any constant not
     * listed falls to the default and returns 0, the same code as DEVICE_TYPE_ALL, so the two
     * cannot be told apart afterwards. Codes 10 and 11 are never produced, and the sensor types
     * occupy 161 to 168; for example DEVICE_TYPE_SENSER_HUMIDITY becomes 162.
     */
    public static int getDeviceType(SHBaseDefine.DeviceType protoValue) {
        switch (protoValue) {
            case DEVICE_TYPE_ALL:
                return 0;
            case DEVICE_TYPE_NORMAL_LIGHT:
                return 1;
            case DEVICE_TYPE_SWITCH:
                return 2;
            case DEVICE_TYPE_433:
                return 3;
            case DEVICE_TYPE_AIR_CONDITIONED:
                return 4;
            case DEVICE_TYPE_CURTAIN:
                return 5;
            case DEVICE_TYPE_WINDOW:
                return 6;
            case DEVICE_TYPE_LOCK:
                return 7;
            case DEVICE_TYPE_INFRARED:
                return 8;
            case DEVICE_TYPE_GATEWAY:
                return 9;
            case DEVICE_TYPE_STEREO:
                return 12;
            case DEVICE_TYPE_FAN:
                return 13;
            case DEVICE_TYPE_COLOR_LIGHT:
                return 14;
            case DEVICE_TYPE_NIGHT_LIGHT:
                return 15;
            case DEVICE_TYPE_LONG_LIGHT:
                return 16;
            case DEVICE_TYPE_SENSER_TEMPERATURE:
                return 161;
            case DEVICE_TYPE_SENSER_HUMIDITY:
                return 162;
            case DEVICE_TYPE_SENSER_AIR_QUALITY:
                return 163;
            case DEVICE_TYPE_SENSER_RAINWATER:
                return 164;
            case DEVICE_TYPE_SENSER_LIGHT:
                return 165;
            case DEVICE_TYPE_SENSER_RADAR:
                return 166;
            case DEVICE_TYPE_SENSER_DOOR:
                return 167;
            case DEVICE_TYPE_SENSER_FIRE:
                return 168;
            default:
                return 0;
        }
    }

    /**
     * Online 0, offline 1, learn 2, zigbee 3, 433 gives 4; getDeviceEntity uses this for the
     * device send type.
     */
    public static int getInfraredSendType(SHBaseDefine.InfraredSendType protoValue) {
        switch (protoValue) {
            case INFRARED_SEND_TYPE_ONLINE:
                return 0;
            case INFRARED_SEND_TYPE_OFFLINE:
                return 1;
            case INFRARED_SEND_TYPE_LEARN:
                return 2;
            case INFRARED_SEND_TYPE_ZIGBEE:
                return 3;
            case INFRARED_SEND_TYPE_433:
                return 4;
            default:
                throw new IllegalArgumentException("getInfraredSendType is illegal,cause by " + protoValue);
        }
    }

    /**
     * Maps the false and true match modes onto 0 and 1, throwing for anything else.
     */
    public static int getInfraredMatchMode(SHBaseDefine.InfraredMatchMode protoValue) {
        switch (protoValue) {
            case INFRARED_MATCH_MODE_FALSE:
                return 0;
            case INFRARED_MATCH_MODE_TRUE:
                return 1;
            default:
                throw new IllegalArgumentException("getInfraredMatchMode is illegal,cause by " + protoValue);
        }
    }

    /**
     * INFRARED_DEVICE_TYPE_MULTI is 0 and the named appliances follow from AC at 1 to stereo at 9.
     * These codes are separate from getDeviceType, where stereo is 12, so the two fields must not
     * be compared directly.
     */
    public static int getInfraredDeviceType(SHBaseDefine.InfraredDeviceType protoValue) {
        switch (protoValue) {
            case INFRARED_DEVICE_TYPE_MULTI:
                return 0;
            case INFRARED_DEVICE_TYPE_AC:
                return 1;
            case INFRARED_DEVICE_TYPE_ACL:
                return 2;
            case INFRARED_DEVICE_TYPE_DVD:
                return 3;
            case INFRARED_DEVICE_TYPE_FAN:
                return 4;
            case INFRARED_DEVICE_TYPE_IPTV:
                return 5;
            case INFRARED_DEVICE_TYPE_STB:
                return 6;
            case INFRARED_DEVICE_TYPE_TV:
                return 7;
            case INFRARED_DEVICE_TYPE_LIGHT:
                return 8;
            case INFRARED_DEVICE_TYPE_STEREO:
                return 9;
            default:
                throw new IllegalArgumentException("getInfraredDeviceType is illegal,cause by " + protoValue);
        }
    }

    /**
     * Same 0 to 3 shape as the other status mappers, but code 2 here stands for
     * DEVICE_STATUS_MOUNT rather than a pause.
     */
    public static int getDeviceStatusType(SHBaseDefine.DeviceStatusType protoValue) {
        switch (protoValue) {
            case DEVICE_STATUS_INVALID:
                return 0;
            case DEVICE_STATUS_VALID:
                return 1;
            case DEVICE_STATUS_MOUNT:
                return 2;
            case DEVICE_STATUS_EXPIRED:
                return 3;
            default:
                throw new IllegalArgumentException("getDeviceStatusType is illegal,cause by " + protoValue);
        }
    }

    /**
     * Only two connection states are accepted: disconnected 0, connected 1.
     */
    public static int getDeviceWorkStatusType(SHBaseDefine.DeviceWorkStatusType protoValue) {
        switch (protoValue) {
            case DEVICE_WORK_STATUS_DISCONNECTED:
                return 0;
            case DEVICE_WORK_STATUS_CONNECTED:
                return 1;
            default:
                throw new IllegalArgumentException("getDeviceWorkStatusType is illegal,cause by " + protoValue);
        }
    }

    /**
     * Closed 0 and open 1 match the switch codes; flash 2, discolor 3, volume up 4 and volume down
     * 5 have no counterpart in the switch mapper.
     */
    public static int getDeviceHistoryStatusType(SHBaseDefine.DeviceHistoryStatusType protoValue) {
        switch (protoValue) {
            case DEVICE_HISTORY_STATUS_CLOSED:
                return 0;
            case DEVICE_HISTORY_STATUS_OPEN:
                return 1;
            case DEVICE_HISTORY_STATUS_FLASH:
                return 2;
            case DEVICE_HISTORY_STATUS_DISCOLOR:
                return 3;
            case DEVICE_HISTORY_STATUS_VOL_UP:
                return 4;
            case DEVICE_HISTORY_STATUS_VOL_DOWN:
                return 5;
            default:
                throw new IllegalArgumentException("getDeviceHistoryStatusType is illegal,cause by " + protoValue);
        }
    }

    /**
     * Disconnected is 2, so a stored switch value of 2 is not a third on or off position.
     */
    public static int getDeviceSwitchStatusType(SHBaseDefine.DeviceSwitchStatusType protoValue) {
        switch (protoValue) {
            case DEVICE_SWITCH_STATUS_CLOSED:
                return 0;
            case DEVICE_SWITCH_STATUS_OPEN:
                return 1;
            case DEVICE_SWITCH_STATUS_DISCONNECTED:
                return 2;
            default:
                throw new IllegalArgumentException("getDeviceSwitchStatusType is illegal,cause by " + protoValue);
        }
    }

    /**
     * Reverse, code 2, is the only value beyond close 0 and open 1.
     */
    public static int getGroupSwitchType(SHBaseDefine.GroupSwitchType protoValue) {
        switch (protoValue) {
            case GROUP_SWITCH_TYPE_CLOSE:
                return 0;
            case GROUP_SWITCH_TYPE_OPEN:
                return 1;
            case GROUP_SWITCH_TYPE_REVERSE:
                return 2;
            default:
                throw new IllegalArgumentException("getGroupSwitchType is illegal,cause by " + protoValue);
        }
    }

    /**
     * No 0, yes 1; both the role and permissions builders rely on it.
     */
    public static int getIsEnabledType(SHBaseDefine.IsEnabledType protoValue) {
        switch (protoValue) {
            case IS_ENABLED_NO:
                return 0;
            case IS_ENABLED_YES:
                return 1;
            default:
                throw new IllegalArgumentException("getIsEnabledType is illegal,cause by " + protoValue);
        }
    }

    /**
     * Same codes as user status: invalid 0, valid 1, pause 2, expired 3.
     */
    public static int getRoomStatusType(SHBaseDefine.RoomStatusType protoValue) {
        switch (protoValue) {
            case ROOM_STATUS_INVALID:
                return 0;
            case ROOM_STATUS_VALID:
                return 1;
            case ROOM_STATUS_PAUSE:
                return 2;
            case ROOM_STATUS_EXPIRED:
                return 3;
            default:
                throw new IllegalArgumentException("getRoomStatusType is illegal,cause by " + protoValue);
        }
    }

    /**
     * UNDISTURB_CLOSE 0, UNDISTURB_OPEN 1, CLEANING 2.
     */
    public static int getRoomShieldStatusType(SHBaseDefine.RoomShieldStatusType protoValue) {
        switch (protoValue) {
            case ROOM_SHIELD_STATUS_UNDISTURB_CLOSE:
                return 0;
            case ROOM_SHIELD_STATUS_UNDISTURB_OPEN:
                return 1;
            case ROOM_SHIELD_STATUS_CLEANING:
                return 2;
            default:
                throw new IllegalArgumentException("getRoomShieldStatusType is illegal,cause by " + protoValue);
        }
    }

    /**
     * Group status codes match user and room status, from invalid 0 to expired 3.
     */
    public static int getGroupStatusType(SHBaseDefine.GroupStatusType protoValue) {
        switch (protoValue) {
            case GROUP_STATUS_INVALID:
                return 0;
            case GROUP_STATUS_VALID:
                return 1;
            case GROUP_STATUS_PAUSE:
                return 2;
            case GROUP_STATUS_EXPIRED:
                return 3;
            default:
                throw new IllegalArgumentException("getGroupStatusType is illegal,cause by " + protoValue);
        }
    }

    /**
     * GROUP_MEMBER_ENDPOINT 0, GROUP_MEMBER_FREE_PASTE 1, GROUP_MEMBER_FREE_CONTROLLER 2; any
     * other member type throws.
     */
    public static int getGroupMemberType(SHBaseDefine.GroupMemberType protoValue) {
        switch (protoValue) {
            case GROUP_MEMBER_ENDPOINT:
                return 0;
            case GROUP_MEMBER_FREE_PASTE:
                return 1;
            case GROUP_MEMBER_FREE_CONTROLLER:
                return 2;
            default:
                throw new IllegalArgumentException("getGroupMemberType is illegal,cause by " + protoValue);
        }
    }

    /**
     * Codes grow with the period length: hour 0, day 1, month 2, year 3.
     */
    public static int getDatePeriodType(SHBaseDefine.DatePeriodType protoValue) {
        switch (protoValue) {
            case DATE_PERIOD_HOUR:
                return 0;
            case DATE_PERIOD_DAY:
                return 1;
            case DATE_PERIOD_MONTH:
                return 2;
            case DATE_PERIOD_YEAR:
                return 3;
            default:
                throw new IllegalArgumentException("getDatePeriodType is illegal,cause by " + protoValue);
        }
    }

    /**
     * The scene mode builder calls this; it uses the same four codes as the other status mappers.
     */
    public static int getUsedStatusType(SHBaseDefine.UsedStatusType protoValue) {
        switch (protoValue) {
            case USED_STATUS_INVALID:
                return 0;
            case USED_STATUS_VALID:
                return 1;
            case USED_STATUS_PAUSE:
                return 2;
            case USED_STATUS_EXPIRED:
                return 3;
            default:
                throw new IllegalArgumentException("getUsedStatusType is illegal,cause by " + protoValue);
        }
    }

    /**
     * Comparison codes run none 0, equal 1, more 2, equal or more 3, less 4, equal or less 5; for
     * example TRIGGER_TYPE_EQUAL_OR_LESS becomes 5.
     */
    public static int getTriggerType(SHBaseDefine.TriggerType protoValue) {
        switch (protoValue) {
            case TRIGGER_TYPE_NONE:
                return 0;
            case TRIGGER_TYPE_EQUAL:
                return 1;
            case TRIGGER_TYPE_MORE:
                return 2;
            case TRIGGER_TYPE_EQUAL_OR_MORE:
                return 3;
            case TRIGGER_TYPE_LESS:
                return 4;
            case TRIGGER_TYPE_EQUAL_OR_LESS:
                return 5;
            default:
                throw new IllegalArgumentException("getTriggerType is illegal,cause by " + protoValue);
        }
    }

    /**
     * Device 0, group 1, scene mode 2; any other object type throws IllegalArgumentException.
     */
    public static int getMemberObjectType(SHBaseDefine.MemberObjectType protoValue) {
        switch (protoValue) {
            case MEMBER_OBJECT_TYPE_DEVICE:
                return 0;
            case MEMBER_OBJECT_TYPE_GROUP:
                return 1;
            case MEMBER_OBJECT_TYPE_SCENE_MODE:
                return 2;
            default:
                throw new IllegalArgumentException("getMemberObjectType is illegal,cause by " + protoValue);
        }
    }
}
