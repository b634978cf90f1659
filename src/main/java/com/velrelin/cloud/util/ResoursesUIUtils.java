/*
 * Maps login, socket and registration failure events to string resource ids for the tips shown to
 * the user.
 */
package com.velrelin.cloud.util;

import com.velrelin.cloud.R;
import com.velrelin.cloud.shservice.event.LoginEvent;
import com.velrelin.cloud.shservice.event.SocketEvent;
import com.velrelin.cloud.shservice.event.UserEvent;

/**
 * 登录、连接、注册失败时的提示文字
 */
public class ResoursesUIUtils {

    public static int getLoginErrorTip(LoginEvent type) {
        // Any login event without its own case, including LOGIN_INNER_FAILED, gets the generic
        // unexpected-error text. A null event throws NullPointerException at the switch.
        switch (type) {
            case LOGIN_AUTH_FAILED:
                return R.string.login_error_auth_failed;
            case LOGIN_INNER_FAILED:
            default:
                return R.string.login_error_unexpected;
        }
    }

    public static int getSocketErrorTip(SocketEvent type) {
        switch (type) {
            case REQ_MSG_SERVER_ADDRS_FAILED:
                return R.string.req_msg_server_addrs_failed;
            case CONNECT_MSG_SERVER_FAILED:
                return R.string.connect_msg_server_failed;
            // Other socket events reuse the login screen's generic unexpected-error text.
            default:
                return R.string.login_error_unexpected;
        }
    }

    public static int getRegisterErrorTip(UserEvent type) {
        // Switches on the event nested inside UserEvent rather than on UserEvent itself. Values
        // without a case fall back to the generic registration failure text.
        switch (type.getEvent()) {
            case REGISTER_HAS_REGISTER:
                return R.string.register_error_has_register;
            case REGISTER_VERIFY_CODE_EXPIRED:
                return R.string.register_error_verify_code_expired;
            case REGISTER_FAIL:
            default:
                return R.string.register_error_failed;
        }
    }
}
