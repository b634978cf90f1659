// Replacement of CyberLink for Java's HTTPServer, written from this app's calls; not the original.
package org.cybergarage.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cybergarage.util.Debug;

/** Accepts connections on one address and port; each request goes to the listeners on its own thread. */
public class HTTPServer implements Runnable {

    private ServerSocket serverSock;
    private String bindAddr;
    private int bindPort;
    private final List<HTTPRequestListener> listeners = new CopyOnWriteArrayList<HTTPRequestListener>();

    public boolean open(String addr, int port) {
        try {
            serverSock = new ServerSocket(port, 0, InetAddress.getByName(addr));
            bindAddr = addr;
            bindPort = port;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean close() {
        try {
            if (serverSock != null) {
                serverSock.close();
            }
        } catch (IOException e) {
            return false;
        } finally {
            serverSock = null;
        }
        return true;
    }

    public boolean isOpened() {
        return serverSock != null;
    }

    public String getBindAddress() {
        return bindAddr;
    }

    public int getBindPort() {
        return bindPort;
    }

    public void addRequestListener(HTTPRequestListener listener) {
        listeners.add(listener);
    }

    public void start() {
        new Thread(this, "Cyber.HTTPServer").start();
    }

    public void run() {
        ServerSocket sock;
        while ((sock = serverSock) != null) {
            try {
                final Socket client = sock.accept();
                new Thread(new Runnable() {
                    public void run() {
                        serve(client);
                    }
                }, "Cyber.HTTPServerThread").start();
            } catch (IOException e) {
                // closed by close()
            }
        }
    }

    /** One request per connection, answered by the listeners and then closed. */
    private void serve(Socket client) {
        // Only one request is read per connection here, unlike CyberLink, whose server thread
        // keeps reading requests on the same socket while they ask for keep-alive; the socket is
        // closed once the listeners return.
        HTTPSocket httpSock = new HTTPSocket(client);
        try {
            HTTPRequest httpReq = new HTTPRequest(httpSock);
            if (httpReq.read()) {
                for (HTTPRequestListener listener : listeners) {
                    listener.httpRequestRecieved(httpReq);
                }
            }
        } catch (RuntimeException e) {
            Debug.warning(e.getMessage());
        } finally {
            httpSock.close();
        }
    }
}
