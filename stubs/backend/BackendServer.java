// Stand-in for the app's backend (the api/v3.php and api/v2.php service and the file host it names), which can't be had.

package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * A small working replacement for the app's backend, on the JDK's own HTTP server, bound to
 * 127.0.0.1 only.
 *
 * POST on /api/v3.php or /api/v2.php reads the body as form data (whatever the Content-Type) and
 * dispatches on the field "tag". Replies are JSON with HTTP 200; success and error are the numbers
 * 0 or 1 and both are always present in object replies; lists are bare arrays. Accounts,
 * playlists, settings values and every request received are kept in memory.
 *
 * GET and HEAD serve the files the replies name: songs as WAV tones, album zips, PNG images,
 * uploaded profile pictures and an update package. Range requests get 206; nothing redirects.
 *
 * Start alone: java stubs/backend/BackendServer.java [port]   (default 8080; 0 = a free port)
 * In a test: BackendServer s = BackendServer.start(0); ... s.apiUrl() ... s.stop();
 * The catalogue is read from the file named by the system property theplug.catalogue, else from
 * stubs/backend/catalogue.txt under the working directory.
 */
public class BackendServer {

    // ------------------------------------------------------------------
    // Public state that tests may read or change
    // ------------------------------------------------------------------

    /** An account. Fields are named as the USER reply's keys; tests may change them directly. */
    public static class User {
        public volatile int id;
        public volatile String unique_id;
        public volatile String username;
        public volatile String email;
        /** The current password in clear; forpass replaces it with a temporary one. */
        public volatile String password;
        public volatile String created_at;
        public volatile String updated_at;
        public volatile int adfree;
        public volatile int temp_password;
        public volatile int banned;
        public volatile int force_logout;
        public volatile String logout_reason = "";
        public volatile int stop_download;
        public volatile int stop_stream;
        public volatile String purchase_date = "";
        public volatile int user_flag;
        public volatile String device_id = "";
        public volatile String ImagePath = "";
        /** The preference values sent back in the USER reply (prefCloseAddDialog ... prefAdlib). */
        public final Map<String, String> prefs = Collections.synchronizedMap(new LinkedHashMap<>());
    }

    /** A user playlist. Type 1 holds songs, type 2 albums. */
    public static class Playlist {
        public volatile int id;
        public volatile String playlist_name;
        public volatile int playlist_type_id;
        public volatile String user_id;
        public volatile int item_count;
        public volatile String created_at;
        public volatile String updated_at;
        public volatile String playlist_image = "";
        /** Items in the order added. */
        public final List<PlaylistItem> items = Collections.synchronizedList(new ArrayList<>());
    }

    /** One entry of a playlist: ref_id is the song id (type 1) or the album id (type 2). */
    public static class PlaylistItem {
        public final int row_id;
        public final int ref_id;
        public final String created_at;

        PlaylistItem(int rowId, int refId, String createdAt) {
            this.row_id = rowId;
            this.ref_id = refId;
            this.created_at = createdAt;
        }
    }

    /**
     * Version announced by theplugupdate; null announces none. An update is offered when this is
     * newer than the version the app sends. Starts from the system property theplug.update_version.
     */
    public volatile String updateVersion = System.getProperty("theplug.update_version");
    /** 1 makes an announced update mandatory. Starts from the system property theplug.update_kill. */
    public volatile int updateKill = parseInt(System.getProperty("theplug.update_kill"), 0);
    /** Text of notification_banner. */
    public volatile String bannerText = System.getProperty("theplug.banner",
            "Welcome to ThePlug. New albums arrive every month.");
    /** notification_controller text; non-empty hides the app's player controls. */
    public volatile String controllerMessage = "";

    // ------------------------------------------------------------------
    // Catalogue
    // ------------------------------------------------------------------

    static class Artist {
        int id;
        String name;
        String added;
    }

    static class Album {
        int id;
        String name;
        int artistId;
        String year;
        String genre;
        String image;
        String file;
        String added;
        int ndisc;
        int length;
    }

    static class Song {
        int id;
        int albumId;
        int disc;
        int num;
        String name;
        int artistId;
        int length;
        String filename;
        String createdAt;
    }

    private final Map<Integer, Artist> artists = new LinkedHashMap<>();
    private final Map<Integer, Album> albums = new LinkedHashMap<>();
    private final Map<Integer, Song> songs = new LinkedHashMap<>();
    private String syncDate = "";

    // ------------------------------------------------------------------
    // Server state
    // ------------------------------------------------------------------

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final String[][] PREF_DEFAULTS = {
            {"prefCloseAddDialog", "true"},
            {"prefTrackCaching", "true"},
            {"prefRemoteView", "false"},
            {"prefSlideController", "true"},
            {"prefControllerVisibility", "1"},
            {"prefBottomSheetController", "true"},
            {"prefAlbumAsList", "false"},
            {"prefAlbumDisplayOrder", "0"},
            {"prefDisableAdlib", "false"},
            {"prefAdlib", "0"},
    };

    private final Object lock = new Object();
    /** Accounts keyed by lower-case email. */
    private final Map<String, User> usersByEmail = new LinkedHashMap<>();
    private final Map<Integer, Playlist> playlists = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> requestLog = new ConcurrentHashMap<>();
    private final Map<String, byte[]> profileImages = new ConcurrentHashMap<>();
    private final Map<String, byte[]> generated = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private int nextUserId = 1;
    private int nextPlaylistId = 1;
    private int nextItemId = 1;
    private LocalDateTime lastStamp = LocalDateTime.MIN;

    private HttpServer server;
    private ExecutorService executor;
    private int port;
    private final String startedAt;
    /** Prints one line per request when true (set by main). */
    public volatile boolean verbose;

    private BackendServer() {
        startedAt = LocalDateTime.now().withNano(0).format(STAMP);
    }

    // ------------------------------------------------------------------
    // Life cycle and accessors
    // ------------------------------------------------------------------

    /** Loads the catalogue and starts serving on 127.0.0.1:port (0 picks a free port). */
    public static BackendServer start(int port) throws IOException {
        BackendServer b = new BackendServer();
        b.loadCatalogue(cataloguePath());
        b.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        b.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        b.server.createContext("/", b::handle);
        b.server.setExecutor(b.executor);
        b.server.start();
        b.port = b.server.getAddress().getPort();
        return b;
    }

    public int port() {
        return port;
    }

    /** The address every app request goes to. */
    public String apiUrl() {
        return baseUrl() + "api/v3.php";
    }

    /** "http://127.0.0.1:PORT/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    /** The live account with this email (any case), or null. */
    public User user(String email) {
        synchronized (lock) {
            return email == null ? null : usersByEmail.get(email.toLowerCase(Locale.ROOT));
        }
    }

    /** The live playlists of the account with this unique_id, in creation order. */
    public List<Playlist> playlists(String uniqueId) {
        synchronized (lock) {
            List<Playlist> out = new ArrayList<>();
            for (Playlist p : playlists.values()) if (p.user_id.equals(uniqueId)) out.add(p);
            return out;
        }
    }

    /** The stored profile picture of this unique_id, or null. */
    public byte[] profileImage(String uniqueId) {
        return profileImages.get(uniqueId);
    }

    /**
     * The parameters of every request received with this tag, oldest first ("" for requests
     * with no tag). A copy; later requests do not change it.
     */
    public List<Map<String, String>> requests(String tag) {
        List<Map<String, String>> list = requestLog.get(tag == null ? "" : tag);
        if (list == null) return new ArrayList<>();
        synchronized (list) {
            List<Map<String, String>> copy = new ArrayList<>();
            for (Map<String, String> m : list) copy.add(Collections.unmodifiableMap(new LinkedHashMap<>(m)));
            return copy;
        }
    }

    /** Forgets every recorded request. */
    public void clearRequests() {
        requestLog.clear();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer b = start(port);
        b.verbose = true;
        System.out.println("Backend stand-in: " + b.apiUrl());
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------
    // Catalogue loading
    // ------------------------------------------------------------------

    private static Path cataloguePath() {
        String p = System.getProperty("theplug.catalogue");
        if (p != null && !p.isEmpty()) return Paths.get(p);
        Path def = Paths.get("stubs", "backend", "catalogue.txt");
        if (Files.exists(def)) return def;
        Path here = Paths.get("catalogue.txt");
        return Files.exists(here) ? here : def;
    }

    private void loadCatalogue(Path file) throws IOException {
        if (!Files.exists(file)) {
            throw new IOException("Catalogue not found: " + file.toAbsolutePath()
                    + " (set -Dtheplug.catalogue=PATH or run from the project root)");
        }
        Map<String, List<String>> headers = new HashMap<>();
        int lineNo = 0;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNo++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].strip();
            if (f[0].startsWith("@")) {
                List<String> names = new ArrayList<>();
                for (int i = 1; i < f.length; i++) names.add(f[i]);
                headers.put(f[0].substring(1), names);
                continue;
            }
            List<String> names = headers.get(f[0]);
            if (names == null) throw new IOException(file + ":" + lineNo + ": no @" + f[0] + " line before this record");
            Map<String, String> r = new HashMap<>();
            for (int i = 0; i < names.size(); i++) r.put(names.get(i), i + 1 < f.length ? f[i + 1] : "");
            try {
                switch (f[0]) {
                    case "artist": {
                        Artist a = new Artist();
                        a.id = Integer.parseInt(r.get("artist_id"));
                        a.name = r.get("artist_name");
                        a.added = r.get("added");
                        artists.put(a.id, a);
                        break;
                    }
                    case "album": {
                        Album a = new Album();
                        a.id = Integer.parseInt(r.get("id"));
                        a.name = r.get("album_name");
                        a.artistId = Integer.parseInt(r.get("artist_id"));
                        a.year = r.get("year");
                        a.genre = r.get("genre_name");
                        a.image = r.get("image");
                        a.file = r.get("album_file");
                        a.added = r.get("added");
                        albums.put(a.id, a);
                        break;
                    }
                    case "song": {
                        Song s = new Song();
                        s.id = Integer.parseInt(r.get("id"));
                        s.albumId = Integer.parseInt(r.get("album_id"));
                        s.disc = Integer.parseInt(r.get("disc"));
                        s.num = Integer.parseInt(r.get("num"));
                        s.name = r.get("name");
                        s.artistId = Integer.parseInt(r.get("artist_id"));
                        s.length = Integer.parseInt(r.get("length"));
                        s.filename = r.get("filename");
                        s.createdAt = r.get("created_at");
                        songs.put(s.id, s);
                        break;
                    }
                    default:
                        throw new IOException(file + ":" + lineNo + ": unknown record kind " + f[0]);
                }
            } catch (NumberFormatException | NullPointerException e) {
                throw new IOException(file + ":" + lineNo + ": bad record: " + line, e);
            }
        }
        for (Song s : songs.values()) {
            Album a = albums.get(s.albumId);
            if (a == null || !artists.containsKey(s.artistId)) {
                throw new IOException(file + ": song " + s.id + " names a missing album or artist");
            }
            a.ndisc = Math.max(a.ndisc, s.disc);
            a.length += s.length;
        }
        for (Album a : albums.values()) {
            if (!artists.containsKey(a.artistId)) throw new IOException(file + ": album " + a.id + " names a missing artist");
            if (a.ndisc == 0) a.ndisc = 1;
        }
        String latest = "";
        for (Album a : albums.values()) if (a.added.compareTo(latest) > 0) latest = a.added;
        for (Artist a : artists.values()) if (a.added.compareTo(latest) > 0) latest = a.added;
        syncDate = latest;
    }

    // ------------------------------------------------------------------
    // HTTP
    // ------------------------------------------------------------------

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            if (path.equals("/api/v3.php") || path.equals("/api/v2.php")) {
                if (!method.equals("POST")) {
                    sendJson(ex, 405, json(obj("success", 0, "error", 1, "error_msg", "POST only")));
                } else {
                    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    Map<String, String> params = parseForm(body);
                    String reply = api(params);
                    if (verbose) System.out.println("POST " + path + " tag=" + params.getOrDefault("tag", "") + " -> " + abbreviate(reply));
                    sendJson(ex, 200, reply);
                }
            } else {
                serveFile(ex, path, method);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                sendJson(ex, 500, json(obj("success", 0, "error", 1, "error_msg", "server error: " + t)));
            } catch (IOException ignored) {
                // The client has gone.
            }
        } finally {
            ex.close();
        }
    }

    private static String abbreviate(String s) {
        return s.length() > 160 ? s.substring(0, 160) + "..." : s;
    }

    private static void sendJson(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        if (body == null || body.isEmpty()) return out;
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(urlDecode(k), urlDecode(v));
        }
        return out;
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ------------------------------------------------------------------
    // Files
    // ------------------------------------------------------------------

    private static final String SONGS = "/songs/";
    private static final String ALBUM_IMAGES = "/images/albums/";
    private static final String ARTIST_IMAGES = "/images/artists/";
    private static final String PROFILE_IMAGES = "/images/profile/";
    private static final String NO_IMAGE = "/images/no_image.png";
    private static final String DOWNLOADS = "/download/";
    private static final String UPDATE_APK = "ThePlug.apk";

    private void serveFile(HttpExchange ex, String path, String method) throws IOException {
        if (!method.equals("GET") && !method.equals("HEAD")) {
            sendPlain(ex, 405, "method not allowed", method.equals("HEAD"));
            return;
        }
        boolean head = method.equals("HEAD");
        String[] typeOut = new String[1];
        byte[] data = fileBytes(path, typeOut);
        if (verbose) System.out.println(method + " " + path + " -> " + (data == null ? 404 : 200));
        if (data == null) {
            sendPlain(ex, 404, "not found", head);
            return;
        }
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", typeOut[0]);
        h.set("Accept-Ranges", "bytes");
        long len = data.length;
        String range = ex.getRequestHeaders().getFirst("Range");
        int code = 200;
        long start = 0;
        long end = len - 1;
        if (range != null) {
            long[] r = parseRange(range.trim(), len);
            if (r == null) {
                h.set("Content-Range", "bytes */" + len);
                sendPlain(ex, 416, "", head);
                return;
            }
            if (r.length == 2) {
                code = 206;
                start = r[0];
                end = r[1];
                h.set("Content-Range", "bytes " + start + "-" + end + "/" + len);
            }
        }
        long count = end - start + 1;
        if (head) {
            h.set("Content-Length", Long.toString(count));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, count == 0 ? -1 : count);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data, (int) start, (int) count);
        }
    }

    /**
     * Returns {start, end} for a satisfiable single range, an empty array to ignore the header
     * (multiple or malformed ranges: the whole file is sent), or null when unsatisfiable.
     */
    private static long[] parseRange(String range, long len) {
        if (!range.startsWith("bytes=") || range.contains(",")) return new long[0];
        String spec = range.substring(6).trim();
        int dash = spec.indexOf('-');
        if (dash < 0) return new long[0];
        try {
            String a = spec.substring(0, dash).trim();
            String b = spec.substring(dash + 1).trim();
            long start;
            long end;
            if (a.isEmpty()) {
                if (b.isEmpty()) return new long[0];
                long suffix = Long.parseLong(b);
                if (suffix <= 0) return null;
                start = Math.max(0, len - suffix);
                end = len - 1;
            } else {
                start = Long.parseLong(a);
                end = b.isEmpty() ? len - 1 : Math.min(Long.parseLong(b), len - 1);
            }
            if (start >= len || start > end) return null;
            return new long[]{start, end};
        } catch (NumberFormatException e) {
            return new long[0];
        }
    }

    private static void sendPlain(HttpExchange ex, int code, String body, boolean head) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        if (head || bytes.length == 0) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(head ? bytes.length : 0));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The bytes at this (decoded) path, or null; typeOut[0] receives the Content-Type. */
    private byte[] fileBytes(String path, String[] typeOut) throws IOException {
        if (path.startsWith(SONGS)) {
            String name = path.substring(SONGS.length());
            for (Song s : songs.values()) {
                if (s.filename.equals(name)) {
                    typeOut[0] = "audio/wav";
                    return cached("song:" + s.id, () -> wav(s));
                }
            }
            for (Album a : albums.values()) {
                if (a.file.equals(name)) {
                    typeOut[0] = "application/zip";
                    return cached("zip:" + a.id, () -> albumZip(a));
                }
            }
            return null;
        }
        if (path.startsWith(ALBUM_IMAGES)) {
            String name = path.substring(ALBUM_IMAGES.length());
            for (Album a : albums.values()) {
                if (a.image.equals(name)) {
                    typeOut[0] = "image/png";
                    return cached("albumimg:" + a.id, () -> png(colourFor("album" + a.id)));
                }
            }
            return null;
        }
        if (path.startsWith(ARTIST_IMAGES)) {
            String name = path.substring(ARTIST_IMAGES.length());
            for (Artist a : artists.values()) {
                if ((a.id + ".jpg").equals(name)) {
                    typeOut[0] = "image/png";
                    return cached("artistimg:" + a.id, () -> png(colourFor("artist" + a.id)));
                }
            }
            return null;
        }
        if (path.equals(NO_IMAGE)) {
            typeOut[0] = "image/png";
            return cached("noimage", () -> png(new Color(0x9E, 0x9E, 0x9E)));
        }
        if (path.startsWith(PROFILE_IMAGES)) {
            String name = path.substring(PROFILE_IMAGES.length());
            if (!name.endsWith(".jpg")) return null;
            byte[] b = profileImages.get(name.substring(0, name.length() - 4));
            if (b != null) typeOut[0] = "image/jpeg";
            return b;
        }
        if (path.equals(DOWNLOADS + UPDATE_APK)) {
            typeOut[0] = "application/vnd.android.package-archive";
            return cached("apk", BackendServer::updatePackage);
        }
        return null;
    }

    private interface Maker {
        byte[] make() throws IOException;
    }

    private byte[] cached(String key, Maker maker) throws IOException {
        byte[] b = generated.get(key);
        if (b == null) {
            b = maker.make();
            generated.put(key, b);
        }
        return b;
    }

    /** A sine tone, PCM 16-bit mono 22050 Hz, as long as the song's length (1 to 30 s). */
    private static byte[] wav(Song s) {
        int rate = 22050;
        int seconds = Math.max(1, Math.min(30, s.length));
        int n = rate * seconds;
        double freq = 220.0 * Math.pow(2, (s.id % 24) / 12.0);
        int dataLen = n * 2;
        java.nio.ByteBuffer bb = java.nio.ByteBuffer.allocate(44 + dataLen).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        bb.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLen);
        bb.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        bb.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        bb.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        bb.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLen);
        int fade = rate / 50;
        for (int i = 0; i < n; i++) {
            double env = Math.min(1.0, Math.min(i, n - 1 - i) / (double) fade);
            bb.putShort((short) Math.round(Math.sin(2 * Math.PI * freq * i / rate) * 12000 * env));
        }
        return bb.array();
    }

    private byte[] albumZip(Album a) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (Song s : albumSongs(a.id)) {
                String entry = s.filename.substring(s.filename.lastIndexOf('/') + 1);
                zos.putNextEntry(new ZipEntry(entry));
                zos.write(cached("song:" + s.id, () -> wav(s)));
                zos.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    private static byte[] png(Color c) throws IOException {
        BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        int rgb = c.getRGB();
        for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    private static Color colourFor(String key) {
        float hue = (Math.abs(key.hashCode()) % 360) / 360f;
        return Color.getHSBColor(hue, 0.55f, 0.8f);
    }

    /** Some bytes standing for the update package: a zip with a note and filler. */
    private static byte[] updatePackage() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            zos.putNextEntry(new ZipEntry("README.txt"));
            zos.write("Stand-in update package served by the backend stand-in.\n".getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
            ZipEntry filler = new ZipEntry("filler.bin");
            byte[] fill = new byte[64 * 1024];
            new Random(7).nextBytes(fill);
            zos.putNextEntry(filler);
            zos.write(fill);
            zos.closeEntry();
        }
        return bos.toByteArray();
    }

    // ------------------------------------------------------------------
    // API
    // ------------------------------------------------------------------

    private void record(String tag, Map<String, String> params) {
        requestLog.computeIfAbsent(tag, k -> Collections.synchronizedList(new ArrayList<>()))
                .add(new LinkedHashMap<>(params));
    }

    private String api(Map<String, String> p) {
        String tag = p.getOrDefault("tag", "");
        record(tag, p);
        synchronized (lock) {
            switch (tag) {
                case "":
                    return json(obj("success", 1, "error", 0,
                            "notification", obj("notification_controller", controllerMessage)));
                // Accounts
                case "login": return login(p);
                case "newlogin": return newLogin(p);
                case "register": return register(p);
                case "chgpass": return changePassword(p);
                case "forpass": return forgotPassword(p);
                case "editusername": return editUsername(p);
                case "editemail": return editEmail(p);
                case "addvalue": return addValue(p);
                case "resetflag": return resetFlag(p);
                case "uploadimage": return uploadImage(p);
                case "deleteimage": return deleteImage(p);
                case "deleteALLfav": return deleteAccount(p);
                case "lastlogin": return lastLogin(p);
                // Catalogue
                case "getsyncdate":
                    return json(obj("success", 1, "error", 0, "getsyncdate", obj("sync_date", syncDate)));
                case "getalbums": return getAlbums();
                case "getartists": return getArtists();
                case "getartistalbums": return getArtistAlbums(p);
                case "getalbumsongsfav": return getAlbumSongs(p);
                case "searchsong": return searchSong(p);
                // Playlists
                case "getplaylists": return getPlaylists(p, false);
                case "getplayliststypeid": return getPlaylists(p, true);
                case "getlastupdatedplaylist": return lastUpdatedPlaylist(p);
                case "getsongsplaylist": return playlistSongs(p);
                case "getuserplaylistalbums": return playlistAlbums(p);
                case "getallplaylistuser": return allPlaylistSongs(p);
                case "createnewplaylist": return createPlaylist(p);
                case "editplaylist": return editPlaylist(p);
                case "deleteplaylist": return deletePlaylist(p);
                case "addtoplaylist": return addToPlaylist(p);
                case "deletefromplaylist": return deleteFromPlaylist(p);
                case "deleteallfromplaylist": return deleteAllFromPlaylist(p);
                case "updateplaylistcount": return updatePlaylistCount(p);
                // Counts, configuration, notices, push, feedback
                case "addcount":
                    return json(obj("success", 1, "error", 0, "success_msg", "Download counted"));
                case "streamcount":
                case "userstreamcount":
                case "userdownloadcount":
                case "applaunchcount":
                case "counteula":
                case "getversion":
                case "storetoken":
                case "fbk":
                case "rqt":
                    return ok();
                case "getapi": return getApi();
                case "theplugupdate": return checkUpdate(p);
                case "notification_banner":
                    return json(obj("success", "1", "error", 0, "notification",
                            obj("notification_banner", bannerText, "notification_controller", controllerMessage)));
                default:
                    return json(obj("success", 0, "error", 1, "error_msg", "unknown tag"));
            }
        }
    }

    private static String ok() {
        return json(obj("success", 1, "error", 0));
    }

    private static String fail(int code, String msg) {
        return json(obj("success", 0, "error", code, "error_msg", msg));
    }

    /** A timestamp later than every one handed out before, so each change is visible. */
    private String now() {
        LocalDateTime t = LocalDateTime.now().withNano(0);
        if (!t.isAfter(lastStamp)) t = lastStamp.plusSeconds(1);
        lastStamp = t;
        return t.format(STAMP);
    }

    // --- accounts ---

    private User byUniqueId(String uid) {
        if (uid == null) return null;
        for (User u : usersByEmail.values()) if (u.unique_id.equals(uid)) return u;
        return null;
    }

    private String userReply(User u) {
        Map<String, Object> m = obj("success", 1, "error", 0);
        m.put("unique_id", u.unique_id);
        m.put("username", u.username);
        m.put("email", u.email);
        m.put("created_at", u.created_at);
        m.put("updated_at", u.updated_at);
        m.put("adfree", u.adfree);
        m.put("temp_password", u.temp_password);
        m.put("banned", u.banned);
        m.put("force_logout", u.force_logout);
        m.put("logout_reason", u.logout_reason == null ? "" : u.logout_reason);
        m.put("stop_download", u.stop_download);
        m.put("stop_stream", u.stop_stream);
        m.put("purchase_date", u.purchase_date == null ? "" : u.purchase_date);
        m.put("user_flag", u.user_flag);
        m.put("device_id", u.device_id == null ? "" : u.device_id);
        m.put("ImagePath", u.ImagePath == null ? "" : u.ImagePath);
        synchronized (u.prefs) {
            for (String[] d : PREF_DEFAULTS) m.put(d[0], u.prefs.getOrDefault(d[0], d[1]));
        }
        return json(m);
    }

    private String login(Map<String, String> p) {
        User u = user(p.get("email"));
        if (u == null) return fail(2, "User does not exist");
        if (!u.password.equals(p.getOrDefault("password", ""))) return fail(1, "Incorrect email or password");
        return userReply(u);
    }

    private String newLogin(Map<String, String> p) {
        User u = user(p.get("email"));
        if (u == null) return fail(1, "User no longer exists");
        return userReply(u);
    }

    private String register(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        String username = p.getOrDefault("username", "").trim();
        String password = p.getOrDefault("password", "");
        if (!EMAIL.matcher(email).matches()) return fail(2, "Invalid email");
        if (user(email) != null) return fail(1, "User already exists");
        if (username.isEmpty() || password.isEmpty()) return fail(3, "Registration failed");
        User u = new User();
        u.id = nextUserId++;
        u.unique_id = newUniqueId();
        u.username = username;
        u.email = email;
        u.password = password;
        u.created_at = now();
        u.updated_at = u.created_at;
        for (String[] d : PREF_DEFAULTS) u.prefs.put(d[0], d[1]);
        usersByEmail.put(email.toLowerCase(Locale.ROOT), u);
        return userReply(u);
    }

    private String newUniqueId() {
        while (true) {
            String id = String.format("%08x%05x", random.nextInt(), random.nextInt(0x100000));
            if (byUniqueId(id) == null) return id;
        }
    }

    private String changePassword(Map<String, String> p) {
        User u = user(p.get("email"));
        if (u == null) return fail(1, "User not found");
        String np = p.get("newpas");
        if (np == null || np.isEmpty()) return fail(2, "Unable to update password");
        u.password = np;
        u.temp_password = 0;
        u.updated_at = now();
        return userReply(u);
    }

    private String forgotPassword(Map<String, String> p) {
        User u = user(p.get("email"));
        if (u == null) return fail(1, "User not found");
        u.password = String.format("tmp%06d", random.nextInt(1_000_000));
        u.temp_password = 1;
        u.updated_at = now();
        if (verbose) System.out.println("forpass: temporary password for " + u.email + " is " + u.password);
        return userReply(u);
    }

    private String editUsername(Map<String, String> p) {
        User u = byUniqueId(p.get("user_id"));
        String name = p.getOrDefault("username", "").trim();
        if (u == null || name.isEmpty()) return fail(1, "Unable to change username");
        u.username = name;
        u.updated_at = now();
        return json(obj("success", 1, "error", 0, "username", name));
    }

    private String editEmail(Map<String, String> p) {
        User u = byUniqueId(p.get("user_id"));
        String email = p.getOrDefault("email", "").trim();
        if (u == null) return fail(1, "User not found");
        if (!EMAIL.matcher(email).matches()) return fail(3, "Invalid email");
        User other = user(email);
        if (other != null && other != u) return fail(2, "Email already exists");
        usersByEmail.remove(u.email.toLowerCase(Locale.ROOT));
        u.email = email;
        u.updated_at = now();
        usersByEmail.put(email.toLowerCase(Locale.ROOT), u);
        return json(obj("success", 1, "error", 0, "email", email));
    }

    private String addValue(Map<String, String> p) {
        User u = byUniqueId(p.get("user_id"));
        String field = p.getOrDefault("field", "");
        if (u == null) return fail(1, "User not found");
        boolean known = false;
        for (String[] d : PREF_DEFAULTS) known |= d[0].equals(field);
        // Only the preference values are stored here; account flags are not settable by the app.
        if (!known) return fail(2, "Unknown field");
        u.prefs.put(field, p.getOrDefault("value", ""));
        return ok();
    }

    private String resetFlag(Map<String, String> p) {
        User u = byUniqueId(p.get("user_id"));
        if (u == null) return fail(1, "User not found");
        u.temp_password = 0;
        u.force_logout = 0;
        return ok();
    }

    private String uploadImage(Map<String, String> p) {
        User u = byUniqueId(p.get("user_id"));
        if (u == null) return fail(1, "User not found");
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(p.getOrDefault("image", ""));
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (bytes.length == 0) return fail(2, "Image could not be read");
        profileImages.put(u.unique_id, bytes);
        u.ImagePath = u.unique_id + ".jpg";
        return json(obj("success", 1, "error", 0, "success_msg", "Profile picture updated"));
    }

    private String deleteImage(Map<String, String> p) {
        User u = byUniqueId(p.get("user_id"));
        if (u == null) return fail(1, "User not found");
        profileImages.remove(u.unique_id);
        u.ImagePath = "";
        return json(obj("success", 1, "error", 0, "success_msg", "Profile picture removed"));
    }

    private String deleteAccount(Map<String, String> p) {
        User u = byUniqueId(p.get("user_id"));
        if (u == null) return fail(1, "User not found");
        playlists.values().removeIf(pl -> pl.user_id.equals(u.unique_id));
        profileImages.remove(u.unique_id);
        usersByEmail.remove(u.email.toLowerCase(Locale.ROOT));
        return ok();
    }

    private String lastLogin(Map<String, String> p) {
        User u = byUniqueId(p.get("user_id"));
        if (u != null && p.get("device_id") != null) u.device_id = p.get("device_id");
        return ok();
    }

    // --- catalogue ---

    private Map<String, Object> albumJson(Album a) {
        Artist ar = artists.get(a.artistId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.id);
        m.put("album_name", a.name);
        m.put("artist_name", ar.name);
        m.put("artist_id", ar.id);
        m.put("album_artist_name", ar.name);
        m.put("album_artist_id", ar.id);
        m.put("year", a.year);
        m.put("album_length", a.length);
        m.put("image", a.image);
        m.put("ndisc", a.ndisc);
        m.put("added", a.added);
        m.put("genre_name", a.genre);
        m.put("album_file", a.file);
        return m;
    }

    private Map<String, Object> songJson(Song s, int position) {
        Album a = albums.get(s.albumId);
        Artist ar = artists.get(s.artistId);
        Artist aa = artists.get(a.artistId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.id);
        m.put("song_id", s.id);
        m.put("name", s.name);
        m.put("artist_name", ar.name);
        m.put("length", s.length);
        m.put("album_id", a.id);
        m.put("num", s.num);
        m.put("disc", s.disc);
        m.put("artist_id", ar.id);
        m.put("album_artist_id", aa.id);
        m.put("album_artist_name", aa.name);
        m.put("filename", s.filename);
        m.put("album_image", a.image);
        m.put("position", position);
        m.put("genre_name", a.genre);
        m.put("album_name", a.name);
        m.put("album_file", a.file);
        m.put("year", a.year);
        m.put("album_length", a.length);
        m.put("ndisc", a.ndisc);
        m.put("created_at", s.createdAt);
        return m;
    }

    private List<Song> albumSongs(int albumId) {
        List<Song> out = new ArrayList<>();
        for (Song s : songs.values()) if (s.albumId == albumId) out.add(s);
        out.sort(Comparator.comparingInt((Song s) -> s.disc).thenComparingInt(s -> s.num));
        return out;
    }

    private String getAlbums() {
        List<Album> list = new ArrayList<>(albums.values());
        list.sort(Comparator.comparing((Album a) -> a.added).reversed().thenComparing((Album a) -> -a.id));
        List<Object> out = new ArrayList<>();
        for (Album a : list) out.add(albumJson(a));
        return json(out);
    }

    private String getArtists() {
        List<Artist> list = new ArrayList<>(artists.values());
        list.sort(Comparator.comparing((Artist a) -> a.name.toLowerCase(Locale.ROOT)));
        List<Object> out = new ArrayList<>();
        for (Artist a : list) {
            out.add(obj("artist_id", a.id, "artist_name", a.name, "added", a.added,
                    "album_artist_id", a.id, "album_artist_name", a.name));
        }
        return json(out);
    }

    private String getArtistAlbums(Map<String, String> p) {
        int artistId = parseInt(p.get("artist_id"), -1);
        List<Album> list = new ArrayList<>();
        for (Album a : albums.values()) if (a.artistId == artistId) list.add(a);
        list.sort(Comparator.comparing((Album a) -> a.year).reversed());
        List<Object> out = new ArrayList<>();
        for (Album a : list) out.add(albumJson(a));
        return json(out);
    }

    private String getAlbumSongs(Map<String, String> p) {
        int albumId = parseInt(p.get("album_id"), -1);
        List<Object> out = new ArrayList<>();
        int pos = 0;
        for (Song s : albumSongs(albumId)) out.add(songJson(s, pos++));
        return json(out);
    }

    private String searchSong(Map<String, String> p) {
        String k = p.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
        List<Object> out = new ArrayList<>();
        if (k.isEmpty()) return json(out);
        int pos = 0;
        for (Album a : albums.values()) {
            for (Song s : albumSongs(a.id)) {
                String hay = (s.name + "\n" + artists.get(s.artistId).name + "\n"
                        + artists.get(a.artistId).name + "\n" + a.name).toLowerCase(Locale.ROOT);
                if (hay.contains(k)) out.add(songJson(s, pos++));
            }
        }
        return json(out);
    }

    // --- playlists ---

    private Map<String, Object> playlistJson(Playlist pl) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", pl.id);
        m.put("playlist_name", pl.playlist_name);
        m.put("playlist_type_id", pl.playlist_type_id);
        m.put("user_id", pl.user_id);
        m.put("item_count", pl.item_count);
        m.put("created_at", pl.created_at);
        m.put("updated_at", pl.updated_at);
        m.put("playlist_type_name", pl.playlist_type_id == 2 ? "Albums" : "Songs");
        m.put("playlist_image", pl.playlist_image == null ? "" : pl.playlist_image);
        return m;
    }

    /** The playlist with this id owned by this user, or null. */
    private Playlist ownedPlaylist(Map<String, String> p) {
        Playlist pl = playlists.get(parseInt(p.get("playlist_id"), -1));
        if (pl == null) return null;
        String uid = p.get("user_id");
        return uid != null && uid.trim().equals(pl.user_id) ? pl : null;
    }

    private String getPlaylists(Map<String, String> p, boolean byType) {
        String uid = p.getOrDefault("user_id", "");
        int type = parseInt(p.get("playlist_type_id"), -1);
        List<Object> out = new ArrayList<>();
        for (Playlist pl : playlists.values()) {
            if (!pl.user_id.equals(uid)) continue;
            if (byType && pl.playlist_type_id != type) continue;
            out.add(playlistJson(pl));
        }
        return json(out);
    }

    private String lastUpdatedPlaylist(Map<String, String> p) {
        String uid = p.getOrDefault("user_id", "");
        String updated = null;
        String albumsCreated = null;
        String songsCreated = null;
        for (Playlist pl : playlists.values()) {
            if (!pl.user_id.equals(uid)) continue;
            updated = later(updated, pl.updated_at);
            synchronized (pl.items) {
                for (PlaylistItem it : pl.items) {
                    if (pl.playlist_type_id == 2) albumsCreated = later(albumsCreated, it.created_at);
                    else songsCreated = later(songsCreated, it.created_at);
                }
            }
        }
        Map<String, Object> pm = new LinkedHashMap<>();
        pm.put("updated_at", updated);
        pm.put("playlist_albums_created_at", albumsCreated);
        pm.put("playlist_songs_created_at", songsCreated);
        return json(obj("success", 1, "error", 0, "playlist", pm));
    }

    private static String later(String a, String b) {
        if (a == null) return b;
        if (b == null) return a;
        return b.compareTo(a) > 0 ? b : a;
    }

    private Map<String, Object> playlistSongJson(Playlist pl, PlaylistItem it, Song s, int position) {
        Map<String, Object> m = songJson(s, position);
        m.put("playlist_songs_id", it.row_id);
        m.put("playlist_id", pl.id);
        m.put("playlist_user_id", pl.user_id);
        m.put("playlist_name", pl.playlist_name);
        m.put("item_count", pl.item_count);
        m.put("playlist_type_id", pl.playlist_type_id);
        m.put("playlist_created_at", pl.created_at);
        m.put("playlist_updated_at", pl.updated_at);
        m.put("added_at", it.created_at);
        return m;
    }

    private String playlistSongs(Map<String, String> p) {
        Playlist pl = ownedPlaylist(p);
        List<Object> out = new ArrayList<>();
        if (pl == null || pl.playlist_type_id != 1) return json(out);
        int pos = 0;
        synchronized (pl.items) {
            for (PlaylistItem it : pl.items) {
                Song s = songs.get(it.ref_id);
                if (s != null) out.add(playlistSongJson(pl, it, s, pos++));
            }
        }
        return json(out);
    }

    private String allPlaylistSongs(Map<String, String> p) {
        String uid = p.getOrDefault("user_id", "");
        List<Object> out = new ArrayList<>();
        int pos = 0;
        for (Playlist pl : playlists.values()) {
            if (!pl.user_id.equals(uid) || pl.playlist_type_id != 1) continue;
            synchronized (pl.items) {
                for (PlaylistItem it : pl.items) {
                    Song s = songs.get(it.ref_id);
                    if (s != null) out.add(playlistSongJson(pl, it, s, pos++));
                }
            }
        }
        return json(out);
    }

    private String playlistAlbums(Map<String, String> p) {
        Playlist pl = ownedPlaylist(p);
        List<Object> out = new ArrayList<>();
        if (pl == null || pl.playlist_type_id != 2) return json(out);
        synchronized (pl.items) {
            for (PlaylistItem it : pl.items) {
                Album a = albums.get(it.ref_id);
                if (a == null) continue;
                Map<String, Object> m = albumJson(a);
                m.put("playlist_user_id", pl.user_id);
                m.put("playlist_albums_id", it.row_id);
                m.put("playlist_id", pl.id);
                m.put("created_at", it.created_at);
                m.put("playlist_albums_album_id", a.id);
                m.put("playlist_name", pl.playlist_name);
                m.put("playlist_type_id", pl.playlist_type_id);
                m.put("playlist_created_at", pl.created_at);
                m.put("playlist_updated_at", pl.updated_at);
                out.add(m);
            }
        }
        return json(out);
    }

    private String createPlaylist(Map<String, String> p) {
        User u = byUniqueId(p.get("user_id"));
        String name = p.getOrDefault("playlist_name", "").trim();
        int type = parseInt(p.get("playlist_type_id"), -1);
        if (u == null || name.isEmpty() || (type != 1 && type != 2)) return fail(1, "Unable to create playlist");
        Playlist pl = new Playlist();
        pl.id = nextPlaylistId++;
        pl.playlist_name = name;
        pl.playlist_type_id = type;
        pl.user_id = u.unique_id;
        pl.created_at = now();
        pl.updated_at = pl.created_at;
        playlists.put(pl.id, pl);
        return json(obj("success", 1, "error", 0, "playlist", playlistJson(pl)));
    }

    private String editPlaylist(Map<String, String> p) {
        Playlist pl = ownedPlaylist(p);
        String name = p.getOrDefault("playlist_name", "").trim();
        if (pl == null || name.isEmpty()) return fail(1, "Unable to rename playlist");
        pl.playlist_name = name;
        pl.updated_at = now();
        return json(obj("success", 1, "error", 0, "playlist", playlistJson(pl)));
    }

    private String deletePlaylist(Map<String, String> p) {
        Playlist pl = ownedPlaylist(p);
        if (pl == null) return fail(1, "Playlist not found");
        playlists.remove(pl.id);
        return ok();
    }

    private String addToPlaylist(Map<String, String> p) {
        Playlist pl = ownedPlaylist(p);
        int ref = parseInt(p.get("id"), -1);
        int type = parseInt(p.get("playlist_type_id"), -1);
        if (pl == null || (type != -1 && type != pl.playlist_type_id)) return fail(2, "Unable to add to playlist");
        String image;
        if (pl.playlist_type_id == 1) {
            Song s = songs.get(ref);
            if (s == null) return fail(2, "No such song");
            image = albums.get(s.albumId).image;
        } else {
            Album a = albums.get(ref);
            if (a == null) return fail(2, "No such album");
            image = a.image;
        }
        synchronized (pl.items) {
            for (PlaylistItem it : pl.items) if (it.ref_id == ref) return fail(1, "Already in playlist");
            String t = now();
            pl.items.add(new PlaylistItem(nextItemId++, ref, t));
            pl.item_count = pl.items.size();
            pl.updated_at = t;
        }
        if (pl.playlist_image == null || pl.playlist_image.isEmpty()) pl.playlist_image = image;
        return ok();
    }

    private String deleteFromPlaylist(Map<String, String> p) {
        Playlist pl = ownedPlaylist(p);
        int ref = parseInt(p.get("id"), -1);
        if (pl == null) return fail(1, "Playlist not found");
        synchronized (pl.items) {
            if (!pl.items.removeIf(it -> it.ref_id == ref)) return fail(1, "Not in playlist");
            pl.item_count = pl.items.size();
            pl.updated_at = now();
            if (pl.items.isEmpty()) pl.playlist_image = "";
        }
        return ok();
    }

    private String deleteAllFromPlaylist(Map<String, String> p) {
        Playlist pl = ownedPlaylist(p);
        if (pl == null) return fail(1, "Playlist not found");
        synchronized (pl.items) {
            pl.items.clear();
            pl.item_count = 0;
            pl.updated_at = now();
            pl.playlist_image = "";
        }
        return ok();
    }

    private String updatePlaylistCount(Map<String, String> p) {
        Playlist pl = playlists.get(parseInt(p.get("playlist_id"), -1));
        if (pl == null) return fail(1, "Playlist not found");
        pl.item_count = parseInt(p.get("song_list_total"), pl.item_count);
        if (p.containsKey("playlist_image")) pl.playlist_image = p.get("playlist_image");
        return ok();
    }

    // --- configuration ---

    private String getApi() {
        String base = baseUrl();
        Map<String, Object> m = obj("success", 1, "error", 0);
        m.put("base_download_url", base + DOWNLOADS.substring(1));
        m.put("update_url", base + DOWNLOADS.substring(1) + UPDATE_APK);
        m.put("base_songs_url", base + SONGS.substring(1));
        m.put("base_album_image_url", base + ALBUM_IMAGES.substring(1));
        m.put("base_artist_image_url", base + ARTIST_IMAGES.substring(1));
        m.put("no_image_url", base + NO_IMAGE.substring(1));
        m.put("base_profile_pic_url", base + PROFILE_IMAGES.substring(1));
        m.put("search_song_url", base + "search/");
        m.put("updated_at", startedAt);
        m.put("adfree_end", "");
        m.put("free_download_end", "");
        return json(m);
    }

    /**
     * update is 1 when updateVersion is newer than the version the app sends; kill is 1 for a
     * mandatory update; update_url is the package the app downloads.
     */
    private String checkUpdate(Map<String, String> p) {
        String appVersion = p.getOrDefault("version", "");
        String latest = updateVersion;
        boolean newer = latest != null && !latest.isEmpty() && compareVersions(latest, appVersion) > 0;
        Map<String, Object> m = obj("success", 1, "error", 0);
        m.put("update", newer ? 1 : 0);
        m.put("version", newer ? latest : appVersion);
        m.put("kill", newer && updateKill == 1 ? 1 : 0);
        m.put("update_url", baseUrl() + DOWNLOADS.substring(1) + UPDATE_APK);
        return json(m);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+");
        String[] y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long xi = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long yi = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (xi != yi) return Long.compare(xi, yi);
        }
        return 0;
    }

    private static int parseInt(String s, int def) {
        if (s == null) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ------------------------------------------------------------------
    // JSON writing
    // ------------------------------------------------------------------

    /** An ordered map from alternating keys and values. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                quote(sb, e.getKey());
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<Object>) v) {
                if (!first) sb.append(',');
                first = false;
                write(sb, o);
            }
            sb.append(']');
        } else {
            quote(sb, v.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }
}
