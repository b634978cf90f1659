/*
 * Converts plain int codes into SHBaseDefine protobuf enum constants, with one static switch
 * lookup per enum type. All lookups except the gender one reject a code outside their listed cases
 * with IllegalArgumentException, so callers must pass listed values or handle that exception. The
 * class keeps no state, so calls may come in any order.
 */
package com.velrelin.cloud.protobuf.helper;

import com.velrelin.cloud.protobuf.SHBaseDefine;

public class Java2ProtoBuf {

    /**
     * Maps 0 to 5 onto the six trigger comparisons. For example, 3 yields
     * TRIGGER_TYPE_EQUAL_OR_MORE, while -1 or 6 reaches the throw below.
     */
    public static SHBaseDefine.TriggerType getTriggerType(int typeValue) {
        switch (typeValue) {
            case 0:
                return SHBaseDefine.TriggerType.TRIGGER_TYPE_NONE;
            case 1:
                return SHBaseDefine.TriggerType.TRIGGER_TYPE_EQUAL;
            case 2:
                return SHBaseDefine.TriggerType.TRIGGER_TYPE_MORE;
            case 3:
                return SHBaseDefine.TriggerType.TRIGGER_TYPE_EQUAL_OR_MORE;
            case 4:
                return SHBaseDefine.TriggerType.TRIGGER_TYPE_LESS;
            case 5:
                return SHBaseDefine.TriggerType.TRIGGER_TYPE_EQUAL_OR_LESS;
        }

        // Reached only when no case matched; the message carries the rejected code so the bad
        // value shows in the stack trace.
        throw new IllegalArgumentException("getTriggerType is illegal,cause by " + typeValue);
    }

    /**
     * Accepts 0 to 2, for a member that is a device, a group or a scene mode; 3 or above throws.
     */
    public static SHBaseDefine.MemberObjectType getMemberObjectType(int typeValue) {
        switch (typeValue) {
            case 0:
                return SHBaseDefine.MemberObjectType.MEMBER_OBJECT_TYPE_DEVICE;
            case 1:
                return SHBaseDefine.MemberObjectType.MEMBER_OBJECT_TYPE_GROUP;
            case 2:
                return SHBaseDefine.MemberObjectType.MEMBER_OBJECT_TYPE_SCENE_MODE;
        }

        throw new IllegalArgumentException("getMemberObjectType is illegal,cause by " + typeValue);
    }

    /**
     * Codes 0 to 3 map in order to invalid, valid, pause and expired; for example, 2 returns
     * USED_STATUS_PAUSE.
     */
    public static SHBaseDefine.UsedStatusType getUsedStatusType(int typeValue) {
        switch (typeValue) {
            case 0:
                return SHBaseDefine.UsedStatusType.USED_STATUS_INVALID;
            case 1:
                return SHBaseDefine.UsedStatusType.USED_STATUS_VALID;
            case 2:
                return SHBaseDefine.UsedStatusType.USED_STATUS_PAUSE;
            case 3:
                return SHBaseDefine.UsedStatusType.USED_STATUS_EXPIRED;
        }

        throw new IllegalArgumentException("getUsedStatusType is illegal,cause by " + typeValue);
    }

    /**
     * Six codes, 0 to 5, map to the history statuses; 4 and 5 are the volume up and down entries,
     * and any other code throws.
     */
    public static SHBaseDefine.DeviceHistoryStatusType getDeviceHistoryStatusType(int typeValue) {
        switch (typeValue) {
            case 0:
                return SHBaseDefine.DeviceHistoryStatusType.DEVICE_HISTORY_STATUS_CLOSED;
            case 1:
                return SHBaseDefine.DeviceHistoryStatusType.DEVICE_HISTORY_STATUS_OPEN;
            case 2:
                return SHBaseDefine.DeviceHistoryStatusType.DEVICE_HISTORY_STATUS_FLASH;
            case 3:
                return SHBaseDefine.DeviceHistoryStatusType.DEVICE_HISTORY_STATUS_DISCOLOR;
            case 4:
                return SHBaseDefine.DeviceHistoryStatusType.DEVICE_HISTORY_STATUS_VOL_UP;
            case 5:
                return SHBaseDefine.DeviceHistoryStatusType.DEVICE_HISTORY_STATUS_VOL_DOWN;
        }

        throw new IllegalArgumentException("getDeviceHistoryStatusType is illegal,cause by " + typeValue);
    }

    /**
     * Only 0, 1 and 2 are accepted, for closed, open and disconnected.
     */
    public static SHBaseDefine.DeviceSwitchStatusType getDeviceSwitchStatusType(int typeValue) {
        switch (typeValue) {
            case 0:
                return SHBaseDefine.DeviceSwitchStatusType.DEVICE_SWITCH_STATUS_CLOSED;
            case 1:
                return SHBaseDefine.DeviceSwitchStatusType.DEVICE_SWITCH_STATUS_OPEN;
            case 2:
                return SHBaseDefine.DeviceSwitchStatusType.DEVICE_SWITCH_STATUS_DISCONNECTED;
        }

        throw new IllegalArgumentException("getDeviceSwitchStatusType is illegal,cause by " + typeValue);
    }

    /**
     * The numbering puts edit at 0, ahead of add at 1 and delete at 2; any other code throws.
     */
    public static SHBaseDefine.MemberChangeType getMemberChangeType(int typeValue) {
        switch (typeValue) {
            case 0:
                return SHBaseDefine.MemberChangeType.MEMBER_CHANGE_TYPE_EDIT;
            case 1:
                return SHBaseDefine.MemberChangeType.MEMBER_CHANGE_TYPE_ADD;
            case 2:
                return SHBaseDefine.MemberChangeType.MEMBER_CHANGE_TYPE_DEL;
        }

        throw new IllegalArgumentException("getMemberChangeType is illegal,cause by " + typeValue);
    }

    /**
     * Unlike the other lookups, this one starts at 1: codes 1 to 5 are valid and 0 falls through
     * to the throw.
     */
    public static SHBaseDefine.VerifyCodeTemplet getVerifyCodeTemplet(int typeValue) {
        switch (typeValue) {
            case 1:
                return SHBaseDefine.VerifyCodeTemplet.VERIFY_CODE_TEMPLET_ID_CONFIRM;
            case 2:
                return SHBaseDefine.VerifyCodeTemplet.VERIFY_CODE_TEMPLET_RESET_PWD;
            case 3:
                return SHBaseDefine.VerifyCodeTemplet.VERIFY_CODE_TEMPLET_REGISTER;
            case 4:
                return SHBaseDefine.VerifyCodeTemplet.VERIFY_CODE_TEMPLET_BIND_EMAIL;
            case 5:
                return SHBaseDefine.VerifyCodeTemplet.VERIFY_CODE_TEMPLET_BIND_PHONE;
        }

        throw new IllegalArgumentException("getVerifyCodeTemplet is illegal,cause by " + typeValue);
    }

    /**
     * Two codes only, 0 for telephone and 1 for email; any other code throws.
     */
    public static SHBaseDefine.VerifyCodeType getVerifyCodeType(int typeValue) {
        switch (typeValue) {
            case 0:
                return SHBaseDefine.VerifyCodeType.VERIFY_CODE_TYPE_TELEPHONE;
            case 1:
                return SHBaseDefine.VerifyCodeType.VERIFY_CODE_TYPE_EMAIL;
        }

        throw new IllegalArgumentException("getVerifyCodeType is illegal,cause by " + typeValue);
    }

    /**
     * Never throws: 0 and 1 give male and female, and 2 or any unlisted code, such as -1 or 7,
     * yields GENDER_UNKNOW.
     */
    public static SHBaseDefine.UserGenderType getUserGenderType(int typeValue) {
        switch (typeValue) {
            case 0:
                return SHBaseDefine.UserGenderType.GENDER_MALE;
            case 1:
                return SHBaseDefine.UserGenderType.GENDER_FEMALE;
            case 2:
                return SHBaseDefine.UserGenderType.GENDER_UNKNOW;
        }

        // Fallback for unlisted codes that matches case 2, so invalid input is treated as unknown
        // instead of being rejected.
        return SHBaseDefine.UserGenderType.GENDER_UNKNOW;
    }
}
