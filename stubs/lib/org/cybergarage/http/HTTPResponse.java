// Replacement of CyberLink for Java's HTTPResponse (as patched for this app), written from this app's calls; not the original.
package org.cybergarage.http;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

import org.cybergarage.util.Debug;

/**
 * A response for HTTPSocket.post: status and headers, and a body from bytes, an input stream or
 * an SMB file (reopened by path when a read fails). For spooling, it also keeps the queue of temp
 * files that HTTPSocket's producer fills and its consumer sends.
 */
public class HTTPResponse {

    public static final int OK = 200;
    public static final int PARTIAL_CONTENT = 206;
    public static final int BAD_REQUEST = 400;

    /** The producer waits while this many temp files are queued. */
    private static final int MAX_TEMP_FILES = 3;

    private int statusCode = OK;
    private String contentType = "text/plain";
    private long contentLength;
    private String contentRange;
    private String date;

    private byte[] content = new byte[0];
    private InputStream contentInputStream;

    private SmbRandomAccessFile contentAccessFile;
    private NtlmPasswordAuthentication auth;
    private String accessPath;

    private final LinkedList<File> tempFiles = new LinkedList<File>();
    private volatile boolean playEnd;
    private volatile boolean stopped;

    public void setStatusCode(int code) {
        statusCode = code;
    }

    public void setContentType(String type) {
        contentType = type;
    }

    public void setContentLength(long len) {
        contentLength = len;
    }

    public long getContentLength() {
        return contentLength;
    }

    void setContentRange(long first, long last, long total) {
        contentRange = "bytes " + first + "-" + last + "/" + total;
    }

    public void setDate(Calendar cal) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        date = format.format(cal.getTime());
    }

    /** The status line and the header lines, each ending in CRLF (the blank line is the caller's). */
    public String getHeader() {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(statusCode).append(' ').append(reason(statusCode)).append(HTTP.CRLF);
        sb.append("Content-Type: ").append(contentType).append(HTTP.CRLF);
        sb.append("Content-Length: ").append(contentLength).append(HTTP.CRLF);
        if (contentRange != null) {
            sb.append("Content-Range: ").append(contentRange).append(HTTP.CRLF);
        }
        sb.append("Accept-Ranges: bytes").append(HTTP.CRLF);
        if (date != null) {
            sb.append("Date: ").append(date).append(HTTP.CRLF);
        }
        sb.append("Connection: close").append(HTTP.CRLF);
        return sb.toString();
    }

    private static String reason(int code) {
        switch (code) {
            case OK:
                return "OK";
            case PARTIAL_CONTENT:
                return "Partial Content";
            case BAD_REQUEST:
                return "Bad Request";
            default:
                return "";
        }
    }

    /** Bodies always go with a Content-Length; nothing here asks for chunked transfer. */
    public boolean isChunked() {
        return false;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContentInputStream(InputStream in) {
        contentInputStream = in;
    }

    public InputStream getContentInputStream() {
        return contentInputStream;
    }

    public boolean hasContentInputStream() {
        return contentInputStream != null;
    }

    /** The body is this SMB file; path and auth let createAccessFile reopen it. */
    public void setContentAccessFile(SmbRandomAccessFile file, NtlmPasswordAuthentication auth, String path) {
        contentAccessFile = file;
        this.auth = auth;
        accessPath = path;
    }

    public SmbRandomAccessFile getContentAccessFile() {
        return contentAccessFile;
    }

    public boolean hasContentAccessFile() {
        return contentAccessFile != null;
    }

    /** Reopens the SMB file; on failure there is no access file any more. */
    public void createAccessFile() {
        contentAccessFile = null;
        if (accessPath == null) {
            return;
        }
        try {
            contentAccessFile = new SmbRandomAccessFile(new SmbFile(accessPath, auth), "r");
        } catch (Exception e) {
            Debug.warning("reopen " + accessPath + " failed: " + e.getMessage());
        }
    }

    // Temp-file queue

    public synchronized boolean hasTempFile() {
        return !tempFiles.isEmpty();
    }

    /** More temp files are queued or still to come. */
    public synchronized boolean hasTempFileQueue() {
        return !stopped && (!playEnd || !tempFiles.isEmpty());
    }

    public synchronized boolean tempQueueIsMax() {
        return tempFiles.size() >= MAX_TEMP_FILES;
    }

    public synchronized boolean tempQueueIsEmpty() {
        return tempFiles.isEmpty();
    }

    public synchronized void addTempFile(File file) {
        tempFiles.add(file);
    }

    public synchronized File pollTempFile() {
        return tempFiles.poll();
    }

    public void setPlayEnd() {
        playEnd = true;
    }

    public boolean isStop() {
        return stopped;
    }

    /** Ends spooling: the producer stops and queued temp files are deleted. */
    public synchronized void stop() {
        stopped = true;
        File file;
        while ((file = tempFiles.poll()) != null) {
            file.delete();
        }
    }
}
