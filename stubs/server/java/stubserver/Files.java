/*
 * Part of the replacement for the app's backend, written from what the app sends and reads:
 * files. POST /upload (multipart/form-data from the app's UpYunAPI: parts "kind", "media_type" and
 * "file") keeps the bytes under a unique name and answers its URL; GET serves every URL handed
 * out, also with "!avatar" or "!storythumb" appended (same bytes). Also a placeholder avatar at
 * /static/default, the help page at /help/index.html, short links (util/long2short), and the page a
 * shared link opens (/wxshare/index.html?media_url=…&media_type=…): the picture or video shared.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Files {

    static final String BASE = "http://img.example/files/";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** Short link id → the long URL it stands for (util/long2short; GET /s/<id> redirects). */
    private static final Map<String, String> shortLinks = new HashMap<String, String>();
    private static byte[] placeholder;

    private static final String HELP = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>使用帮助</title></head><body>"
            + "<h3>使用帮助</h3>"
            + "<p><b>发照片和视频：</b>在相机页轻点拍照、长按录像，选好好友后发送。对方查看后照片会消失。</p>"
            + "<p><b>查看：</b>在消息列表里按住一条消息查看，松开手指即停止。</p>"
            + "<p><b>我的Fun圈：</b>发到Fun圈的内容好友可以在24小时内查看，你能看到谁看过、谁截了图。</p>"
            + "<p><b>魔盒：</b>向魔盒发一张照片，就能换回一张陌生人的照片，每天次数有限。</p>"
            + "<p><b>收不到验证码：</b>点“收不到验证码”，按提示发送短信即可完成验证。</p>"
            + "</body></html>";

    static void reset() {
        files.clear();
        shortLinks.clear();
    }

    static JsonObject handle(FunServer.Req q) {
        if (!"util/long2short".equals(q.path)) return null;
        String url = q.s("long_url").trim();
        if (!url.matches("(?s)https?://.+")) return FunServer.fail("long_url", "链接无效");
        String id = null;
        for (Map.Entry<String, String> e : shortLinks.entrySet()) {
            if (e.getValue().equals(url)) id = e.getKey();
        }
        if (id == null) {
            id = Integer.toString(shortLinks.size() + 1, 36);
            shortLinks.put(id, url);
        }
        return FunServer.ok(FunServer.obj("short_url", "http://api.app.example/s/" + id));
    }

    static byte[] bytes(String url) {
        return url == null || !url.startsWith(BASE) ? null : files.get(strip(url.substring(BASE.length())));
    }

    /**
     * Cutting at the first '!' makes every version suffix serve the original bytes; UpYun itself
     * answers such a suffix with the picture scaled to that named thumbnail version.
     */
    private static String strip(String name) {
        int bang = name.indexOf('!');
        return bang < 0 ? name : name.substring(0, bang);
    }

    static JsonObject upload(String contentType, byte[] body) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) return FunServer.fail("file", "上传格式错误");
        String kind = "", mediaType = "", filename = null;
        byte[] file = null;
        byte[] dash = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delim = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        for (int pos = indexOf(body, dash, 0); pos >= 0; ) {
            int start = pos + dash.length + 2;
            if (start > body.length || body[start - 2] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            String name = n.find() ? n.group(1) : "";
            if ("kind".equals(name)) kind = new String(content, StandardCharsets.UTF_8).trim();
            if ("media_type".equals(name)) mediaType = new String(content, StandardCharsets.UTF_8).trim();
            if ("file".equals(name) && f.find()) {
                filename = f.group(1);
                file = content;
            }
            pos = next + 2;
        }
        if (file == null || file.length == 0) return FunServer.fail("file", "没有收到文件");
        Matcher e = Pattern.compile("\\.(jpe?g|png|gif|webp|mp4|zip)$", Pattern.CASE_INSENSITIVE).matcher(filename);
        String ext = e.find() ? e.group(1).toLowerCase() : "3".equals(kind) ? "png" : "4".equals(kind) && "6".equals(mediaType) ? "mp4" : "jpg";
        return FunServer.ok(FunServer.obj("url", put(ext, file)));
    }

    /** Keeps the bytes under a new unique name with this extension; answers their URL. */
    static String put(String ext, byte[] file) {
        String name;
        do {
            name = String.format("%016x", RANDOM.nextLong()) + "." + ext;
        } while (files.containsKey(name));
        files.put(name, file);
        return BASE + name;
    }

    static void get(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("/files/") && files.containsKey(strip(path.substring(7)))) {
            String name = strip(path.substring(7));
            String ext = name.substring(name.lastIndexOf('.') + 1);
            String type = ext.equals("png") ? "image/png" : ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg"
                    : ext.equals("mp4") ? "video/mp4" : "application/octet-stream";
            FunServer.send(ex, 200, type, files.get(name));
        } else if (strip(path).equals("/static/default")) {
            FunServer.send(ex, 200, "image/png", placeholder());
        } else if (path.startsWith("/s/") && shortLinks.containsKey(path.substring(3))) {
            ex.getResponseHeaders().set("Location", shortLinks.get(path.substring(3)));
            FunServer.send(ex, 302, "text/plain", new byte[0]);
        } else if (path.equals("/help/index.html") || path.equals("/help/")) {
            FunServer.send(ex, 200, "text/html; charset=utf-8", HELP.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/wxshare/index.html")) {
            FunServer.send(ex, 200, "text/html; charset=utf-8", sharePage(FunServer.parseForm(ex.getRequestURI().getRawQuery())));
        } else {
            FunServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The shared picture, or the video for media types 2 and 6, at media_url. */
    private static byte[] sharePage(Map<String, List<String>> q) {
        String url = q.containsKey("media_url") ? q.get("media_url").get(0) : "";
        String type = q.containsKey("media_type") ? q.get("media_type").get(0) : "";
        url = url.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        String media = type.equals("2") || type.equals("6") ? "<video src=\"" + url + "\" controls autoplay width=\"100%\"></video>"
                : "<img src=\"" + url + "\" width=\"100%\">";
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>FUN</title></head><body style=\"margin:0\">" + media + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** A grey head-and-shoulders silhouette, drawn once. */
    private static byte[] placeholder() throws IOException {
        if (placeholder == null) {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(0xE6E6E6));
            g.fillRect(0, 0, 96, 96);
            g.setColor(new Color(0xB4B4B4));
            g.fillOval(30, 14, 36, 36);
            g.fillOval(14, 56, 68, 60);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            placeholder = out.toByteArray();
        }
        return placeholder;
    }

    private static int indexOf(byte[] a, byte[] key, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - key.length; i++) {
            for (int j = 0; j < key.length; j++) {
                if (a[i + j] != key[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
