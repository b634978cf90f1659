// Replacement of CyberLink for Java's HTTPRequest, written from this app's calls; not the original.
package org.cybergarage.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** A request read from an HTTPSocket; its response goes back through that socket. */
public class HTTPRequest {

    private final HTTPSocket httpSocket;
    private String method;
    private String uri;
    private final Map<String, String> headers = new HashMap<String, String>();

    public HTTPRequest(HTTPSocket httpSocket) {
        this.httpSocket = httpSocket;
    }

    /** Reads the request line and the headers; false if the client sent no request. */
    boolean read() {
        try {
            InputStream in = httpSocket.getInputStream();
            String line = readLine(in);
            String[] parts = line == null ? new String[0] : line.split(" ");
            if (parts.length < 2) {
                return false;
            }
            method = parts[0];
            uri = parts[1];
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    /** The request target as sent, still URL-encoded. */
    public String getURI() {
        return uri;
    }

    public String getHeaderValue(String name) {
        return headers.get(name.toLowerCase(Locale.US));
    }

    public boolean isHeadRequest() {
        return "HEAD".equalsIgnoreCase(method);
    }

    /**
     * Sends the response through the socket. A "Range: bytes=first-[last]" inside the content
     * makes it a 206 of that slice; otherwise the whole content length goes out.
     */
    public boolean post(HTTPResponse httpRes) {
        long total = httpRes.getContentLength();
        long offset = 0;
        long length = total;
        String range = getHeaderValue("Range");
        if (range != null && range.startsWith("bytes=")) {
            try {
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                long first = Long.parseLong(bounds[0].trim());
                long last = bounds[1].trim().isEmpty() ? total - 1 : Math.min(Long.parseLong(bounds[1].trim()), total - 1);
                if (first < total && first <= last) {
                    offset = first;
                    length = last - first + 1;
                    httpRes.setStatusCode(HTTPResponse.PARTIAL_CONTENT);
                    httpRes.setContentRange(first, last, total);
                }
            } catch (RuntimeException e) {
                // a malformed range gets the whole content
            }
        }
        return httpSocket.post(httpRes, offset, length, isHeadRequest());
    }

    public boolean returnBadRequest() {
        HTTPResponse httpRes = new HTTPResponse();
        httpRes.setStatusCode(HTTPResponse.BAD_REQUEST);
        httpRes.setContentLength(0);
        return httpSocket.post(httpRes, 0, 0, isHeadRequest());
    }
}
