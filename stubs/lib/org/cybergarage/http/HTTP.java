// Replacement of CyberLink for Java's HTTP, written from this app's calls; not the original.
package org.cybergarage.http;

public final class HTTP {

    public static final String CRLF = "\r\n";

    /** Bodies are read and written in blocks of this size. */
    private static final int CHUNK_SIZE = 8 * 1024;

    private HTTP() {
    }

    public static int getChunkSize() {
        return CHUNK_SIZE;
    }
}
