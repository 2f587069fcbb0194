/*
 * Stand-in for the operator's OTT backend, the server behind the OTT API ids the app calls
 * (n41_a_4, n1_a_1, n215_a_1, n219_a_5, ...): a small HTTP server on the loopback address. Each
 * answer is computed from the request, the server's own state (devices, users, tokens, orders,
 * cards, points, collect lists) and the small data files in data/. Billing answers unpaid: only a
 * test's own Java call (markOrderPaid / markOrderFailed) decides an order.
 */
package com.dalnorix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class OttBackend {
    public static final String DEFAULT_DATA = "stubs/com/dalnorix/backend/data";
    static final String OK = "300000";
    static final TimeZone ZONE = TimeZone.getTimeZone("GMT+8");

    /** One call as the server received it, with what it answered. */
    public static final class Request {
        /** Api id (e.g. "n215_a_2"); for other paths their first segment ("log", "bigdata", "img"...). */
        public final String api;
        public final String method, path, body;
        /** Decoded query; names folded into a ".shtml" path are restored ("VideoId" -> "nns_video_id"). */
        public final Map<String, List<String>> query;
        public volatile String reply;

        Request(String api, String method, String path, Map<String, List<String>> query, String body) {
            this.api = api;
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        /** The last value sent under key, or "" when absent. */
        public String get(String key) {
            List<String> v = query.get(key);
            return v == null || v.isEmpty() ? "" : v.get(v.size() - 1);
        }

        public boolean has(String key) {
            return query.containsKey(key);
        }

        @Override
        public String toString() {
            return method + " " + api + " " + query;
        }
    }

    interface Api {
        String answer(Request r) throws Exception;
    }

    interface UserApi {
        String answer(Request r, User u) throws Exception;
    }

    static final class User {
        final String id;
        String name, phone, password, payPassword;
        BigDecimal money;
        int points, earned;
        final TreeSet<String> signDays = new TreeSet<>();
        final Map<String, Map<String, String>> products = new LinkedHashMap<>();
        final List<Map<String, String>> cards = new ArrayList<>(), pointRecords = new ArrayList<>();
        final Map<String, List<Map<String, String>>> collects = new HashMap<>();

        User(String id) {
            this.id = id;
        }
    }

    static final class Order {
        String id, userId, productId, productName, channel, mode, money, kind, status = "unpaid", reason = "";
        long created, paid;
        boolean fromBalance;
    }

    private final int port;
    private final File dataDir;
    private final Map<String, Api> routes = new TreeMap<>();
    private final Map<String, String> funcs = new HashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Element> files = new ConcurrentHashMap<>();
    private Properties props;
    private HttpServer server;
    private ExecutorService executor;
    private int seq;
    private volatile long clockShift;

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String[]> refusals = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, String> verifyCodes = new HashMap<>();
    private final Map<String, String> tickets = new HashMap<>();
    private final Map<String, String> usedCards = new HashMap<>();
    private volatile boolean externalCardsDown;
    private volatile Consumer<String> chargeDecision;
    private final Map<String, byte[]> packages = new ConcurrentHashMap<>();

    public OttBackend(int port) {
        this(port, DEFAULT_DATA);
    }

    public OttBackend(int port, String dataDir) {
        this.port = port;
        this.dataDir = new File(dataDir);
        routes();
    }

    // ---------------------------------------------------------------- routing table

    private void routes() {
        on(this::areaInfo, "n41_a_4");
        on(this::entry, "n1_a_1");
        on(this::time, "n2_a_3");
        on(this::pageData, "n36_a_1");
        on(this::imageSet, "n36_a_2", "n36_a_3", "n36_a_4");
        on(r -> reply(file("live_templates.xml")), "n36_a_6");
        on(this::assetTemplates, "n36_a_7");
        on(r -> reply(file("cps.xml")), "n82_a_1");
        on(this::deviceAuth, "n215_a_1");
        on(this::login, "n215_a_2");
        on(this::logout, "n215_a_3");
        on(user(this::checkToken), "n215_a_4");
        on(user(this::refreshToken), "n215_a_5");
        on(user(this::secAuth), "n215_a_17");
        on(user(this::userInfo), "n217_a_1");
        on(this::register, "n217_a_3");
        on(user(this::modifyPhone), "n217_a_6");
        on(this::resetPassword, "n217_a_9");
        on(this::sendVerifyCode, "n217_a_10");
        on(this::loginQr, "n217_a_16");
        on(user(this::payPassword), "n217_a_38");
        on(this::signIn, "n217_a_42");
        on(this::signList, "n217_a_43");
        on(user(this::balance), "n217_a_53");
        on(user(this::collectList), "n40_a_1", "n40_a_4", "n40_a_7");
        on(user(this::collectAdd), "n40_a_2", "n40_a_5", "n40_a_8");
        on(user(this::collectDelete), "n40_a_3", "n40_a_6", "n40_a_9");
        on(this::reports, "n602_a_1");
        // content
        on(this::channels, "n39_a_1");
        on(this::videoAsset, "n39_a_2");
        on(this::star, "n39_a_5");
        on(this::transformKeys, "n39_a_8");
        on(this::playbill, "n39_a_12");
        on(this::videoList, "n39_a_15");
        on(this::currentPrograms, "n39_a_18");
        on(this::multiInfo, "n39_a_20");
        on(this::assetSubItems, "n39_a_22");
        on(this::videoInfo, "n39_a_24");
        on(this::assetCatalog, "n39_a_25");
        on(this::mediaIndex, "n39_a_30");
        on(this::search, "n39_a_31");
        on(this::playbillSearch, "n39_a_38");
        on(this::vodDetail, "n3_a_a_14");
        on(this::labelVideos, "n3_a_d_7");
        on(this::related, "n3_a_d_9");
        on(this::labelTypes, "n3_a_g_1");
        on(this::labels, "n3_a_g_2");
        on(this::hotWords, "n21_a_1");
        on(this::special, "n24_a_2", "n24_a_4");
        on(this::adPositions, "n7_a_4");
        on(this::adPosOfVideo, "n7_a_2");
        on(this::ad, "n7_a_3");
        on(this::upgrade, "n22_a_1");
        on(r -> reply(child(file("misc.xml"), "faq")), "n23_a_1");
        on(r -> reply(child(file("misc.xml"), "feedback")), "n23_a_2");
        on(this::speedItems, "n26_a_1");
        on(this::weather, "n100_a_1");
        // billing
        on(user(this::productList), "n219_a_5");
        on(user(this::ordered), "n219_a_1");
        on(this::discounts, "n219_a_12");
        on(user(this::myVideos), "n219_a_14");
        on(user(this::unsubscribe), "n219_a_10", "n219_a_23");
        on(this::payChannels, "n60_a_3");
        on(user(this::createOrder), "n60_a_1", "n60_a_20");
        on(user(this::queryOrder), "n60_a_2");
        on(user(this::consumption), "n60_a_4");
        on(user(this::payQrcode), "n60_a_6", "n60_a_9", "n60_a_21");
        on(this::payState, "n60_a_13");
        on(user(this::balancePay), "n60_a_17", "n60_a_32");
        on(this::remainExchangeTimes, "n60_a_25");
        on(this::contracts, "n60_a_49");
        on(user(this::bills), "n217_a_2");
        on(user(this::exchangeCoupon), "n218_a_4");
        on(user(this::activateCard), "n218_a_5");
        on(user(this::userCards), "n218_a_6", "n218_a_9");
        on(this::exchangeList, "n224_a_6");
        on(user(this::exchangeGoods), "n224_a_7");
        on(this::exchangeRecords, "n224_a_8");
        on(this::watchPoints, "n224_a_10");
        // play auth
        on(this::productAuth, "n51_a_6");
        on(this::playAuth, "n51_a_7");
        on(this::applyPlay, "n51_a_8", "n51_a_9");
        on(this::authVideoList, "n51_a_13");
        // the nns_func values the app's callers send themselves
        funcs.put("scaaa_get_user_info", "n217_a_1");
        funcs.put("scaaa_user_sign", "n217_a_42");
        funcs.put("scaaa_get_user_sign_list", "n217_a_43");
        funcs.put("scaaa_get_exchange_list", "n224_a_6");
        funcs.put("scaaa_exchange_goods", "n224_a_7");
        funcs.put("scaaa_get_exchange_record", "n224_a_8");
        funcs.put("scaaa_report_user_integral_task", "n224_a_10");
    }

    /** A per-user call: a refused user or an unknown web token gets the stopping result instead. */
    private Api user(UserApi api) {
        return r -> {
            User u = caller(r);
            String no = denied(r, u);
            return no != null ? reply(no) : api.answer(r, u);
        };
    }

    private void on(Api api, String... ids) {
        for (String id : ids) {
            routes.put(id, api);
        }
    }

    // ---------------------------------------------------------------- server

    public synchronized void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
        }
        executor = Executors.newCachedThreadPool(run -> {
            Thread t = new Thread(run, "ott-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + (server != null ? server.getAddress().getPort() : port);
    }

    private void serve(HttpExchange ex) throws IOException {
        Map<String, List<String>> query = new LinkedHashMap<>();
        parseQuery(ex.getRequestURI().getRawQuery(), query);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = decode(ex.getRequestURI().getRawPath());
        List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                segments.add(s);
            }
        }
        String func = null;
        String last = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
        if (last.endsWith(".shtml")) {
            // The transformed form: <path>/<Func>--<Key>__<value>...shtml, kept names renamed.
            segments.remove(segments.size() - 1);
            String[] parts = last.substring(0, last.length() - 6).split("--");
            if (routes.containsKey(parts[0])) {
                segments.add(parts[0]);
            } else if (!parts[0].isEmpty()) {
                func = snake(parts[0]);
            }
            Map<String, List<String>> restored = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : query.entrySet()) {
                String k = e.getKey();
                restored.put(k.indexOf('_') < 0 && !k.isEmpty() && Character.isUpperCase(k.charAt(0)) ? "nns_" + snake(k) : k, e.getValue());
            }
            query = restored;
            for (int i = 1; i < parts.length; i++) {
                int cut = parts[i].indexOf("__");
                if (cut > 0) {
                    query.computeIfAbsent("nns_" + snake(parts[i].substring(0, cut)), k -> new ArrayList<>()).add(parts[i].substring(cut + 2));
                }
            }
        }
        if (func == null && query.containsKey("nns_func")) {
            func = query.get("nns_func").get(0);
        }
        String api = apiOf(segments, func);
        Request req = new Request(api, ex.getRequestMethod(), path, query, body);
        requests.add(req);
        int code = 200;
        byte[] out;
        String type = "text/xml; charset=utf-8";
        try {
            Api handler = routes.get(api);
            if (handler != null) {
                String text;
                synchronized (this) {
                    text = handler.answer(req).replace("${base}", baseUrl());
                }
                req.reply = text;
                if (text.startsWith("{") || text.startsWith("[")) {
                    type = "application/json; charset=utf-8";
                }
                out = text.getBytes(StandardCharsets.UTF_8);
            } else if (packages.containsKey(path)) {
                type = "application/zip";
                out = packages.get(path);
            } else if ("img".equals(api)) {
                type = "image/png";
                out = png();
            } else if (Arrays.asList("log", "bigdata", "pay", "qr", "web", "media").contains(api)) {
                type = "text/plain; charset=utf-8";
                out = "ok".getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                out = ("no api at " + path).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The api id named by a path segment, else by nns_func; the entry path STBindex is n1_a_1. */
    private String apiOf(List<String> segments, String func) {
        for (int i = segments.size() - 1; i >= 0; i--) {
            if (routes.containsKey(segments.get(i))) {
                return segments.get(i);
            }
        }
        if (func != null) {
            if (funcs.containsKey(func)) {
                return funcs.get(func);
            }
            String f = func.replace("_", "").toLowerCase();
            for (String id : routes.keySet()) {
                if (id.replace("_", "").equals(f)) {
                    return id;
                }
            }
        }
        if (!segments.isEmpty() && segments.get(segments.size() - 1).equals("STBindex")) {
            return "n1_a_1";
        }
        return segments.isEmpty() ? "" : segments.get(0);
    }

    static void parseQuery(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq).replace('+', ' '));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1).replace('+', ' '));
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    /** Percent-decoding only; '+' stays as it is (paths carry raw values). */
    static String decode(String s) {
        if (s == null || s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** "VideoId" -> "video_id", "ScaaaGetUserInfo" -> "scaaa_get_user_info". */
    static String snake(String camel) {
        StringBuilder sb = new StringBuilder();
        for (char c : camel.toCharArray()) {
            if (Character.isUpperCase(c) && sb.length() > 0) {
                sb.append('_');
            }
            sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    private static byte[] png;

    /** Every /img/... path answers one small grey PNG. */
    private static synchronized byte[] png() throws IOException {
        if (png == null) {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, 0x808080);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();
        }
        return png;
    }

    // ---------------------------------------------------------------- XML, data files, state

    static String esc(Object v) {
        String s = v == null ? "" : String.valueOf(v);
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            sb.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : c == '"' ? "&quot;" : c == '\n' ? "&#10;" : String.valueOf(c));
        }
        return sb.toString();
    }

    /** {@code <name>value</name>}, the value escaped. */
    static String t(String name, Object value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    /** {@code <name>inner...</name>}, the parts already XML. */
    static String el(String name, Object... inner) {
        StringBuilder sb = new StringBuilder("<").append(name).append('>');
        for (Object i : inner) {
            sb.append(i instanceof Node ? xml((Node) i) : i == null ? "" : i);
        }
        return sb.append("</").append(name).append('>').toString();
    }

    /** {@code <name k1="v1" .../>} from name/value pairs; a trailing odd part is inner XML. */
    static String a(String name, String... kv) {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            sb.append(' ').append(kv[i]).append("=\"").append(esc(kv[i + 1])).append('"');
        }
        return kv.length % 2 == 1 ? sb.append('>').append(kv[kv.length - 1]).append("</").append(name).append('>').toString() : sb.append("/>").toString();
    }

    static String reply(Object... inner) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + el("r", inner);
    }

    /** The children of a data file element as the reply. */
    static String reply(Element e) {
        return reply(inner(e));
    }

    static String result(String state, String reason) {
        return el("result", t("state", state), t("reason", reason));
    }

    static String fields(Map<String, String> m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            sb.append(t(e.getKey(), e.getValue()));
        }
        return sb.toString();
    }

    static String json(Object v) {
        return "\"" + String.valueOf(v == null ? "" : v).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String xml(Node n) {
        if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
            return n.getNodeValue().trim().isEmpty() ? "" : esc(n.getNodeValue());
        }
        if (n.getNodeType() != Node.ELEMENT_NODE) {
            return "";
        }
        StringBuilder sb = new StringBuilder("<").append(n.getNodeName());
        for (int i = 0; i < n.getAttributes().getLength(); i++) {
            Node at = n.getAttributes().item(i);
            sb.append(' ').append(at.getNodeName()).append("=\"").append(esc(at.getNodeValue())).append('"');
        }
        return sb.append('>').append(inner((Element) n)).append("</").append(n.getNodeName()).append('>').toString();
    }

    static String inner(Element e) {
        StringBuilder sb = new StringBuilder();
        if (e != null) {
            for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                sb.append(xml(c));
            }
        }
        return sb.toString();
    }

    /** Child elements named tag (all of them for null). */
    static List<Element> kids(Element e, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node c = e == null ? null : e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element && (tag == null || tag.equals(c.getNodeName()))) {
                list.add((Element) c);
            }
        }
        return list;
    }

    static Element child(Element e, String tag) {
        List<Element> list = kids(e, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Text of the first child element named tag, "" when there is none. */
    static String text(Element e, String tag) {
        Element c = child(e, tag);
        return c == null ? "" : c.getTextContent().trim();
    }

    static String at(Element e, String attr) {
        return e == null ? "" : e.getAttribute(attr);
    }

    Element file(String name) {
        return files.computeIfAbsent(name, n -> {
            try {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dataDir, n)).getDocumentElement();
            } catch (Exception e) {
                throw new IllegalStateException("data file " + n, e);
            }
        });
    }

    synchronized String prop(String key) {
        if (props == null) {
            props = new Properties();
            try (Reader in = new InputStreamReader(Files.newInputStream(new File(dataDir, "server.properties").toPath()), StandardCharsets.UTF_8)) {
                props.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("data file server.properties", e);
            }
        }
        return props.getProperty(key, "");
    }

    /** The keys after prefix, sorted. */
    List<String> propKeys(String prefix) {
        prop("");
        List<String> keys = new ArrayList<>();
        for (String k : props.stringPropertyNames()) {
            if (k.startsWith(prefix)) {
                keys.add(k.substring(prefix.length()));
            }
        }
        Collections.sort(keys);
        return keys;
    }

    static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    static List<String> csv(String s) {
        List<String> list = new ArrayList<>();
        for (String p : s.split("[,|]")) {
            if (!p.trim().isEmpty()) {
                list.add(p.trim());
            }
        }
        return list;
    }

    static String date(String pattern, long millis) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(ZONE);
        return f.format(new Date(millis));
    }

    static String now(String pattern) {
        return date(pattern, System.currentTimeMillis());
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Paging of total rows by nns_page_index (from 0) and nns_page_size: {from, to, page (from 1), pages}. */
    static int[] page(Request r, int total, int defSize) {
        int size = Math.max(1, num(r.get("nns_page_size"), defSize));
        int idx = Math.max(0, num(r.get("nns_page_index"), 0));
        int from = Math.min(total, idx * size);
        return new int[]{from, Math.min(total, from + size), idx + 1, Math.max(1, (total + size - 1) / size)};
    }

    User user(String id) {
        return users.computeIfAbsent(id, k -> {
            User u = new User(k);
            u.name = prop("user.name");
            u.phone = "";
            u.payPassword = prop("user.pay_password");
            u.money = new BigDecimal(prop("user.money"));
            u.points = num(prop("user.points"), 0);
            u.earned = u.points;
            return u;
        });
    }

    /** The user the request's web token belongs to, or null. */
    User caller(Request r) {
        String id = tokens.get(r.get("nns_webtoken"));
        return id == null ? null : user(id);
    }

    /** The refusal a test set for this user, device id or MAC, or null. */
    String[] refusal(Request r, String userId) {
        for (String who : new String[]{userId, r.get("nns_user_id"), r.get("nns_mac"), r.get("nns_mac").replace(":", "")}) {
            if (who != null && !who.isEmpty() && refusals.containsKey(who)) {
                return refusals.get(who);
            }
        }
        return null;
    }

    /** The result that stops a per-user call (refused, or no valid token), or null to go on. */
    String denied(Request r, User u) {
        String[] s = refusal(r, u == null ? null : u.id);
        if (s != null) {
            return el("result", t("state", s[0]), t("sub_state", s[1]), t("boss_state", OK), t("reason", "refused"));
        }
        return u != null ? null : el("result", t("state", "300100"), t("sub_state", "300105"), t("boss_state", OK), t("reason", "token not found"));
    }

    String img(String id, String kind) {
        return "${base}/img/" + id + "_" + kind + ".png";
    }

    // ---------------------------------------------------------------- start-up

    String areaInfo(Request r) {
        StringBuilder pub = new StringBuilder();
        for (String k : propKeys("pub.")) {
            pub.append(t(k, prop("pub." + k)));
        }
        return reply(el("i", t("area_code", prop("area_code")), t("area_name", prop("area_name")), el("pub_params", pub)));
    }

    /** Every api family at its own path on this server, plus the settings the app reads. */
    String entry(Request r) {
        List<String[]> params = new ArrayList<>();
        for (String k : propKeys("param.")) {
            params.add(new String[]{k.substring(0, k.indexOf('.')), k.substring(k.indexOf('.') + 1), prop("param." + k)});
        }
        if ("json".equals(r.get("nns_output_type"))) {
            StringBuilder sb = new StringBuilder("{");
            for (String id : routes.keySet()) {
                if (!id.equals("n1_a_1")) {
                    sb.append(json(id)).append(":{\"url\":").append(json("${base}/" + id)).append("},");
                }
            }
            sb.append("\"parameter_list\":[");
            for (String[] p : params) {
                sb.append(p == params.get(0) ? "" : ",").append("{\"group\":").append(json(p[0])).append(",\"key\":").append(json(p[1])).append(",\"value\":").append(json(p[2])).append('}');
            }
            return sb.append("]}").toString();
        }
        StringBuilder sb = new StringBuilder();
        // Sorted, so an id that prefixes others ("n39_a_1") comes before them and they keep their own path.
        // n602_a_1 (reports) gets its url only from the report setting report_statistic_report_url.
        for (String id : routes.keySet()) {
            if (!id.equals("n1_a_1") && !id.equals("n602_a_1")) {
                sb.append(a(id, "url", "${base}/" + id));
            }
        }
        StringBuilder list = new StringBuilder();
        for (String[] p : params) {
            list.append(el("item", a("key", "group", p[0], esc(p[1])), t("value", p[2])));
        }
        return reply(sb, el("parameter_list", list));
    }

    String time(Request r) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + t("r", date("yyyyMMdd'T'HHmmssZ", System.currentTimeMillis() + clockShift));
    }

    /** Main page data, or with nns_template_id the template (the user centre root when empty). */
    String pageData(Request r) {
        if (!r.has("nns_template_id") && !r.has("nns_instance_id") && !r.has("nns_time_zone")) {
            return reply(file("n36_a_1.xml"));
        }
        String id = r.get("nns_template_id"), instance = r.get("nns_instance_id");
        List<Element> metas = kids(file("templates.xml"), "meta_data");
        Element root = null;
        for (Element m : metas) {
            if (id.isEmpty() ? "1".equals(at(m, "is_root")) : id.equals(at(m, "id"))) {
                root = m;
                break;
            }
        }
        if (root == null) {
            return reply(result("1", "no template " + id));
        }
        // The root first with the asked instance as its first page, then the others it refers to.
        Element top = (Element) root.cloneNode(true);
        top.setAttribute("is_root", "1");
        for (Element p : kids(top, "page")) {
            if (!instance.isEmpty() && instance.equals(at(p, "id"))) {
                top.insertBefore(p, top.getFirstChild());
            }
        }
        StringBuilder sb = new StringBuilder(xml(top));
        for (Element m : metas) {
            if (m != root) {
                Element c = (Element) m.cloneNode(true);
                c.removeAttribute("is_root");
                sb.append(xml(c));
            }
        }
        return reply(sb);
    }

    /** n36_a_2 / n36_a_3 / n36_a_4: the image set for (api, nns_type). */
    String imageSet(Request r) {
        for (Element set : kids(file("images.xml"), "set")) {
            if (r.api.equals(at(set, "api")) && r.get("nns_type").equals(at(set, "type"))) {
                return reply(set);
            }
        }
        return reply(result("1", "no images of type " + r.get("nns_type")), el("il"));
    }

    String assetTemplates(Request r) {
        StringBuilder sb = new StringBuilder();
        for (String asset : r.get("nns_media_assets_id").split("\\|")) {
            String[] ac = asset.split("#", 2);
            sb.append(a("i", "asset_id", ac[0], "category_id", ac.length > 1 ? ac[1] : "", el("meta_data_list")));
        }
        return reply(sb);
    }

    String reports(Request r) {
        return reply(result("0", "received"));
    }

    // ---------------------------------------------------------------- devices, users, login

    String auth(User u, String token) {
        long expires = num(prop("token.expires_in"), 86400);
        return el("auth", t("web_token", token), t("expires_in", expires),
                t("valid_time", date("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis() + expires * 1000)), t("refresh_time", prop("token.refresh_time")));
    }

    String userNode(User u) {
        return el("user", t("id", u.id), t("name", u.name), t("headimgurl", img("avatar", "s")), t("rank", "1"),
                el("arg_list", t("telephone", u.phone)));
    }

    /** A new web token for u (older ones of u end) and the full login reply. */
    String loggedIn(Request r, User u) {
        String[] s = refusal(r, u.id);
        if (s != null) {
            return reply(el("result", t("state", s[0]), t("sub_state", s[1]), t("reason", "refused")));
        }
        tokens.values().removeIf(u.id::equals);
        String token = "wt" + md5(u.id + ":" + (++seq)).substring(0, 16);
        tokens.put(token, u.id);
        return reply(el("result", t("state", OK), t("sub_state", ""), t("reason", "ok")), auth(u, token), userNode(u));
    }

    static String fail(String state, String subState, String reason) {
        return reply(el("result", t("state", state), t("sub_state", subState), t("reason", reason)));
    }

    /** n215_a_1: the box itself, by the id it sends or else by its MAC. */
    String deviceAuth(Request r) {
        if (r.get("nns_mac").isEmpty()) {
            return fail("300300", "300303", "no device MAC");
        }
        String id = r.get("nns_user_id").isEmpty() ? "dev" + r.get("nns_mac").replace(":", "") : r.get("nns_user_id");
        return loggedIn(r, user(id));
    }

    /** The first value sent under key (the caller's own, before any common data). */
    static String first(Request r, String key) {
        List<String> v = r.query.get(key);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    /** n215_a_2: boss (id + password), aaa (phone + verify code) or ticket (QR) login. */
    String login(Request r) {
        String type = r.get("nns_login_type");
        if ("ticket".equals(type)) {
            String ticket = r.get("nns_ticket");
            if (!tickets.containsKey(ticket)) {
                return fail("300500", "300502", "unknown ticket");
            }
            if (tickets.get(ticket) == null) {
                return fail("300108", "300108", "waiting for the phone to confirm");
            }
            return loggedIn(r, user(tickets.remove(ticket)));
        }
        if ("aaa".equals(type)) {
            // The number the code was sent to; the app's common nns_user_id may have replaced the
            // number it sent, so an issued code names its number.
            String code = r.get("nns_code"), phone = null;
            for (Map.Entry<String, String> e : verifyCodes.entrySet()) {
                if (!code.isEmpty() && code.equals(e.getValue()) && (phone == null || e.getKey().equals(r.get("nns_user_id")))) {
                    phone = e.getKey();
                }
            }
            if (phone == null) {
                return fail("300200", "300203", "wrong verify code");
            }
            verifyCodes.remove(phone);
            User u = user(phone);
            u.phone = phone;
            return loggedIn(r, u);
        }
        String id = r.get("nns_telephone").isEmpty() ? first(r, "nns_user_id") : r.get("nns_telephone");
        if (id.isEmpty()) {
            return fail("300200", "300201", "user not found");
        }
        User u = user(id);
        String pw = r.get("nns_user_password");
        if (u.password != null && !u.password.equalsIgnoreCase(pw) && !u.password.equalsIgnoreCase(md5(pw))) {
            return fail("300200", "300203", "wrong password");
        }
        return loggedIn(r, u);
    }

    String logout(Request r) {
        tokens.remove(r.get("nns_webtoken"));
        return reply(result(OK, "logged out"));
    }

    String checkToken(Request r, User u) {
        return reply(result(OK, "token valid"));
    }

    /** n215_a_5: the same token, valid for another expires_in. */
    String refreshToken(Request r, User u) {
        return reply(el("result", t("state", OK), t("boss_state", OK), t("reason", "ok")), auth(u, r.get("nns_webtoken")), userNode(u));
    }

    String secAuth(Request r, User u) {
        return reply(result(OK, "cp " + r.get("nns_cp_id") + " allowed"));
    }

    String userInfo(Request r, User u) {
        String points = String.valueOf(u.points);
        return reply(el("result", t("state", OK), t("boss_state", OK), t("reason", "ok")),
                el("user", t("id", u.id), t("name", u.name), t("money", u.money.setScale(2)), t("telephone", u.phone),
                        t("area_code", prop("area_code")), t("area_name", prop("area_name")), t("area_desc", prop("area_name")),
                        t("full_code", prop("area_code")), t("qr_url", "${base}/qr/user?id=" + u.id), t("boss_user_id", u.id),
                        t("currency_type", "CNY"), t("headimgurl", img("avatar", "s")), t("rank", "1"), t("address", ""),
                        t("identification_type", ""), t("identification_number", ""), t("user_level", prop("user.level")),
                        t("interactive_status", "1"), t("from_platform", "stb"),
                        el("user_integral",
                                el("i", t("nns_type", "sign_in_intergral"), t("nns_integral", points), t("nns_history_integral", u.earned),
                                        el("nns_integral_level_info", t("nns_integral_level", "1"))),
                                el("sign_in_intergral", t("nns_integral", points)))));
    }

    /** A code "sent by SMS" to the phone; only that code opens login, register or reset for it. */
    String sendVerifyCode(Request r) {
        String phone = r.get("nns_user_telephone");
        if (!phone.matches("1\\d{10}")) {
            return reply(result("300500", "not a phone number"));
        }
        verifyCodes.put(phone, String.format("%06d", Math.abs((phone + ":" + (++seq)).hashCode()) % 1000000));
        return reply(result(OK, "verify code sent"));
    }

    boolean takeCode(String phone, String code) {
        if (code.isEmpty() || !code.equals(verifyCodes.get(phone))) {
            return false;
        }
        verifyCodes.remove(phone);
        return true;
    }

    String register(Request r) {
        String phone = r.get("nns_user_telephone");
        if (users.containsKey(phone)) {
            return reply(result("300500", "phone already registered"));
        }
        if (!takeCode(phone, r.get("nns_verify_code"))) {
            return reply(result("300200", "wrong verify code"));
        }
        User u = user(phone);
        u.phone = phone;
        u.password = r.get("nns_user_password");
        return reply(result(OK, "registered"));
    }

    String resetPassword(Request r) {
        String phone = r.get("nns_user_telephone");
        if (!users.containsKey(phone) || !takeCode(phone, r.get("nns_code"))) {
            return reply(result("300200", "wrong verify code"));
        }
        user(phone).password = r.get("nns_user_password");
        return reply(result(OK, "password reset"));
    }

    String modifyPhone(Request r, User u) {
        if (!takeCode(r.get("nns_telephone"), r.get("nns_verify_code"))) {
            return fail("300200", "300203", "wrong verify code");
        }
        u.phone = r.get("nns_telephone");
        return fail(OK, "300009", "telephone changed");
    }

    /** n217_a_16: a new QR login ticket, pending until a test confirms it (scanTicket). */
    String loginQr(Request r) {
        String ticket = "tk" + md5("ticket:" + (++seq)).substring(0, 12);
        tickets.put(ticket, null);
        return reply(result(OK, "ok"), el("data", t("url", "${base}/qr/login?ticket=" + ticket), t("ticket", ticket)));
    }

    /** n217_a_38: the user's pay password, sent as its md5. */
    String payPassword(Request r, User u) {
        return md5(u.payPassword).equalsIgnoreCase(r.get("nns_passwd")) ? reply(result(OK, "ok"))
                : fail("300200", "300203", "wrong pay password");
    }

    void addPoints(User u, int points, String desc, Map<String, String> extra) {
        u.points += points;
        u.earned += Math.max(0, points);
        Map<String, String> rec = new LinkedHashMap<>();
        rec.put("nns_desc", desc);
        rec.put("nns_create_time", now("yyyy-MM-dd HH:mm:ss"));
        rec.put("nns_integral", String.valueOf(points));
        rec.putAll(extra);
        u.pointRecords.add(rec);
    }

    String signIn(Request r) {
        User u = caller(r);
        String no = denied(r, u);
        if (no != null) {
            return reply(no, el("data", t("user_integral", "")));
        }
        if (!u.signDays.add(now("yyyy-MM-dd"))) {
            return reply(result("300700", "今天已经签到过了，明天再来吧"), el("data", t("user_integral", "0")));
        }
        // user_integral: the points this sign-in earned
        int earned = num(prop("points.sign_in"), 0);
        addPoints(u, earned, "每日签到", Collections.emptyMap());
        return reply(result(OK, "signed in"), el("data", t("user_integral", earned)));
    }

    /** n217_a_43 (JSON): the days signed in between nns_begin_time and nns_end_time. */
    String signList(Request r) {
        User u = caller(r);
        if (denied(r, u) != null) {
            return "{\"result\":{\"state\":\"300100\",\"reason\":\"token not found\"},\"data\":[]}";
        }
        String from = r.get("nns_begin_time"), to = r.get("nns_end_time");
        StringBuilder sb = new StringBuilder("{\"result\":{\"state\":\"300000\",\"reason\":\"ok\"},\"data\":[");
        String sep = "";
        for (String day : u.signDays) {
            if ((from.isEmpty() || day.compareTo(from.substring(0, Math.min(10, from.length()))) >= 0)
                    && (to.isEmpty() || day.compareTo(to.substring(0, Math.min(10, to.length()))) <= 0)) {
                sb.append(sep).append("{\"nns_sign_date\":").append(json(day)).append('}');
                sep = ",";
            }
        }
        return sb.append("]}").toString();
    }

    String balance(Request r, User u) {
        return reply(result(OK, "ok"), t("money", u.money.setScale(2)), t("currency_type", "CNY"));
    }

    /** n40_a_1..9: favorites (1-3), history (4-6) and follows (7-9); list, add, delete. */
    static String collectType(String api) {
        int n = num(api.substring(api.lastIndexOf('_') + 1), 1);
        return n <= 3 ? "favorites" : n <= 6 ? "history" : "follows";
    }

    String collectReply(User u, String type) {
        StringBuilder il = new StringBuilder();
        for (Map<String, String> item : u.collects.getOrDefault(type, Collections.emptyList())) {
            Map<String, String> args = new LinkedHashMap<>(item);
            for (String k : new String[]{"id", "name", "img_h", "img_v"}) {
                args.remove(k);
            }
            il.append(el("i", t("id", item.get("id")), t("name", item.get("name")), t("img_h", item.get("img_h")), t("img_v", item.get("img_v")),
                    el("arg_list", fields(args))));
        }
        return reply(result(OK, "ok"), el("l", el("il", il)));
    }

    String collectList(Request r, User u) {
        return collectReply(u, collectType(r.api));
    }

    String collectAdd(Request r, User u) {
        List<Map<String, String>> list = u.collects.computeIfAbsent(collectType(r.api), k -> new ArrayList<>());
        String videoId = r.get("nns_video_id");
        list.removeIf(m -> videoId.equals(m.get("video_id")));
        Map<String, String> item = new LinkedHashMap<>();
        item.put("id", "c" + (++seq));
        item.put("name", r.get("nns_video_name"));
        item.put("img_h", img(videoId, "h"));
        item.put("img_v", img(videoId, "v"));
        item.put("video_id", videoId);
        item.put("video_type", r.get("nns_video_type"));
        item.put("video_index", r.get("nns_video_index"));
        item.put("category", r.get("nns_category_id"));
        item.put("media_assets_id", r.get("nns_media_asset_id"));
        item.put("add_time", now("yyyy-MM-dd HH:mm:ss"));
        item.put("online", "1");
        for (String k : new String[]{"platform_type", "cp_id", "extension_field", "played_time_len", "quality", "time_len"}) {
            if (r.has("nns_" + k)) {
                item.put(k, r.get("nns_" + k));
            }
        }
        list.add(0, item);
        return collectReply(u, collectType(r.api));
    }

    String collectDelete(Request r, User u) {
        List<String> ids = csv(r.get("nns_collect_id") + "," + r.get("nns_playlist_id") + "," + r.get("nns_catch_id"));
        u.collects.getOrDefault(collectType(r.api), new ArrayList<>()).removeIf(m -> ids.contains(m.get("id")));
        return collectReply(u, collectType(r.api));
    }

    // ---------------------------------------------------------------- content (data/media.xml)

    Element asset(String id) {
        for (Element as : kids(file("media.xml"), "asset")) {
            if (at(as, "id").equals(id)) {
                return as;
            }
        }
        return null;
    }

    /** Every video and channel, or only those of tag ("video" / "channel"). */
    List<Element> items(String tag) {
        List<Element> list = new ArrayList<>();
        for (Element as : kids(file("media.xml"), "asset")) {
            for (Element e : kids(as, null)) {
                if (tag == null ? !e.getNodeName().equals("category") : tag.equals(e.getNodeName())) {
                    list.add(e);
                }
            }
        }
        return list;
    }

    Element item(String id) {
        for (Element e : items(null)) {
            if (at(e, "id").equals(id)) {
                return e;
            }
        }
        return null;
    }

    static boolean live(Element e) {
        return e != null && "channel".equals(e.getNodeName());
    }

    /** The vod videos of an asset (all assets when empty) in a category ("" and "1000": all). */
    List<Element> videosIn(String asset, String category) {
        List<Element> list = new ArrayList<>();
        for (Element v : items("video")) {
            if ((asset.isEmpty() || at((Element) v.getParentNode(), "id").equals(asset))
                    && (category.isEmpty() || "1000".equals(category) || at(v, "category").equals(category))) {
                list.add(v);
            }
        }
        return list;
    }

    Element special(String id) {
        for (Element s : kids(file("media.xml"), "special")) {
            if (at(s, "id").equals(id)) {
                return s;
            }
        }
        return null;
    }

    /** The day's programs of a channel: {name, begin HHmmss, length in seconds}. */
    static List<String[]> programs(Element ch) {
        List<String[]> list = new ArrayList<>();
        for (Element p : kids(ch, "p")) {
            list.add(new String[]{at(p, "name"), at(p, "begin"), at(p, "len")});
        }
        return list;
    }

    static String[] onAir(Element ch) {
        String hms = now("HHmmss");
        int sec = num(hms.substring(0, 2), 0) * 3600 + num(hms.substring(2, 4), 0) * 60 + num(hms.substring(4), 0);
        for (String[] p : programs(ch)) {
            int b = num(p[1].substring(0, 2), 0) * 3600 + num(p[1].substring(2, 4), 0) * 60 + num(p[1].substring(4), 0);
            if (b <= sec && sec < b + num(p[2], 0)) {
                return p;
            }
        }
        return new String[]{"", "000000", "0"};
    }

    String videoFields(Element v) {
        String id = at(v, "id");
        return t("video_id", id) + t("video_type", live(v) ? "1" : "0") + t("name", at(v, "name")) + t("desc", at(v, "desc"))
                + t("user_score", at(v, "score")) + t("category_id", at(v, "category")) + t("media_assets_id", at((Element) v.getParentNode(), "id"))
                + t("img_v", img(id, "v")) + t("img_h", img(id, "h")) + t("img_small", img(id, "s")) + t("cp_id", at(v, "cp_id"))
                + t("director", at(v, "director")) + t("actor", at(v, "actor")) + t("kind", at(v, "kind")) + t("online_time", at(v, "year"))
                + t("show_time", at(v, "year"));
    }

    /** The same item as attributes (the n3_a / n21_a / n24_a replies). */
    String videoAttrs(String tag, Element v) {
        String id = at(v, "id");
        return a(tag, "video_id", id, "video_type", live(v) ? "1" : "0", "name", at(v, "name"), "desc", at(v, "desc"), "user_score", at(v, "score"),
                "media_assets_id", at((Element) v.getParentNode(), "id"), "category_id", at(v, "category"), "view_type", "0",
                "img_v", img(id, "v"), "img_h", img(id, "h"), "img_s", img(id, "s"), "online_time", at(v, "year"),
                "new_index", at(v, "episodes"), "all_index", at(v, "episodes"), "pinyin", at(v, "py"), "label", at(v, "kind"),
                "image0", img(id, "h"), "image1", img(id, "v"), "image2", img(id, "s"));
    }

    String channels(Request r) {
        String cat = r.get("nns_category_id");
        Element as = asset(r.get("nns_media_assets_id"));
        StringBuilder il = new StringBuilder();
        for (Element ch : kids(as, "channel")) {
            if (cat.isEmpty() || "1000".equals(cat) || cat.equals(at(ch, "category"))) {
                String id = at(ch, "id");
                String typeName = "";
                for (Element c : kids(as, "category")) {
                    typeName = at(c, "id").equals(at(ch, "category")) ? at(c, "name") : typeName;
                }
                il.append(el("i", t("id", id), t("name", at(ch, "name")), t("type_name", typeName), t("img_h", img(id, "h")), t("img_v", img(id, "v")),
                        t("img_s", img(id, "s")), t("hls_multi_kbps", ""), el("media_list", el("i", t("quality", "hd"))),
                        el("arg_list", t("c_no", at(ch, "c_no")), t("category", at(ch, "category")), t("caps", at(ch, "caps")),
                                t("c_ts_limit_min", "0"), t("c_ts_limit_max", "7200"), t("c_ts_default_pos", "0"),
                                t("pay_status", at(ch, "product_id").isEmpty() ? "0" : "1"))));
            }
        }
        return reply(el("l", el("il", il)));
    }

    String videoAsset(Request r) {
        Element v = item(r.get("nns_video_id"));
        if (v == null) {
            return reply(result("300601", "no such video"));
        }
        Element as = (Element) v.getParentNode();
        return reply(el("i", t("id", at(as, "id")), t("type", at(as, "type"))));
    }

    String assetCatalog(Request r) {
        String id = r.get("nns_media_assets_id");
        Element as = asset(id);
        StringBuilder cats = new StringBuilder();
        for (Element c : kids(as, "category")) {
            cats.append(el("i", t("id", at(c, "id")), t("name", at(c, "name")), t("type", at(c, "type")), t("img0", img(at(c, "id"), "h")),
                    t("img_icon", img(at(c, "id"), "s"))));
        }
        return reply(t("id", id), t("name", at(as, "name")), t("type", at(as, "type")), t("img0", img(id, "h")), t("img_icon", img(id, "s")),
                el("arg_list", el("category_list", cats)));
    }

    String videoList(Request r) {
        List<Element> list = videosIn(r.get("nns_media_asset_id"), r.get("nns_category_id"));
        int[] p = page(r, list.size(), 30);
        StringBuilder il = new StringBuilder();
        for (Element v : list.subList(p[0], p[1])) {
            String id = at(v, "id");
            il.append(el("i", t("id", id), t("name", at(v, "name")), t("info", at(v, "desc")), t("score", at(v, "score")), t("cp_id", at(v, "cp_id")),
                    t("img_v", img(id, "v")), t("img_h", img(id, "h")), t("img_small", img(id, "s")), t("mark_img", ""),
                    el("arg_list", t("video_type", "0"), t("view_type", "0"), t("kind", at(v, "kind")), t("video_director", at(v, "director")),
                            t("video_actor", at(v, "actor")), t("new_index", at(v, "episodes")), t("all_index", at(v, "episodes")))));
        }
        return reply(el("l", el("page_ctrl", t("total_rows", list.size()), t("cur_page", p[2]), t("total_page", p[3])), el("il", il)));
    }

    String assetSubItems(Request r) {
        String id = r.get("nns_media_asset_id");
        Element as = asset(id);
        int videos = num(r.get("nns_video_size"), 6), specials = num(r.get("nns_special_size"), 6);
        StringBuilder il = new StringBuilder();
        for (Element c : kids(as, "category")) {
            List<Element> list = videosIn(id, at(c, "id"));
            StringBuilder vl = new StringBuilder(), sl = new StringBuilder();
            for (Element v : list.subList(0, Math.min(videos, list.size()))) {
                vl.append(el("i", t("id", at(v, "id")), t("name", at(v, "name")), t("type", "0"), t("mark", ""), t("img_v", img(at(v, "id"), "v")),
                        el("arg_list", t("summary", at(v, "desc")), t("kind", at(v, "kind")), t("area", at(v, "area")),
                                t("online_time", at(v, "year")), t("user_score", at(v, "score")))));
            }
            int n = 0;
            for (Element s : kids(file("media.xml"), "special")) {
                if (at(s, "category").equals(at(c, "id")) && n++ < specials) {
                    sl.append(el("i", t("type", "special"), t("id", at(s, "id")), t("name", at(s, "name")),
                            el("arg_list", t("summary", at(s, "summary")), t("poster", img(at(s, "id"), "h")))));
                }
            }
            il.append(el("i", t("id", at(c, "id")), t("type", at(as, "type")), t("name", at(c, "name")),
                    el("arg_list", t("total_video_rows", list.size()), t("total_special_rows", n),
                            el("video_list", el("il", vl)), el("special_list", el("il", sl)))));
        }
        return reply(el("l", el("media_asset_info", t("media_asset_id", id), t("name", at(as, "name")), t("img_h", img(id, "h"))), el("il", il)));
    }

    String videoInfo(Request r) {
        Element v = item(r.get("nns_video_id"));
        if (v == null) {
            return reply(result("300601", "no such video"));
        }
        String id = at(v, "id");
        if (live(v)) {
            StringBuilder pb = new StringBuilder();
            for (String[] p : programs(v)) {
                pb.append(el("i", t("name", p[0]), t("begin_time", p[1]), t("time_len", p[2])));
            }
            return reply(el("i", t("id", id), t("name", at(v, "name")), el("arg_list", el("live_info", t("pindao_order", at(v, "c_no")), el("playbill", pb)))));
        }
        return reply(el("i", t("id", id), t("name", at(v, "name")), t("img_v", img(id, "v")), t("img_h", img(id, "h")), t("img_s", img(id, "s")),
                el("arg_list", el("vod_info", t("summary", at(v, "desc")), t("cp_id", at(v, "cp_id")), t("watch_focus", ""),
                        t("index_count", at(v, "episodes")), t("video_new_index", at(v, "episodes")), t("view_type", "0"), t("kind", at(v, "kind")),
                        t("area", at(v, "area")), t("show_time", at(v, "year")), t("user_score", at(v, "score")), t("play_count", "0"),
                        t("time_len", at(v, "len")), t("actor", at(v, "actor")), t("director", at(v, "director")),
                        el("actor_label_list", el("actor_label", personLabels(at(v, "actor")))),
                        el("director_label_list", el("director_label", personLabels(at(v, "director"))))))));
    }

    String personLabels(String names) {
        StringBuilder sb = new StringBuilder();
        for (String name : csv(names)) {
            String label = "";
            for (Element s : kids(file("media.xml"), "star")) {
                label = at(s, "name").equals(name) ? at(s, "label_id") : label;
            }
            sb.append(el("i", t("label_id", label), t("name", name)));
        }
        return sb.toString();
    }

    String multiInfo(Request r) {
        StringBuilder il = new StringBuilder();
        for (String id : csv(r.get("nns_video_ids"))) {
            Element v = item(id);
            if (v != null) {
                il.append(el("i", t("id", id), t("type", live(v) ? "1" : "0"), el("arg_list",
                        el("base_info", t("name", at(v, "name")), t("img_h", img(id, "h")), t("img_v", img(id, "v")), t("info", at(v, "desc"))),
                        el("corner_mark", t("mark", ""), t("corner_mark_img", "")))));
            }
        }
        return reply(el("l", el("il", il)));
    }

    /** n39_a_12 (JSON): a channel's playbill from nns_before_day days ago to nns_after_day days ahead. */
    String playbill(Request r) {
        Element ch = item(r.get("nns_video_id"));
        StringBuilder il = new StringBuilder();
        if (live(ch)) {
            int before = Math.abs(num(r.get("nns_before_day"), 0)), after = Math.abs(num(r.get("nns_after_day"), 0));
            for (int d = -before; d <= after; d++) {
                String day = date("yyyyMMdd", System.currentTimeMillis() + d * 86400000L);
                for (String[] p : programs(ch)) {
                    il.append(il.length() == 0 ? "" : ",").append("{\"name\":").append(json(p[0])).append(",\"arg_list\":{\"day\":").append(json(day))
                            .append(",\"begin_time\":").append(json(p[1])).append(",\"time_len\":").append(json(p[2])).append("}}");
                }
            }
        }
        String id = at(ch, "id");
        return "{\"name\":" + json(at(ch, "name")) + ",\"info\":\"\",\"img_h\":" + json(ch == null ? "" : img(id, "h")) + ",\"img_v\":"
                + json(ch == null ? "" : img(id, "v")) + ",\"arg_list\":{\"time_zone\":\"8\",\"c_no\":" + json(at(ch, "c_no")) + "},\"l\":{\"il\":[" + il + "]}}";
    }

    /** n39_a_18 (JSON): what each of nns_video_ids is showing now. */
    String currentPrograms(Request r) {
        StringBuilder il = new StringBuilder();
        for (String id : csv(r.get("nns_video_ids"))) {
            Element ch = item(id);
            if (live(ch)) {
                String[] p = onAir(ch);
                il.append(il.length() == 0 ? "" : ",").append("{\"name\":").append(json(p[0])).append(",\"arg_list\":{\"video_id\":").append(json(id))
                        .append(",\"day\":").append(json(now("yyyyMMdd"))).append(",\"begin_time\":").append(json(p[1]))
                        .append(",\"time_len\":").append(json(p[2])).append("}}");
            }
        }
        return "{\"l\":{\"il\":[" + il + "]}}";
    }

    /** n39_a_8: ids are this server's own, so each maps to itself. */
    String transformKeys(Request r) {
        StringBuilder il = new StringBuilder();
        for (String id : csv(r.get("nns_ids"))) {
            il.append(el("i", t("type", r.get("nns_type")), t("id", id),
                    el("arg_list", t("video_id", id), t("index", r.get("nns_index").isEmpty() ? "0" : r.get("nns_index")))));
        }
        return reply(el("l", el("il", il)));
    }

    String mediaIndex(Request r) {
        Element v = item(r.get("nns_video_id"));
        int count = Math.max(1, num(at(v, "episodes"), 1));
        int[] p = page(r, v == null ? 0 : count, 30);
        StringBuilder idx = new StringBuilder();
        for (int i = p[0]; i < p[1]; i++) {
            idx.append(el("i", t("index", i), t("name", at(v, "name") + " " + (i + 1)), t("desc", ""), el("media_list", el("i", t("quality", "hd")))));
        }
        return reply(el("il", el("i", el("index_list", t("video_id", at(v, "id")), t("count_num", v == null ? 0 : count), t("count_page", p[3]), el("index", idx)))));
    }

    boolean matches(Element v, Request r) {
        String key = r.get("nns_search_key").toLowerCase(), label = r.get("nns_label_id"), cat = r.get("nns_media_assets_category_id");
        boolean byKey = key.isEmpty() || at(v, "name").toLowerCase().contains(key) || at(v, "py").toLowerCase().startsWith(key);
        boolean byLabel = label.isEmpty() || label.equals(at(v, "kind")) || csv(at(v, "actor") + "," + at(v, "director")).contains(starName(label));
        return byKey && byLabel && (cat.isEmpty() || cat.equals(at((Element) v.getParentNode(), "id")) || cat.equals(at(v, "category")));
    }

    String starName(String label) {
        for (Element s : kids(file("media.xml"), "star")) {
            if (at(s, "label_id").equals(label)) {
                return at(s, "name");
            }
        }
        return "\u0000";
    }

    String search(Request r) {
        List<Element> found = new ArrayList<>();
        for (Element v : items("video")) {
            if (matches(v, r)) {
                found.add(v);
            }
        }
        int[] p = page(r, found.size(), 40);
        StringBuilder items = new StringBuilder();
        for (Element v : found.subList(p[0], p[1])) {
            items.append(el("i", videoFields(v), t("original_id", at(v, "id")), t("corner_mark_img", "")));
        }
        return reply(t("count_num", found.size()), t("count_pages", p[3]), el("item", items));
    }

    String playbillSearch(Request r) {
        String key = r.get("nns_search_key").toLowerCase();
        int before = Math.abs(num(r.get("nns_before_day"), 0)), after = Math.abs(num(r.get("nns_after_day"), 0));
        List<String> found = new ArrayList<>();
        for (Element ch : items("channel")) {
            for (int d = -before; d <= after; d++) {
                String day = date("yyyy-MM-dd", System.currentTimeMillis() + d * 86400000L);
                for (String[] p : programs(ch)) {
                    if (key.isEmpty() || p[0].toLowerCase().contains(key) || at(ch, "name").toLowerCase().contains(key)) {
                        found.add(el("i", t("video_id", at(ch, "id")), t("video_name", at(ch, "name")), t("video_c_no", at(ch, "c_no")), t("playbill_name", p[0]),
                                el("arg_list", t("day", day), t("begin_time", p[1].substring(0, 2) + ":" + p[1].substring(2, 4) + ":" + p[1].substring(4)),
                                        t("time_len", p[2]))));
                    }
                }
            }
        }
        int[] p = page(r, found.size(), 40);
        return reply(el("l", el("page_ctrl", t("total_rows", found.size()), t("cur_page", p[2]), t("total_page", p[3])),
                el("il", String.join("", found.subList(p[0], p[1])))));
    }

    /** n3_a_a_14: a vod's detail, as attributes on the root. */
    String vodDetail(Request r) {
        Element v = item(r.get("nns_video_id"));
        if (v == null) {
            return reply(result("300601", "no such video"));
        }
        String id = at(v, "id");
        StringBuilder actors = new StringBuilder(), directors = new StringBuilder(), index = new StringBuilder();
        for (String n : csv(at(v, "actor"))) {
            actors.append(a("i", "id", "", "name", n));
        }
        for (String n : csv(at(v, "director"))) {
            directors.append(a("i", "id", "", "name", n));
        }
        int count = Math.max(1, num(at(v, "episodes"), 1));
        int[] p = page(r, count, 300);
        for (int i = p[0]; i < p[1]; i++) {
            index.append(a("i", "index", String.valueOf(i), "id", id + "_" + (i + 1), "name", at(v, "name") + " " + (i + 1), "desc", "", el("media_list", a("i", "type", "hd"))));
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + a("r", "id", id, "name", at(v, "name"), "desc", at(v, "desc"), "kind", at(v, "kind"), "area", at(v, "area"),
                "show_time", at(v, "year"), "user_score", at(v, "score"), "play_count", "0", "hls_multi_kbps", "", "img_v", img(id, "v"), "img_h", img(id, "h"),
                "img_s", img(id, "s"), el("actor_list", actors) + el("director_list", directors) + a("index_list", "count_num", String.valueOf(count), index.toString()));
    }

    String labelVideos(Request r) {
        List<Element> found = new ArrayList<>();
        for (Element v : videosIn(r.get("nns_media_assets_id"), "")) {
            if (r.get("nns_video_label_id").isEmpty() || csv(r.get("nns_video_label_id")).contains(at(v, "kind"))) {
                found.add(v);
            }
        }
        int[] p = page(r, found.size(), 16);
        StringBuilder sb = new StringBuilder();
        for (Element v : found.subList(p[0], p[1])) {
            sb.append(videoAttrs("i", v));
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + a("r", "count_num", String.valueOf(found.size()), "cur_pages", String.valueOf(p[2]),
                "count_pages", String.valueOf(p[3]), sb.toString());
    }

    String related(Request r) {
        Element v = item(r.get("nns_video_id"));
        StringBuilder sb = new StringBuilder();
        for (Element o : videosIn("", at(v, "category"))) {
            if (v != null && o != v) {
                sb.append(videoAttrs("i", o));
            }
        }
        return reply(sb);
    }

    /** The kinds of an asset's videos are its labels. */
    List<String> kinds(String asset) {
        List<String> kinds = new ArrayList<>();
        for (Element v : videosIn(asset, "")) {
            if (!kinds.contains(at(v, "kind"))) {
                kinds.add(at(v, "kind"));
            }
        }
        return kinds;
    }

    String labelTypes(Request r) {
        return reply(a("i", "type_id", "kind", "type_name", "类型", "count", String.valueOf(kinds(r.get("nns_media_assets_id")).size())));
    }

    String labels(Request r) {
        StringBuilder sb = new StringBuilder();
        for (String k : kinds(r.get("nns_media_assets_id"))) {
            sb.append(a("i", "id", k, "name", k));
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + a("r", "type_id", r.get("nns_label_type_id"), "type_name", "类型", sb.toString());
    }

    String hotWords(Request r) {
        List<Element> list = items("video");
        int[] p = page(r, list.size(), 10);
        StringBuilder sb = new StringBuilder();
        for (Element v : list.subList(p[0], p[1])) {
            sb.append(videoAttrs("i", v));
        }
        return reply(sb);
    }

    String special(Request r) {
        Element s = special(r.get("nns_special_id"));
        if (s == null) {
            return reply(result("1", "no such special"));
        }
        if ("n24_a_4".equals(r.api)) {
            return reply(result("0", "ok"), el("i", t("id", at(s, "id")), t("name", at(s, "name")), t("summary", at(s, "summary")), t("online", "1"),
                    t("img_h", img(at(s, "id"), "h"))));
        }
        List<String> ids = csv(at(s, "videos"));
        int[] p = page(r, ids.size(), 300);
        StringBuilder sb = new StringBuilder();
        for (String id : ids.subList(p[0], p[1])) {
            Element v = item(id);
            if (v != null) {
                sb.append(videoAttrs("i", v));
            }
        }
        return reply(sb);
    }

    String star(Request r) {
        for (Element s : kids(file("media.xml"), "star")) {
            if (at(s, "label_id").equals(r.get("nns_label_id"))) {
                String id = at(s, "label_id");
                StringBuilder args = new StringBuilder();
                for (int i = 0; i < s.getAttributes().getLength(); i++) {
                    args.append(t(s.getAttributes().item(i).getNodeName(), s.getAttributes().item(i).getNodeValue()));
                }
                return reply(el("i", t("type", "star"), t("id", id), t("name", at(s, "name")), t("alias_name", at(s, "alias_name")), t("info", at(s, "info")),
                        t("background", img(id, "h")), t("img_v", img(id, "v")), t("img_h", img(id, "h")), t("img_s", img(id, "s")), el("arg_list", args)));
            }
        }
        return reply(result("1", "no such star"));
    }

    // ---------------------------------------------------------------- ads, upgrade, misc (data/misc.xml, server.properties)

    String adPositions(Request r) {
        StringBuilder sb = new StringBuilder();
        for (Element p : kids(child(file("misc.xml"), "ads"), "pos")) {
            if (at(p, "event_type").equals(r.get("nns_event_type"))) {
                sb.append(el("ad_pos", t("ad_pos_id", at(p, "id")), t("alive_time", at(p, "alive_time"))));
            }
        }
        return reply(result("0", "ok"), sb);
    }

    String adPosOfVideo(Request r) {
        Element v = item(r.get("nns_video_id"));
        StringBuilder sb = new StringBuilder();
        for (Element p : kids(child(file("misc.xml"), "ads"), "pos")) {
            if (v != null && at(p, "event_type").equals("5")) {
                sb.append(el("ad_pos", t("ad_pos_id", at(p, "id")), t("alive_time", at(p, "alive_time"))));
            }
        }
        return reply(result("0", "ok"), sb);
    }

    String ad(Request r) {
        for (Element p : kids(child(file("misc.xml"), "ads"), "pos")) {
            if (at(p, "id").equals(r.get("nns_ad_pos_id"))) {
                StringBuilder images = new StringBuilder(), videos = new StringBuilder();
                for (Element i : kids(p, "image")) {
                    images.append(a("i", "url", at(i, "url")));
                }
                for (Element v : kids(p, "video")) {
                    videos.append(a("i", "video_id", at(v, "video_id"), "video_type", at(v, "video_type")));
                }
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + a("r", "id", at(p, "id"),
                        a("image_list", "action", at(p, "action"), "interval", at(p, "interval"), images.toString()) + el("video_list", videos));
            }
        }
        return reply(result("1", "no such ad position"));
    }

    /** n22_a_1: state 0 (an update) when the data file's version is newer than the nns_version sent, else 1. */
    String upgrade(Request r) {
        String[] have = r.get("nns_version").replaceAll("^([0-9.]*).*", "$1").split("\\."), offer = prop("upgrade.ver").split("\\.");
        int cmp = 0;
        for (int i = 0; cmp == 0 && i < Math.max(have.length, offer.length); i++) {
            cmp = Integer.compare(num(i < offer.length ? offer[i] : "0", 0), num(i < have.length ? have[i] : "0", 0));
        }
        return reply(a("app", "ver", prop("upgrade.ver"), "state", cmp > 0 ? "0" : "1", "type", prop("upgrade.type"), "url", prop("upgrade.url"),
                "app_version", prop("upgrade.app_version"), "desc", prop("upgrade.desc").replace("\\n", "\n")));
    }

    String speedItems(Request r) {
        StringBuilder sb = new StringBuilder();
        for (Element i : kids(child(file("misc.xml"), "speed"), "i")) {
            sb.append(xml(i));
        }
        return reply(el("l", sb));
    }

    String weather(Request r) {
        String[] week = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        Calendar c = Calendar.getInstance(ZONE);
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + a("r", "name", prop("weather.city"), "current_time", now("yyyy-MM-dd HH:mm"),
                "current_week", week[c.get(Calendar.DAY_OF_WEEK) - 1], "dress", prop("weather.dress"), "zwx", prop("weather.zwx"),
                a("day", "temp_low", prop("weather.temp_low"), "temp_high", prop("weather.temp_high"), "desc", prop("weather.desc"),
                        "wind", prop("weather.wind"), "img_url", img("weather", "s"), "img_url1", img("weather", "h"), "img_url2", img("weather", "v")));
    }

    // ---------------------------------------------------------------- billing (data/products.xml, cards.xml, goods.xml)

    List<Element> productItems() {
        return kids(child(file("products.xml"), "product"), "i");
    }

    Element product(String id) {
        for (Element p : productItems()) {
            if (text(p, "product_id").equals(id)) {
                return p;
            }
        }
        return null;
    }

    static final String TIME = "yyyy-MM-dd HH:mm:ss";

    static long parse(String time) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(TIME);
            f.setTimeZone(ZONE);
            return f.parse(time).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The end of a product bought at from: amount x price_unit (year, month, day, hour; else one day). */
    static long expiry(Element p, long from) {
        Calendar c = Calendar.getInstance(ZONE);
        c.setTimeInMillis(from);
        String unit = text(p, "price_unit");
        int field = "year".equals(unit) ? Calendar.YEAR : "month".equals(unit) ? Calendar.MONTH : "hour".equals(unit) ? Calendar.HOUR : Calendar.DATE;
        c.add(field, Math.max(1, num(text(p, "amount"), 1)));
        return c.getTimeInMillis();
    }

    /** u now holds the product (key: product id, or "video:<id>" for one video) until `until` (0: by the catalogue). */
    void grant(User u, String key, String name, String price, long from, long until) {
        Element p = product(key);
        Map<String, String> old = u.products.get(key);
        long start = old != null && parse(old.get("exp_end_time")) > from ? parse(old.get("exp_end_time")) : from;
        long end = until > 0 ? start + (until - from) : expiry(p, start);
        Map<String, String> m = new LinkedHashMap<>();
        boolean video = key.startsWith("video:");
        m.put("product_id", key);
        m.put("product_type", video ? "single" : text(p, "product_type"));
        m.put("product_name", name == null || name.isEmpty() ? text(p, "product_name") : name);
        m.put("video_id", video ? key.substring(6) : "");
        m.put("video_name", video ? name : "");
        m.put("price", price);
        m.put("currency_type", "CNY");
        m.put("product_fee_id", text(p, "product_fee_id"));
        m.put("product_fee_name", text(p, "product_fee_name"));
        m.put("buy_time", date(TIME, from));
        m.put("exp_begin_time", date(TIME, old != null ? parse(old.get("exp_begin_time")) : from));
        m.put("exp_end_time", date(TIME, end));
        m.put("use_state", "0");
        m.put("renew", text(p, "whether_renew").isEmpty() ? "0" : text(p, "whether_renew"));
        m.put("unsubscribe", "0");
        m.put("auto_renew", text(p, "auto_renew").isEmpty() ? "0" : text(p, "auto_renew"));
        m.put("platform_id", "stb");
        u.products.put(key, m);
    }

    static boolean valid(Map<String, String> held) {
        return held != null && parse(held.get("exp_end_time")) > System.currentTimeMillis();
    }

    /** Free, or bought (the video itself or one of the products it names). */
    static boolean entitled(User u, Element v) {
        String need = at(v, "product_id");
        if (need.isEmpty()) {
            return true;
        }
        if (u == null) {
            return false;
        }
        if (valid(u.products.get("video:" + at(v, "id")))) {
            return true;
        }
        for (String pid : csv(need)) {
            if (valid(u.products.get(pid))) {
                return true;
            }
        }
        return false;
    }

    static String okResult() {
        return el("result", t("state", OK), t("sub_state", ""), t("boss_state", OK), t("reason", "ok"));
    }

    String productList(Request r, User u) {
        List<String> ids = csv(r.get("nns_product_id")), groups = csv(r.get("nns_group_ids"));
        String type = r.get("nns_product_type"), cp = r.get("nns_cp_id");
        StringBuilder ps = new StringBuilder(), gs = new StringBuilder();
        List<String> shown = new ArrayList<>();
        for (Element p : productItems()) {
            if ((ids.isEmpty() || ids.contains(text(p, "product_id"))) && (groups.isEmpty() || groups.contains(text(p, "group_id")))
                    && (type.isEmpty() || type.equals(text(p, "product_type"))) && (cp.isEmpty() || text(p, "cp_id").isEmpty() || cp.equals(text(p, "cp_id")))) {
                ps.append(el("i", inner(p), t("exp_end_time", date(TIME, expiry(p, System.currentTimeMillis())))));
                shown.add(text(p, "group_id"));
            }
        }
        for (Element g : kids(child(file("products.xml"), "product_group"), "i")) {
            if (shown.contains(text(g, "nns_id"))) {
                gs.append(xml(g));
            }
        }
        return reply(okResult(), el("product_group", gs), el("product", ps));
    }

    String ordered(Request r, User u) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> m : u.products.values()) {
            sb.append(el("i", fields(m)));
        }
        return reply(okResult(), el("user_product", sb), el("device_product"));
    }

    String discounts(Request r) {
        for (Element d : kids(file("products.xml"), "discounts")) {
            if (at(d, "product_id").equals(r.get("nns_product_id"))) {
                return reply(okResult(), el("discount_list", inner(d)));
            }
        }
        return reply(okResult(), el("discount_list"));
    }

    String myVideos(Request r, User u) {
        StringBuilder sb = new StringBuilder();
        for (Element v : videosIn(r.get("nns_media_assets_id"), r.get("nns_category_id"))) {
            String id = at(v, "id");
            if (!at(v, "product_id").isEmpty() && entitled(u, v)) {
                sb.append(el("i", t("nns_assists_id", at((Element) v.getParentNode(), "id")), t("nns_category_id", at(v, "category")),
                        el("video_info", t("nns_id", id), t("nns_name", at(v, "name")), t("nns_video_type", "0"), t("nns_view_type", "0"),
                                t("nns_new_index", at(v, "episodes")), t("nns_all_index", at(v, "episodes")), t("nns_kind", at(v, "kind")),
                                t("nns_director", at(v, "director")), t("nns_actor", at(v, "actor")), t("nns_image_v", img(id, "v")),
                                t("nns_image_h", img(id, "h")), t("nns_image_s", img(id, "s")))));
            }
        }
        return reply(okResult(), el("user_product", sb), el("device_product"));
    }

    /** The product stays until its end but is no longer renewed. */
    String unsubscribe(Request r, User u) {
        Map<String, String> held = u.products.get(r.get("nns_product_id"));
        if (!valid(held)) {
            return reply(result("300705", "product not ordered"));
        }
        held.put("unsubscribe", "1");
        held.put("renew", "0");
        held.put("auto_renew", "0");
        return reply(result(OK, "unsubscribed"));
    }

    String payChannels(Request r) {
        StringBuilder sb = new StringBuilder();
        for (Element c : kids(child(file("products.xml"), "channel_list"), "i")) {
            // not_for: the products the channel does not sell
            if ((!"2".equals(r.get("nns_enable_auto_order")) || "1".equals(text(c, "auto_order")))
                    && !csv(text(c, "not_for")).contains(r.get("nns_product_id"))) {
                sb.append(xml(c));
            }
        }
        return reply(result("0", "ok"), el("channel_list", sb));
    }

    /** n60_a_1 / n60_a_20: an unpaid order for the amount the request names; no product means a recharge. */
    String createOrder(Request r, User u) {
        boolean third = "n60_a_20".equals(r.api);
        String pid = third ? r.get("nns_cp_product_id") : r.get("nns_product_id");
        BigDecimal money;
        try {
            money = new BigDecimal(r.get("nns_order_total_price").isEmpty() ? r.get("nns_money") : r.get("nns_order_total_price")).setScale(2);
        } catch (Exception e) {
            return reply(result("1", "bad amount"));
        }
        if (money.signum() <= 0 || !third && !pid.isEmpty() && product(pid) == null) {
            return reply(result("1", money.signum() <= 0 ? "bad amount" : "no such product"));
        }
        Order o = new Order();
        o.id = now("yyyyMMddHHmmss") + String.format("%04d", ++seq % 10000);
        o.userId = u.id;
        o.productId = pid;
        o.productName = !r.get("nns_name").isEmpty() ? r.get("nns_name") : pid.isEmpty() ? "余额充值" : text(product(pid), "product_name");
        o.channel = third ? r.get("nns_pay_channel_id") : r.get("nns_channel_id");
        o.mode = third ? r.get("nns_pay_mode_id") : r.get("nns_mode_id");
        o.money = money.toPlainString();
        o.kind = third ? "third" : pid.isEmpty() ? "recharge" : "product";
        o.created = System.currentTimeMillis();
        orders.put(o.id, o);
        return reply(el("result", t("state", "0"), t("boss_state", OK), t("reason", "order created")), orderNode("pay_order", o),
                el("buy_order", t("id", o.id), t("order_total_price", o.money)));
    }

    static String orderNode(String name, Order o) {
        return el(name, t("id", o.id), t("money", o.money), t("status", o.status), t("product_id", o.productId), t("create_time", date(TIME, o.created)));
    }

    /** The caller's own order named by the request, or null. */
    Order order(Request r, User u, String key) {
        Order o = orders.get(r.get(key));
        return o != null && u != null && o.userId.equals(u.id) ? o : null;
    }

    String queryOrder(Request r, User u) {
        Order o = order(r, u, "nns_order_id");
        return o == null ? reply(result("1", "no such order")) : reply(result("0", o.status), orderNode("order", o));
    }

    String consumption(Request r, User u) {
        List<Order> paid = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.userId.equals(u.id) && "paid".equals(o.status)) {
                paid.add(0, o);
            }
        }
        int[] p = page(r, paid.size(), 9999);
        StringBuilder sb = new StringBuilder();
        for (Order o : paid.subList(p[0], p[1])) {
            Map<String, String> held = u.products.get(o.productId);
            sb.append(el("i", t("id", o.id), t("name", o.productName), t("channel_name", channelName(o.channel)), t("money", o.money),
                    t("pay_success_time", date(TIME, o.paid)), t("create_time", date(TIME, o.created)), t("product_id", o.productId),
                    t("auto_renew", held == null ? "0" : held.get("auto_renew"))));
        }
        return reply(okResult(), t("count", paid.size()), el("user_pay_list", sb));
    }

    String channelName(String channelId) {
        Element c = channel(channelId);
        return c == null ? channelId : text(c, "desc");
    }

    /** The pay channel of products.xml with that id, or null. */
    Element channel(String channelId) {
        for (Element c : kids(child(file("products.xml"), "channel_list"), "i")) {
            if (text(c, "id").equals(channelId)) {
                return c;
            }
        }
        return null;
    }

    String bills(Request r, User u) {
        StringBuilder sb = new StringBuilder();
        for (Order o : orders.values()) {
            if (o.userId.equals(u.id)) {
                sb.insert(0, el("i", t("nns_id", o.id), t("nns_create_time", date(TIME, o.created)), t("nns_modify_time", date(TIME, Math.max(o.created, o.paid))),
                        t("nns_pay_sucess_time", o.paid == 0 ? "" : date(TIME, o.paid)), t("nns_product_name", o.productName),
                        t("nns_money", new BigDecimal(o.money).movePointRight(2).setScale(0).toPlainString()), t("nns_pay_channel_id", o.channel),
                        t("nns_mode", o.mode), t("nns_name", o.productName), t("nns_state", o.status)));
            }
        }
        return reply(okResult(), el("bill_list", sb));
    }

    /** n60_a_6 / n60_a_9 / n60_a_21: the QR code a phone pays the order with; paying is up to the test. */
    String payQrcode(Request r, User u) {
        if ("boss_pay".equals(text(channel(r.get("nns_channel_id")), "pay_platform_id"))) {
            return balancePay(r, u);
        }
        Order o = order(r, u, "nns_order_id");
        if (o == null || !"unpaid".equals(o.status)) {
            return reply(result("1", o == null ? "no such order" : "order is " + o.status));
        }
        o.channel = r.get("nns_channel_id").isEmpty() ? o.channel : r.get("nns_channel_id");
        o.mode = r.get("nns_mode_id").isEmpty() ? o.mode : r.get("nns_mode_id");
        return reply(result("0", "ok"), t("qrcode_url", "${base}/pay/qr?order_id=" + o.id + "&channel=" + o.channel),
                t("expire_time", prop("param.weixin.weixin_qrcode_count_down")));
    }

    /** n60_a_13: 310001 paid, 310002 failed, 310000 not paid (yet). */
    String payState(Request r) {
        Order o = orders.get(r.get("nns_business_id"));
        String status = o == null ? "310002" : "paid".equals(o.status) ? "310001" : "failed".equals(o.status) ? "310002" : "310000";
        String reason = o == null ? "no such order" : "unpaid".equals(o.status) ? "not paid" : "failed".equals(o.status) ? o.reason : "paid";
        return reply(result("0", "ok"), el("data", t("status", status), t("reason", reason), t("order_id", r.get("nns_business_id"))));
    }

    /**
     * n60_a_17 / n60_a_32, and n60_a_21 on the balance channel: pay from the balance; refused when
     * it is too low, done only once the order is confirmed paid (a test's chargeDecision may decide it now).
     */
    String balancePay(Request r, User u) {
        Order o = order(r, u, "nns_order_id");
        boolean low = o != null && !o.fromBalance && u.money.compareTo(new BigDecimal(o.money)) < 0;
        if (o != null && !low && chargeDecision != null && "unpaid".equals(o.status)) {
            chargeDecision.accept(o.id);
        }
        String extra = "n60_a_32".equals(r.api) ? t("nns_pay_channel_id", r.get("nns_channel_id")) + t("nns_pay_mode_id", r.get("nns_mode_id")) : "";
        String state, reason;
        if (o == null) {
            state = "1";
            reason = "no such order";
        } else if (low) {
            state = "1";
            reason = "balance too low";
        } else if ("failed".equals(o.status)) {
            state = "1";
            reason = o.reason;
        } else if ("unpaid".equals(o.status)) {
            state = "2";
            reason = "payment not confirmed";
        } else {
            if (!o.fromBalance) {
                o.fromBalance = true;
                u.money = u.money.subtract(new BigDecimal(o.money));
            }
            state = "0";
            reason = "paid";
        }
        return reply(el("result", t("state", state), t("boss_state", OK), t("reason", reason)), extra, o == null ? "" : orderNode("pay_order", o),
                t("data", u.money.setScale(2)));
    }

    String remainExchangeTimes(Request r) {
        User u = caller(r);
        if (denied(r, u) != null) {
            return "{\"result\":{\"state\":\"300100\",\"reason\":\"token not found\"},\"data\":{\"remain_times\":\"0\"}}";
        }
        int n = 0;
        for (Map<String, String> c : u.cards) {
            n += "ticket".equals(c.get("nns_card_class")) && "0".equals(c.get("nns_use_state")) ? 1 : 0;
        }
        return "{\"result\":{\"state\":\"300000\",\"reason\":\"ok\"},\"data\":{\"remain_times\":\"" + n + "\"}}";
    }

    /** n60_a_49 (JSON): the auto renew state of each of nns_buy_product_id. */
    String contracts(Request r) {
        User u = caller(r);
        if (denied(r, u) != null) {
            return "{\"result\":{\"state\":\"300100\",\"reason\":\"token not found\"},\"auto_renew_buy_product\":{}}";
        }
        StringBuilder sb = new StringBuilder();
        for (String pid : csv(r.get("nns_buy_product_id"))) {
            Map<String, String> held = u.products.get(pid);
            sb.append(sb.length() == 0 ? "" : ",").append(json(pid)).append(":{\"auto_renew_state\":")
                    .append(json(valid(held) ? held.get("auto_renew") : "0")).append('}');
        }
        return "{\"result\":{\"state\":\"300000\",\"reason\":\"ok\"},\"auto_renew_buy_product\":{" + sb + "}}";
    }

    Element cardDef(String sn) {
        for (Element c : kids(file("cards.xml"), "card")) {
            if (at(c, "sn").equals(sn)) {
                return c;
            }
        }
        return null;
    }

    Map<String, String> card(String sn, String typeId, String name, String cardClass, String from, long days, String useState, Element def) {
        long start = System.currentTimeMillis(), end = start + days * 86400000L;
        Map<String, String> m = new LinkedHashMap<>();
        m.put("nns_id", "card" + (++seq));
        m.put("nns_card_type_id", typeId);
        m.put("nns_card_batch_id", at(def, "batch"));
        m.put("nns_card_sn", sn);
        m.put("nns_card_name", name);
        m.put("nns_card_class", cardClass);
        m.put("nns_from", from);
        m.put("nns_use_state", useState);
        m.put("nns_begin_date", date("yyyy-MM-dd", start));
        m.put("nns_expire_date", date("yyyy-MM-dd", end));
        m.put("nns_create_time", date(TIME, start));
        m.put("nns_cp_id", at(def, "cp_id"));
        m.put("nns_cp_name", at(def, "cp_name"));
        m.put("nns_start_time", date("yyyy-MM-dd", start));
        m.put("nns_end_time", date("yyyy-MM-dd", end));
        return m;
    }

    /** n218_a_5: a card code from data/cards.xml, once; a product card grants its product for its days. */
    String activateCard(Request r, User u) {
        String sn = r.get("nns_card_sn").trim();
        Element c = cardDef(sn);
        for (Map<String, String> own : c == null ? u.cards : Collections.<Map<String, String>>emptyList()) {
            // a card the user got for points: activated at its external provider, once
            if (own.get("nns_card_sn").equals(sn) && "external_exchange_card".equals(own.get("nns_card_class"))) {
                if (externalCardsDown) {
                    return reply(result("1", "卡券激活失败，请稍后重试"));
                }
                if (!"0".equals(own.get("nns_use_state"))) {
                    return reply(result("3", "card already used"));
                }
                own.put("nns_use_state", "1");
                return reply(result("0", "card activated"), el("product"));
            }
        }
        if (c == null) {
            return reply(result("1", "no such card"));
        }
        if (usedCards.containsKey(sn)) {
            return reply(result("3", "card already used"));
        }
        usedCards.put(sn, u.id);
        long days = num(at(c, "days"), 30);
        String pid = at(c, "product_id");
        Map<String, String> card = card(sn, at(c, "type_id"), at(c, "name"), at(c, "class"), "exchange card", days, pid.isEmpty() ? "0" : "1", c);
        u.cards.add(card);
        String end = card.get("nns_expire_date");
        if (!pid.isEmpty()) {
            long now = System.currentTimeMillis();
            grant(u, pid, null, "0.00", now, now + days * 86400000L);
            end = u.products.get(pid).get("exp_end_time").substring(0, 10);
        }
        return reply(result("0", "card activated"), el("product", el("i", t("type_id", at(c, "type_id")), t("name", at(c, "name")), t("end_time", end))));
    }

    String userCards(Request r, User u) {
        List<String> sns = csv(r.get("nns_card_sn")), types = csv(r.get("nns_card_type_ids"));
        String state = r.get("nns_use_state"), cardClass = r.get("nns_card_class");
        StringBuilder list = new StringBuilder(), cps = new StringBuilder();
        Map<String, String[]> byCp = new LinkedHashMap<>();
        for (Map<String, String> c : u.cards) {
            if ((sns.isEmpty() || sns.contains(c.get("nns_card_sn"))) && (types.isEmpty() || types.contains(c.get("nns_card_type_id")))
                    && (state.isEmpty() || state.equals(c.get("nns_use_state"))) && (cardClass.isEmpty() || cardClass.equals(c.get("nns_card_class")))) {
                Map<String, String> f = new LinkedHashMap<>(c);
                String video = f.remove("video_name"), videoId = f.remove("video_id");
                list.append(el("i", fields(f), video == null ? "" : el("nns_video_img", t("nns_name", video), t("nns_image_v", img(videoId, "v")),
                        t("nns_image_h", img(videoId, "h")), t("nns_image_s", img(videoId, "s")))));
                // per cp: unused cards, first start, last end
                String[] cp = byCp.computeIfAbsent(c.get("nns_cp_name"), k -> new String[]{"0", c.get("nns_start_time"), c.get("nns_end_time")});
                cp[0] = String.valueOf(num(cp[0], 0) + ("0".equals(c.get("nns_use_state")) ? 1 : 0));
                cp[2] = c.get("nns_end_time").compareTo(cp[2]) > 0 ? c.get("nns_end_time") : cp[2];
            }
        }
        for (Map.Entry<String, String[]> e : byCp.entrySet()) {
            cps.append(el("i", t("nns_cp_name", e.getKey()), t("nns_start_time", e.getValue()[1]), t("nns_end_time", e.getValue()[2]),
                    t("nns_useful_times", e.getValue()[0])));
        }
        return reply(result(OK, "ok"), el("list", list), el("cp_list", cps));
    }

    /** n218_a_4: one of the user's unused movie tickets buys one video. */
    String exchangeCoupon(Request r, User u) {
        for (Map<String, String> c : u.cards) {
            if (c.get("nns_card_sn").equals(r.get("nns_card_sn")) && "ticket".equals(c.get("nns_card_class")) && "0".equals(c.get("nns_use_state"))) {
                String video = r.get("nns_video_id").isEmpty() ? r.get("nns_cp_video_id") : r.get("nns_video_id");
                c.put("nns_use_state", "1");
                c.put("video_name", r.get("nns_video_name"));
                c.put("video_id", video);
                long now = System.currentTimeMillis(), days = Math.max(1, num(prop("ticket.days"), 2));
                grant(u, "video:" + video, r.get("nns_video_name"), "0.00", now, now + days * 86400000L);
                return reply(result("0", "exchanged"), t("order_id", "x" + (++seq)), t("auth_len", days * 86400), t("order_name", r.get("nns_video_name")),
                        t("order_type", r.get("nns_order_type")), t("card_sn", c.get("nns_card_sn")), t("cp_id", r.get("nns_cp_id")));
            }
        }
        return reply(result("1", "no usable movie ticket"), t("card_sn", r.get("nns_card_sn")), t("cp_id", r.get("nns_cp_id")));
    }

    // ---------------------------------------------------------------- points (data/goods.xml)

    String exchangeList(Request r) {
        List<Element> goods = kids(file("goods.xml"), "i");
        return reply(result(goods.isEmpty() ? "300700" : OK, "ok"), el("integral_task", inner(file("goods.xml"))));
    }

    String exchangeGoods(Request r, User u) {
        Element g = null;
        for (Element i : kids(file("goods.xml"), "i")) {
            g = text(i, "nns_id").equals(r.get("nns_exchange_id")) ? i : g;
        }
        if (g == null) {
            return reply(result("300700", "no such goods"));
        }
        int cost = num(text(g, "nns_integral_value"), 0);
        if (u.points < cost) {
            return reply(result("300700", "积分不足，无法兑换该商品"));
        }
        String type = text(g, "nns_exchange_goods_type"), pid = text(g, "nns_exchange_goods_product_id");
        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("exchange_goods_type", type);
        extra.put("exchange_goods_product_id", pid);
        extra.put("nns_exchange_goods_id", text(g, "nns_id"));
        String info = "";
        if ("5".equals(type)) {
            String sn = "EX" + md5("card:" + (++seq)).substring(0, 12).toUpperCase();
            // an external card, usable once the app has activated it (n218_a_5)
            Map<String, String> card = card(sn, pid, text(g, "nns_goods_name"), "external_exchange_card", "points", num(prop("ticket.valid_days"), 90), "0", null);
            u.cards.add(card);
            extra.put("exchange_goods_card_id", pid);
            extra.put("nns_exchange_card_sn", sn);
            info = el("card_info", t("card_type_id", pid), t("card_name", text(g, "nns_goods_name")), t("card_id", card.get("nns_id")), t("card_sn", sn));
        } else if (product(pid) != null) {
            grant(u, pid, text(g, "nns_goods_name"), "0.00", System.currentTimeMillis(), 0);
        }
        addPoints(u, -cost, text(g, "nns_exchange_name"), extra);
        return reply(result(OK, "exchanged"), el("exchange_info", t("exchange_goods_type", type), info));
    }

    String exchangeRecords(Request r) {
        User u = caller(r);
        String no = denied(r, u);
        if (no != null) {
            return reply(no, el("user_integral_record"));
        }
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> rec : u.pointRecords) {
            if (rec.containsKey("exchange_goods_type")) {
                sb.insert(0, el("i", fields(rec)));
            }
        }
        return reply(result(OK, "ok"), el("user_integral_record", sb));
    }

    /** n224_a_10: points for nns_play_time seconds watched. */
    String watchPoints(Request r) {
        User u = caller(r);
        String no = denied(r, u);
        if (no != null) {
            return reply(no, t("task_integral", "0"));
        }
        int earned = num(r.get("nns_play_time"), 0) / 60 * num(prop("points.per_minute"), 0);
        if (earned > 0) {
            addPoints(u, earned, "watching", Collections.emptyMap());
        }
        return reply(result(OK, "ok"), t("task_integral", earned));
    }

    // ---------------------------------------------------------------- play auth

    String products(Element v) {
        StringBuilder sb = new StringBuilder();
        for (String pid : csv(at(v, "product_id"))) {
            Element p = product(pid);
            sb.append(el("i", t("product_id", pid), t("product_name", text(p, "product_name")), t("price", text(p, "price"))));
        }
        return el("product_list", sb);
    }

    /** "0" may play, "1" must buy, "9" token expired (the app refreshes it). */
    String authState(Request r, User u, Element v) {
        if (refusal(r, u == null ? null : u.id) != null || u == null && !r.get("nns_webtoken").isEmpty()) {
            return "9";
        }
        return entitled(u, v) ? "0" : "1";
    }

    String previewArgs(Element v) {
        return t("is_support_preview", at(v, "preview").isEmpty() ? "0" : "1") + t("preview_time", at(v, "preview")) + t("preview_infos", "");
    }

    String productAuth(Request r) {
        User u = caller(r);
        Element v = item(r.get("nns_video_id"));
        String state = refusal(r, u == null ? null : u.id) != null ? "9" : u != null && valid(u.products.get(r.get("nns_product_id"))) ? "0" : "1";
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + a("r", "state", state, "new_state", state, "reason", "0".equals(state) ? "ok" : "not purchased",
                el("preview_infos", previewArgs(v)) + el("product", t("product_id", r.get("nns_product_id"))) + el("arg_list")
                        + el("product_preview_infos", el("i", t("product_id", r.get("nns_product_id")), previewArgs(v))));
    }

    String playAuth(Request r) {
        User u = caller(r);
        Element v = item(r.get("nns_video_id"));
        if (v == null) {
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + a("r", "state", "300601", "new_state", "300601", "reason", "no such video");
        }
        String state = authState(r, u, v);
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + a("r", "state", state, "new_state", state, "reason", "0".equals(state) ? "ok" : "not purchased",
                el("buy_information", t("video_id", at(v, "id")), t("video_name", at(v, "name"))) + products(v) + el("arg_list", previewArgs(v))
                        + el("index_check_auth_data"));
    }

    /** n51_a_8 / n51_a_9 (nns_preview=1): the play URL when allowed. */
    String applyPlay(Request r) {
        User u = caller(r);
        Element v = item(r.get("nns_video_id"));
        if (v == null) {
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + a("r", "state", "300601", "new_state", "300601", "reason", "no such video");
        }
        String state = authState(r, u, v);
        boolean preview = "1".equals(r.get("nns_preview")) && "1".equals(state) && !at(v, "preview").isEmpty();
        String id = at(v, "id"), index = r.get("nns_video_index").isEmpty() ? "0" : r.get("nns_video_index");
        String media = "0".equals(state) || preview ? a("video", "cp_id", at(v, "cp_id"), a("index", "id", id + "_" + index, "index_num", index,
                a("media", "id", "m_" + id, "quality", "hd", "url", "${base}/media/" + id + (preview ? "_preview" : "") + ".m3u8"))) : "";
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + a("r", "state", preview ? "0" : state, "new_state", state,
                "reason", "0".equals(state) ? "ok" : preview ? "preview" : "not purchased",
                media + el("arg_list", previewArgs(v), t("drm_flag", "0"), t("drm_encrypt_solution", ""))
                        + el("buy_information", t("video_id", id)) + products(v) + el("index_check_auth_data"));
    }

    String authVideoList(Request r) {
        User u = caller(r);
        StringBuilder il = new StringBuilder();
        for (Element v : videosIn(r.get("nns_assets_id"), r.get("nns_category_id"))) {
            if (!at(v, "product_id").isEmpty() && entitled(u, v)) {
                il.append(el("i", t("video_id", at(v, "id")), t("name", at(v, "name"))));
            }
        }
        return reply(result("0", "ok"), el("l", el("il", il)));
    }

    // ---------------------------------------------------------------- for tests

    /** Every call received so far, in order. */
    public List<Request> requests() {
        return Collections.unmodifiableList(requests);
    }

    /** The calls received for one api id. */
    public List<Request> requests(String api) {
        List<Request> list = new ArrayList<>();
        for (Request r : requests) {
            if (r.api.equals(api)) {
                list.add(r);
            }
        }
        return list;
    }

    /** The id of the last order created, or null. */
    public synchronized String lastOrderId() {
        String id = null;
        for (String k : orders.keySet()) {
            id = k;
        }
        return id;
    }

    /** The pay platform confirms the order: products are granted, a recharge credits the balance. */
    public synchronized void markOrderPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null || !"unpaid".equals(o.status)) {
            return;
        }
        o.status = "paid";
        o.paid = System.currentTimeMillis();
        User u = user(o.userId);
        if ("recharge".equals(o.kind)) {
            u.money = u.money.add(new BigDecimal(o.money));
        } else {
            grant(u, o.productId, o.productName, o.money, o.paid, 0);
        }
    }

    /**
     * userId has bought productId ("" for one no longer in the catalogue) through channelId (e.g.
     * "c_boss") and paid: the product held carries that channel's pay platform and, with
     * autoRenew, renews itself. Returns the order id.
     */
    public synchronized String orderPaid(String userId, String productId, String channelId, boolean autoRenew) {
        Element p = product(productId);
        Order o = new Order();
        o.id = now("yyyyMMddHHmmss") + String.format("%04d", ++seq % 10000);
        o.userId = userId;
        o.productId = productId;
        o.productName = p == null ? "已下架产品" : text(p, "product_name");
        o.channel = channelId;
        o.mode = "";
        o.money = p == null ? "0.00" : text(p, "price");
        o.kind = "product";
        o.created = System.currentTimeMillis();
        orders.put(o.id, o);
        markOrderPaid(o.id);
        Map<String, String> held = user(userId).products.get(productId);
        if (channel(channelId) != null) {
            held.put("platform_id", text(channel(channelId), "pay_platform_id"));
        }
        held.put("auto_renew", autoRenew ? "1" : "0");
        return o.id;
    }

    /**
     * From now on each balance charge the balance covers first hands its unpaid order's id to
     * decision (a test's own markOrderPaid or markOrderFailed), as the pay platform deciding it then.
     */
    public void decideCharges(Consumer<String> decision) {
        chargeDecision = decision;
    }

    /** While down, the provider of the cards bought with points activates none (n218_a_5 fails). */
    public void externalCardsDown(boolean down) {
        externalCardsDown = down;
    }

    public synchronized void markOrderFailed(String orderId, String reason) {
        Order o = orders.get(orderId);
        if (o != null && "unpaid".equals(o.status)) {
            o.status = "failed";
            o.reason = reason;
        }
    }

    public void markOrderFailed(String orderId) {
        markOrderFailed(orderId, "payment failed");
    }

    /** From now on a GET of path (e.g. "/plugin/vip_v1.zip") answers these bytes, as a package download. */
    public void publishPackage(String path, byte[] data) {
        packages.put(path, data);
    }

    /** From now on n2_a_3 tells a time this far from the host's clock, as to a box whose own clock is off. */
    public void shiftClock(long millis) {
        clockShift = millis;
    }

    /** From now on n22_a_1 offers version ver (type "force" or "0"), its package at url (${base} allowed). */
    public synchronized void publishVersion(String ver, String type, String url) {
        prop("");
        props.setProperty("upgrade.ver", ver);
        props.setProperty("upgrade.app_version", ver);
        props.setProperty("upgrade.type", type);
        props.setProperty("upgrade.url", url);
    }

    /** From now on n1_a_1 sends the setting group.key (e.g. "report.is_need_log") with this value, or leaves it out when null. */
    public synchronized void setParam(String groupKey, String value) {
        prop("");
        if (value == null) {
            props.remove("param." + groupKey);
        } else {
            props.setProperty("param." + groupKey, value);
        }
    }

    /** From now on the device, user id or MAC `who` is refused: token lost (300100). */
    public void refuseUser(String who) {
        refuseUser(who, "300100", "300103");
    }

    /** From now on the device, user id or MAC `who` is answered with this state and sub state. */
    public synchronized void refuseUser(String who, String state, String subState) {
        refusals.put(who, new String[]{state, subState});
    }

    /** The verify code this server "sent by SMS" to phone, or null. */
    public synchronized String verifyCode(String phone) {
        return verifyCodes.get(phone);
    }

    /** The QR login ticket is scanned and confirmed on a phone by userId. */
    public synchronized void scanTicket(String ticket, String userId) {
        if (tickets.containsKey(ticket)) {
            tickets.put(ticket, userId);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        OttBackend backend = new OttBackend(args.length > 0 ? Integer.parseInt(args[0]) : 18090,
                args.length > 1 ? args[1] : DEFAULT_DATA);
        backend.start();
        System.out.println("OTT backend stand-in at " + backend.baseUrl() + "/nn_cms/STBindex");
        Thread.currentThread().join();
    }
}
