/*
 * Stand-in for the phone's music service: the servers the player reaches over HTTP (online list,
 * list version, update/server/notice checks, background images, singer photos, lyrics, ringtone
 * search and order, song files and WAP pages). It is not that service rebuilt, only a small local
 * replacement for runs and tests on this machine.
 *
 * It runs as the HTTP proxy the MIDlet is pointed at (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=<port>), so requests arrive with absolute URIs. In the app's gateway mode the
 * URI names 10.0.0.172 and the real host comes in the X-Online-Host header. Every reply is computed
 * from the request and the data folder; nothing is ever forwarded, and the only connection it
 * makes is from its listening port to its own HTTP server on another loopback port (see relay).
 *
 * Start: java -cp target/classes musicservice.MusicService <port> <data folder>
 * (port 0 picks a free port; the first line printed names it.)
 *
 * Data folder:
 *   version.properties   list version, app versions and update URL, notices,
 *                        songs.rate: bytes a second song files are sent at (unset: at once)
 *   list/<category>/<value>.txt   online list: one line "label[:subtitle]" per item file
 *   bgimages/            background images, offered when they fit the phone's screen
 *   singers/<singer>.png singer photos
 *   songs/<artist> - <title>.mp3|.wav   songs (ringtones, the online music catalogue, downloads)
 *   songs/prices.txt     "<price> <kind> <file>" lines: songs with a price, ringtones
 *   lyrics/<artist> - <title>.lrc|.krc   lyrics; KRC is made from the LRC when absent
 *   pages/<host>/...     WML pages and their files
 */
package musicservice;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class MusicService implements HttpHandler {

    /** The gateway address the app names in its CMWAP mode. */
    private static final String GATEWAY = "10.0.0.172";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** The XOR key the app's KRC reader uses (a placeholder in the app, so the same here). */
    private static final byte[] KRC_KEY = "key-placeholder!".getBytes(UTF8);
    private static final String[] AUDIO = {".mp3", ".wav", ".mid", ".amr", ".aac"};
    private static final String[] IMAGES = {".png", ".jpg", ".jpeg", ".gif"};

    private final File data;

    MusicService(File data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: musicservice.MusicService <port> <data folder>");
            System.exit(2);
        }
        File data = new File(args[1]).getAbsoluteFile();
        if (!data.isDirectory()) {
            System.err.println("no data folder: " + data);
            System.exit(2);
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", new MusicService(data));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        final int inner = server.getAddress().getPort();
        ServerSocket front = new ServerSocket(Integer.parseInt(args[0]), 50, loopback);
        System.out.println("music service on 127.0.0.1:" + front.getLocalPort() + ", data " + data);
        ExecutorService relays = Executors.newCachedThreadPool();
        while (true) {
            final Socket client = front.accept();
            relays.execute(() -> relay(client, inner));
        }
    }

    /**
     * The JDK server answers "GET http://host HTTP/1.1" (an empty path, as java.net sends for a
     * URL without one) with its own 404, so each connection passes through here: its request line
     * gets the path "/" when it has none, the rest goes to the server on its loopback port as it
     * is. Every reply says "Connection: close", so a connection carries one request.
     */
    private static void relay(Socket client, int inner) {
        try {
            Socket server = new Socket(InetAddress.getByName("127.0.0.1"), inner);
            try {
                InputStream in = client.getInputStream();
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                int c;
                while ((c = in.read()) >= 0 && c != '\n' && line.size() < 65536) line.write(c);
                String first = new String(line.toByteArray(), "ISO-8859-1");
                if (first.endsWith("\r")) first = first.substring(0, first.length() - 1);
                final OutputStream up = server.getOutputStream();
                up.write((withPath(first) + "\r\n").getBytes("ISO-8859-1"));
                final InputStream rest = in;
                final Socket to = server;
                Thread upload = new Thread(() -> {
                    try {
                        pipe(rest, up);
                        to.shutdownOutput();
                    } catch (IOException closed) {
                        // the other side ended the exchange
                    }
                });
                upload.setDaemon(true);
                upload.start();
                pipe(server.getInputStream(), client.getOutputStream());
            } finally {
                server.close();
            }
        } catch (IOException e) {
            // a phone that hangs up ends its exchange
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /** "GET http://host?q HTTP/1.1" becomes "GET http://host/?q HTTP/1.1"; other lines stay. */
    static String withPath(String requestLine) {
        String[] parts = requestLine.split(" ", 3);
        if (parts.length < 2) return requestLine;
        String target = parts[1];
        int scheme = target.indexOf("://");
        if (scheme > 0 && target.charAt(0) != '/') {
            int slash = target.indexOf('/', scheme + 3);
            int query = target.indexOf('?', scheme + 3);
            if (slash < 0 || (query >= 0 && query < slash)) {
                int at = query >= 0 ? query : target.length();
                parts[1] = target.substring(0, at) + "/" + target.substring(at);
            }
        }
        StringBuilder b = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) b.append(' ').append(parts[i]);
        return b.toString();
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            Request r = new Request(ex);
            Reply reply = answer(r);
            reply.send(ex);
            System.out.println(ex.getRequestMethod() + " " + r.host + r.rawPath
                    + (r.rawQuery != null ? "?" + r.rawQuery : "") + " -> " + reply.status + " "
                    + reply.body.length + " bytes");
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException alreadySent) {
                // the reply had begun; closing ends it
            }
        } finally {
            ex.close();
        }
    }

    /** Service requests dispatch on the path (their hosts vary), everything else on host and path. */
    private Reply answer(Request r) throws IOException {
        String p = r.path.toLowerCase(Locale.ROOT);
        if (p.equals("/entcenter/kgplayer/update.aspx")) return listVersion(r);
        if (p.equals("/mobile/update.aspx")) return updateCheck(r);
        if (p.equals("/mobile/server.aspx")) return serverCheck(r);
        if (p.equals("/api/notify.aspx")) return notice(r);
        if (p.equals("/newmkg/imgsubject.aspx")) return backgrounds(r);
        if (p.equals("/newmkg/imgsinger.aspx")) return singerInfo(r);
        if (p.equals("/newmkg/songkrc.aspx")) return lyricInfo(r);
        if (p.equals("/newmkg/lyric.aspx")) return lyricFile(r);
        if (p.equals("/kugoowap/demo.aspx")) return onlineList(r);
        if (p.equals("/entcenter/kgplayer/ringsearchorder.aspx")) return ringOrder(r);
        if (p.equals("/entcenter/kgplayer/musiclist.aspx")) return catalogue(r);
        if (p.equals("/entcenter/kgplayer/songinfo.aspx")) return songInfo(r);
        if (p.equals("/entcenter/kgplayer/songorderinfo.aspx")) return songOrderInfo(r);
        if (p.equals("/entcenter/kgplayer/songorder.aspx")) return songOrder(r);
        if (p.equals("/entcenter/kgplayer/report.aspx")) return report(r);
        if (p.startsWith("/songs/") || p.startsWith("/singers/") || p.startsWith("/bgimages/")) {
            File f = resolve(data, r.path);
            if (f == null || !f.isFile()) return notFound(r.path);
            Reply file = ranged(r, read(f), typeOf(f.getName()));
            // songs.rate (bytes a second) in version.properties paces song files as a phone's
            // network would, so a song can be heard while it downloads
            if (p.startsWith("/songs/")) file.rate = intOf(versions().getProperty("songs.rate"), 0);
            return file;
        }
        return page(r);
    }

    // ---- list version ---------------------------------------------------------------------------

    private Reply listVersion(Request r) throws IOException {
        Xml x = new Xml();
        Properties v = versions();
        int listVersion = intOf(v.getProperty("list.version"), -1);
        if (intOf(r.param("version"), -1) < 0) {
            return x.tag("errCode", "val", "1", "desc", "The request names no list version").reply();
        }
        if (listVersion < 0) {
            return x.tag("errCode", "val", "2", "desc", "The service has no list version").reply();
        }
        x.tag("errCode", "val", "0");
        // a new list version may change every page of the catalogue: all of them are named
        x.open("updatelist", "version", String.valueOf(listVersion));
        x.tag("item", "id", "index", "name", "index");
        for (String artist : artists()) {
            x.tag("item", "id", artist, "name", artist);
        }
        x.close("updatelist");
        String list = listText();
        x.tag("listinfo", "currentid", String.valueOf(listVersion), "md5", list == null ? "" : md5(list.getBytes(UTF8)));
        return x.reply();
    }

    // ---- update and server checks ---------------------------------------------------------------

    private Reply updateCheck(Request r) throws IOException {
        Xml x = new Xml();
        Properties v = versions();
        int ver = intOf(r.param("ver"), -1);
        int latest = intOf(v.getProperty("app.version"), -1);
        int oldest = intOf(v.getProperty("app.minversion"), -1);
        String url = v.getProperty("app.url", "");
        if (ver < 0) {
            x.tag("errcode", "val", "3", "desc", "The request names no version (ver)");
        } else if (latest < 0) {
            x.tag("errcode", "val", "4", "desc", "The service has no app version");
        } else if (ver < oldest) {
            x.tag("errcode", "val", "2", "desc", "Version " + ver + " is no longer served: update to " + latest);
            x.tag("update", "url", url);
        } else if (ver < latest) {
            x.tag("errcode", "val", "0", "desc", v.getProperty("app.note", "Version " + latest + " is out"));
            x.tag("update", "url", url);
        } else {
            x.tag("errcode", "val", "1", "desc", "Version " + ver + " is the latest");
        }
        return x.idUser(r).reply();
    }

    private Reply serverCheck(Request r) throws IOException {
        Xml x = new Xml();
        Properties v = versions();
        int ver = intOf(r.param("ver"), -1);
        int oldest = intOf(v.getProperty("app.minversion"), -1);
        if (ver < 0) {
            x.tag("errcode", "val", "3", "desc", "The request names no version (ver)");
        } else if (ver < oldest) {
            x.tag("errcode", "val", "100", "desc", "Version " + ver + " is no longer served");
            x.tag("update", "url", v.getProperty("app.url", ""));
        } else {
            x.tag("errcode", "val", "0", "desc", "");
        }
        return x.idUser(r).reply();
    }

    // ---- notices --------------------------------------------------------------------------------

    /**
     * The newest notice of version.properties, unless the phone has seen it: the noteid it sends
     * names the last notice it showed, and that one and the older ones count as seen.
     */
    private Reply notice(Request r) throws IOException {
        Xml x = new Xml();
        if (r.param("userid") == null) {
            return x.tag("errcode", "val", "2", "desc", "The request names no user (userid)").reply();
        }
        Properties v = versions();
        List<String> seen = Arrays.asList(String.valueOf(r.param("noteid")).toLowerCase(Locale.ROOT).split("[^a-z0-9]+"));
        for (String id : v.getProperty("notices", "").split("[ ,]+")) {
            if (id.length() == 0) continue;
            if (seen.contains(id.toLowerCase(Locale.ROOT))) break;
            String k = "notice." + id + ".";
            x.tag("errcode", "val", "0", "desc", "");
            x.idUser(r);
            x.tag("notify", "id", id, "title", v.getProperty(k + "title", ""), "text", v.getProperty(k + "text", ""),
                    "button", v.getProperty(k + "button", ""), "url", v.getProperty(k + "url", ""));
            return x.reply();
        }
        return x.tag("errcode", "val", "1", "desc", "No new notice").idUser(r).reply();
    }

    // ---- background images ----------------------------------------------------------------------

    private Reply backgrounds(Request r) throws IOException {
        Xml x = new Xml();
        int w = intOf(r.param("screenx"), -1);
        int h = intOf(r.param("screeny"), -1);
        if (w <= 0 || h <= 0) {
            return x.tag("errcode", "val", "3", "desc", "The request names no screen size").reply();
        }
        List<String[]> items = new ArrayList<String[]>();
        for (File f : files(new File(data, "bgimages"), IMAGES)) {
            BufferedImage img = ImageIO.read(f);
            if (img != null && img.getWidth() <= w && img.getHeight() <= h) {
                // the raw name: the phone encodes the part between the last '/' and the last '.'
                items.add(new String[] {"http://" + r.host + "/bgimages/" + f.getName(), md5(read(f))});
            }
        }
        if (items.isEmpty()) {
            return x.tag("errcode", "val", "1", "desc", "No background image fits " + w + "x" + h).idUser(r).reply();
        }
        x.tag("errcode", "val", "0", "desc", "");
        x.update(r, versions()).idUser(r);
        for (String[] item : items) {
            x.tag("item", "url", item[0], "md5", item[1]);
        }
        return x.reply();
    }

    // ---- singer info and photos -----------------------------------------------------------------

    private Reply singerInfo(Request r) throws IOException {
        Xml x = new Xml();
        String song = baseName(r.param("filename"));
        List<String> names = new ArrayList<String>();
        addName(names, r.param("id3singer"));
        addName(names, r.param("id3song"));
        Song known = findSong(song);
        if (known != null) addName(names, known.artist);
        if (song != null && song.indexOf('-') > 0) addName(names, song.substring(0, song.indexOf('-')));
        List<File> photos = new ArrayList<File>();
        String singer = null;
        for (String name : names) {
            for (File f : files(new File(data, "singers"), IMAGES)) {
                if (baseName(f.getName()).equalsIgnoreCase(name)) photos.add(f);
            }
            if (!photos.isEmpty()) {
                singer = name;
                break;
            }
        }
        if (singer == null) {
            String who = names.isEmpty() ? "this song" : names.get(0);
            return x.tag("errcode", "val", "1", "desc", "No photo of " + who).idUser(r).reply();
        }
        String title = known != null ? known.title : other(singer, r);
        x.tag("errcode", "val", "0", "desc", "");
        x.tag("imgsinger", "singer", baseName(photos.get(0).getName()), "song", title == null ? "" : title);
        for (File f : photos) {
            x.tag("item", "url", "http://" + r.host + "/singers/" + pctEncode(f.getName()), "md5", md5(read(f)));
        }
        return x.update(r, versions()).idUser(r).reply();
    }

    /** The id3 value that is not the singer: the song's title. */
    private static String other(String singer, Request r) {
        String a = r.param("id3singer");
        String b = r.param("id3song");
        if (a != null && !a.trim().equalsIgnoreCase(singer) && !"null".equals(a)) return a.trim();
        if (b != null && !b.trim().equalsIgnoreCase(singer) && !"null".equals(b)) return b.trim();
        return null;
    }

    // ---- lyric info and lyric files -------------------------------------------------------------

    private Reply lyricInfo(Request r) throws IOException {
        Xml x = new Xml();
        String name = lyricName(r);
        if (name == null) {
            String what = r.param("filename") != null ? r.param("filename") : r.param("id3song");
            return x.tag("errcode", "val", "1", "desc", "No lyrics for " + what).idUser(r).reply();
        }
        x.tag("errcode", "val", "0", "desc", "");
        x.update(r, versions()).idUser(r);
        // the raw name: the phone encodes the part between the last '=' and the last '.'
        x.tag("item", "url", "http://" + r.host + "/newmkg/lyric.aspx?f=" + name + ".lrc");
        return x.reply();
    }

    /** The base name of the lyric file for the song: by file name, then by artist and title, then by title. */
    private String lyricName(Request r) {
        File dir = new File(data, "lyrics");
        File[] lyrics = files(dir, new String[] {".lrc", ".krc"});
        String file = baseName(r.param("filename"));
        String artist = clean(r.param("id3singer"));
        String title = clean(r.param("id3song"));
        for (File f : lyrics) {
            if (file != null && baseName(f.getName()).equalsIgnoreCase(file)) return baseName(f.getName());
        }
        // artist and title as named, then the other way round (the callers differ in their order)
        for (String[] pair : new String[][] {{artist, title}, {title, artist}}) {
            for (File f : lyrics) {
                Song s = new Song(f);
                if (pair[1] != null && s.title.equalsIgnoreCase(pair[1]) && (pair[0] == null || s.artist.equalsIgnoreCase(pair[0]))) {
                    return baseName(f.getName());
                }
            }
        }
        return null;
    }

    /** k=1 asks for KRC (the file, or one made from the LRC), k=0 for LRC. */
    private Reply lyricFile(Request r) throws IOException {
        String name = baseName(r.param("f"));
        if (name == null) return notFound("no lyric named");
        File dir = new File(data, "lyrics");
        boolean krc = "1".equals(r.param("k"));
        File lrc = child(dir, name + ".lrc");
        if (krc) {
            File file = child(dir, name + ".krc");
            if (file != null && file.isFile()) return ranged(r, read(file), "application/octet-stream");
            if (lrc != null && lrc.isFile()) return ranged(r, krcOf(new String(read(lrc), UTF8), new Song(lrc)), "application/octet-stream");
            return notFound("no KRC lyrics of " + name);
        }
        if (lrc == null || !lrc.isFile()) return notFound("no LRC lyrics of " + name);
        return ranged(r, read(lrc), "text/plain; charset=utf-8");
    }

    /**
     * KRC from LRC text: header tags, then per line "[start,duration]" and per word
     * "<offset,duration,0>word", lines ended by CRLF; deflated (zlib), XOR-ed with the key, after "krc1".
     */
    static byte[] krcOf(String lrc, Song song) throws IOException {
        Pattern stamp = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");
        Pattern tag = Pattern.compile("^\\[(ar|ti|by):([^\\]]*)\\]", Pattern.CASE_INSENSITIVE);
        Map<String, String> tags = new LinkedHashMap<String, String>();
        tags.put("ar", song.artist);
        tags.put("ti", song.title);
        List<long[]> times = new ArrayList<long[]>();
        List<String> texts = new ArrayList<String>();
        for (String line : lrc.split("\r?\n")) {
            Matcher t = tag.matcher(line.trim());
            if (t.find()) {
                tags.put(t.group(1).toLowerCase(Locale.ROOT), t.group(2));
                continue;
            }
            Matcher m = stamp.matcher(line);
            int end = 0;
            List<Long> starts = new ArrayList<Long>();
            while (m.find() && m.start() == end) {
                String frac = m.group(3) == null ? "0" : m.group(3);
                long ms = frac.length() == 2 ? Long.parseLong(frac) * 10 : frac.length() == 1 ? Long.parseLong(frac) * 100 : Long.parseLong(frac);
                starts.add(Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000 + ms);
                end = m.end();
            }
            for (Long s : starts) {
                times.add(new long[] {s.longValue()});
                texts.add(line.substring(end).trim());
            }
        }
        Integer[] order = new Integer[times.size()];
        for (int i = 0; i < order.length; i++) order[i] = Integer.valueOf(i);
        final List<long[]> ts = times;
        Arrays.sort(order, (a, b) -> Long.compare(ts.get(a.intValue())[0], ts.get(b.intValue())[0]));
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : tags.entrySet()) {
            b.append('[').append(e.getKey()).append(':').append(e.getValue()).append("]\r\n");
        }
        for (int i = 0; i < order.length; i++) {
            long start = times.get(order[i].intValue())[0];
            long next = i + 1 < order.length ? times.get(order[i + 1].intValue())[0] : start + 3000;
            long dur = Math.max(next - start, 1);
            String text = texts.get(order[i].intValue());
            String[] words = text.length() == 0 ? new String[] {" "} : text.split("(?<= )");
            b.append('[').append(start).append(',').append(dur).append(']');
            long each = dur / words.length;
            for (int w = 0; w < words.length; w++) {
                b.append('<').append(w * each).append(',').append(each).append(",0>").append(words[w]);
            }
            b.append("\r\n");
        }
        Deflater deflater = new Deflater();
        deflater.setInput(b.toString().getBytes(UTF8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("krc1".getBytes(UTF8));
        byte[] buf = new byte[1024];
        int i = 0;
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            for (int j = 0; j < n; j++, i++) {
                buf[j] ^= KRC_KEY[i % KRC_KEY.length];
            }
            out.write(buf, 0, n);
        }
        deflater.end();
        return out.toByteArray();
    }

    // ---- online list ----------------------------------------------------------------------------

    private Reply onlineList(Request r) throws IOException {
        if (r.param("uid") == null) return text(400, "The request names no user (uid)");
        String list = listText();
        if (list == null) return notFound("no online list");
        return new Reply(200, "text/plain; charset=GB2312", list.getBytes("GB2312"));
    }

    /** "total N\n" then per category "<name,k>label[:subtitle],value|..." from list/, or null. */
    private String listText() throws IOException {
        File[] categories = categories();
        if (categories.length == 0) return null;
        StringBuilder b = new StringBuilder("total ").append(categories.length).append('\n');
        for (File category : categories) {
            File[] items = files(category, new String[] {".txt"});
            b.append('<').append(listSafe(category.getName())).append(',').append(items.length).append('>');
            for (File item : items) {
                String label = new String(read(item), UTF8).trim();
                int nl = label.indexOf('\n');
                if (nl >= 0) label = label.substring(0, nl).trim();
                b.append(listSafe(label)).append(',').append(listSafe(baseName(item.getName()))).append('|');
            }
            b.append('\n');
        }
        return b.toString();
    }

    private File[] categories() {
        File[] dirs = new File(data, "list").listFiles(File::isDirectory);
        if (dirs == null) return new File[0];
        Arrays.sort(dirs);
        return dirs;
    }

    /** The list's separators cannot be escaped, so they become spaces. */
    private static String listSafe(String s) {
        return s.replaceAll("[,|<>\r\n]", " ");
    }

    // ---- ringtone search and order --------------------------------------------------------------

    private Reply ringOrder(Request r) throws IOException {
        Xml x = new Xml();
        String title = clean(r.param("k"));
        if (title == null) {
            return x.tag("errcode", "val", "900002").tag("orderinfo", "message", "No song title given").reply();
        }
        Song best = null;
        for (int pass = 0; pass < 2 && best == null; pass++) {
            for (Song s : songs()) {
                String t = s.title.toLowerCase(Locale.ROOT);
                String k = title.toLowerCase(Locale.ROOT);
                boolean hit = pass == 0 ? t.equals(k) || s.base.equalsIgnoreCase(title) : t.contains(k) || k.contains(t);
                if (hit && (best == null || (!best.format.equals("mp3") && s.format.equals("mp3")))) best = s;
            }
        }
        if (best == null) {
            return x.tag("errcode", "val", "900001").tag("orderinfo", "message", "No ringtone found for \"" + title + "\"").reply();
        }
        String url = fileUrl(r, best);
        // the order flow: 3 the free file itself, 2 an order that gives the file,
        // 0 a two-step order (token, then order), 1 an order after a registration check
        int flow = best.price == 0 ? 3 : best.kind.equals("ring") ? 0 : best.kind.equals("ring-confirm") ? 1 : 2;
        x.tag("errcode", "val", "0");
        x.tag("orderinfo", "serviceid", best.id, "message", "", "url", url, "songsize", String.valueOf(best.file.length()),
                "songformat", best.format, "price", String.valueOf(best.price),
                "explain", best.price == 0 ? "Free download" : "Price " + yuan(best.price) + " yuan", "remark", "",
                "songname", best.title, "singername", best.artist,
                "downloadaddress", flow == 3 ? url : serviceUrl(r, "SongOrder", best));
        x.tag("msg", "val", String.valueOf(flow));
        return x.reply();
    }

    // ---- the online music page's catalogue and orders -------------------------------------------

    /** Page "index" lists the artists, an artist's page lists the songs. */
    private Reply catalogue(Request r) throws IOException {
        Xml x = new Xml();
        String id = clean(r.param("id"));
        if (id == null) return x.tag("errcode", "val", "1", "desc", "The request names no page (id)").reply();
        if (id.equalsIgnoreCase("index")) {
            x.tag("errcode", "val", "0");
            for (String artist : artists()) {
                int n = 0;
                for (Song s : songs()) if (s.artist.equals(artist)) n++;
                x.tag("item", "id", artist, "name", artist, "dir", "1", "subtitle", n + (n == 1 ? " song" : " songs"));
            }
            return x.reply();
        }
        List<Song> page = new ArrayList<Song>();
        for (Song s : songs()) if (s.artist.equalsIgnoreCase(id)) page.add(s);
        if (page.isEmpty()) return x.tag("errcode", "val", "1", "desc", "No page " + id).reply();
        x.tag("errcode", "val", "0");
        for (Song s : page) {
            // 0 free song, 1 song with a price, 2 ringtone
            String msg = s.kind.startsWith("ring") ? "2" : s.price == 0 ? "0" : "1";
            x.tag("item", "id", s.id, "name", s.title, "artist", s.artist, "msg", msg,
                    "subtitle", s.price == 0 ? "free" : yuan(s.price) + " yuan");
        }
        return x.reply();
    }

    /** Id, singer and title of a song, as element text. */
    private Reply songInfo(Request r) throws IOException {
        Xml x = new Xml();
        Song s = songById(r.param("id"));
        if (s == null) return x.text("returncode", "100001").text("returndesc", "No song " + r.param("id")).reply();
        return x.text("id", s.id).text("singername", s.artist).text("songname", s.title).reply();
    }

    /** What ordering a song with a price gives, as element text. */
    private Reply songOrderInfo(Request r) throws IOException {
        Xml x = new Xml();
        Song s = songById(r.param("id"));
        if (s == null) return x.text("returncode", "100001").text("returndesc", "No song " + r.param("id")).reply();
        return x.text("returncode", "0").text("returndesc", "").text("songname", s.title).text("singername", s.artist)
                .text("songsize", String.valueOf(s.file.length())).text("songformat", s.format)
                .text("songlength", String.valueOf(seconds(s.file))).text("price", yuan(s.price))
                .text("serviceid", s.id).text("returnaddress", serviceUrl(r, "Report", s))
                .text("downloadaddress", serviceUrl(r, "SongOrder", s)).reply();
    }

    /**
     * The order of a song. A "ring" song first answers (as text) the token to append, and is
     * ordered when the token comes back; a "ring-confirm" song answers 301001 (registration
     * check) with the report URL; any other song is ordered at once.
     */
    private Reply songOrder(Request r) throws IOException {
        Xml x = new Xml();
        Song s = songById(r.param("id"));
        if (s == null) return x.text("returncode", "100001").text("returndesc", "No song " + r.param("id")).reply();
        if (s.kind.equals("ring-confirm")) {
            return x.text("returncode", "301001").text("returnaddress", serviceUrl(r, "Report", s)).reply();
        }
        if (s.kind.equals("ring")) {
            String token = md5(("order " + s.id).getBytes(UTF8)).substring(0, 12);
            if (r.param("token") == null) return new Reply(200, "text/plain; charset=utf-8", ("&token=" + token).getBytes(UTF8));
            if (!token.equals(r.param("token"))) {
                return x.text("returncode", "100002").text("returndesc", "Wrong order token").reply();
            }
        }
        return x.text("returncode", "000000").text("returnaddress", serviceUrl(r, "Report", s))
                .text("downloadaddress", fileUrl(r, s)).reply();
    }

    /** The report of an order. */
    private Reply report(Request r) throws IOException {
        Song s = songById(r.param("id"));
        if (s == null) return notFound("no song " + r.param("id"));
        return text(200, "Order of " + s.base + " reported");
    }

    private static String fileUrl(Request r, Song s) {
        return "http://" + r.host + "/songs/" + pctEncode(s.file.getName());
    }

    private static String serviceUrl(Request r, String page, Song s) {
        return "http://" + r.host + "/EntCenter/KgPlayer/" + page + ".aspx?id=" + s.id;
    }

    private Song songById(String id) throws IOException {
        id = clean(id);
        for (Song s : songs()) if (s.id.equalsIgnoreCase(id)) return s;
        return null;
    }

    private List<String> artists() throws IOException {
        List<String> artists = new ArrayList<String>();
        for (Song s : songs()) if (s.artist.length() > 0 && !artists.contains(s.artist)) artists.add(s.artist);
        return artists;
    }

    /** Hundredths of a yuan as "2.00". */
    static String yuan(int price) {
        return price / 100 + "." + (price % 100 < 10 ? "0" : "") + price % 100;
    }

    /** A song's length in seconds: WAV from its header, MP3 from its first frame's bit rate. */
    static long seconds(File f) throws IOException {
        byte[] b = read(f);
        if (f.getName().toLowerCase(Locale.ROOT).endsWith(".wav") && b.length > 44) {
            long rate = (b[28] & 0xff) | (b[29] & 0xff) << 8 | (b[30] & 0xff) << 16 | (long) (b[31] & 0xff) << 24;
            return rate == 0 ? 0 : (b.length - 44) / rate;
        }
        int i = 0;
        if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
            i = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
        }
        for (; i + 2 < b.length; i++) {
            if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xe0) == 0xe0) {
                boolean mpeg1 = (b[i + 1] & 0x18) == 0x18;
                int index = (b[i + 2] & 0xf0) >> 4;
                int[] kbps = mpeg1 ? new int[] {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0}
                        : new int[] {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
                return kbps[index] == 0 ? 0 : (b.length - i) * 8L / (kbps[index] * 1000L);
            }
        }
        return 0;
    }

    // ---- WML pages ------------------------------------------------------------------------------

    /**
     * pages/<host>/<path>: "/" is index.wml, "name.aspx" is name.wml, or name/<r>.wml when the
     * folder name/ exists and the query has r. In a .wml page every $(field) that the request
     * carries (query or form body) is replaced by its value.
     */
    private Reply page(Request r) throws IOException {
        File site = child(new File(data, "pages"), r.host);
        File f = site == null ? null : resolve(site, r.path);
        if (f != null && f.isDirectory()) f = child(f, "index.wml");
        if (f == null && site != null && r.path.toLowerCase(Locale.ROOT).endsWith(".aspx")) {
            String p = r.path.substring(0, r.path.length() - 5);
            File dir = resolve(site, p);
            String flag = clean(r.param("r"));
            if (dir != null && dir.isDirectory() && flag != null) {
                f = child(dir, flag + ".wml");
            } else {
                f = resolve(site, p + ".wml");
            }
        }
        if (f == null || !f.isFile()) {
            String wml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<wml><card id=\"e\" title=\"Not found\"><p>No page "
                    + esc(r.host + r.rawPath) + "</p><p><a href=\"http://portal.example/\">Home</a></p></card></wml>\n";
            return new Reply(404, "text/vnd.wap.wml; charset=utf-8", wml.getBytes(UTF8));
        }
        if (!f.getName().toLowerCase(Locale.ROOT).endsWith(".wml")) {
            return ranged(r, read(f), typeOf(f.getName()));
        }
        Matcher m = Pattern.compile("\\$\\(([A-Za-z0-9_]+)(?::[a-z]+)?\\)").matcher(new String(read(f), UTF8));
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value = r.param(m.group(1).toLowerCase(Locale.ROOT));
            m.appendReplacement(out, Matcher.quoteReplacement(value != null ? esc(value) : m.group()));
        }
        m.appendTail(out);
        return new Reply(200, "text/vnd.wap.wml; charset=utf-8", out.toString().getBytes(UTF8));
    }

    // ---- replies --------------------------------------------------------------------------------

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        /** Bytes a second the body is sent at; 0 sends it at once. */
        int rate;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        void send(HttpExchange ex) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.getResponseHeaders().set("Connection", "close");
            for (Map.Entry<String, String> h : headers.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                ex.sendResponseHeaders(status, -1);
                return;
            }
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                OutputStream os = ex.getResponseBody();
                int step = rate > 0 ? Math.max(1, rate / 10) : body.length;
                for (int i = 0; i < body.length; i += step) {
                    if (i > 0) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    os.write(body, i, Math.min(step, body.length - i));
                    os.flush();
                }
                os.close();
            }
        }
    }

    /** A file's bytes; "Range: bytes=N-[M]" gets 206 and Content-Range, any other unit is ignored (200). */
    static Reply ranged(Request r, byte[] bytes, String type) {
        String range = r.header("Range");
        long len = bytes.length;
        if (range != null) {
            String spec = range.trim().toLowerCase(Locale.ROOT);
            int eq = spec.indexOf('=');
            String unit = eq > 0 ? spec.substring(0, eq).trim() : "";
            if (unit.equals("bytes") && spec.indexOf(',') < 0 && spec.indexOf('-', eq) > 0) {
                try {
                    String first = spec.substring(eq + 1, spec.indexOf('-', eq)).trim();
                    String last = spec.substring(spec.indexOf('-', eq) + 1).trim();
                    long start;
                    long end;
                    if (first.length() == 0) {
                        start = Math.max(0, len - Long.parseLong(last));
                        end = len - 1;
                    } else {
                        start = Long.parseLong(first);
                        end = last.length() == 0 ? len - 1 : Math.min(Long.parseLong(last), len - 1);
                    }
                    if (start >= len || end < start) {
                        Reply no = new Reply(416, "text/plain", "range not satisfiable\n".getBytes(UTF8));
                        no.headers.put("Content-Range", "bytes */" + len);
                        return no;
                    }
                    Reply part = new Reply(206, type, Arrays.copyOfRange(bytes, (int) start, (int) end + 1));
                    part.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + len);
                    part.headers.put("Accept-Ranges", "bytes");
                    return part;
                } catch (NumberFormatException badRange) {
                    // an unreadable range is ignored: the whole file follows
                }
            }
        }
        Reply whole = new Reply(200, type, bytes);
        whole.headers.put("Accept-Ranges", "bytes");
        return whole;
    }

    static Reply notFound(String what) {
        return text(404, "Not found: " + what);
    }

    static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=utf-8", (s + "\n").getBytes(UTF8));
    }

    /** An XML reply in the form the app's pull parsers read: one root, empty tags with attributes. */
    static final class Xml {
        private final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<result>\n");

        Xml tag(String name, String... attrs) {
            return element(name, "/>\n", attrs);
        }

        Xml open(String name, String... attrs) {
            return element(name, ">\n", attrs);
        }

        Xml close(String name) {
            b.append("</").append(name).append(">\n");
            return this;
        }

        private Xml element(String name, String end, String[] attrs) {
            b.append('<').append(name);
            for (int i = 0; i + 1 < attrs.length; i += 2) {
                b.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
            }
            b.append(end);
            return this;
        }

        /** An element with text, for the replies that are read by element text. */
        Xml text(String name, String value) {
            b.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append(">\n");
            return this;
        }

        /** The user's id on the service: the one the phone sends back, else one made from its userid. */
        Xml idUser(Request r) {
            String id = clean(r.param("iduser"));
            if (id == null && clean(r.param("userid")) != null) id = "u" + clean(r.param("userid"));
            return id == null ? this : tag("iduser", "val", id);
        }

        /** An update tag when the phone's ver is below the latest (1) or the oldest served (2). */
        Xml update(Request r, Properties v) {
            int ver = intOf(r.param("ver"), -1);
            String url = v.getProperty("app.url", "");
            if (ver >= 0 && ver < intOf(v.getProperty("app.minversion"), -1)) return tag("update", "val", "2", "url", url);
            if (ver >= 0 && ver < intOf(v.getProperty("app.version"), -1)) return tag("update", "val", "1", "url", url);
            return this;
        }

        Reply reply() {
            b.append("</result>\n");
            return new Reply(200, "text/xml; charset=utf-8", b.toString().getBytes(UTF8));
        }
    }

    // ---- requests -------------------------------------------------------------------------------

    static final class Request {
        final HttpExchange ex;
        /** Target host, lowercased, without port; from X-Online-Host when the URI names the gateway. */
        final String host;
        final String rawPath;
        final String rawQuery;
        /** The path with %XX decoded. */
        final String path;
        /** Query and urlencoded form body; names lowercased, first value wins. */
        final Map<String, String> params = new LinkedHashMap<String, String>();

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            URI uri = ex.getRequestURI();
            String h = uri.getHost();
            if (h == null) h = ex.getRequestHeaders().getFirst("Host");
            if (h != null && stripPort(h).equals(GATEWAY)) h = ex.getRequestHeaders().getFirst("X-Online-Host");
            host = h == null ? "" : stripPort(h.trim()).toLowerCase(Locale.ROOT);
            rawPath = uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath();
            rawQuery = uri.getRawQuery();
            path = pctDecode(rawPath);
            parse(rawQuery);
            if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                byte[] body = readAll(ex.getRequestBody());
                if (type == null || type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                    parse(new String(body, UTF8));
                }
            }
        }

        private void parse(String query) {
            if (query == null) return;
            for (String pair : query.split("&")) {
                if (pair.length() == 0) continue;
                int eq = pair.indexOf('=');
                String name = formDecode(eq < 0 ? pair : pair.substring(0, eq)).toLowerCase(Locale.ROOT);
                String value = eq < 0 ? "" : formDecode(pair.substring(eq + 1));
                if (!params.containsKey(name)) params.put(name, value);
            }
        }

        String param(String name) {
            return params.get(name);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        private static String stripPort(String h) {
            int colon = h.indexOf(':');
            return colon < 0 ? h : h.substring(0, colon);
        }
    }

    // ---- the data folder ------------------------------------------------------------------------

    /** A song file named "<artist> - <title>.<ext>". */
    static final class Song {
        final File file;
        final String base;
        final String artist;
        final String title;
        final String format;
        /** A short id for the service's URLs, from the file name. */
        final String id;
        /** In hundredths of a yuan, from songs/prices.txt (0 when not listed). */
        int price;
        /** "song", "ring" or "ring-confirm", from songs/prices.txt. */
        String kind = "song";

        Song(File file) {
            this.file = file;
            base = baseName(file.getName());
            int dash = base.indexOf(" - ");
            artist = dash > 0 ? base.substring(0, dash).trim() : "";
            title = dash > 0 ? base.substring(dash + 3).trim() : base;
            String name = file.getName();
            format = name.indexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            id = md5(name.getBytes(UTF8)).substring(0, 8);
        }
    }

    /** The songs, with price and kind from the lines "<price> <kind> <file>" of songs/prices.txt. */
    private List<Song> songs() throws IOException {
        List<Song> songs = new ArrayList<Song>();
        File dir = new File(data, "songs");
        for (File f : files(dir, AUDIO)) songs.add(new Song(f));
        File prices = new File(dir, "prices.txt");
        if (prices.isFile()) {
            for (String line : new String(read(prices), UTF8).split("\r?\n")) {
                String[] cols = line.trim().split("\\s+", 3);
                if (cols.length < 3 || line.trim().startsWith("#")) continue;
                for (Song s : songs) {
                    if (s.file.getName().equalsIgnoreCase(cols[2].trim())) {
                        s.price = intOf(cols[0], 0);
                        s.kind = cols[1].toLowerCase(Locale.ROOT);
                    }
                }
            }
        }
        return songs;
    }

    private Song findSong(String base) throws IOException {
        if (base == null) return null;
        for (Song s : songs()) {
            if (s.base.equalsIgnoreCase(base)) return s;
        }
        return null;
    }

    private Properties versions() throws IOException {
        Properties p = new Properties();
        File f = new File(data, "version.properties");
        if (f.isFile()) {
            InputStream in = new FileInputStream(f);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        }
        return p;
    }

    /** The files of a folder with one of the endings, sorted by name. */
    static File[] files(File dir, final String[] endings) {
        File[] list = dir.listFiles(f -> {
            String n = f.getName().toLowerCase(Locale.ROOT);
            for (String e : endings) {
                if (f.isFile() && n.endsWith(e)) return true;
            }
            return false;
        });
        if (list == null) return new File[0];
        Arrays.sort(list);
        return list;
    }

    /** A path below dir, each part matched ignoring case (the app lowercases URLs); null if absent. */
    static File resolve(File dir, String path) {
        File f = dir;
        for (String part : path.split("/")) {
            if (part.length() == 0) continue;
            f = child(f, part);
            if (f == null) return null;
        }
        return f;
    }

    static File child(File dir, String name) {
        if (dir == null || name == null || name.length() == 0 || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
            return null;
        }
        String[] names = dir.list();
        if (names == null) return null;
        for (String alt : new String[] {name, name.replace('+', ' ')}) {
            for (String n : names) {
                if (n.equals(alt)) return new File(dir, n);
            }
            for (String n : names) {
                if (n.equalsIgnoreCase(alt)) return new File(dir, n);
            }
        }
        return null;
    }

    // ---- small helpers --------------------------------------------------------------------------

    static byte[] read(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String typeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".wml")) return "text/vnd.wap.wml; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".wav")) return "audio/x-wav";
        if (n.endsWith(".mid")) return "audio/midi";
        if (n.endsWith(".lrc") || n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    /** A file name without folder and extension; null for null or empty. */
    static String baseName(String name) {
        name = clean(name);
        if (name == null) return null;
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Trimmed, or null when empty or the text "null" (what the phone sends for an absent value). */
    static String clean(String s) {
        if (s == null) return null;
        s = s.trim();
        return s.length() == 0 || s.equals("null") ? null : s;
    }

    private static void addName(List<String> names, String name) {
        name = clean(name);
        if (name != null && !names.contains(name)) names.add(name);
    }

    static int intOf(String s, int otherwise) {
        try {
            return s == null ? otherwise : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(bytes)) b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** %XX escapes only ('+' stays), as in a URL path. */
    static String pctDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(UTF8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), UTF8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    /** A query or form value: '+' is a space, %XX a UTF-8 byte; a malformed one is kept as sent. */
    static String formDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String pctEncode(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(UTF8)) {
            int c = x & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_' || c == '~') {
                b.append((char) c);
            } else {
                b.append('%').append(String.format("%02X", c));
            }
        }
        return b.toString();
    }
}
