/*
 * Turns incoming packet bodies into protobuf messages according to their command id and forwards
 * them to the login or device manager singletons. The methods are static and keep no state. A body
 * that fails to parse is logged with its command id and dropped, and command ids with no case are
 * ignored without any log.
 */
package com.velrelin.cloud.shservice.manager;

import com.google.protobuf.CodedInputStream;
import com.velrelin.cloud.log.Logger;
import com.velrelin.cloud.protobuf.SHDeviceMessage;
import com.velrelin.cloud.protobuf.SHLogin;

import java.io.IOException;

public class SHPacketDispatcher {
    private static Logger logger = Logger.getLogger(SHPacketDispatcher.class);
    /**
     * @param commandId 解析的包体类型
     * @param is 包体的字节buffer
     */
    public static void loginPacketDispatcher(int commandId, CodedInputStream is) {
        // The stream must be positioned at the start of the body; ids other than the two cases
        // below leave it unread.
        switch (commandId) {
            // logout response
            case 262:
                try {
                    SHLogin.SHLogoutRsp shLogoutRsp = SHLogin.SHLogoutRsp.parseFrom(is);
                    // Only IOException is caught here, so a runtime exception thrown by the login
                    // manager's handler propagates to whoever called the dispatcher.
                    SHLoginManager.instance().onRepLoginOut(shLogoutRsp);
                } catch (IOException e) {
                    logger.e("loginPacketDispatcher# error,cid:%d", commandId);
                }
                break;
            // kick user
            case 263:
                try {
                    SHLogin.SHKickUser kickUser = SHLogin.SHKickUser.parseFrom(is);
                    SHLoginManager.instance().onKickout(kickUser);
                } catch (IOException e) {
                    logger.e("loginPacketDispatcher# error,cid:%d", commandId);
                }
                break;
        }
    }

    /**
     * @param commandId 解析的包体类型
     * @param is 包体的字节buffer
     */
    public static void deviceMsgPacketDispatcher(int commandId, CodedInputStream is){
        logger.d("-deviceMsgPacketDispatcher-");
        switch (commandId) {
            // device message
            case 3073:
                try{
                    SHDeviceMessage.SHDeviceMsgData shDeviceMsgData =
                            SHDeviceMessage.SHDeviceMsgData.parseFrom(is);
                    SHDeviceManager.instance().onReqDeviceMsg(shDeviceMsgData);
                }catch (Exception e){
                    logger.e("deviceMsgPacketDispatcher# error,cid:%d", commandId);
                }
                break;
            // gateway work status message
            case 3081:
                try{
                    SHDeviceMessage.SHGatewayWorkStatusMsgData shGatewayWorkStatusMsgData =
                            SHDeviceMessage.SHGatewayWorkStatusMsgData.parseFrom(is);
                    SHDeviceManager.instance().onReqGatewayWorkStatusMsg(shGatewayWorkStatusMsgData);
                }catch (Exception e){
                    logger.e("deviceMsgPacketDispatcher# error,cid:%d", commandId);
                }
                break;
        }
    }

    public static void msgPacketDispatcher(int commandId, CodedInputStream is){
        switch (commandId){
            // For every id, 770 included, nothing is parsed or forwarded.
            case 770:
                break;
        }
    }
}
