// Replacement of CyberLink for Java's HTTPRequestListener, written from this app's calls; not the original.
package org.cybergarage.http;

public interface HTTPRequestListener {

    void httpRequestRecieved(HTTPRequest httpReq);
}
