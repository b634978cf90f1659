/*
 * Contract for a local streaming server that can be started, stopped and addressed by IP and port.
 */
package com.velrelin.cloud.httpd;

public interface IStreamer {

    void start();

    void stopStream();

    int getPort();

    String getIp();

}
