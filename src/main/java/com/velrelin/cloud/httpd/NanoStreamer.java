/*
 * Serves files from SMB shares over HTTP on the loopback address, so on-device players and image
 * loaders can read them as plain URLs. A request path either carries the SMB path after "/smb=" or
 * holds a key looked up in playPathMap. respond resolves that path through SmbBuilder.getPath and
 * opens a buffered SmbFileInputStream. serveSmbFile then builds a full, partial (Range),
 * not-modified or error response from the stream. StreamResponse writes the body itself, with a
 * Content-Length worked out from the requested range. One shared instance comes from INSTANCE(),
 * and its port depends on CustomApplication.isCommon.
 */
package com.velrelin.cloud.httpd;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.velrelin.cloud.activity.SmbBuilder;
import com.velrelin.cloud.application.CustomApplication;
import com.velrelin.cloud.log.MyLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class NanoStreamer extends NanoHTTPD implements IStreamer {
    public static final String TAG = "NanoStreamer";

    /**
     * Used when CustomApplication.isCommon is false; the common variant listens on the next port
     * up.
     */
    public static final int DEFAULT_SERVER_PORT = 12317;
    public static final int DEFAULT_SERVER_PORT_COMMON = 12318;

    /**
     * Maps a request key (the URI with every '/' removed) to a real path; respond reads it for
     * URIs without the "/smb=" prefix, and a missing key gives a null path.
     */
    public static Map<String, String> playPathMap = new HashMap<>();

    private int serverPort;

    private static NanoStreamer streamer;

    /**
     * Lazily creates the single shared server; the class lock makes sure concurrent first calls
     * build only one instance.
     */
    public static final NanoStreamer INSTANCE() {
        if (streamer == null) {
            synchronized (NanoStreamer.class) {
                if (streamer == null) {
                    streamer = new NanoStreamer();
                }
            }
        }
        return streamer;
    }

    private NanoStreamer() {
        this(CustomApplication.isCommon ? DEFAULT_SERVER_PORT_COMMON : DEFAULT_SERVER_PORT);
    }

    private NanoStreamer(int port) {
        // Binding to the loopback address means only clients on the device itself can connect.
        super("127.0.0.1", port);
        serverPort = port;
    }

    @Override
    public void start() {
        // Any failure to start, such as the port being taken, is printed and swallowed, so callers
        // cannot tell from this call whether the server is listening.
        try {
            super.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopStream() {
        closeAllConnections();
    }

    @Override
    public int getPort() {
        return serverPort;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();
        String uri = session.getUri();
        Map<String, String> parms = session.getParms();
        // Headers, URI, parameters and method are logged, but only the headers and URI feed the
        // response.
        MyLog.d(TAG, "headers = " + headers + "  uri = " + uri + "   params = " + parms + "     = " + session.getMethod());
        return respond(headers, uri);
    }

    /**
     * Returns the text after the last dot, or "" for null, blank, dotless or dot-ending names;
     * "a/b.MP4" gives "MP4" and "movie." gives "".
     */
    public static String getExtensionName(String filename) {
        String ext = "";
        if ((filename != null) && (filename.trim().length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                ext = filename.substring(dot + 1);
            }
        }
        return ext;
    }

    private Response respond(Map<String, String> headers, String uri) {
        String realPath;
        // replace removes every occurrence of "/smb=", not only the leading one;
        // "/smb=share/a.mp4" yields "share/a.mp4".
        if (uri.startsWith("/smb=")) {
            realPath = uri.replace("/smb=", "");
        } else {
            // Every '/' is stripped, so "/song1" becomes the map key "song1".
            String songUri = uri.replace("/", "");
            realPath = playPathMap.get(songUri);
        }
        String extension = getExtensionName(realPath);
        String smbUri = SmbBuilder.getPath(realPath);
        Log.d(TAG, "respond uri = " + uri + "   smbUri =>> " + smbUri);
        Response res = null;
        try {
            if (smbUri.startsWith("smb://") && !TextUtils.isEmpty(extension)) {
                SmbFile url = new SmbFile(smbUri);
                // The stream is handed on to the response, which reads from it; serveSmbFile
                // closes it on every path that does not hand it over.
                BufferedInputStream buf = new BufferedInputStream(new SmbFileInputStream(url));
                // The MIME lookup uses the lowercased extension and falls back to
                // application/octet-stream when Android knows no type for it.
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
                res = serveSmbFile(smbUri, headers, buf, url, mime != null ? mime : "application/octet-stream");
            } else {
                Log.e(TAG, "NOT A VALID SMBFILE VIDEO URL:" + smbUri);
            }
        } catch (Exception e) {
            Log.e(TAG, "respond Exception:" + e.getMessage());
        }
        return (res == null) ? createResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.") : res;
    }

    /**
     * Close errors are ignored because the response has already been decided by then.
     */
    private static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Even fixed-text replies advertise byte-range support.
     */
    private Response createResponse(Response.Status status, String mimeType, String message) {
        Response res = new Response(status, mimeType, message);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    /**
     * The body is streamed from inputStream rather than buffered; contentLength becomes
     * StreamResponse's initial available count.
     */
    private Response createNonBufferedResponse(Response.Status status, String mimeType, InputStream inputStream, Long contentLength) {
        Response res = new StreamResponse(status, mimeType, inputStream, contentLength);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    /**
     * Chooses between 416, 206, 304, 200 and 403 from the Range and If-None-Match headers and the
     * file's length.
     */
    private Response serveSmbFile(String url, Map<String, String> header, InputStream buf, SmbFile smbFile, String mime) {
        Response res;
        try {
            // Entity tag derived from name, modification time and length
            String eTag = Integer.toHexString((smbFile.getName() + smbFile.getLastModified() + "" + smbFile.length()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            // -1 marks an open-ended range until it is clamped below.
            long endAt = -1;
            // Header names are looked up in lowercase form.
            String range = header.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        // "bytes=100-199" gives start 100 and end 199; "bytes=500-" sets start
                        // 500, then parsing the empty end throws and leaves end at -1; a suffix
                        // form like "-500" has minus at 0, so start stays 0.
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            long fileLen = smbFile.length();
            MyLog.d(TAG, "serveSmbFile fileLen = " + fileLen);
            // Any Range header takes this branch, even one that did not parse; it is then served
            // from byte 0.
            if (range != null && startFrom >= 0) {
                if (startFrom >= fileLen) {
                    closeQuietly(buf);
                    // A start at or past the end of the file gets 416, and the stream is closed
                    // first because no body is sent.
                    res = createResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                    res.addHeader("ETag", eTag);
                } else {
                    // Clamps the end to the last byte; for a 1000-byte file, "500-" gives end -1,
                    // which becomes 999.
                    if (endAt < startFrom || endAt >= fileLen) {
                        endAt = fileLen - 1;
                    }
                    // Advances the stream to the first requested byte before it is handed over.
                    buf.skip(startFrom);

                    // End plus one is passed, not the range length; StreamResponse subtracts the
                    // start, so for 100-199 it sends 200 - 100 = 100 bytes.
                    res = createNonBufferedResponse(Response.Status.PARTIAL_CONTENT, mime, buf, endAt + 1);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.addHeader("ETag", eTag);
                }
            } else {
                MyLog.d(TAG, "serveSmbFile eTag = " + eTag);
                // A matching tag means the client's copy is current, so 304 is sent with no body
                // and the stream is closed.
                if (eTag.equals(header.get("if-none-match"))) {
                    closeQuietly(buf);
                    res = createResponse(Response.Status.NOT_MODIFIED, mime, "");
                } else {
                    res = createNonBufferedResponse(Response.Status.OK, mime, buf, fileLen);
                    res.addHeader("ETag", eTag);
                }
            }
        } catch (IOException ioe) {
            closeQuietly(buf);
            res = createResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: Reading file failed.");
        }

        return res;
    }

    /**
     * A response that sends exactly the requested byte count from the SMB stream, using long
     * lengths instead of NanoHTTPD's int size.
     */
    private static class StreamResponse extends Response {
        /**
         * Starts as the range end plus one (or the file length); once the header is written it
         * holds the number of body bytes to send.
         */
        private long available;

        public StreamResponse(Response.Status status, String mimeType, InputStream data, long totalBytes) {
            super(status, mimeType, data);
            this.available = totalBytes;
        }

        @Override
        protected void sendContentLengthHeaderIfNotAlreadyPresent(PrintWriter pw, Map<String, String> header, int size) {
            // A response with no data stream announces zero length.
            long pending = getData() != null ? available : 0; // This is to support partial sends


            // Only the 206 path adds Content-Range to a StreamResponse, so only partial replies
            // have the start subtracted.
            String contentRange = header.get("Content-Range");
            if (contentRange != null) {
                if (contentRange.startsWith("bytes ")) {
                    contentRange = contentRange.substring("bytes ".length());
                }

                // "100-199/1000" splits into "100" and "199/1000"; only the start is used.
                String[] startEnd = contentRange.split("-");

                Long start = Long.valueOf(startEnd[0]);

                // 'pending' is the end of the range plus one (the whole file length when open-ended)
                // Subtract start to get what remains from the start of the Range request
                pending -= start;
                // Storing the result lets sendAsFixedLength send exactly as many bytes as this
                // Content-Length promises.
                available = pending;
            }
            pw.print("Content-Length: " + pending + "\r\n");
        }

        @Override
        protected void sendAsFixedLength(OutputStream outputStream, int pending) throws IOException {
            sendAsFixedLength(outputStream);
        }

        private void sendAsFixedLength(OutputStream outputStream) throws IOException {
            long pending = getData() != null ? available : 0; // This is to support partial sends
            // HEAD requests get the headers only.
            if (getRequestMethod() != Method.HEAD && getData() != null) {
                // Copies in 16 KiB chunks without reading past pending; 40000 bytes go out as
                // 16384, 16384 and 7232.
                int BUFFER_SIZE = 16 * 1024;
                byte[] buff = new byte[BUFFER_SIZE];
                while (pending > 0) {
                    int read = getData().read(buff, 0, ((pending > BUFFER_SIZE) ? BUFFER_SIZE : (int) pending));
                    // End of stream or an empty read stops the copy early.
                    if (read <= 0) {
                        break;
                    }
                    outputStream.write(buff, 0, read);
                    pending -= read;
                }
            }
        }

    }

    @Override
    public String getIp() {
        // Matches the bind address in the constructor; FileIconHelper uses it with getPort to
        // build image URLs.
        return "127.0.0.1";
    }
}
