// Replacement of the com.mjs foundation's CustomHTTPServer, written from this app's calls; not the original.
package com.mjs.foundation.stream;

import org.cybergarage.http.HTTPRequestListener;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.http.HTTPServerList;

/**
 * Base of a local HTTP server thread: the subclass's run() opens getHttpServerList() on
 * getHTTPPort() and answers requests in httpRequestRecieved.
 */
public abstract class CustomHTTPServer extends Thread implements HTTPRequestListener {

    public static final int DEFAULT_HTTP_PORT = 12320;

    private final HTTPServerList httpServerList = new HTTPServerList();
    private int httpPort = DEFAULT_HTTP_PORT;

    /** The response being sent, stopped when a new request or stopServer comes. */
    protected HTTPResponse currentHttpRes;

    public HTTPServerList getHttpServerList() {
        return httpServerList;
    }

    public int getHTTPPort() {
        return httpPort;
    }

    public void setHTTPPort(int port) {
        httpPort = port;
    }

    public void stopServer() {
        if (currentHttpRes != null) {
            currentHttpRes.stop();
        }
        httpServerList.close();
    }
}
