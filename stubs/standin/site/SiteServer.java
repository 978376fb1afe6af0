/*
 * Serves HTML pages, PNG covers and WAV tracks over HTTPS, all built on request from catalogue
 * rows that are read once when start() first creates the server and only read afterwards. handle()
 * routes /covers/ and /audio/ paths to cover() and track(), and sends every other path to page().
 * page() picks rows with filter(), then bookList() or peopleList() slices them into numbered pages
 * and returns null for a page number out of range. Any null body becomes a 404, and a
 * RuntimeException thrown while building a response becomes a 500 with no body. stop() drops the
 * one running instance, so the next start() reads the catalogue and key store again.
 */
package standin.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.xbill.DNS.hosts.HostsFileParser;
import org.xbill.DNS.Lookup;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the audiobook web site the app reads, which cannot be reached here: a small HTTPS
 * server on loopback port 443 that builds every page from the catalogue data file beside it
 * (catalogue.tsv): genres, book lists (new, popular, top rated, in progress, by genre, author or
 * reader), searches, author and reader lists, book pages with their track list, covers (PNG) and
 * tracks (short silent PCM WAV files). Lists are filtered, sorted and sliced into pages here; the
 * pager shows the real page count. Its host name reaches it through the hosts file beside it.
 */
public final class SiteServer {
    public static final String HOST = "https://m.knigavuhe.ru";
    static final int BOOKS_PER_PAGE = 6;
    static final int PEOPLE_PER_PAGE = 5;
    private static final int SAMPLE_RATE = 8000;
    private static SiteServer running;

    private final Map<String, String> genres = new LinkedHashMap<>();
    private final Map<String, String> authors = new LinkedHashMap<>();
    private final Map<String, String> readers = new LinkedHashMap<>();
    private final Map<String, String> series = new LinkedHashMap<>();
    private final List<Book> books = new ArrayList<>();
    private HttpsServer server;

    static final class Book {
        int id;
        String slug, title, genre, serie = "";
        String[] authors, readers;
        int serieIndex, days, plays, comments, progress = 100;
        double rating;
        int[] tracks;
        boolean blocked, broken;
    }

    private SiteServer(String catalogue) throws IOException {
        for (String line : Files.readAllLines(Paths.get(catalogue), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            switch (f[0]) {
                case "G": genres.put(f[1], f[2]); break;
                case "A": authors.put(f[1], f[2]); break;
                case "R": readers.put(f[1], f[2]); break;
                case "S": series.put(f[1], f[2]); break;
                case "B": books.add(parseBook(f)); break;
                default: break;
            }
        }
    }

    private static Book parseBook(String[] f) {
        Book b = new Book();
        b.id = Integer.parseInt(f[1]);
        b.slug = f[2];
        b.title = f[3];
        b.genre = f[4];
        b.authors = f[5].split(",");
        b.readers = f[6].split(",");
        if (!f[7].equals("-")) {
            b.serie = f[7].split(":")[0];
            b.serieIndex = Integer.parseInt(f[7].split(":")[1]);
        }
        b.days = Integer.parseInt(f[8]);
        b.plays = Integer.parseInt(f[9]);
        b.rating = Double.parseDouble(f[10]);
        b.comments = Integer.parseInt(f[11]);
        String[] durations = f[12].split(",");
        b.tracks = new int[durations.length];
        for (int i = 0; i < durations.length; i++) {
            b.tracks[i] = Integer.parseInt(durations[i]);
        }
        b.blocked = f[13].equals("blocked");
        b.broken = f[13].equals("broken");
        if (f[13].startsWith("progress:")) {
            b.progress = Integer.parseInt(f[13].substring(9));
        }
        return b;
    }

    /**
     * Starts the site once per process (catalogue and key store from the system properties
     * site.catalogue and site.keystore) and makes dnsjava resolve through the hosts file named by
     * jdk.net.hosts.file, as the JDK does.
     */
    public static synchronized SiteServer start() throws Exception {
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts != null) {
            Lookup.setDefaultHostsFileParser(new HostsFileParser(Paths.get(hosts)));
        }
        if (running == null) {
            SiteServer site = new SiteServer(System.getProperty("site.catalogue", "stubs/standin/site/catalogue.tsv"));
            site.listen(System.getProperty("site.keystore", "target/site.jks"));
            running = site;
        }
        return running;
    }

    /** Stops the site; the next start() brings it back. */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    private void listen(String keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body;
            String type = "text/html; charset=utf-8";
            if (path.startsWith("/covers/")) {
                body = cover(Integer.parseInt(path.split("/")[2]));
                type = "image/png";
            } else if (path.startsWith("/audio/")) {
                body = track(path);
                type = "audio/wav";
            } else {
                String html = page(path, query);
                body = html == null ? null : html.getBytes(StandardCharsets.UTF_8);
            }
            if (body == null) {
                body = "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(404, body.length);
            } else {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static int pageNumber(Map<String, String> query, String[] segments, int index) {
        try {
            if (segments.length > index) {
                return Integer.parseInt(segments[index]);
            }
            return query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The page at the path, or null when there is none. */
    String page(String path, Map<String, String> query) {
        String[] s = path.substring(1).split("/");
        String q = query.getOrDefault("q", "").trim().toLowerCase();
        switch (s[0]) {
            case "genres":
                return genresPage();
            case "new":
                return bookList("index", filter(b -> true, Comparator.comparingInt((Book b) -> b.days).thenComparing(b -> -b.id)),
                        pageNumber(query, s, 1), "/new/?page=");
            case "popular":
            case "rating": {
                int days = period(query.getOrDefault("w", "today"));
                Comparator<Book> order = s[0].equals("popular") ? Comparator.comparingInt((Book b) -> -b.plays)
                        : Comparator.comparingDouble((Book b) -> -b.rating);
                return bookList("index", filter(b -> b.days < days, order), pageNumber(query, s, 1),
                        "/" + s[0] + "/?w=" + query.getOrDefault("w", "today") + "&page=");
            }
            case "in_progress":
                return bookList("index", filter(b -> b.progress < 100, Comparator.comparingInt((Book b) -> b.days)),
                        pageNumber(query, s, 1), "/in_progress/?page=");
            case "genre":
            case "author":
            case "reader": {
                if (s.length < 2) {
                    return null;
                }
                String slug = s[1];
                Predicate<Book> match = s[0].equals("genre") ? b -> b.genre.equals(slug)
                        : s[0].equals("author") ? b -> contains(b.authors, slug) : b -> contains(b.readers, slug);
                Map<String, String> names = s[0].equals("genre") ? genres : s[0].equals("author") ? authors : readers;
                return names.containsKey(slug) ? bookList("detail", filter(match, Comparator.comparingInt((Book b) -> b.days)),
                        pageNumber(query, s, 2), "/" + s[0] + "/" + slug + "/") : null;
            }
            case "search":
                if (s.length > 1) {
                    boolean authorList = s[1].equals("authors");
                    Map<String, String> people = authorList ? authors : readers;
                    return peopleList(authorList ? "author" : "reader", authorList ? "authors_list" : "readers_list",
                            people, q, pageNumber(query, new String[0], 0), "/search/" + s[1] + "/?q=" + q + "&page=");
                }
                return bookList("search", filter(b -> matches(b, q), Comparator.comparingInt((Book b) -> b.days)),
                        pageNumber(query, new String[0], 0), "/search/?q=" + q + "&page=");
            case "authors":
                return peopleList("author", "authors_list", authors, "", pageNumber(query, s, 1), "/authors/");
            case "readers":
                return peopleList("reader", "readers_list", readers, "", pageNumber(query, s, 1), "/readers/");
            case "book":
                for (Book b : books) {
                    if (s.length > 1 && b.slug.equals(s[1])) {
                        return bookPage(b);
                    }
                }
                return null;
            default:
                return null;
        }
    }

    private static int period(String w) {
        switch (w) {
            case "today": return 1;
            case "week": return 7;
            case "month": return 30;
            default: return Integer.MAX_VALUE;
        }
    }

    private static boolean contains(String[] values, String value) {
        for (String v : values) {
            if (v.equals(value)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Book b, String q) {
        if (q.isEmpty()) {
            return false;
        }
        StringBuilder text = new StringBuilder(b.title);
        for (String a : b.authors) text.append(' ').append(authors.get(a));
        for (String r : b.readers) text.append(' ').append(readers.get(r));
        return text.toString().toLowerCase().contains(q);
    }

    private List<Book> filter(Predicate<Book> predicate, Comparator<Book> order) {
        List<Book> found = new ArrayList<>();
        for (Book b : books) {
            if (predicate.test(b)) {
                found.add(b);
            }
        }
        found.sort(order);
        return found;
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String document(String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Аудиокниги</title></head><body>"
                + body + "</body></html>";
    }

    /** Numbered links to every page; none when everything fits on one. */
    private static String pager(int pages, String link) {
        if (pages <= 1) {
            return "";
        }
        StringBuilder html = new StringBuilder("<div class=\"pn_page_buttons\">");
        for (int i = 1; i <= pages; i++) {
            String href = link.endsWith("=") ? link + i : i == 1 ? link : link + i + "/";
            html.append("<a href=\"").append(esc(href)).append("\">").append(i).append("</a>");
        }
        return html.append("</div>").toString();
    }

    private String genresPage() {
        StringBuilder html = new StringBuilder("<div class=\"genres_list\">");
        for (Map.Entry<String, String> g : genres.entrySet()) {
            html.append("<a class=\"genre_item\" href=\"/genre/").append(g.getKey()).append("/\"><span>")
                    .append(esc(g.getValue())).append("</span></a>");
        }
        return document(html.append("</div>").toString());
    }

    private String links(String kind, String[] slugs, Map<String, String> names) {
        StringBuilder html = new StringBuilder();
        for (String slug : slugs) {
            html.append("<a href=\"/").append(kind).append('/').append(slug).append("/\">").append(esc(names.get(slug))).append("</a> ");
        }
        return html.toString();
    }

    private static String duration(int[] tracks) {
        int seconds = 0;
        for (int t : tracks) seconds += t;
        return (seconds / 60) + " мин. " + (seconds % 60) + " сек.";
    }

    private static String count(int comments) {
        return comments >= 1000 ? (comments / 1000) + "k" : String.valueOf(comments);
    }

    /** A page of book cards. The wrapper and list carry the id and class every list screen reads. */
    private String bookList(String kind, List<Book> found, int page, String link) {
        int pages = Math.max(1, (found.size() + BOOKS_PER_PAGE - 1) / BOOKS_PER_PAGE);
        if (page < 1 || page > pages) {
            return null;
        }
        StringBuilder html = new StringBuilder("<div id=\"index_content\" class=\"page_content ").append(kind)
                .append("\"><div id=\"books_list\" class=\"books_list\">");
        for (Book b : found.subList((page - 1) * BOOKS_PER_PAGE, Math.min(found.size(), page * BOOKS_PER_PAGE))) {
            html.append("<div class=\"bookitem\" id=\"book").append(b.id).append("\">")
                    .append("<a class=\"bookitem_name\" href=\"/book/").append(b.slug).append("/\">").append(esc(b.title)).append("</a>")
                    .append("<img class=\"bookitem_cover_img\" src=\"").append(HOST).append("/covers/").append(b.id).append("/1.png\">")
                    .append("<div class=\"bookitem_genre\"><a href=\"/genre/").append(b.genre).append("/\">")
                    .append(esc(genres.get(b.genre))).append("</a></div>")
                    .append("<div class=\"bookitem_meta_block\">").append(links("author", b.authors, authors)).append("</div>")
                    .append("<div class=\"bookitem_meta_block\">").append(links("reader", b.readers, readers)).append("</div>")
                    .append("<div class=\"bookitem_meta_block\"><span class=\"bookitem_meta_time\">").append(duration(b.tracks))
                    .append("</span></div>")
                    .append("<span class=\"bookitem_meta_label_comments\">").append(count(b.comments)).append("</span>");
            if (b.progress < 100) {
                html.append("<div class=\"bookitem_progress\">").append(b.progress).append("%</div>")
                        .append("<div class=\"bookitem_progress_text_chapters\">").append(b.tracks.length * b.progress / 100)
                        .append(" из ").append(b.tracks.length).append("</div>");
            }
            html.append("</div>");
        }
        html.append("</div><div id=\"books_list__pn\">").append(pager(pages, link)).append("</div></div>");
        return document(html.toString());
    }

    private String peopleList(String kind, String listId, Map<String, String> people, String q, int page, String link) {
        List<Map.Entry<String, String>> found = new ArrayList<>();
        for (Map.Entry<String, String> person : people.entrySet()) {
            if (person.getValue().toLowerCase().contains(q)) {
                found.add(person);
            }
        }
        int pages = Math.max(1, (found.size() + PEOPLE_PER_PAGE - 1) / PEOPLE_PER_PAGE);
        if (page < 1 || page > pages) {
            return null;
        }
        StringBuilder html = new StringBuilder("<div class=\"page_content\"><div id=\"").append(listId).append("\">");
        for (Map.Entry<String, String> person : found.subList((page - 1) * PEOPLE_PER_PAGE, Math.min(found.size(), page * PEOPLE_PER_PAGE))) {
            html.append("<a class=\"author_item\" href=\"/").append(kind).append('/').append(person.getKey())
                    .append("/\"><div class=\"author_item_inner\"><span class=\"author_item_name\">")
                    .append(esc(person.getValue())).append("</span></div></a>");
        }
        return document(html.append("</div>").append(pager(pages, link)).append("</div>").toString());
    }

    private String bookPage(Book b) {
        StringBuilder html = new StringBuilder("<div class=\"page_content\">");
        if (b.blocked) {
            html.append("<div class=\"info_block book_blocked_info_block\">Доступ к аудиокниге ограничен по просьбе правообладателя.</div>");
        }
        html.append("<div class=\"book_title\">").append(esc(b.title)).append("</div>")
                .append("<div class=\"book_authors\">").append(links("author", b.authors, authors)).append("</div>")
                .append("<div class=\"book_actions_plays\">").append(b.plays).append("</div>")
                .append("<div class=\"book_about_cover\"><img src=\"").append(HOST).append("/covers/").append(b.id).append("/1.png\"></div>")
                .append("<div class=\"info_block book_info_block\">")
                .append("<div class=\"book_info_line\">Жанр: <a href=\"/genre/").append(b.genre).append("/\">")
                .append(esc(genres.get(b.genre))).append("</a></div>")
                .append("<div class=\"book_info_line\">Читает: ").append(links("reader", b.readers, readers)).append("</div>")
                .append("<div class=\"book_info_line\">Длительность: ").append(duration(b.tracks)).append("</div></div>")
                .append("<div class=\"book_progress_line\">Озвучено ").append(b.progress).append("%</div>")
                .append("<div class=\"book_about clearfix\">«").append(esc(b.title)).append("» — аудиокнига в жанре «")
                .append(esc(genres.get(b.genre))).append("». Глав: ").append(b.tracks.length).append(".</div>");
        if (!b.serie.isEmpty()) {
            html.append("<div class=\"info_block book_serie_block\"><div class=\"book_serie_title\">Цикл «")
                    .append(esc(series.get(b.serie))).append("»</div>");
            for (Book other : filter(o -> o.serie.equals(b.serie), Comparator.comparingInt((Book o) -> o.serieIndex))) {
                html.append("<div class=\"book_serie_item\">");
                String text = other.serieIndex + ". " + esc(other.title);
                html.append(other == b ? text : "<a href=\"/book/" + other.slug + "/\">" + text + "</a>").append("</div>");
            }
            html.append("</div>");
        }
        html.append("</div><div class=\"footer\">Аудиокниги</div><script>var player = new BookPlayer(").append(b.id).append(", [");
        for (int i = 0; i < b.tracks.length; i++) {
            String file = b.broken && i == 1 ? "missing-" + (i + 1) : String.valueOf(i + 1);
            html.append(i > 0 ? "," : "").append("{\"id\":").append(b.id * 100 + i + 1).append(",\"title\":\"Глава ").append(i + 1)
                    .append("\",\"url\":\"").append(HOST).append("/audio/").append(b.id).append('/').append(file)
                    .append(".wav\",\"duration\":").append(b.tracks[i]).append('}');
        }
        return document(html.append("], false);</script>").toString());
    }

    private Book book(int id) {
        for (Book b : books) {
            if (b.id == id) {
                return b;
            }
        }
        return null;
    }

    /** A track of silence: 8-bit mono PCM WAV as long as the catalogue says. */
    private byte[] track(String path) throws IOException {
        String[] s = path.split("/");
        Book b = s.length == 4 ? book(Integer.parseInt(s[2])) : null;
        String name = s.length == 4 ? s[3].replace(".wav", "") : "";
        if (b == null || !name.matches("\\d+") || Integer.parseInt(name) < 1 || Integer.parseInt(name) > b.tracks.length
                || (b.broken && name.equals("2"))) {
            return null;
        }
        int size = b.tracks[Integer.parseInt(name) - 1] * SAMPLE_RATE;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(size + 44);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + size));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(size));
        for (int i = 0; i < size; i++) {
            out.write(128);
        }
        return bytes.toByteArray();
    }

    /** A cover: one solid colour per book. */
    private byte[] cover(int id) throws IOException {
        if (book(id) == null) {
            return null;
        }
        int width = 60, height = 90;
        int rgb = java.awt.Color.HSBtoRGB((id * 37 % 360) / 360f, 0.5f, 0.8f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(rgb >> 16 & 0xff);
                raw.write(rgb >> 8 & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
