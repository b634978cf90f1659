/*
 * Runs the verification-code requests: each public request method posts an in-progress event,
 * builds a protobuf request, and sends it through the shared socket manager with a Packetlistener.
 * On success the listener parses the raw response and hands it to the matching rsp method, which
 * turns the server's result code into an OtherEvent. Failure, timeout and parse errors post the
 * FAIL event directly. Every outcome passes through triggerEvent, which records the latest event
 * in otherEvent and posts it as a sticky EventBus event, so screens that subscribe later still
 * receive the current state.
 */
package com.velrelin.cloud.shservice.manager;

import com.google.protobuf.CodedInputStream;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.protobuf.SHBaseDefine;
import com.velrelin.cloud.protobuf.SHOther;
import com.velrelin.cloud.protobuf.helper.Java2ProtoBuf;
import com.velrelin.cloud.shservice.callback.Packetlistener;
import com.velrelin.cloud.shservice.event.OtherEvent;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class SHOtherManager extends SHManager {

    private static final String TAG = SHOtherManager.class.getSimpleName();
    //实例对象
    private static SHOtherManager inst = new SHOtherManager();

    public static SHOtherManager instance() {
        return inst;
    }

    /**
     * Holds the most recent event passed to triggerEvent; starts as NONE and goes back to NONE on
     * reset.
     */
    private OtherEvent otherEvent = new OtherEvent(OtherEvent.Event.NONE);


    /**
     * Captured once, when this object is constructed; both request methods send through this
     * socket manager.
     */
    SHSocketManager imSocketManager = SHSocketManager.instance();


    @Override
    public void reset() {
        // Resets only this field. The sticky event already posted stays held by EventBus, which
        // keeps the latest sticky event per event type, so late subscribers can still receive the
        // old state.
        otherEvent = new OtherEvent(OtherEvent.Event.NONE);
    }

    @Override
    public void doOnStart() {
    }

    public void onNormalLoginOk() {
    }

    public void onLocalNetOk() {
    }

    public void onLocalLoginOk() {
    }

    //----------------------------------------------事件触发-----------------------------------------------------------
    public void triggerEvent(OtherEvent event) {
        // The field is stored before posting so it already matches what subscribers receive;
        // postSticky also replaces any earlier OtherEvent held for late subscribers.
        otherEvent = event;
        // 发送一个消息
        EventBus.getDefault().postSticky(otherEvent);
    }


    public SHOtherManager() {
        MyLog.d(TAG, "creating SHUserManager");
    }

    //-----------------------------------------------客户端请求--------------------------------------------------------------------

    public void reqGetVerifyCode(long userId, int verifyCodeTemplet, int verifyCodeType, String regionCode, String telephone, String email) {
        // The int template and type are converted to protobuf enums by Java2ProtoBuf. The
        // GET_VERIFY_CODE_ING event is posted before the request is built, so an exception while
        // building leaves the in-progress state as the sticky event. Generated protobuf string
        // setters throw NullPointerException on null, so regionCode, telephone and email must be
        // non-null even when only one of phone or email is used.
        MyLog.d(TAG, "telephone = " + telephone + "  email = " + email + "   userId = " + userId);
        triggerEvent(new OtherEvent(OtherEvent.Event.GET_VERIFY_CODE_ING));
        SHOther.SHGetVerifyCodeReq getVerifyCodeReq = SHOther.SHGetVerifyCodeReq.newBuilder()
                .setUserId(userId)
                .setVerifyCodeTemplet(Java2ProtoBuf.getVerifyCodeTemplet(verifyCodeTemplet))
                .setVerifyCodeType(Java2ProtoBuf.getVerifyCodeType(verifyCodeType))
                .setRegionCode(regionCode)
                .setTelephone(telephone)
                .setEmail(email)
                .build();
        // service id 7, command id 1813
        imSocketManager.sendRequest(getVerifyCodeReq, 7, 1813,
                new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {
                        try {
                            MyLog.d(TAG, "request verifyCode success," + response);
                            // The response is cast to a CodedInputStream before parsing; a
                            // malformed body raises InvalidProtocolBufferException, an
                            // IOException, which the catch below turns into GET_VERIFY_CODE_FAIL.
                            SHOther.SHGetVerifyCodeRsp getVerifyCodeRsp = SHOther.SHGetVerifyCodeRsp.parseFrom((CodedInputStream) response);
                            rspGetVerifyCode(getVerifyCodeRsp);
                        } catch (IOException e) {
                            triggerEvent(new OtherEvent(OtherEvent.Event.GET_VERIFY_CODE_FAIL));
                            MyLog.e(TAG, "request verifyCode failed,cause by " + e.getCause());
                        }
                    }

                    @Override
                    public void onFailed() {
                        MyLog.d(TAG, "request get verifyCode onFailed ");
                        // Failure and timeout post the same FAIL event as a bad result code, so
                        // subscribers cannot tell a network problem from a server rejection.
                        triggerEvent(new OtherEvent(OtherEvent.Event.GET_VERIFY_CODE_FAIL));
                    }

                    @Override
                    public void onTimeout() {
                        MyLog.d(TAG, "request get verifyCode onTimeout ");
                        triggerEvent(new OtherEvent(OtherEvent.Event.GET_VERIFY_CODE_FAIL));
                    }
                });

    }

    /**
     * Mirrors reqGetVerifyCode with the IS_VERIFY_CODE_* events: it posts IS_VERIFY_CODE_ING first
     * and sends the user-entered verifyCode instead of a template. The same non-null rule holds
     * for the string arguments, and failure, timeout and parse errors all end in
     * IS_VERIFY_CODE_FAIL.
     */
    public void reqVerifyCodeIsValid(long userId, int verifyCodeType, String regionCode, String telephone, String email, String verifyCode) {
        MyLog.d(TAG, "telephone = " + telephone + "  email = " + email + "   userId = " + userId);
        triggerEvent(new OtherEvent(OtherEvent.Event.IS_VERIFY_CODE_ING));
        SHOther.SHVerifyCodeIsValidReq verifyCodeIsValidReq = SHOther.SHVerifyCodeIsValidReq.newBuilder()
                .setUserId(userId)
                .setVerifyCodeType(Java2ProtoBuf.getVerifyCodeType(verifyCodeType))
                .setRegionCode(regionCode)
                .setTelephone(telephone)
                .setEmail(email)
                .setVerifyCode(verifyCode)
                .build();
        // service id 7, command id 1815
        imSocketManager.sendRequest(verifyCodeIsValidReq, 7, 1815,
                new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {
                        try {
                            MyLog.d(TAG, "request is verifyCode success," + response);
                            SHOther.SHVerifyCodeIsValidRsp isValidRsp = SHOther.SHVerifyCodeIsValidRsp.parseFrom((CodedInputStream) response);
                            rspVerifyCodeIsValid(isValidRsp);
                        } catch (IOException e) {
                            triggerEvent(new OtherEvent(OtherEvent.Event.IS_VERIFY_CODE_FAIL));
                            MyLog.e(TAG, "request is verifyCode failed,cause by " + e.getCause());
                        }
                    }

                    @Override
                    public void onFailed() {
                        MyLog.d(TAG, "request is verifyCode onFailed ");
                        triggerEvent(new OtherEvent(OtherEvent.Event.IS_VERIFY_CODE_FAIL));
                    }

                    @Override
                    public void onTimeout() {
                        MyLog.d(TAG, "request is verifyCode onTimeout ");
                        triggerEvent(new OtherEvent(OtherEvent.Event.IS_VERIFY_CODE_FAIL));
                    }
                });

    }

    //-----------------------------------------------服务缓存端处理--------------------------------------------------------------------
    public void rspGetVerifyCode(SHOther.SHGetVerifyCodeRsp getVerifyCodeRsp) {
        MyLog.d(TAG, "rspGetVerifyCode : " + getVerifyCodeRsp);
        // parseFrom never returns null, so this guard only matters when the method is called
        // directly with null; that case is treated as a failed request.
        if (getVerifyCodeRsp == null) {
            MyLog.e(TAG, "rspGetVerifyCode failed");
            triggerEvent(new OtherEvent(OtherEvent.Event.GET_VERIFY_CODE_FAIL));
            return;
        }
        SHBaseDefine.ResultCode resultCode = getVerifyCodeRsp.getResultCode();
        MyLog.d(TAG, "rspGetVerifyCode code: " + ((resultCode)));
        // Only RESULT_SUCCESS gives GET_VERIFY_CODE_OK and only RESULT_USER_HAS_REGISTERED gives
        // GET_VERIFY_CODE_HAS_REGISTER. RESULT_VALIDATE_FAILED, RESULT_SEND_FAILED and every other
        // code give GET_VERIFY_CODE_FAIL; those cases differ only in what they log.
        switch (resultCode) {
            case RESULT_SUCCESS:
                MyLog.d(TAG, "request verifyCode success");
                // The returned email and telephone are only logged; the posted event carries no
                // data beyond its type.
                String email = getVerifyCodeRsp.getEmail();
                String telephone = getVerifyCodeRsp.getTelephone();
                MyLog.d(TAG, "verifyCode ok, email = " + email + "      phone = " + telephone);
                triggerEvent(new OtherEvent(OtherEvent.Event.GET_VERIFY_CODE_OK));
                break;
            case RESULT_USER_HAS_REGISTERED:
                MyLog.e(TAG, "request get verifyCode has register >>>>>>>>>>>>>>>>>>> " + (resultCode));
                triggerEvent(new OtherEvent(OtherEvent.Event.GET_VERIFY_CODE_HAS_REGISTER));
                break;
            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request get verifyCode fail :" + (resultCode));
                triggerEvent(new OtherEvent(OtherEvent.Event.GET_VERIFY_CODE_FAIL));
                break;
            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request get verifyCode status :" + (resultCode));
                triggerEvent(new OtherEvent(OtherEvent.Event.GET_VERIFY_CODE_FAIL));
                break;
            default:
                triggerEvent(new OtherEvent(OtherEvent.Event.GET_VERIFY_CODE_FAIL));
                break;
        }
    }

    //-----------------------------------------------服务缓存端处理--------------------------------------------------------------------
    public void rspVerifyCodeIsValid(SHOther.SHVerifyCodeIsValidRsp isValidRsp) {
        MyLog.d(TAG, "rspVerifyCodeIsValid : " + isValidRsp);
        if (isValidRsp == null) {
            MyLog.e(TAG, "rspVerifyCodeIsValid failed");
            triggerEvent(new OtherEvent(OtherEvent.Event.IS_VERIFY_CODE_FAIL));
            return;
        }
        SHBaseDefine.ResultCode resultCode = isValidRsp.getResultCode();
        MyLog.d(TAG, "rspVerifyCodeIsValid code: " + ((resultCode)));
        // dispatch on the result code's ordinal
        switch (resultCode.ordinal()) {
            case 0:
                MyLog.d(TAG, "request is verifyCode success");
                String email = isValidRsp.getEmail();
                String telephone = isValidRsp.getTelephone();
                MyLog.d(TAG, "verifyCode ok, email = " + email + "      phone = " + telephone);
                triggerEvent(new OtherEvent(OtherEvent.Event.IS_VERIFY_CODE_OK));
                break;
            case 1:
                MyLog.e(TAG, "request is verifyCode fail :" + ((resultCode)));
                triggerEvent(new OtherEvent(OtherEvent.Event.IS_VERIFY_CODE_FAIL));
                break;
            case 2:
                MyLog.e(TAG, "request is verifyCode status :" + ((resultCode)));
                triggerEvent(new OtherEvent(OtherEvent.Event.IS_VERIFY_CODE_FAIL));
                break;
            default:
                triggerEvent(new OtherEvent(OtherEvent.Event.IS_VERIFY_CODE_FAIL));
                break;
        }
    }
}
