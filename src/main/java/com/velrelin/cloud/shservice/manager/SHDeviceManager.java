/*
 * Sends device requests to the server and turns the replies into device events. Each request
 * method builds a protobuf message and first posts an "in progress" DeviceEvent. It then hands the
 * message to the shared SHSocketManager with a Packetlistener, and the callback parses the
 * CodedInputStream reply and passes it to the matching onRep/onDevice handler, which turns the
 * result code into an OK or FAIL event. Server pushes for device history and gateway work status
 * are applied to the device caches, turned into events and acknowledged. The two cached lists are
 * filled only by a successful device-list reply and emptied by reset, so pushes can only match
 * devices loaded since the last reset.
 */
package com.velrelin.cloud.shservice.manager;

import com.google.protobuf.CodedInputStream;
import com.velrelin.cloud.DB.entity.DeviceEntity;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.protobuf.SHBaseDefine;
import com.velrelin.cloud.protobuf.SHDevice;
import com.velrelin.cloud.protobuf.SHDeviceMessage;
import com.velrelin.cloud.protobuf.helper.Java2ProtoBuf;
import com.velrelin.cloud.protobuf.helper.ProtoBuf2JavaBean;
import com.velrelin.cloud.shservice.callback.Packetlistener;
import com.velrelin.cloud.shservice.event.DeviceEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 业务逻辑部分的的处理对象
 */
public class SHDeviceManager extends SHManager {

    /**
     * Log tag used by every MyLog call in this class.
     */
    private static final String TAG = SHDeviceManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads; instance() returns this same object every time.
     */
    private static SHDeviceManager inst = new SHDeviceManager();

    public static SHDeviceManager instance() {
        return inst;
    }

    /**
     * Only logs; all state comes from the field initializers below.
     */
    public SHDeviceManager() {
        MyLog.d(TAG, "creating SHDeviceManager");
    }

    /**
     * Empty override of the SHManager start hook; nothing is loaded on start.
     */
    @Override
    public void doOnStart() {
    }

    @Override
    public void reset() {
        // The new NONE event is only stored, not posted, so sticky subscribers keep whatever event
        // was posted last.
        deviceEvent = new DeviceEvent(DeviceEvent.Event.NONE);
        // Both caches are emptied together so they stay the same length; until reqDevices succeeds
        // again, server pushes find no cached device.
        deviceInfoList.clear();
        shDeviceInfoList.clear();
    }

    /**
     * Left empty, like the two hooks below; login and local-network signals change no device state
     * here.
     */
    public void onNormalLoginOk() {
    }

    public void onLocalNetOk() {
    }

    public void onLocalLoginOk() {
    }


    /**
     * Taken once at field initialization; every request and acknowledgement in this class goes out
     * through it.
     */
    SHSocketManager imSocketManager = SHSocketManager.instance();

    // put the latest deviceEntity list here
    private List<DeviceEntity> deviceInfoList = new ArrayList<>();
    /**
     * Raw protobuf form of the same devices as deviceInfoList, built in the same loop of
     * onRepGetDevice, so index i refers to the same device in both lists.
     */
    private List<SHBaseDefine.DeviceInfo> shDeviceInfoList = new ArrayList<>();

    /**
     * Most recent event passed to triggerEvent, or NONE after construction or reset.
     */
    private DeviceEvent deviceEvent = new DeviceEvent(DeviceEvent.Event.NONE);

    /**
     * postSticky makes EventBus keep the last event of this class, so a subscriber that registers
     * later still gets the newest DeviceEvent. Every state uses the same class, so a FAIL or OK
     * event replaces an earlier LOADING one.
     */
    public void triggerEvent(DeviceEvent deviceEvent) {
        this.deviceEvent = deviceEvent;
        EventBus.getDefault().postSticky(deviceEvent);
    }

    // 请求基础的数据
    public void reqDevices(long userId, long roomId, int categoryId, long gatewayId) {
        // Posted before sending, so subscribers see the loading state even if a callback fires
        // right away.
        triggerEvent(new DeviceEvent(DeviceEvent.Event.LOADING));
        MyLog.d(TAG, "reqDevices userId:: " + userId + "  roomId: " + roomId + "   gatewayId: " + gatewayId);
        SHDevice.SHNormalDeviceListReq deviceListReq = SHDevice.SHNormalDeviceListReq.newBuilder()
                .setUserId(userId)
                .setRoomId(roomId)
                .setCategoryId(categoryId)
                .setGatewayId(gatewayId)
                .build();
        // Command code for the device-list request, sent together with the value 11 as
        // sendRequest's second argument.
        int command = 0x0B01;
        // All three outcomes end in exactly one event: success goes on to onRepGetDevice, while
        // failure and timeout post LOAD_FAIL directly.
        imSocketManager.sendRequest(deviceListReq, 11, command, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    MyLog.d(TAG, "request devices success," + response);
                    // The listener gets the raw reply as an Object, and it is parsed here as a
                    // CodedInputStream. A parse IOException posts LOAD_FAIL in the catch below.
                    SHDevice.SHNormalDeviceListRsp deviceListRsp = SHDevice.SHNormalDeviceListRsp.parseFrom((CodedInputStream) response);
                    onRepGetDevice(deviceListRsp);
                } catch (IOException e) {
                    triggerEvent(new DeviceEvent(DeviceEvent.Event.LOAD_FAIL));
                    MyLog.e(TAG, "request device failed,cause by " + e.getMessage());
                }
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "request device onFailed ");
                triggerEvent(new DeviceEvent(DeviceEvent.Event.LOAD_FAIL));
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request device onTimeout ");
                triggerEvent(new DeviceEvent(DeviceEvent.Event.LOAD_FAIL));
            }
        });
    }

    // app设备状态控制
    public void reqDeviceStatusControl(long userId, long roomId, long deviceId, int deviceHistoryStatus) {
        // Posted before the request, so subscribers can show progress until an OK or FAIL event
        // arrives.
        triggerEvent(new DeviceEvent(DeviceEvent.Event.UPDATE_DEVICE_HISTORY_BY_APP_ING));
        MyLog.d(TAG, "reqDeviceStatusControl userId:: " + userId + "  roomId: " + roomId + "   deviceId: " + deviceId + " deviceHistoryStatus = " + deviceHistoryStatus);
        // The requested status is inverted before it is sent: an input of 1 maps to
        // getDeviceHistoryStatusType(0), and any other input, for example 0 or 2, maps to
        // getDeviceHistoryStatusType(1). It is final so the anonymous listener can capture it.
        final SHBaseDefine.DeviceHistoryStatusType historyStatusType =  Java2ProtoBuf.getDeviceHistoryStatusType(deviceHistoryStatus == 1 ? 0 : 1);
        // The request carries a repeated id field, so the single device is wrapped in a
        // one-element list.
        List<Long> deviceIdList = new ArrayList<>();
        deviceIdList.add(deviceId);
        SHDevice.SHDeviceStatusControlByAppReq deviceStatusControlByAppReq = SHDevice.SHDeviceStatusControlByAppReq.newBuilder()
                .setUserId(userId)
                .setRoomId(roomId)
                .addAllDeviceIdList(deviceIdList)
                .setDeviceHistoryStatus(historyStatusType)
                .build();
        // Command code for the status-control request; like the other device requests it is sent
        // with the value 11.
        int command = 0x0B21;
        imSocketManager.sendRequest(deviceStatusControlByAppReq, 11, command, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    MyLog.d(TAG, "request devices status control success,"+ response);
                    SHDevice.SHDeviceStatusControlByAppRsp deviceListRsp = SHDevice.SHDeviceStatusControlByAppRsp.parseFrom((CodedInputStream) response);
                    // The status that was sent is passed along because the reply handler builds
                    // the OK event's status from it, not from the reply.
                    onRepDeviceStatueControl(deviceListRsp, historyStatusType);
                } catch (IOException e) {
                    triggerEvent(new DeviceEvent(DeviceEvent.Event.UPDATE_DEVICE_HISTORY_BY_APP_FAIL));
                    MyLog.e(TAG, "request devices status control failed,cause by " + e.getMessage());
                }
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "request devices status control onFailed ");
                triggerEvent(new DeviceEvent(DeviceEvent.Event.UPDATE_DEVICE_HISTORY_BY_APP_FAIL));
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request devices status control onTimeout ");
                triggerEvent(new DeviceEvent(DeviceEvent.Event.UPDATE_DEVICE_HISTORY_BY_APP_FAIL));
            }
        });
    }


    // 请求套件挂载
    public void reqSuitMount(long userId, long roomId, String mac, long suitId) {
        // Progress event for the suit-mount request.
        triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_SUIT_MOUNT_ING));
        MyLog.d(TAG, "reqSuitMount userId:: " + userId + "  roomId: " + roomId + "   mac: " + mac + " suitId = " + suitId);
        // Protobuf string setters throw NullPointerException on null, so mac must not be null; the
        // same holds for deviceName and deviceDescrip in reqDeviceModifyRep.
        SHDevice.SHSuitMountReq suitMountReq = SHDevice.SHSuitMountReq.newBuilder()
                .setUserId(userId)
                .setRoomId(roomId)
                .setMac(mac)
                .setSuitId(suitId)
                .build();
        // Command code for the suit-mount request.
        int command = 0x0B39;
        imSocketManager.sendRequest(suitMountReq, 11, command, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    MyLog.d(TAG, "request suit mount success : " + response);
                    SHDevice.SHSuitMountRsp suitMountRsp = SHDevice.SHSuitMountRsp.parseFrom((CodedInputStream) response);
                    // A parsed reply still has to pass the result-code check in onRepSuitMount
                    // before DEVICE_SUIT_MOUNT_OK is posted.
                    onRepSuitMount(suitMountRsp);
                } catch (IOException e) {
                    triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_SUIT_MOUNT_FAIL));
                    MyLog.e(TAG, "request suit mount failed,cause by " + e.getMessage());
                }
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "request suit mount onFailed ");
                triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_SUIT_MOUNT_FAIL));
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request suit mount onTimeout ");
                triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_SUIT_MOUNT_FAIL));
            }
        });
    }

    // 设备修改
    public void reqDeviceModifyRep(long userId, long deviceId, String deviceName, String deviceDescrip) {
        // Progress event for the device-modify request.
        triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_MODIFY_ING));
        MyLog.d(TAG, "reqDeviceModifyRep userId:: " + userId + "  deviceId: " + deviceId + "   deviceName: " + deviceName + " deviceDes = " + deviceDescrip);
        SHDevice.SHDeviceModifyReq deviceModifyReq = SHDevice.SHDeviceModifyReq.newBuilder()
                .setUserId(userId)
                .setDeviceId(deviceId)
                .setDeviceName(deviceName)
                .setDeviceDescrip(deviceDescrip)
                .build();
        // Command code for the device-modify request.
        int command = 0x0B07;
        imSocketManager.sendRequest(deviceModifyReq, 11, command, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    MyLog.d(TAG, "request device modify success : " + response);
                    final SHDevice.SHDeviceModifyRsp deviceModifyRsp = SHDevice.SHDeviceModifyRsp.parseFrom((CodedInputStream) response);
                    // The result code is judged in onDeviceModifyRsp; only parsing errors are
                    // handled here.
                    onDeviceModifyRsp(deviceModifyRsp);
                } catch (IOException e) {
                    triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_MODIFY_FAIL));
                    MyLog.e(TAG, "request device modify failed,cause by " + e.getMessage());
                }
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "request device modify onFailed ");
                triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_MODIFY_FAIL));

            }
            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request device modify onTimeout ");
                triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_MODIFY_FAIL));
            }
        });
    }

    /**
     * 处理服务端请求事件
     * @param deviceHistoryInfoReq
     */
    public void onReqDeviceMsg(SHDeviceMessage.SHDeviceMsgData deviceHistoryInfoReq){
         MyLog.d(TAG, "onReqDeviceMsg#msgType: " + deviceHistoryInfoReq.getMsgType());
        // Only MESSAGE_TYPE_DEVICE is handled; any other message type gets no update and no
        // acknowledgement.
        switch (deviceHistoryInfoReq.getMsgType()) {
            case MESSAGE_TYPE_DEVICE:
                SHBaseDefine.DeviceHistoryInfo deviceHistoryInfo =  deviceHistoryInfoReq.getDeviceHistoryInfo();
                try {
                    if(null!= deviceHistoryInfo) {
                        //收到了服务端一个新的消息更新，手动更新
                        int shDeviceIndex = 0;
                        for (; shDeviceIndex < shDeviceInfoList.size(); shDeviceIndex ++){
                            if(shDeviceInfoList.get(shDeviceIndex).getDeviceId() == deviceHistoryInfo.getDeviceId()){
                                break;
                            }
                        }
                        // Linear scan of the cached entities by device id. Only the first match is
                        // updated, and then the loop stops. If no device matches, for example
                        // before the first load or after reset, no event is posted but the push is
                        // still acknowledged as successful.
                        for(int i = 0; i < deviceInfoList.size(); i++){
                            DeviceEntity deviceEntity  = deviceInfoList.get(i);
                            DeviceEntity deviceEntityCopy = null;
                            if(deviceHistoryInfo.getDeviceId() == deviceEntity.getDeviceId()){
                                MyLog.d(TAG, "lihai----::"  + deviceHistoryInfo.getDeviceStatus() +"    :" + deviceEntity.getDeviceHistoryStatusType() + " getHistoryId:" + deviceHistoryInfo.getHistoryId());
                                // The event carries the entity returned by updateDeviceEntity;
                                // whether the cached entry itself changes depends on that helper.
                                deviceEntityCopy = ProtoBuf2JavaBean.updateDeviceEntity(deviceEntity, deviceHistoryInfo);
                                MyLog.d(TAG, "lihai----:>"  + deviceHistoryInfo.getDeviceStatus() +"    :" + deviceEntityCopy.getDeviceHistoryStatusType());
                                // Subscribers tell this server-driven update apart from the
                                // app-driven UPDATE_DEVICE_HISTORY_BY_APP_* events.
                                triggerEvent(new DeviceEvent(DeviceEvent.Event.UPDATE_DEVICE_HISTORY_BY_SERVER, deviceEntityCopy));
                                break;
                            }
                        }
                    }

                    //回应服务端正常
                    onRspDeviceMsgDataAck(deviceHistoryInfoReq.getUserId(), deviceHistoryInfo.getHistoryId(), SHBaseDefine.ResultCode.RESULT_SUCCESS);
                } catch (Exception e) {
                    // Any exception thrown while applying the update is answered with
                    // RESULT_VALIDATE_FAILED instead of success.
                    onRspDeviceMsgDataAck(deviceHistoryInfoReq.getUserId(), deviceHistoryInfo.getHistoryId(), SHBaseDefine.ResultCode.RESULT_VALIDATE_FAILED);
                }
                break;
        }
    }
    /**
     * 回应服务端
     * @param userId
     * @param historyId
     * @param resultCode
     */
    public void onRspDeviceMsgDataAck(long userId, long historyId, SHBaseDefine.ResultCode resultCode){

        // Acknowledgement keyed by user and history id, so the server can match it to the push it
        // answers.
        SHDeviceMessage.SHDeviceMsgDataAck deviceMsgDataAck = SHDeviceMessage.SHDeviceMsgDataAck.newBuilder()
                .setUserId(userId)
                .setHistoryId(historyId)
                .setResultCode(resultCode)
                .build();
        // Acknowledgement command code, sent with the value 12. Its outcome is only logged:
        // nothing is retried and no event is posted.
        int command = 0x0C02;
        imSocketManager.sendRequest(deviceMsgDataAck, 12, command, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                MyLog.d(TAG, "onRspDeviceMsgDataAck success ");
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "onRspDeviceMsgDataAck onFailed ");
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "onRspDeviceMsgDataAck onTimeout ");
            }
        });
    }

    /**
     * 网关连接状态主动推送
     * @param gatewayWorkStatusMsgData
     */
    public void  onReqGatewayWorkStatusMsg(SHDeviceMessage.SHGatewayWorkStatusMsgData gatewayWorkStatusMsgData){
        MyLog.d(TAG, "onReqGatewayWorkStatusMsg#msgType: " + gatewayWorkStatusMsgData.getGatewayId() + "/" + gatewayWorkStatusMsgData.getGatewayWorkStatusType());

        try {
            // A fresh entity serves only to carry the gateway id and work status to subscribers;
            // it is not added to the device cache, and its other fields keep their defaults.
            DeviceEntity deviceEntity = new DeviceEntity();
            deviceEntity.setGatewayId(gatewayWorkStatusMsgData.getGatewayId());
            // GATEWAY_WORK_STATUS_CONNECTED maps to work status 1; every other gateway status maps
            // to 0.
            if(gatewayWorkStatusMsgData.getGatewayWorkStatusType() == SHBaseDefine.GatewayWorkStatusType.GATEWAY_WORK_STATUS_CONNECTED){
                deviceEntity.setDeviceWorkStatusType(1);
            }else{
                deviceEntity.setDeviceWorkStatusType(0);
            }
            // The event is posted before the success acknowledgement, so an exception in either
            // step leads to the failure acknowledgement in the catch.
            triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_WORK_STATUS_UPDATE, deviceEntity));
            onRspGatewayWorkStatusDataAck(gatewayWorkStatusMsgData.getUserId(), gatewayWorkStatusMsgData.getGatewayId(), SHBaseDefine.ResultCode.RESULT_SUCCESS);
        }catch(Exception e){
            onRspGatewayWorkStatusDataAck(gatewayWorkStatusMsgData.getUserId(), gatewayWorkStatusMsgData.getGatewayId(), SHBaseDefine.ResultCode.RESULT_VALIDATE_FAILED);
        }
    }
    /**
     * 网关连接状态回应服务端
     * @param userId
     * @param gatewayId
     * @param resultCode
     */
    public void onRspGatewayWorkStatusDataAck(long userId, long gatewayId, SHBaseDefine.ResultCode resultCode){
        // Acknowledgement keyed by user and gateway id, with the result code chosen by
        // onReqGatewayWorkStatusMsg.
        SHDeviceMessage.SHGatewayWorkStatusMsgDataAck deviceMsgDataAck = SHDeviceMessage.SHGatewayWorkStatusMsgDataAck.newBuilder()
                .setUserId(userId)
                .setGatewayId(gatewayId)
                .setResultCode(resultCode)
                .build();
        // Command code for the gateway-status acknowledgement; as with the device-message
        // acknowledgement, the outcome is only logged.
        int command = 0x0C0A;
        imSocketManager.sendRequest(deviceMsgDataAck, 12, command, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                MyLog.d(TAG, "onRspGatewayWorkStatusDataAck success ");
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "onRspGatewayWorkStatusDataAck onFailed ");
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "onRspGatewayWorkStatusDataAck onTimeout ");
            }
        });
    }



    /**
     * Called from the reqDevices listener once the reply parses; a null reply is handled here as a
     * load failure.
     */
    public void onRepGetDevice(SHDevice.SHNormalDeviceListRsp deviceListRsp) {
        if (deviceListRsp == null) {
            MyLog.e(TAG, "decode deviceListRsp failed");
            triggerEvent(new DeviceEvent(DeviceEvent.Event.LOAD_FAIL));
            return;
        }
        final SHBaseDefine.ResultCode code = deviceListRsp.getResultCode();
        MyLog.d(TAG, "onRepGetDevice code:: " + code);
        switch (code) {
            case RESULT_SUCCESS:
                MyLog.d(TAG, "request devices success = " + deviceListRsp.getDeviceInfoListList());
                // Both caches are cleared before refilling, so devices missing from this reply
                // disappear. For example, a reply with 3 devices leaves both lists at size 3 in
                // reply order, and the event lists 3 entities.
                deviceInfoList.clear();
                shDeviceInfoList.clear();
                shDeviceInfoList.addAll(deviceListRsp.getDeviceInfoListList());
                for(SHBaseDefine.DeviceInfo deviceInfo : shDeviceInfoList)
                {
                    deviceInfoList.add(ProtoBuf2JavaBean.getDeviceEntity(deviceInfo));
                }
                DeviceEvent deviceEvent = new DeviceEvent(DeviceEvent.Event.LOAD_OK);
                // The event carries a copy of the manager's list.
                deviceEvent.setDeviceEntityList(new ArrayList<DeviceEntity>(deviceInfoList));
                triggerEvent(deviceEvent);
                break;
            // Every non-success code gives LOAD_FAIL; the named cases differ from default only in
            // logging the code.
            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request devices fail : " + code);
                triggerEvent(new DeviceEvent(DeviceEvent.Event.LOAD_FAIL));
                break;
            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request devices fail : " + code);
                triggerEvent(new DeviceEvent(DeviceEvent.Event.LOAD_FAIL));
                break;
            default:
                triggerEvent(new DeviceEvent(DeviceEvent.Event.LOAD_FAIL));
        }
    }

    // app修改状态响应
    public void onRepDeviceStatueControl(SHDevice.SHDeviceStatusControlByAppRsp deviceStatusControlByAppRsp, SHBaseDefine.DeviceHistoryStatusType deviceHistoryStatusType) {
        // A null reply is treated like a failed status change.
        if (deviceStatusControlByAppRsp == null) {
            MyLog.e(TAG, "deviceStatusControlByAppRsp failed");
            triggerEvent(new DeviceEvent(DeviceEvent.Event.UPDATE_DEVICE_HISTORY_BY_APP_FAIL));
            return;
        }
        final SHBaseDefine.ResultCode code = deviceStatusControlByAppRsp.getResultCode();
        MyLog.d(TAG, "onRepDeviceStatueControl code:: " + code);
        switch (code) {
            case RESULT_SUCCESS:
                MyLog.d(TAG, "request devices status control success = " + deviceStatusControlByAppRsp.getDeviceIdListList());
                DeviceEvent deviceEvent = new DeviceEvent(DeviceEvent.Event.UPDATE_DEVICE_HISTORY_BY_APP_OK);
                // The id list comes from the reply, not from the request, so subscribers see the
                // devices the server reports as changed.
                deviceEvent.setDeviceIdList(deviceStatusControlByAppRsp.getDeviceIdListList());
                // Converts the status type sent in the request back to its Java value for
                // subscribers.
                deviceEvent.setDeviceHistoryStatus(ProtoBuf2JavaBean.getDeviceHistoryStatusType(deviceHistoryStatusType));
                triggerEvent(deviceEvent);
                break;
            // As with the device list, every non-success code ends in
            // UPDATE_DEVICE_HISTORY_BY_APP_FAIL.
            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request devices status control fail :" + code);
                triggerEvent(new DeviceEvent(DeviceEvent.Event.UPDATE_DEVICE_HISTORY_BY_APP_FAIL));
                break;
            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request devices status control fail : " + code);
                triggerEvent(new DeviceEvent(DeviceEvent.Event.UPDATE_DEVICE_HISTORY_BY_APP_FAIL));
                break;
            default:
                triggerEvent(new DeviceEvent(DeviceEvent.Event.UPDATE_DEVICE_HISTORY_BY_APP_FAIL));
        }
    }


    // 套件挂载
    public void onRepSuitMount(SHDevice.SHSuitMountRsp suitMountRsp) {
        // A null reply is treated as a failed mount.
        if (suitMountRsp == null) {
            MyLog.e(TAG, "suitMountRsp failed");
            triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_SUIT_MOUNT_FAIL));
            return;
        }
        final SHBaseDefine.ResultCode code = suitMountRsp.getResultCode();
        MyLog.d(TAG, "onRepSuitMount code:: " + code);
        switch (code) {
            // Success carries no data; the event alone tells subscribers the mount went through.
            case RESULT_SUCCESS:
                MyLog.d(TAG, "request suit mount success ");
                triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_SUIT_MOUNT_OK));
                break;
            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request suit mount fail :" + code);
                triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_SUIT_MOUNT_FAIL));
                break;
            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request suit mount fail : " + code);
                triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_SUIT_MOUNT_FAIL));
                break;
            default:
                triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_SUIT_MOUNT_FAIL));
        }
    }

    // 设备修改
    public void onDeviceModifyRsp(SHDevice.SHDeviceModifyRsp deviceModifyRsp) {
        // A null reply is treated as a failed modification.
        if (deviceModifyRsp == null) {
            MyLog.e(TAG, "deviceModifyRsp failed");
            triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_MODIFY_FAIL));
            return;
        }
        final SHBaseDefine.ResultCode code = deviceModifyRsp.getResultCode();
        MyLog.d(TAG, "onDeviceModifyRsp code:: " + code);
        switch (code) {
            // The OK event carries no device data, so subscribers must keep or reload the new name
            // and description themselves.
            case RESULT_SUCCESS:
                MyLog.d(TAG, "request device modify success ");
                triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_MODIFY_OK));
                break;
            // Validation and send failures, like any other code, post DEVICE_MODIFY_FAIL.
            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request device modify fail :" + code);
                triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_MODIFY_FAIL));
                break;
            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request device modify fail : " + code);
                triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_MODIFY_FAIL));
                break;
            default:
                triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_MODIFY_FAIL));
        }
    }
}
