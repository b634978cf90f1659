package com.velrelin.cloud.shservice.event;

/**
 * 登录状态
 */
public enum LoginEvent {
    NONE,
    LOGINING,
    LOGIN_OK,
    // 本地数据库中有用户, 先当作登录成功
    LOCAL_LOGIN_SUCCESS,
    // 本地登录之后, msg server 也登录成功
    LOCAL_LOGIN_MSG_SERVICE,
    LOGIN_AUTH_FAILED,
    LOGIN_INNER_FAILED,
    LOGIN_OUT
}
