/*
 * Stand-in for the app's data server (ChartState.getServerUrl(): POST /SmaSrv/SSTK, the framed binary protocol of
 * NetProtocol) and for its static files: the remote config (GET /appconfig/config.txt), the url_js script list and
 * script (/js/list.json, /js/realtime.js), the url_all_share history file (/data/allshare.dat) and the news page
 * the news_js script points at (/news?symbol=..). Accounts, sessions, saved account state and price alarms live in
 * memory, per server instance; market data comes from Market. Plain JDK HttpServer on the loopback interface.
 * Run: main(port); tests: start(0) returns the port, stop() ends it.
 */
package stubserver;

import app.ui.DataWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public final class StubServer {
    static final int MAGIC = 0xAABBCCDD, TRIAL_DAYS = 30;
    static final String NO_SESSION = "Bạn chưa đăng nhập hoặc phiên đăng nhập đã hết hạn.";
    static HttpServer server;

    static final class User {
        String email, token;
        byte[] pass, state;
        LocalDate registered;
        List<Alarm> alarms = new ArrayList<>();
    }

    static final class Alarm {
        int id, dir, price, cdate, fdate, status;
        String symbol;
    }

    final Market market = new Market();
    final Map<String, User> users = new HashMap<>(), sessions = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    int nextAlarmId = 1;
    // the request being answered (post is synchronized)
    DataWriter out;
    User user;
    String session;

    public static void main(String[] args) throws IOException {
        int port = start(Integer.parseInt(args[0]));
        System.out.println("Stub data server on http://localhost:" + port + "/SmaSrv/SSTK"
                + " (config: http://localhost:" + port + "/appconfig/config.txt)");
    }

    public static synchronized int start(int port) throws IOException {
        stop();
        StubServer s = new StubServer();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", s::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort());
            String type = "text/plain; charset=utf-8", text = null;
            byte[] body = null;
            int code = 200;
            if (path.equals("/SmaSrv/SSTK") && ex.getRequestMethod().equals("POST")) {
                body = post(ex.getRequestBody().readAllBytes());
                type = "application/octet-stream";
            } else if (path.equals("/appconfig/config.txt")) {
                String js = "function getNewsUrlCopyright() { return \"" + base + "\"; }\n"
                        + "function createNewsUrl(symbol, period) { return \"" + base
                        + "/news?symbol=\" + encodeURIComponent(symbol) + \"&exchange=\" + period; }\n";
                text = "{\"url_all_share\":\"" + base + "/data/allshare.dat\",\"url_js\":\"" + base
                        + "/js/list.json\",\"news_js\":\""
                        + Base64.getEncoder().encodeToString(js.getBytes(StandardCharsets.UTF_8)) + "\"}";
                type = "application/json; charset=utf-8";
            } else if (path.equals("/js/list.json")) {
                text = "{\"array\":[{\"active\":1,\"type\":1,\"timeformat\":\"HH:mm:ss\",\"url\":\"" + base
                        + "/SmaSrv/SSTK\",\"verb\":\"POST\",\"script\":\"" + base
                        + "/js/realtime.js\",\"map\":\"\",\"params\":[\"symbol\"]}]}";
                type = "application/json; charset=utf-8";
            } else if (path.equals("/js/realtime.js")) {
                text = "// Formats one quote line from a symbol, its last price and its change.\n"
                        + "function formatQuote(symbol, price, change) {\n  return symbol + \" \" + price.toFixed(2)"
                        + " + \" (\" + (change >= 0 ? \"+\" : \"\") + change.toFixed(2) + \")\";\n}\n";
            } else if (path.equals("/data/allshare.dat")) {
                DataWriter f = new DataWriter(0);
                byte[] p = market.bulk();
                f.writeInt(p.length + 4);
                f.writeInt(8002);
                f.write(p);
                body = envelope(null, false, f);
                type = "application/octet-stream";
            } else if (path.equals("/news")) {
                String q = ex.getRequestURI().getRawQuery();
                Matcher m = Pattern.compile("(?:^|&)symbol=([^&]*)").matcher(q == null ? "" : q);
                Market.Sym s = m.find() ? market.byCode(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8)) : null;
                if (s == null) {
                    code = 404;
                    text = "Không tìm thấy mã chứng khoán.";
                } else {
                    text = market.news(s);
                    type = "text/html; charset=utf-8";
                }
            } else {
                code = 404;
                text = "Không tìm thấy.";
            }
            if (body == null) body = text.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    // request: int magic, int version, int mode (1 = gzip the reply), string session, string os, string codename,
    // int 11, int queue length, frames {int len (func + payload), int func, payload}
    synchronized byte[] post(byte[] req) {
        ByteBuffer in = ByteBuffer.wrap(req);
        if (req.length < 12 || in.getInt() != MAGIC) return new byte[0];
        in.getInt();
        int mode = in.getInt();
        session = str(in);
        str(in);
        str(in);
        in.getInt();
        int qlen = in.getInt(), end = Math.min(req.length, in.position() + qlen);
        user = sessions.get(session);
        out = new DataWriter(4096);
        while (in.position() + 8 <= end) {
            int len = in.getInt(), func = in.getInt();
            if (len < 4 || in.position() + len - 4 > end) break;
            ByteBuffer p = in.slice().limit(len - 4);
            in.position(in.position() + len - 4);
            try {
                frame(func, p);
            } catch (RuntimeException e) {
                fail(func, "Yêu cầu không hợp lệ.");
            }
        }
        return envelope(user != null ? session : null, mode == 1, out);
    }

    // reply: int magic, int version, int isZip, nullable string session, int size, int stored size, frames
    // (gzipped when isZip is 1)
    static byte[] envelope(String session, boolean zip, DataWriter frames) {
        byte[] data = Arrays.copyOf(frames.getBytes(), frames.size()), body = data;
        zip &= data.length > 0;
        if (zip) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (GZIPOutputStream g = new GZIPOutputStream(b)) {
                g.write(data);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            body = b.toByteArray();
        }
        DataWriter w = new DataWriter(body.length + 64);
        w.writeInt(MAGIC);
        w.writeInt(2);
        w.writeInt(zip ? 1 : 0);
        w.writeString(session);
        w.writeInt(data.length);
        w.writeInt(body.length);
        w.write(body);
        return Arrays.copyOf(w.getBytes(), w.size());
    }

    static String str(ByteBuffer b) {
        int n = b.getInt();
        if (n <= 0) return "";
        byte[] a = new byte[n];
        b.get(a);
        return new String(a, StandardCharsets.UTF_8);
    }

    static byte[] hash(String pass) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(pass.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String password(ByteBuffer p) {
        return new String(Base64.getDecoder().decode(str(p)), StandardCharsets.UTF_8);
    }

    void send(int func, DataWriter w) {
        out.writeInt(w.size() + 4);
        out.writeInt(func);
        out.append(w);
    }

    void fail(int func, String msg) {
        DataWriter w = new DataWriter(64);
        w.writeInt(1);
        w.writeString(msg);
        send(func, w);
    }

    // Answers one request frame with a frame of the same func: int status (0 = OK; 1 = error, then a message).
    void frame(int func, ByteBuffer p) {
        DataWriter w = new DataWriter(256);
        w.writeInt(0);
        switch (func) {
            case 102: { // string email, string encoded password, byte 1 = register / 0 = log in
                String email = str(p).trim().toLowerCase(), pass = password(p);
                boolean register = p.get() == 1;
                User u = users.get(email);
                if (register) {
                    if (!email.matches("[^@\\s]+@[^@\\s]+") || pass.isEmpty()) {
                        fail(func, "Email hoặc mật khẩu không hợp lệ.");
                        return;
                    }
                    if (u != null) {
                        fail(func, "Email này đã được đăng ký.");
                        return;
                    }
                    u = new User();
                    u.email = email;
                    u.pass = hash(pass);
                    u.registered = LocalDate.now();
                    users.put(email, u);
                } else if (u == null || !Arrays.equals(u.pass, hash(pass))) {
                    fail(func, "Email hoặc mật khẩu không đúng.");
                    return;
                }
                user = u;
                byte[] id = new byte[16];
                random.nextBytes(id);
                session = HexFormat.of().formatHex(id);
                sessions.put(session, u);
                int left = TRIAL_DAYS - (int) ChronoUnit.DAYS.between(u.registered, LocalDate.now());
                w.writeString(session);
                w.writeInt(0); // not purchased
                w.writeInt(left);
                send(func, w);
                if (!register) { // notice (frame 200: int code, string message)
                    DataWriter n = new DataWriter(128);
                    n.writeInt(1);
                    n.writeString(left > 0 ? "Bạn đang dùng thử lanveDex, còn " + left + " ngày."
                            : "Thời gian dùng thử lanveDex đã hết.");
                    send(200, n);
                }
                return;
            }
            case 107: { // forgot password: string email
                String email = str(p).trim().toLowerCase();
                if (!users.containsKey(email)) {
                    fail(func, "Email này chưa được đăng ký.");
                    return;
                }
                w.writeString("Hướng dẫn lấy lại mật khẩu đã được gửi tới " + email + ".");
                break;
            }
            case 108: { // change password: string encoded new password
                String pass = password(p);
                if (user == null || pass.isEmpty()) {
                    fail(func, user == null ? NO_SESSION : "Mật khẩu không hợp lệ.");
                    return;
                }
                user.pass = hash(pass);
                w.writeString("Đổi mật khẩu thành công.");
                break;
            }
            case 160: { // string push token
                String token = str(p);
                if (user != null) user.token = token;
                break;
            }
            case 105: // upload of the account state: int size, size bytes
            case 106: { // the stored state: int size, then the bytes (an int 0 "version" when none)
                if (user == null) {
                    fail(func, NO_SESSION);
                    return;
                }
                if (func == 105) {
                    user.state = new byte[p.getInt()];
                    p.get(user.state);
                } else {
                    byte[] b = user.state != null ? user.state : new byte[4];
                    w.writeInt(user.state != null ? b.length : 0);
                    w.write(b);
                }
                break;
            }
            case 104:
                market.groups(w);
                break;
            case 304: { // int 0, int from time, byte, 8-byte symbol
                p.getInt();
                int from = p.getInt();
                p.get();
                byte[] b = new byte[8];
                p.get(b);
                Market.Sym s = market.byCode(new String(b, StandardCharsets.US_ASCII).replace("\0", ""));
                if (s == null) w.writeInt(0);
                else market.ticks(w, s, from);
                break;
            }
            case 306:
                market.opens(w);
                break;
            case 370:
                market.names(w);
                break;
            case 5100:
                market.companies(w);
                break;
            case 5174:
                market.table(w);
                break;
            case 6003: { // int board 1..3, string user
                Market.Sym x = market.indexOf(p.getInt());
                if (x == null) {
                    fail(func, "Sàn giao dịch không tồn tại.");
                    return;
                }
                market.board(w, x);
                break;
            }
            case 6004: { // int n, n ids
                List<Integer> ids = new ArrayList<>();
                for (int n = p.getInt(); n > 0; n--) ids.add(p.getInt());
                market.quotes(w, ids);
                break;
            }
            case 8001: { // int id, int since date
                Market.Sym s = market.byId(p.getInt());
                if (s == null) {
                    fail(func, "Mã chứng khoán không tồn tại.");
                    return;
                }
                market.history(w, s, p.getInt());
                break;
            }
            case 8002: // int since date
                market.allShares(w, p.getInt());
                break;
            case 10000: { // string JSON message
                String reply = message(str(p));
                if (reply == null) return;
                w.writeString(reply);
                break;
            }
            default:
                return;
        }
        send(func, w);
    }

    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-0-9.eE+]+))").matcher(json);
        return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
    }

    static int num(String json, String key) {
        try {
            return (int) Double.parseDouble(field(json, key));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    Alarm alarm(int id) {
        for (Alarm a : user.alarms) if (a.id == id) return a;
        return null;
    }

    // msg_id 22: index quotes; with a session, price alarms: 1 add, 4 edit, 2 delete, 3 list. Errors are sent
    // as a status 1 frame, and null is returned.
    String message(String json) {
        int id = num(json, "msg_id");
        if (id == 22) return market.indexQuotes();
        if (user == null) {
            fail(10000, NO_SESSION);
            return null;
        }
        int today = Market.packed(LocalDate.now());
        if (id == 1 || id == 4) {
            Market.Sym s = market.byCode(String.valueOf(field(json, "symbol")));
            Alarm a = id == 1 ? new Alarm() : alarm(num(json, "id"));
            String err = s == null ? "Mã chứng khoán không tồn tại." : num(json, "price") <= 0
                    ? "Giá cảnh báo không hợp lệ." : a == null ? "Cảnh báo không tồn tại." : null;
            if (err != null) {
                fail(10000, err);
                return null;
            }
            if (id == 1) {
                a.id = nextAlarmId++;
                a.cdate = today;
                user.alarms.add(a);
            }
            a.symbol = s.code;
            a.dir = num(json, "dir") == 1 ? 1 : 0;
            a.price = num(json, "price");
            a.status = a.fdate = 0;
            return "{\"msg_id\":" + id + ",\"error_code\":0,\"id\":" + a.id + "}";
        }
        if (id == 2) {
            Alarm a = alarm(num(json, "id"));
            if (a == null) {
                fail(10000, "Cảnh báo không tồn tại.");
                return null;
            }
            user.alarms.remove(a);
            return "{\"msg_id\":2,\"error_code\":0,\"id\":" + a.id + "}";
        }
        if (id != 3) {
            fail(10000, "Yêu cầu không được hỗ trợ.");
            return null;
        }
        StringBuilder b = new StringBuilder("{\"msg_id\":3,\"error_code\":0,\"alarms\":[");
        for (Alarm a : user.alarms) {
            int last = market.last(market.byCode(a.symbol)); // fires once the last price crosses the threshold
            if (a.status == 0 && (a.dir == 1 ? last >= a.price : last <= a.price)) {
                a.status = 1;
                a.fdate = today;
            }
            if (b.charAt(b.length() - 1) == '}') b.append(',');
            b.append(String.format("{\"id\":%d,\"symbol\":\"%s\",\"type\":1,\"param1\":%d,\"param2\":%d,"
                    + "\"cdate\":%d,\"fdate\":%d,\"status\":%d}", a.id, a.symbol, a.dir, a.price, a.cdate, a.fdate, a.status));
        }
        return b.append("]}").toString();
    }
}
