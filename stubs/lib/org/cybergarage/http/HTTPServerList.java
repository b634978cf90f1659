// Replacement of CyberLink for Java's HTTPServerList, written from this app's calls; not the original.
package org.cybergarage.http;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

/** The servers of one port. Only the loopback address is bound: the stream is for players on this phone. */
public class HTTPServerList {

    private static final String BIND_ADDRESS = "127.0.0.1";

    private final List<HTTPServer> servers = new CopyOnWriteArrayList<HTTPServer>();

    public boolean open(int port) {
        close();
        HTTPServer server = new HTTPServer();
        if (!server.open(BIND_ADDRESS, port)) {
            return false;
        }
        servers.add(server);
        return true;
    }

    public void close() {
        for (HTTPServer server : servers) {
            server.close();
        }
        servers.clear();
    }

    public HTTPServer getHTTPServer(int n) {
        return servers.get(n);
    }

    public void addRequestListener(HTTPRequestListener listener) {
        for (HTTPServer server : servers) {
            server.addRequestListener(listener);
        }
    }

    public void start() {
        for (HTTPServer server : servers) {
            server.start();
        }
    }
}
