/*
 * Sends a gateway MAC for a user and room over the shared socket manager and reports each step as
 * a sticky EventBus event. doSendMac first posts SEND_MAC_ING, then sends the request with a
 * listener. On a reply, the listener parses the stream into a send-MAC response and passes it to
 * onRspSendMac, which turns the result code into SEND_MAC_OK or SEND_MAC_FAIL. A failure or
 * timeout posts SEND_MAC_FAIL directly. All outcomes go through triggerEvent, which keeps the
 * latest event in gatewayEvent. reset only sets that field back to NONE; it neither posts nor
 * removes the sticky event.
 */
package com.velrelin.cloud.shservice.manager;

import com.google.protobuf.CodedInputStream;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.protobuf.SHBaseDefine;
import com.velrelin.cloud.protobuf.SHGateway;
import com.velrelin.cloud.shservice.callback.Packetlistener;
import com.velrelin.cloud.shservice.event.GatewayEvent;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class SHGatewayManager extends SHManager {

    /**
     * Socket singleton captured when this manager is constructed; all requests from this class go
     * through it.
     */
    SHSocketManager imSocketManager = SHSocketManager.instance();

    //event
    private GatewayEvent gatewayEvent = new GatewayEvent(GatewayEvent.Event.NONE);

    private static final String TAG = SHGatewayManager.class.getSimpleName();
    /**
     * Eagerly created shared instance returned by instance().
     */
    private static SHGatewayManager inst = new SHGatewayManager();

    public static SHGatewayManager instance() {
        return inst;
    }

    public SHGatewayManager() {
        MyLog.d(TAG, "creating SHGatewayManager");
    }

    public void onNormalLoginOk() {}

    public void onLocalNetOk() {}

    public void onLocalLoginOk() {}

    @Override
    public void reset() {
        gatewayEvent = new GatewayEvent(GatewayEvent.Event.NONE);
    }

    @Override
    public void doOnStart(){};


    /**
     * Records the event as the current gateway state, then posts it sticky, so a subscriber that
     * registers later still receives the last state.
     */
    public void triggerEvent(GatewayEvent gatewayEvent) {
        this.gatewayEvent = gatewayEvent;
        EventBus.getDefault().postSticky(gatewayEvent);
    }

    public void doSendMac(long userId,long roomId,String mac) {
        // Posted before the request is sent, so listeners see the in-progress state even if the
        // send fails at once.
        triggerEvent(new GatewayEvent(GatewayEvent.Event.SEND_MAC_ING));
        MyLog.d(TAG, "doSendMac userId:: " +userId +"  roomId: "+roomId +"   mac: "+mac);
        SHGateway.SHGatewaySendMacReq req = SHGateway.SHGatewaySendMacReq.newBuilder().setUserId(userId).setRoomId(roomId).setGatewayMac(mac).build();
        imSocketManager.sendRequest(req, 10,
                2587,new Packetlistener() {

            @Override
            public void onSuccess(Object response) {
                SHGateway.SHGatewaySendMacRsp sendMacRsp;
                try {
                    MyLog.d(TAG, "request send mac success,"  + response);
                    // The reply arrives as a CodedInputStream; an IOException while parsing is
                    // reported as SEND_MAC_FAIL instead of reaching onRspSendMac.
                    sendMacRsp = SHGateway.SHGatewaySendMacRsp.parseFrom(((CodedInputStream) response));
                    onRspSendMac(sendMacRsp);
                } catch (IOException e) {
                    triggerEvent(new GatewayEvent(GatewayEvent.Event.SEND_MAC_FAIL));
                    MyLog.e(TAG, "request send mac,cause by " +e.getMessage());
                }
            }

            @Override
            public void onFailed(){
                MyLog.d(TAG, "request send mac onFailed ");
                triggerEvent(new GatewayEvent(GatewayEvent.Event.SEND_MAC_FAIL));
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request send mac onTimeout ");
                triggerEvent(new GatewayEvent(GatewayEvent.Event.SEND_MAC_FAIL));
            }
        });
    }

    public void onRspSendMac(SHGateway.SHGatewaySendMacRsp sendMacRsp) {
        // Guard for a missing response, which counts as a failed send.
        if(null==sendMacRsp){
            MyLog.e(TAG, "sendMacRsp failed");
            triggerEvent(new GatewayEvent(GatewayEvent.Event.SEND_MAC_FAIL));
            return;
        }
        SHBaseDefine.ResultCode code =  sendMacRsp.getResultCode();
        MyLog.d(TAG, "sendMacRsp code:: " + code);
        // Only RESULT_SUCCESS yields SEND_MAC_OK. Validate-failed, send-failed and any other code
        // all yield SEND_MAC_FAIL; the two named cases differ only in what they log.
        switch (code){
            case RESULT_SUCCESS:
                MyLog.d(TAG, "request send mac success ");
                triggerEvent(new GatewayEvent(GatewayEvent.Event.SEND_MAC_OK));
                break;
            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request send mac fail :" + sendMacRsp.getResultCode());
                triggerEvent(new GatewayEvent(GatewayEvent.Event.SEND_MAC_FAIL));
                break;
            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request send mac fail : " + sendMacRsp.getResultCode());
                triggerEvent(new GatewayEvent(GatewayEvent.Event.SEND_MAC_FAIL));
                break;
            default:
                triggerEvent(new GatewayEvent(GatewayEvent.Event.SEND_MAC_FAIL));
                break;
        }
    }

}
