/*
 * Sends user-account requests (registration, password reset, profile edit and avatar change) over
 * the shared socket manager and reports progress and outcome as sticky EventBus events. Each req
 * method hashes or maps its inputs, builds a protobuf message and posts an in-progress event. It
 * then hands the message to SHSocketManager with a listener. On success the listener parses the
 * reply and passes it to the matching rsp method, which turns the server's result code into an OK
 * or failure event. All events go through triggerEvent, which also records the latest one in
 * shared state that reset clears.
 */
package com.velrelin.cloud.shservice.manager;

import com.google.protobuf.CodedInputStream;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.protobuf.SHBaseDefine;
import com.velrelin.cloud.protobuf.SHUser;
import com.velrelin.cloud.protobuf.helper.Java2ProtoBuf;
import com.velrelin.cloud.shservice.callback.Packetlistener;
import com.velrelin.cloud.shservice.event.UserEvent;
import com.velrelin.cloud.util.MD5Util;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

/**
 * Process-wide manager, reached through instance(); its req methods may be called in any order and
 * each runs independently of the others.
 */
public class SHUserManager extends SHManager {

    private static final String TAG = "SHUserManager";

    /**
     * Created eagerly when the class loads, so instance() never returns null and needs no locking.
     */
    private static SHUserManager inst = new SHUserManager();

    public static SHUserManager instance() {
        return inst;
    }

    /**
     * Fetched once when this manager is constructed; every request in this class goes through this
     * socket manager.
     */
    SHSocketManager imSocketManager = SHSocketManager.instance();

    /**
     * Holds the last event passed to triggerEvent, or a NONE event after construction or reset.
     */
    private UserEvent userEvent = new UserEvent(UserEvent.Event.NONE);

    @Override
    public void doOnStart() {

    }

    public SHUserManager() {
        MyLog.d(TAG, "creating SHUserManager");

    }

    @Override
    public void reset() {
        // Only replaces the local record; sticky events already posted to EventBus stay on the bus
        // until removed there.
        userEvent = new UserEvent(UserEvent.Event.NONE);
    }

    /**
     * These login and network hooks have empty bodies, so calling them posts no event and changes
     * no state.
     */
    public void onNormalLoginOk() {

    }

    public void onLocalNetOk() {

    }

    public void onLocalLoginOk() {

    }


    /**
     * Recording the event before posting means userEvent already matches what subscribers receive.
     * postSticky keeps the newest event of this class on the bus, so a subscriber that registers
     * later still receives the last state.
     */
    public void triggerEvent(UserEvent event) {
        this.userEvent = event;
        EventBus.getDefault().postSticky(event);
    }


    /**
     * 注册
     *
     * @param userId         userId
     * @param verifyCodeType 验证码类型
     * @param regionCode     区号
     * @param telephone      手机号
     * @param email          邮箱
     * @param password       密码
     * @param verifyCode     验证码
     */
    public void reqUserRegister(
            long userId,
            int verifyCodeType,
            String regionCode,
            String telephone,
            String email,
            String password,
            String verifyCode
    ) {
        // Only the MD5Util digest of the password goes into the request; the plain password is not
        // set on the message.
        String desPwd = MD5Util.string2MD5(password);
        MyLog.d(TAG, "telephone = " + telephone + "  email = " + email + "   userId = " + userId);
        // Posted before the request is sent, so subscribers see REGISTER_ING first; every listener
        // path below later posts REGISTER_OK or a failure-type register event.
        triggerEvent(new UserEvent(UserEvent.Event.REGISTER_ING));

        // Java2ProtoBuf converts the int verify-code type into the protobuf enum the message field
        // expects; the other fields are copied as given.
        SHUser.SHUserRegisterReq build = SHUser.SHUserRegisterReq.newBuilder()
                .setUserId(userId)
                .setVerifyCodeType(Java2ProtoBuf.getVerifyCodeType(verifyCodeType))
                .setRegionCode(regionCode)
                .setTelephone(telephone)
                .setEmail(email)
                .setPassword(desPwd)
                .setVerifyCode(verifyCode)
                .build();

        // service id / command id
        int sid = 2;
        // All four requests in this class use service id 2 and differ only by command id: 513
        // register, 515 modify info, 517 reset password, 519 change avatar.
        int cid = 513;

        // The call returns at once; exactly one listener method runs later for the outcome, so
        // this method never reports the result itself.
        imSocketManager.sendRequest(build, sid, cid, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    MyLog.d(TAG, "request register success," + response);
                    // The response object is cast to CodedInputStream and parsed as a register
                    // reply; a malformed payload throws IOException and is handled in the catch
                    // below.
                    SHUser.SHUserRegisterRsp rsp = SHUser.SHUserRegisterRsp.parseFrom((CodedInputStream) response);
                    rspRegister(rsp);
                } catch (IOException e) {
                    // A reply that cannot be parsed is reported as the same REGISTER_FAIL used for
                    // a server-side rejection.
                    triggerEvent(new UserEvent(UserEvent.Event.REGISTER_FAIL));
                    MyLog.e(TAG, "request register failed,cause by " + e.getCause());
                }

            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "request register onFailed ");
                // Transport failure and timeout also map to REGISTER_FAIL, so subscribers cannot
                // tell them apart from a rejected registration by the event alone.
                triggerEvent(new UserEvent(UserEvent.Event.REGISTER_FAIL));
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request register onTimeout ");
                triggerEvent(new UserEvent(UserEvent.Event.REGISTER_FAIL));
            }
        });
    }

    /**
     * 重置密码
     *
     * @param userId         userId
     * @param verifyCodeType 验证码类型
     * @param regionCode     区号
     * @param telephone      手机号
     * @param email          邮箱
     * @param password       密码
     * @param verifyCode     验证码
     */
    public void reqResetPsd(
            long userId,
            int verifyCodeType,
            String regionCode,
            String telephone,
            String email,
            String password,
            String verifyCode
    ) {
        // Digested the same way as at registration, and sent in the newPassword field.
        String desPwd = MD5Util.string2MD5(password);
        MyLog.d(TAG, "telephone = " + telephone + "  email = " + email + "   userId = " + userId);
        // Subscribers see RESET_PSD_ING until the listener posts RESET_PSD_OK or RESET_PSD_FAIL.
        triggerEvent(new UserEvent(UserEvent.Event.RESET_PSD_ING));

        SHUser.SHUserResetPasswordReq build = SHUser.SHUserResetPasswordReq.newBuilder()
                .setUserId(userId)
                .setVerifyCodeType(Java2ProtoBuf.getVerifyCodeType(verifyCodeType))
                .setRegionCode(regionCode)
                .setTelephone(telephone)
                .setEmail(email)
                .setNewPassword(desPwd)
                .setVerifyCode(verifyCode)
                .build();

        // service id / command id
        int sid = 2;
        int cid = 517;

        imSocketManager.sendRequest(build, sid, cid, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    MyLog.d(TAG, "request reset psd success," + response);
                    // Parsed replies go to rspResetPsd, which decides between OK and failure.
                    SHUser.SHUserResetPasswordRsp rsp = SHUser.SHUserResetPasswordRsp.parseFrom((CodedInputStream) response);
                    rspResetPsd(rsp);
                } catch (IOException e) {
                    triggerEvent(new UserEvent(UserEvent.Event.RESET_PSD_FAIL));
                    MyLog.e(TAG, "request reset psd failed,cause by " + e.getCause());
                }
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "request reset psd onFailed ");
                // Failure and timeout both end the reset with RESET_PSD_FAIL.
                triggerEvent(new UserEvent(UserEvent.Event.RESET_PSD_FAIL));
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request register onTimeout ");
                triggerEvent(new UserEvent(UserEvent.Event.RESET_PSD_FAIL));
            }
        });
    }

    /**
     * 用户信息编辑
     *
     * @param userId   userId
     * @param realName 真实名字
     * @param domain   域名
     * @param nickName 昵称
     * @param gender   性别
     */
    public void reqUserModifyInfo(
            long userId,
            String realName,
            String domain,
            String nickName,
            int gender
    ) {
        // No password or verify code is involved here; the request carries only profile fields.
        MyLog.d(TAG, "userId = " + userId + " realName = " + realName + "  domain = " + domain + "   nickName = " + nickName + "    gender = " + gender);
        triggerEvent(new UserEvent(UserEvent.Event.USER_EDIT_ING));

        // Java2ProtoBuf maps the int gender into the protobuf gender enum; the strings are set as
        // passed.
        SHUser.SHUserModifyInfoReq build = SHUser.SHUserModifyInfoReq.newBuilder()
                .setUserId(userId)
                .setUserRealName(realName)
                .setUserDomain(domain)
                .setUserNickName(nickName)
                .setUserGender(Java2ProtoBuf.getUserGenderType(gender))
                .build();

        // service id / command id
        int sid = 2;
        int cid = 515;

        imSocketManager.sendRequest(build, sid, cid, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    MyLog.d(TAG, "request modify user success," + response);
                    SHUser.SHUserModifyInfoRsp rsp = SHUser.SHUserModifyInfoRsp.parseFrom((CodedInputStream) response);
                    // A parsed reply is handed to rspUserModifyInfo; parse errors, failure and
                    // timeout all post USER_EDIT_FAIL.
                    rspUserModifyInfo(rsp);
                } catch (IOException e) {
                    triggerEvent(new UserEvent(UserEvent.Event.USER_EDIT_FAIL));
                    MyLog.e(TAG, "request modify user failed,cause by " + e.getCause());
                }
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "request modify user onFailed ");
                triggerEvent(new UserEvent(UserEvent.Event.USER_EDIT_FAIL));
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request modify user onTimeout ");
                triggerEvent(new UserEvent(UserEvent.Event.USER_EDIT_FAIL));
            }
        });
    }


    /**
     * 头像修改
     *
     * @param userId   userId
     * @param fileName 文件名字
     * @param path     路径
     */
    public void reqChangeAvatar(
            long userId,
            String fileName,
            String path
    ) {
        MyLog.d(TAG, "userId = " + userId + " fileName = " + fileName + "  path = " + path);
        triggerEvent(new UserEvent(UserEvent.Event.USER_CHANGE_AVATAR_ING));

        // The request carries only the image file name and path; no image data is set on the
        // message.
        SHUser.SHUserChangeAvatarReq build = SHUser.SHUserChangeAvatarReq.newBuilder()
                .setUserId(userId)
                .setImgFileName(fileName)
                .setImgFilePath(path)
                .build();

        // service id / command id
        int sid = 2;
        int cid = 519;

        imSocketManager.sendRequest(build, sid, cid, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    MyLog.d(TAG, "request change avatar success," + response);
                    SHUser.SHUserChangeAvatarRsp rsp = SHUser.SHUserChangeAvatarRsp.parseFrom((CodedInputStream) response);
                    // A parsed reply goes to rspChangeAvatar; parse errors, failure and timeout
                    // all post USER_CHANGE_AVATAR_FAIL.
                    rspChangeAvatar(rsp);
                } catch (IOException e) {
                    triggerEvent(new UserEvent(UserEvent.Event.USER_CHANGE_AVATAR_FAIL));
                    MyLog.e(TAG, "request change avatar failed,cause by " + e.getCause());
                }
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "request change avatar onFailed ");
                triggerEvent(new UserEvent(UserEvent.Event.USER_CHANGE_AVATAR_FAIL));
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request change avatar onTimeout ");
                triggerEvent(new UserEvent(UserEvent.Event.USER_CHANGE_AVATAR_FAIL));
            }
        });
    }


    /**
     * 注册返回
     *
     * @param rsp SHUserRegisterRsp
     */
    public void rspRegister(SHUser.SHUserRegisterRsp rsp) {
        MyLog.d(TAG, "rspRegister : " + rsp);
        // Public entry point, so a null reply from any caller is reported as REGISTER_FAIL instead
        // of reaching rsp.getResultCode().
        if (null == rsp) {
            MyLog.e(TAG, "rspRegister failed");
            triggerEvent(new UserEvent(UserEvent.Event.REGISTER_FAIL));
            return;
        }
        SHBaseDefine.ResultCode resultCode = rsp.getResultCode();
        MyLog.d(TAG, "registerRsp code: " + resultCode);
        // Each listed code has its own branch, and every branch posts exactly one event. For
        // example, RESULT_USER_HAS_REGISTERED gives REGISTER_HAS_REGISTER, and any code not listed
        // falls to default and gives REGISTER_FAIL.
        switch (resultCode) {
            case RESULT_SUCCESS:
                MyLog.d(TAG, "request register success");
                // The returned email and telephone are only logged; no state is updated from them.
                String email = rsp.getEmail();
                String telephone = rsp.getTelephone();
                MyLog.d(TAG, "register ok, email = " + email + "  phone = " + telephone);
                triggerEvent(new UserEvent(UserEvent.Event.REGISTER_OK));
                break;

            // 验证失败
            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request register fail :" + resultCode);
                triggerEvent(new UserEvent(UserEvent.Event.REGISTER_FAIL));
                break;

            // 发送失败
            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request register status :" + resultCode);
                triggerEvent(new UserEvent(UserEvent.Event.REGISTER_FAIL));
                break;

            // 用户、手机号、邮箱已被注册过
            case RESULT_USER_HAS_REGISTERED:
                MyLog.d(TAG, "request register 用户、手机号、邮箱已被注册过");
                triggerEvent(new UserEvent(UserEvent.Event.REGISTER_HAS_REGISTER));
                break;

            // 验证码已过期
            case RESULT_VERIFY_CODE_EXPIRED:
                MyLog.d(TAG, "request register 验证码已过期");
                triggerEvent(new UserEvent(UserEvent.Event.REGISTER_VERIFY_CODE_EXPIRED));
                break;
            default:
                triggerEvent(new UserEvent(UserEvent.Event.REGISTER_FAIL));
                break;
        }
    }

    /**
     * 密码重置返回
     *
     * @param rsp SHUserResetPasswordRsp
     */
    public void rspResetPsd(SHUser.SHUserResetPasswordRsp rsp) {
        MyLog.d(TAG, "rspResetPsd : " + rsp);
        // A null reply becomes RESET_PSD_FAIL before any field is read.
        if (null == rsp) {
            MyLog.e(TAG, "rspResetPsd failed");
            triggerEvent(new UserEvent(UserEvent.Event.RESET_PSD_FAIL));
            return;
        }
        SHBaseDefine.ResultCode resultCode = rsp.getResultCode();
        MyLog.d(TAG, "resetPasswordRsp code: " + resultCode);
        // switches on the result code's ordinal
        switch (resultCode.ordinal()) {
            // Branch selection depends on the declaration order of ResultCode, so inserting or
            // reordering constants shifts which code reaches which branch. Only ordinal 0 yields
            // RESET_PSD_OK. Ordinals 1, 2 and 6 and every other value all post RESET_PSD_FAIL;
            // they differ only in what is logged. So, unlike registration, an expired code gets no
            // event of its own.
            case 0:
                MyLog.d(TAG, "request reset psd success");
                String email = rsp.getEmail();
                String telephone = rsp.getTelephone();
                MyLog.d(TAG, "reset ok, email = " + email + "  phone = " + telephone);
                triggerEvent(new UserEvent(UserEvent.Event.RESET_PSD_OK));
                break;
            case 1:
                MyLog.e(TAG, "request reset psd fail :" + resultCode);
                triggerEvent(new UserEvent(UserEvent.Event.RESET_PSD_FAIL));
                break;
            case 2:
                MyLog.e(TAG, "request reset psd status :" + resultCode);
                triggerEvent(new UserEvent(UserEvent.Event.RESET_PSD_FAIL));
                break;

            // 验证码已过期
            case 6:
                MyLog.d(TAG, "request register 验证码已过期");
                triggerEvent(new UserEvent(UserEvent.Event.RESET_PSD_FAIL));
                break;
            default:
                triggerEvent(new UserEvent(UserEvent.Event.RESET_PSD_FAIL));
                break;
        }
    }

    /**
     * 用户信息编辑返回
     *
     * @param rsp SHUserModifyInfoRsp
     */
    public void rspUserModifyInfo(SHUser.SHUserModifyInfoRsp rsp) {
        MyLog.d(TAG, "rspUserModifyInfo : " + rsp);
        // Null is reported as USER_EDIT_FAIL without logging an error.
        if (null == rsp) {
            triggerEvent(new UserEvent(UserEvent.Event.USER_EDIT_FAIL));
            return;
        }
        SHBaseDefine.ResultCode resultCode = rsp.getResultCode();
        MyLog.d(TAG, "rspUserModifyInfo code: " + resultCode);
        // Only RESULT_SUCCESS posts USER_EDIT_OK; the two named failure codes and every other code
        // post USER_EDIT_FAIL, differing only in the log line.
        switch (resultCode) {
            case RESULT_SUCCESS:
                // The reply's user id is logged but not compared with the id that was sent.
                MyLog.d(TAG, "request modify user success : " + rsp.getUserId());
                triggerEvent(new UserEvent(UserEvent.Event.USER_EDIT_OK));
                break;

            // 验证失败
            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request modify user fail :" + resultCode);
                triggerEvent(new UserEvent(UserEvent.Event.USER_EDIT_FAIL));
                break;

            // 发送失败
            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request modify user status :" + resultCode);
                triggerEvent(new UserEvent(UserEvent.Event.USER_EDIT_FAIL));
                break;
            default:
                triggerEvent(new UserEvent(UserEvent.Event.USER_EDIT_FAIL));
                break;
        }
    }

    /**
     * 头像修改返回
     *
     * @param rsp SHUserChangeAvatarRsp
     */
    public void rspChangeAvatar(SHUser.SHUserChangeAvatarRsp rsp) {
        MyLog.d(TAG, "rspChangeAvatar : " + rsp);
        // Null is reported as USER_CHANGE_AVATAR_FAIL before any field is read.
        if (null == rsp) {
            triggerEvent(new UserEvent(UserEvent.Event.USER_CHANGE_AVATAR_FAIL));
            return;
        }
        SHBaseDefine.ResultCode resultCode = rsp.getResultCode();
        MyLog.d(TAG, "rspChangeAvatar code: " + resultCode);
        // Only RESULT_SUCCESS posts USER_CHANGE_AVATAR_OK. Validation failure, send failure and
        // any unlisted code all post USER_CHANGE_AVATAR_FAIL.
        switch (resultCode) {
            case RESULT_SUCCESS:
                MyLog.d(TAG, "request change avatar success  ");
                triggerEvent(new UserEvent(UserEvent.Event.USER_CHANGE_AVATAR_OK));
                break;

            // 验证失败
            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request change avatar fail :" + resultCode);
                triggerEvent(new UserEvent(UserEvent.Event.USER_CHANGE_AVATAR_FAIL));
                break;

            // 发送失败
            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request change avatar status :" + resultCode);
                triggerEvent(new UserEvent(UserEvent.Event.USER_CHANGE_AVATAR_FAIL));
                break;
            default:
                triggerEvent(new UserEvent(UserEvent.Event.USER_CHANGE_AVATAR_FAIL));
                break;
        }
    }


}
