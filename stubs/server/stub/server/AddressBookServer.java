/*
 * Stand-in for the cloud address-book server, which cannot be had. The tests and the start run it
 * on 127.0.0.1:9610 (the app's server host is pointed at this machine by a hosts file given to the
 * JVM). It answers every request type the app posts to /skserver?type=Sxx and does the work from
 * what the requests carry: users and SMS codes (its outbox stands in for the carrier), files and
 * cards seeded from a data file (XML in the shape of its own replies), visibility and sharing,
 * card search, uploaded cards, backups and the version check. GET /download/<name> serves a small
 * file that is not a real package. Plain JDK 17, no libraries.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class AddressBookServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 9610;
    public static final String SMS_SENDER = "10657555760310";

    static final String[] FILE_FIELDS = {"id", "name", "owner", "owner_mobile", "cards", "property",
            "modify_time", "desc", "share_type"};
    static final String[] DETAIL_FIELDS = {"create_time", "file_size", "down_count", "share_count"};
    static final String[] CARD_FIELDS = {"id", "name", "mobile1", "mobile2", "mobile3", "office_call",
            "home_call", "other_call", "mailbox1", "mailbox2", "im1", "im2", "weibo1", "weibo2", "weibo3",
            "company", "post", "department", "address", "notes"};
    static final String[] NUMBER_FIELDS = {"mobile1", "mobile2", "mobile3", "office_call", "home_call",
            "other_call"};
    static final String[] MY_CARD_FIELDS = {"name", "sign", "mobile1", "mobile2", "mobile3", "mailbox",
            "company", "post", "department", "address", "office_call", "fax", "im1", "im2", "weibo1",
            "weibo2", "weibo3", "detail", "notes", "logo"};

    private static final long RESEND_MILLIS = 60_000L;
    private static final long CODE_VALID_MILLIS = 10 * 60_000L;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Lets a copy of this class in another class loader (e.g. another test sandbox) free the port. */
    private static final String STOPPER_KEY = "stub.server.AddressBookServer.stopper";

    private static AddressBookServer running;

    public static final class Sms {
        public final String from, to, body;

        public Sms(String from, String to, String body) {
            this.from = from;
            this.to = to;
            this.body = body;
        }

        @Override
        public String toString() {
            return from + " -> " + to + ": " + body;
        }
    }

    /** A cloud file: its own fields, the numbers it is shared with and its cards. */
    private static final class CloudFile {
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<String> sharedWith = new ArrayList<>();
        final List<Map<String, String>> cards = new ArrayList<>();

        String get(String name) {
            switch (name) {
                case "cards": return String.valueOf(cards.size());
                case "share_count": return String.valueOf(sharedWith.size());
                default: return fields.getOrDefault(name, "");
            }
        }
    }

    private static final class Backup {
        final String json, count, time;

        Backup(String json, String count, String time) {
            this.json = json;
            this.count = count;
            this.time = time;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ExecutorService pool;
    private final Runnable stopper = this::stop;

    // State, replaced as a whole by load().
    private int version;
    private String downloadUrl;
    private Map<String, String> sidToMobile;
    private Map<String, String> mobileToSid;
    private Map<String, String> pendingCodes;   // mobile -> code
    private Map<String, Long> codeSentAt;       // mobile -> time of the last SMS
    private List<Sms> outbox;
    private Map<String, CloudFile> files;
    private Map<String, Map<String, String>> uploadedCards;
    private Map<String, Backup> backups;

    private AddressBookServer() {
    }

    // ---------------------------------------------------------------- life cycle

    /** Starts the server once per class loader; later calls reload a fresh state from dataFile. */
    public static synchronized AddressBookServer start(File dataFile) {
        if (running != null) {
            running.load(dataFile);
            return running;
        }
        AddressBookServer server = new AddressBookServer();
        server.load(dataFile);
        Object other = System.getProperties().get(STOPPER_KEY);
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        try {
            server.http = HttpServer.create(new InetSocketAddress(HOST, PORT), 50);
        } catch (BindException e) {
            throw new IllegalStateException("port " + PORT + " is already in use", e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "address-book-server");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.pool);
        server.http.createContext("/skserver", server::handleRequest);
        server.http.createContext("/download/", server::handleDownload);
        // Started from a daemon thread, whose daemon flag the dispatcher thread inherits: a test
        // or start that never calls stop() does not keep the JVM alive (main() waits by itself).
        Thread starter = new Thread(server.http::start, "address-book-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        running = server;
        System.getProperties().put(STOPPER_KEY, server.stopper);
        return server;
    }

    public void stop() {
        synchronized (AddressBookServer.class) {
            if (http != null) {
                http.stop(0);
                pool.shutdownNow();
                http = null;
            }
            if (running == this) {
                running = null;
            }
            System.getProperties().remove(STOPPER_KEY, stopper);
        }
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "stubs/server/data.xml");
        start(data);
        System.out.println("Address-book server on http://" + HOST + ":" + PORT + "/skserver (data "
                + data.getPath() + ")");
        new CountDownLatch(1).await();
    }

    /** Reads the data file into a fresh state. */
    private synchronized void load(File dataFile) {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            root = factory.newDocumentBuilder().parse(dataFile).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot read data file " + dataFile, e);
        }
        version = 0;
        downloadUrl = "";
        sidToMobile = new HashMap<>();
        mobileToSid = new HashMap<>();
        pendingCodes = new HashMap<>();
        codeSentAt = new HashMap<>();
        outbox = new ArrayList<>();
        files = new LinkedHashMap<>();
        uploadedCards = new HashMap<>();
        backups = new HashMap<>();
        for (Element e : children(root)) {
            switch (e.getTagName()) {
                case "version": version = parseInt(text(e)); break;
                case "download": downloadUrl = text(e); break;
                case "user": {
                    Map<String, String> user = fields(e);
                    String mobile = user.getOrDefault("mobile", "");
                    String sid = user.getOrDefault("sid", "");
                    if (!mobile.isEmpty() && !sid.isEmpty()) {
                        sidToMobile.put(sid, mobile);
                        mobileToSid.put(mobile, sid);
                    }
                    break;
                }
                case "file": {
                    CloudFile file = new CloudFile();
                    for (Element c : children(e)) {
                        if (c.getTagName().equals("card")) {
                            Map<String, String> card = new LinkedHashMap<>();
                            for (String f : CARD_FIELDS) {
                                card.put(f, "");
                            }
                            card.putAll(fields(c));
                            file.cards.add(card);
                        } else if (c.getTagName().equals("share_num")) {
                            if (!text(c).isEmpty()) {
                                file.sharedWith.add(text(c));
                            }
                        } else {
                            file.fields.put(c.getTagName(), text(c));
                        }
                    }
                    files.put(file.get("id"), file);
                    break;
                }
                default: break;
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handleRequest(HttpExchange ex) throws IOException {
        try (ex) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = queryParam(ex.getRequestURI().getRawQuery(), "type");
            String reply;
            try {
                reply = dispatch(type == null ? "" : type.trim(), body);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + (reply.isEmpty() ? "<response/>" : "<response>" + reply + "</response>");
            send(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Serves a small file under any name; it is not a real package, so a signature check fails. */
    private void handleDownload(HttpExchange ex) throws IOException {
        try (ex) {
            String name = ex.getRequestURI().getPath().substring("/download/".length());
            if (name.isEmpty() || name.contains("/") || !"GET".equalsIgnoreCase(ex.getRequestMethod())) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] head = ("stand-in download " + name + ", not a real package\n").getBytes(StandardCharsets.UTF_8);
            byte[] data = new byte[32 * 1024];
            for (int i = 0; i < data.length; i++) {
                data[i] = i < head.length ? head[i] : (byte) (i * 31);
            }
            send(ex, 200, "application/vnd.android.package-archive", data);
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- requests

    private synchronized String dispatch(String type, String body) {
        // <vcards> holds raw JSON; take it out first so nothing inside it is read as an element.
        String vcards = null;
        int open = body.indexOf("<vcards>");
        int close = body.lastIndexOf("</vcards>");
        if (open >= 0 && close > open) {
            vcards = body.substring(open + "<vcards>".length(), close);
            body = body.substring(0, open) + body.substring(close + "</vcards>".length());
        }
        Request req = new Request(body);
        String mobile = userOf(req.get("sid"));
        switch (type) {
            case "S20": return requestCode(req.get("pid"));
            case "S21": return register(req.get("pid"), req.get("smscode"));
            case "S30": return listFiles(mobile);
            case "S33": return searchFiles(mobile, req.get("keyword_name"));
            case "S38": return fileDetail(mobile, req.get("file_id"));
            case "S31": return cardsOf(mobile, req.get("file_id"));
            case "S41": return oneCard(mobile, req.get("file_id"), req.get("card_id"));
            case "S34": return searchCards(mobile, req.get("keyword_name"));
            case "S35": return share(mobile, req.get("file_id"), req.get("share_num"));
            case "S32": return uploadCard(mobile, req);
            case "S45": return storeBackup(mobile, req.get("count"), vcards);
            case "S46": return backupStatus(mobile);
            case "S47": return "<vcards>" + esc(mobile != null && backups.containsKey(mobile)
                    ? backups.get(mobile).json : "") + "</vcards>";
            case "S48": backups.remove(mobile); return result("0");
            case "S12": return version(req.get("version"));
            default: return result("-1");
        }
    }

    private String requestCode(String pid) {
        if (!pid.matches("1[3-9]\\d{9}")) {
            return result("1");
        }
        long now = System.currentTimeMillis();
        Long last = codeSentAt.get(pid);
        if (last != null && now - last < RESEND_MILLIS) {
            return result("2");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        pendingCodes.put(pid, code);
        codeSentAt.put(pid, now);
        outbox.add(new Sms(SMS_SENDER, pid,
                "【云通讯录】感谢您注册云通讯录，您的校验码是" + code + "，请在10分钟内输入。"));
        return result("0");
    }

    private String register(String pid, String smscode) {
        String code = pendingCodes.get(pid);
        Long sentAt = codeSentAt.get(pid);
        if (code == null || !code.equals(smscode)
                || System.currentTimeMillis() - sentAt > CODE_VALID_MILLIS) {
            return result("1");
        }
        pendingCodes.remove(pid);
        String sid = mobileToSid.get(pid);
        if (sid == null) {
            do {
                sid = String.format("s%012x", random.nextLong() & 0xffffffffffffL);
            } while (sidToMobile.containsKey(sid));
            sidToMobile.put(sid, pid);
            mobileToSid.put(pid, sid);
        }
        return result("0") + el("sid", sid) + el("ccode", "cc-" + pid);
    }

    private String listFiles(String mobile) {
        StringBuilder out = new StringBuilder();
        for (CloudFile f : files.values()) {
            if (listable(f, mobile)) {
                out.append(fileXml(f, false));
            }
        }
        return out.toString();
    }

    private String searchFiles(String mobile, String keyword) {
        StringBuilder out = new StringBuilder();
        for (CloudFile f : files.values()) {
            if (searchable(f, mobile) && contains(f.get("name"), keyword)) {
                out.append(fileXml(f, false));
            }
        }
        return out.toString();
    }

    private String fileDetail(String mobile, String fileId) {
        CloudFile f = files.get(fileId);
        return f != null && searchable(f, mobile) ? fileXml(f, true) : "";
    }

    private String cardsOf(String mobile, String fileId) {
        CloudFile f = files.get(fileId);
        if (f == null || !searchable(f, mobile)) {
            return "";
        }
        f.fields.put("down_count", String.valueOf(parseInt(f.get("down_count")) + 1));
        StringBuilder out = new StringBuilder();
        for (Map<String, String> card : f.cards) {
            out.append(cardXml(card));
        }
        return out.toString();
    }

    private String oneCard(String mobile, String fileId, String cardId) {
        CloudFile f = files.get(fileId);
        if (f != null && searchable(f, mobile)) {
            for (Map<String, String> card : f.cards) {
                if (card.get("id").equals(cardId)) {
                    return cardXml(card);
                }
            }
        }
        return "";
    }

    private String searchCards(String mobile, String keyword) {
        StringBuilder out = new StringBuilder();
        for (CloudFile f : files.values()) {
            if (!searchable(f, mobile)) {
                continue;
            }
            for (Map<String, String> card : f.cards) {
                List<String> numbers = new ArrayList<>();
                boolean hit = contains(card.get("name"), keyword);
                for (String n : NUMBER_FIELDS) {
                    String number = card.getOrDefault(n, "");
                    if (!number.isEmpty()) {
                        numbers.add(number);
                        hit |= number.contains(keyword);
                    }
                }
                if (hit) {
                    out.append("<file>").append(el("id", f.get("id"))).append(el("name", f.get("name")))
                            .append(el("card_id", card.get("id"))).append(el("match_name", card.get("name")))
                            .append(el("match_number", String.join(",", numbers))).append("</file>");
                }
            }
        }
        return out.toString();
    }

    private String share(String mobile, String fileId, String shareNum) {
        CloudFile f = files.get(fileId);
        boolean ok = f != null && mobile != null && mobile.equals(f.get("owner_mobile")) && !shareNum.isEmpty();
        if (ok && !f.sharedWith.contains(shareNum)) {
            f.sharedWith.add(shareNum);
        }
        return "<param>" + result(ok ? "0" : "1") + "</param>";
    }

    private String uploadCard(String mobile, Request req) {
        if (mobile == null) {
            return result("1");
        }
        Map<String, String> card = new LinkedHashMap<>();
        for (String f : MY_CARD_FIELDS) {
            if (req.has(f)) {
                card.put(f, req.get(f));
            }
        }
        uploadedCards.put(mobile, card);
        return result("0");
    }

    private String storeBackup(String mobile, String count, String json) {
        if (mobile == null || json == null) {
            return result("1");
        }
        backups.put(mobile, new Backup(json, count, LocalDateTime.now().format(TIME)));
        return result("0");
    }

    private String backupStatus(String mobile) {
        Backup b = mobile == null ? null : backups.get(mobile);
        return b == null ? result("0") : result("0") + el("count", b.count) + el("modify_time", b.time);
    }

    private String version(String appVersion) {
        return version > parseInt(appVersion) ? el("download", downloadUrl) : el("update", "0");
    }

    // ---------------------------------------------------------------- visibility

    /** The registered user's number for a sid, or null for a guest. */
    private String userOf(String sid) {
        if (sid.isEmpty() || sid.equals("00000") || sid.equals("10013")) {
            return null;
        }
        return sidToMobile.get(sid);
    }

    /** Listed (S30): public type 2 for everyone, otherwise the owner's and the shared numbers'. */
    private static boolean listable(CloudFile f, String mobile) {
        return f.get("share_type").equals("2")
                || mobile != null && (mobile.equals(f.get("owner_mobile")) || f.sharedWith.contains(mobile));
    }

    /** Found by search, shown in detail: what is listed plus public type 5. */
    private static boolean searchable(CloudFile f, String mobile) {
        return listable(f, mobile) || f.get("share_type").equals("5");
    }

    private static boolean contains(String text, String keyword) {
        return text.toLowerCase().contains(keyword.toLowerCase());
    }

    // ---------------------------------------------------------------- replies

    private static String fileXml(CloudFile f, boolean detail) {
        StringBuilder out = new StringBuilder("<file>");
        for (String name : FILE_FIELDS) {
            out.append(el(name, f.get(name)));
        }
        if (detail) {
            for (String name : DETAIL_FIELDS) {
                out.append(el(name, f.get(name)));
            }
        }
        return out.append("</file>").toString();
    }

    private static String cardXml(Map<String, String> card) {
        StringBuilder out = new StringBuilder("<card>");
        for (String name : CARD_FIELDS) {
            out.append(el(name, card.getOrDefault(name, "")));
        }
        return out.append("</card>").toString();
    }

    private static String result(String code) {
        return el("result", code);
    }

    private static String el(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    /** Escapes for XML text and drops characters XML 1.0 does not allow. */
    static String esc(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default:
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                        if (c != 0xFFFE && c != 0xFFFF) {
                            out.append(c);
                        }
                    }
            }
        }
        return out.toString();
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /** The elements of a request body, read by tag name wherever they stand. */
    private static final class Request {
        private final String body;

        Request(String body) {
            this.body = body;
        }

        boolean has(String name) {
            return matcher(name).find();
        }

        /** The trimmed, unescaped text of the first such element with its markup removed; "" if absent. */
        String get(String name) {
            Matcher m = matcher(name);
            return m.find() ? unescape(m.group(1).replaceAll("<[^>]*>", "")).trim() : "";
        }

        private Matcher matcher(String name) {
            return Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(body);
        }
    }

    // ---------------------------------------------------------------- API for tests

    public synchronized List<Sms> outbox() {
        return new ArrayList<>(outbox);
    }

    public synchronized Map<String, String> uploadedCard(String mobile) {
        Map<String, String> card = uploadedCards.get(mobile);
        return card == null ? null : new LinkedHashMap<>(card);
    }

    public synchronized String backupJson(String mobile) {
        Backup b = backups.get(mobile);
        return b == null ? null : b.json;
    }

    public synchronized int downCount(String fileId) {
        CloudFile f = files.get(fileId);
        return f == null ? -1 : parseInt(f.get("down_count"));
    }

    public synchronized List<String> sharedWith(String fileId) {
        CloudFile f = files.get(fileId);
        return f == null ? new ArrayList<>() : new ArrayList<>(f.sharedWith);
    }

    // ---------------------------------------------------------------- small helpers

    private static List<Element> children(Element parent) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                out.add((Element) n);
            }
        }
        return out;
    }

    private static Map<String, String> fields(Element parent) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Element e : children(parent)) {
            out.put(e.getTagName(), text(e));
        }
        return out;
    }

    private static String text(Element e) {
        return e.getTextContent().trim();
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
