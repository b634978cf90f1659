// Stand-in of the web hosts: the update server, the avatar upload/image host and the launch ad.
package com.velrelin.cloud.hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in of the web hosts the app reaches on port 80 (127.0.0.1:80, names mapped by stubs/hosts/hosts):
 * the update server (update-host.example: /update/app/android_version.xml, /update/firmware/version.xml,
 * firmware.md5 + firmware.bin), the avatar upload/image host (www.cloud-host.example/uploadInterface.php,
 * /backimages/<name> on www.cloud-host.example, www.images.example, cloud.example) and the launch-ad host
 * (launch-ad.example/launchAd.jpg). Dispatches on the path only.
 */
public class WebStandIn {

    public static final String UPDATE_URL = "http://update-host.example/update/";

    public volatile int appVersionCode = 1;
    public volatile String appVersionName = "1.0";
    /** Offered firmware, "x.y.z"; the XML says "V" + it, firmware.bin carries it as "VELRELIN-FW x.y.z". */
    public volatile String firmwareVersion = "1.0.1";
    /** Served as they are, by path; uploads land here as "/backimages/<filename>". Entries override the generated files. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

    private HttpServer server;

    public WebStandIn start() throws IOException {
        files.put("/launchAd.jpg", jpeg(new Color(0x2196F3)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public byte[] firmwareBin() {
        return ("VELRELIN-FW " + firmwareVersion + "\n").getBytes(StandardCharsets.US_ASCII);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = DeviceStandIn.readAll(ex.getRequestBody());
        byte[] out = files.get(path);
        String type = path.endsWith(".xml") ? "text/xml" : path.endsWith(".jpg") ? "image/jpeg"
                : path.endsWith(".png") ? "image/png" : "application/octet-stream";
        if (out != null) {
            // served as stored
        } else if (path.equals("/update/app/android_version.xml")) {
            out = xml(String.valueOf(appVersionCode), appVersionName, UPDATE_URL + "app/velrelin.apk",
                    UPDATE_URL + "app/velrelin.md5");
        } else if (path.equals("/update/firmware/version.xml")) {
            out = xml(firmwareVersion.replace(".", ""), "V" + firmwareVersion, UPDATE_URL + "firmware/firmware.bin",
                    UPDATE_URL + "firmware/firmware.md5");
        } else if (path.equals("/update/firmware/firmware.bin")) {
            out = firmwareBin();
        } else if (path.equals("/update/firmware/firmware.md5")) {
            out = (DeviceStandIn.md5Hex(firmwareBin()) + "  firmware.bin\n").getBytes(StandardCharsets.US_ASCII);
        } else if (path.equals("/uploadInterface.php") && "POST".equals(ex.getRequestMethod())) {
            String name = storeUpload(ex.getRequestHeaders().getFirst("Content-Type"), body);
            type = "text/html";
            out = DeviceStandIn.json("status", name != null ? 0 : -1, "url", name != null ? "backimages/" + name : "")
                    .getBytes(StandardCharsets.UTF_8);
        }
        if (out == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    private static byte[] xml(String code, String name, String url, String urlMd5) {
        // RequestDataFromWeb.parseXml needs every element non-empty.
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update><versionCode>" + code + "</versionCode><versionName>"
                + name + "</versionName><updateMsg>" + name + "</updateMsg><url>" + url + "</url><foreUpdate>no</foreUpdate><urlMd5>"
                + urlMd5 + "</urlMd5><bz>-</bz></update>\n").getBytes(StandardCharsets.UTF_8);
    }

    /** Keeps the multipart field upload_file under "/backimages/<its filename>"; returns the filename. */
    private String storeUpload(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.substring(0, end).contains("name=\"upload_file\"")) {
                continue;
            }
            String headers = part.substring(0, end);
            int f = headers.indexOf("filename=\"");
            String name = f < 0 ? "upload" : headers.substring(f + 10, headers.indexOf('"', f + 10));
            String data = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            files.put("/backimages/" + name, data.getBytes(StandardCharsets.ISO_8859_1));
            return name;
        }
        return null;
    }

    private static byte[] jpeg(Color color) throws IOException {
        BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
