package com.velrelin.cloud.shservice.callback;

/**
 * 请求的回应; onSuccess 收到包体的 CodedInputStream. 都在主线程回调
 */
public interface Packetlistener {

    void onSuccess(Object response);

    void onFailed();

    void onTimeout();
}
