// Stand-in for the Wi-Fi dash camera (device): a small HTTP server on loopback answering the
// camera's Config.cgi protocol with real state, and serving the files of a folder it is given.
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Constructing it fills menu with the firmware version, the first value of each MENUS entry, EV
 * and upsideDown; start binds an HttpServer on loopback and must precede stop, whose server is
 * null until then. handle records each path and query in requests and routes by path: Config.cgi
 * goes to the synchronized cgi, which reads or changes menu, ssid, key, camId, recording and time,
 * lists or deletes files under root, or runs ffmpeg; /SD/ and /thumb/ send files with optional
 * byte ranges; any thrown exception becomes a 500 carrying its text.
 */
public class CameraServer {
    /** Menu id of cdv/cammenu.xml -> Camera.Menu read name; the set names are in SET_NAMES. */
    static final String[][] MENUS = {
            {"video_resolution", "VideoRes", "1080P", "720P"},
            {"photo_resolution", "ImageRes", "12M", "8M", "5M"},
            {"looping_video", "LoopingVideo", "1MIN", "3MIN", "5MIN"},
            {"sound_indicator", "SoundIndicator", "ON", "OFF"},
            {"power_saving", "PowerSaving", "OFF", "1MIN", "3MIN"},
            {"white_balance", "AWB", "AUTO", "DAYLIGHT", "CLOUDY"},
            {"flicker_frequency", "Flicker", "50HZ", "60HZ"},
            {"motion_detect", "MTD", "OFF", "ON"},
            {"tv", "TVSystem", "NTSC", "PAL"},
            {"gsensor", "GSensor", "OFF", "LOW", "MIDDLE", "HIGH"}};
    static final Map<String, String> SET_NAMES = new HashMap<>();

    static {
        SET_NAMES.put("Videores", "VideoRes");
        SET_NAMES.put("Imageres", "ImageRes");
        SET_NAMES.put("MovieAudio", "SoundIndicator");
        for (String name : new String[]{"LoopingVideo", "PowerSaving", "AWB", "Flicker", "MTD", "TVSystem", "GSensor"}) {
            SET_NAMES.put(name, name);
        }
    }

    private final File root;
    private final File thumbs;
    private HttpServer server;
    /** Camera.Menu.* values, first item of each menu at start. */
    public final Map<String, String> menu = new LinkedHashMap<>();
    public String ssid = "CARDV_1234";
    public String key = "12345678";
    public String camId = "front";
    public String time;
    public boolean recording;
    /** Every request line received (path and query), in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** Files are served from root: dir lists root/Normal, root/Event, ..., reardir root/Rear/..., trddir root/Third/... */
    public CameraServer(File root, String fwVersion) throws IOException {
        this.root = root;
        this.thumbs = Files.createTempDirectory("camthumbs").toFile();
        menu.put("FWversion", fwVersion);
        for (String[] m : MENUS) {
            menu.put(m[1], m[2]);
        }
        menu.put("EV", "0");
        menu.put("upsideDown", "OFF");
    }

    /** Port 0 picks a free one; returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        try {
            if (path.equals("/cgi-bin/Config.cgi")) {
                reply(ex, 200, cgi(query(query)));
            } else if (path.equals("/cdv/cammenu.xml")) {
                reply(ex, 200, cammenu());
            } else if (path.startsWith("/SD/")) {
                sendFile(ex, new File(root, path.substring(4)));
            } else if (path.startsWith("/thumb/")) {
                sendFile(ex, thumbnail(new File(root, path.substring(7))));
            } else {
                reply(ex, 404, "");
            }
        } catch (Exception e) {
            reply(ex, 500, String.valueOf(e));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private synchronized String cgi(Map<String, String> q) throws Exception {
        String action = String.valueOf(q.get("action"));
        String property = q.get("property");
        String value = q.get("value");
        switch (action) {
            case "get":
                return get(property);
            case "set":
                return set(property, value);
            case "setcamid":
                if (!"front".equals(value) && !"rear".equals(value)) {
                    return "-1\nERROR\n";
                }
                camId = value;
                return "0\nOK\n";
            case "dir":
                return dir("", q);
            case "reardir":
                return dir("Rear/", q);
            case "trddir":
                return dir("Third/", q);
            case "del":
                File f = file(property);
                return f != null && f.delete() ? "0\nOK\n" : "-1\nERROR\n";
            default:
                return "-1\nERROR\n";
        }
    }

    private String get(String property) {
        StringBuilder sb = new StringBuilder("0\nOK\n");
        if ("Camera.Preview.MJPEG.status.record".equals(property)) {
            sb.append(property).append('=').append(recording ? "Recording" : "Standby").append('\n');
        } else if ("Camera.Menu.*".equals(property)) {
            for (Map.Entry<String, String> e : menu.entrySet()) {
                sb.append("Camera.Menu.").append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
        } else if ("Net.WIFI_AP.*".equals(property)) {
            sb.append("Net.WIFI_AP.SSID=").append(ssid).append("\nNet.WIFI_AP.CryptoKey=").append(key).append('\n');
        } else if ("Camera.Preview.RTSP.av".equals(property)) {
            sb.append(property).append("=1\n");
        } else if ("Camera.Preview.Source.1.Camid".equals(property)) {
            sb.append(property).append('=').append(camId).append('\n');
        } else {
            return "-1\nERROR\n";
        }
        return sb.toString();
    }

    private String set(String property, String value) throws Exception {
        if (property == null || value == null) {
            return "-1\nERROR\n";
        }
        String menuName = SET_NAMES.get(property);
        if (menuName != null) {
            for (String[] m : MENUS) {
                if (m[1].equals(menuName) && Arrays.asList(m).subList(2, m.length).contains(value)) {
                    menu.put(menuName, value);
                    return "0\nOK\n";
                }
            }
            return "-1\nERROR\n";
        }
        switch (property + (property.equals("Video") || property.equals("Net") || property.equals("SD0") ? "=" + value : "")) {
            case "Video=record":
                recording = !recording;
                return "0\nOK\n";
            case "Video=capture":
                return capture() ? "0\nOK\n" : "-1\nERROR\n";
            case "TimeSettings":
                time = value;
                return "0\nOK\n";
            case "Net.WIFI_AP.SSID":
                ssid = value;
                return "0\nOK\n";
            case "Net.WIFI_AP.CryptoKey":
                key = value;
                return "0\nOK\n";
            case "Net=reset":
                return "0\nOK\n";
            case "SD0=format":
                format(root);
                return "0\nOK\n";
            default:
                return "-1\nERROR\n";
        }
    }

    /** Takes a photo: a frame of ffmpeg's test picture into root/Photo. */
    private boolean capture() throws Exception {
        File dir = new File(root, "Photo");
        dir.mkdirs();
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(System.currentTimeMillis());
        File out = new File(dir, "IMG_" + name + "_" + dir.list().length + ".JPG");
        return ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x180", "-frames:v", "1", out.getPath()) && out.exists();
    }

    private static void format(File dir) {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                format(f);
            } else {
                f.delete();
            }
        }
    }

    private String cammenu() {
        StringBuilder sb = new StringBuilder("<menus>");
        for (String[] m : MENUS) {
            sb.append("<menu id=\"").append(m[0]).append("\">");
            for (int i = 2; i < m.length; i++) {
                sb.append("<item id=\"").append(m[i]).append("\">").append(m[i]).append("</item>");
            }
            sb.append("</menu>");
        }
        return sb.append("</menus>").toString();
    }

    /** Newest first, count entries from index from. */
    private String dir(String prefix, Map<String, String> q) throws Exception {
        File[] files = new File(root, prefix + q.get("property")).listFiles(File::isFile);
        List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        list.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        int from = Integer.parseInt(q.getOrDefault("from", "0"));
        int count = Integer.parseInt(q.getOrDefault("count", String.valueOf(list.size())));
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        StringBuilder sb = new StringBuilder("<DCIM>");
        for (File f : list.subList(Math.min(from, list.size()), Math.min(from + count, list.size()))) {
            boolean photo = f.getName().toUpperCase(Locale.ROOT).endsWith(".JPG");
            sb.append("<file><name>/SD/").append(prefix).append(q.get("property")).append('/').append(f.getName())
                    .append("</name><format time=\"").append(photo ? 0 : duration(f)).append("\">")
                    .append(photo ? "JPG" : "FHD").append("</format><size>").append(f.length())
                    .append("</size><time>").append(fmt.format(f.lastModified())).append("</time></file>");
        }
        return sb.append("</DCIM>").toString();
    }

    private File file(String name) {
        return name != null && name.startsWith("/SD/") ? new File(root, name.substring(4)) : null;
    }

    private final Map<String, Integer> durations = new HashMap<>();

    /** Whole seconds, read by ffprobe once per file; 0 when it can't be read. */
    private int duration(File f) throws Exception {
        String k = f.getPath() + "@" + f.lastModified();
        if (!durations.containsKey(k)) {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", f.getPath()).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            p.waitFor(30, TimeUnit.SECONDS);
            int d = 0;
            try {
                d = (int) Double.parseDouble(out);
            } catch (NumberFormatException ignored) {
                // not a video ffprobe can read
            }
            durations.put(k, d);
        }
        return durations.get(k);
    }

    /** A JPEG of the video's first frame, made once by ffmpeg. */
    private File thumbnail(File video) throws Exception {
        File out = new File(thumbs, Integer.toHexString((video.getPath() + video.lastModified()).hashCode()) + ".jpg");
        if (video.isFile() && !out.exists()) {
            ffmpeg("-i", video.getPath(), "-frames:v", "1", "-vf", "scale=320:-2", out.getPath());
        }
        return out;
    }

    private static boolean ffmpeg(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        return p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0;
    }

    /** 200 with the whole file, or 206 with the asked "bytes=a-b" range; 404 when missing. */
    private void sendFile(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            reply(ex, 404, "");
            return;
        }
        long len = f.length();
        long start = 0;
        long end = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            start = Long.parseLong(r[0]);
            if (!r[1].isEmpty()) {
                end = Math.min(end, Long.parseLong(r[1]));
            }
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                reply(ex, 416, "");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", f.getName().toLowerCase(Locale.ROOT).endsWith("jpg") ? "image/jpeg" : "video/mp4");
        long n = end - start + 1;
        ex.sendResponseHeaders(range != null ? 206 : 200, n == 0 ? -1 : n);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[64 * 1024];
            while (n > 0) {
                int r = in.read(buf, 0, (int) Math.min(buf.length, n));
                if (r < 0) {
                    break;
                }
                out.write(buf, 0, r);
                n -= r;
            }
        }
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** java camera.CameraServer <folder> [port] [firmware]: runs until killed. */
    public static void main(String[] args) throws Exception {
        CameraServer camera = new CameraServer(new File(args[0]), args.length > 2 ? args[2] : "8339-1.0");
        System.out.println("camera on port " + camera.start(args.length > 1 ? Integer.parseInt(args[1]) : 80));
    }
}
