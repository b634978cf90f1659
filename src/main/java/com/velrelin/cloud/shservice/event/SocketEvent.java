/*
 * Posted sticky on the main thread by SHSocketManager and handled in SHReconnectManager.onEvent.
 */
package com.velrelin.cloud.shservice.event;

/**
 * msg server 地址查询和连接的结果
 */
public enum SocketEvent {
    REQ_MSG_SERVER_ADDRS_SUCCESS,
    REQ_MSG_SERVER_ADDRS_FAILED,
    CONNECT_MSG_SERVER_SUCCESS,
    CONNECT_MSG_SERVER_FAILED
}
