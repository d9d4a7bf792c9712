/*
 * Stand-in for the app's data server: its market data. Reads symbols.csv (stubs/server/resources/stubserver) and
 * derives from each row's base price, deterministically (seeded by symbol id and date), a daily close for every
 * weekday since 2020-01-02 and the 5-minute ticks of every such day; the last weekday up to today is "today".
 * An index is computed from the stocks of its exchange, weighted by listed shares. Writes the market payloads
 * (what follows the status int) in the byte layouts the app reads. Prices: stocks in VND (x1000 of the
 * thousand-VND prices the app shows), index points x100 in bars and ticks and x1000 in quote records.
 */
package stubserver;

import app.ui.DataWriter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

final class Market {
    static final class Sym {
        int id, ex, shares, sector;
        String code, name, sectorName;
        double eps, pe, base;
        boolean index;
        int[] closes; // stocks: close of each trading day
    }

    static final LocalDate START = LocalDate.of(2020, 1, 2);
    static final double[] LIMIT = {0, 0.07, 0.10, 0.15};
    static final int[] TIMES; // tick times, hour << 16 | minute << 8
    static {
        List<Integer> t = new ArrayList<>();
        for (int m = 9 * 60 + 15; m <= 14 * 60 + 45; m += 5)
            if (m <= 11 * 60 + 30 || m >= 13 * 60) t.add((m / 60) << 16 | (m % 60) << 8);
        TIMES = t.stream().mapToInt(Integer::intValue).toArray();
    }

    final List<Sym> syms = new ArrayList<>();
    final List<String> sectors = new ArrayList<>();
    List<LocalDate> days;
    LocalDate builtFor;
    byte[] bulk;

    Market() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                Market.class.getResourceAsStream("symbols.csv"), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.startsWith("#") || line.isBlank()) continue;
                String[] f = line.split(",");
                Sym s = new Sym();
                s.id = Integer.parseInt(f[0]);
                s.code = f[1];
                s.ex = Integer.parseInt(f[2]);
                s.name = f[3];
                s.sectorName = f[4];
                s.shares = Integer.parseInt(f[5]);
                s.eps = Double.parseDouble(f[6]);
                s.pe = Double.parseDouble(f[7]);
                s.base = Double.parseDouble(f[8]);
                s.index = s.code.startsWith("^");
                if (!s.index) {
                    if (!sectors.contains(s.sectorName)) sectors.add(s.sectorName);
                    s.sector = sectors.indexOf(s.sectorName) + 1;
                }
                syms.add(s);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Sym byId(int id) {
        for (Sym s : syms) if (s.id == id) return s;
        return null;
    }

    Sym byCode(String code) {
        for (Sym s : syms) if (s.code.equalsIgnoreCase(code.trim())) return s;
        return null;
    }

    Sym indexOf(int ex) {
        for (Sym s : syms) if (s.index && s.ex == ex) return s;
        return null;
    }

    List<Sym> members(int ex) {
        List<Sym> l = new ArrayList<>();
        for (Sym s : syms) if (!s.index && s.ex == ex) l.add(s);
        return l;
    }

    static int packed(LocalDate d) {
        return d.getYear() << 16 | d.getMonthValue() << 8 | d.getDayOfMonth();
    }

    // a value in [0, 1) that depends only on its keys
    static double h(long... keys) {
        long x = 0x9E3779B97F4A7C15L;
        for (long k : keys) {
            x = (x ^ k) * 0xBF58476D1CE4E5B9L;
            x = (x ^ (x >>> 31)) * 0x94D049BB133111EBL;
            x ^= x >>> 29;
        }
        return (x >>> 11) * 0x1.0p-53;
    }

    static int tick(Sym s, double p) {
        return s.ex != 1 ? 100 : p < 10000 ? 10 : p < 50000 ? 50 : 100;
    }

    static int round(Sym s, double p) {
        int t = tick(s, p);
        return (int) Math.round(p / t) * t;
    }

    static int ceiling(Sym s, int ref) {
        double p = ref * (1 + LIMIT[s.ex]);
        return (int) Math.floor(p / tick(s, p) + 1e-9) * tick(s, p);
    }

    static int floor(Sym s, int ref) {
        double p = ref * (1 - LIMIT[s.ex]);
        return (int) Math.ceil(p / tick(s, p) - 1e-9) * tick(s, p);
    }

    static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    // Builds the trading days up to today and each stock's closes: a walk pulled back towards the base price,
    // with an occasional jump that the exchange's price band caps at the ceiling or floor.
    synchronized int today() {
        LocalDate now = LocalDate.now();
        if (!now.equals(builtFor)) {
            List<LocalDate> d = new ArrayList<>();
            for (LocalDate x = START; !x.isAfter(now); x = x.plusDays(1))
                if (x.getDayOfWeek().getValue() < 6) d.add(x);
            for (Sym s : syms) {
                if (s.index) continue;
                int[] c = new int[d.size()];
                int prev = round(s, s.base * 1000);
                for (int i = 0; i < c.length; i++) {
                    long n = d.get(i).toEpochDay();
                    double r = 0.03 * Math.log(s.base * 1000 / prev)
                            + 0.024 * (h(s.id, n, 1) + h(s.id, n, 2) + h(s.id, n, 3) - 1.5);
                    double u = h(s.id, n, 4);
                    if (u < 0.03) r += u < 0.015 ? 0.1 : -0.1;
                    prev = c[i] = clamp(round(s, prev * Math.exp(r)), floor(s, prev), ceiling(s, prev));
                }
                s.closes = c;
            }
            days = d;
            builtFor = now;
            bulk = null;
        }
        return days.size() - 1;
    }

    int level(Sym x, ToIntFunction<Sym> price) {
        double num = 0, den = 0;
        for (Sym c : members(x.ex)) {
            num += (double) c.shares * price.applyAsInt(c);
            den += c.shares * c.base * 1000;
        }
        return (int) Math.round(x.base * 100 * num / den);
    }

    int ref(Sym s, int i) {
        if (s.index) return level(s, c -> ref(c, i));
        return i == 0 ? round(s, s.base * 1000) : s.closes[i - 1];
    }

    // the day's ticks: a path from the open to the close with noise, inside the price band
    int[] ticks(Sym s, int i) {
        int k = TIMES.length;
        int[] p = new int[k];
        if (s.index) {
            java.util.Map<Sym, int[]> t = new java.util.HashMap<>();
            for (Sym c : members(s.ex)) t.put(c, ticks(c, i));
            for (int j = 0; j < k; j++) {
                int jj = j;
                p[j] = level(s, c -> t.get(c)[jj]);
            }
            return p;
        }
        long n = days.get(i).toEpochDay();
        int ref = ref(s, i), close = s.closes[i], hi = ceiling(s, ref), lo = floor(s, ref);
        int open = clamp(round(s, ref * (1 + 0.02 * (h(s.id, n, 5) - 0.5))), lo, hi);
        for (int j = 0; j < k; j++) {
            double f = j / (k - 1.0);
            p[j] = clamp(round(s, open + (close - open) * f
                    + ref * 0.025 * (h(s.id, n, 10 + j) - 0.5) * Math.sin(Math.PI * f)), lo, hi);
        }
        p[k - 1] = close;
        return p;
    }

    int[] volumes(Sym s, int i) {
        int k = TIMES.length;
        int[] v = new int[k];
        if (s.index) {
            for (Sym c : members(s.ex)) {
                int[] cv = volumes(c, i);
                for (int j = 0; j < k; j++) v[j] += cv[j];
            }
            return v;
        }
        long n = days.get(i).toEpochDay();
        double move = Math.abs(Math.log((double) s.closes[i] / ref(s, i)));
        // UPCOM shares trade thinly: a tenth of a per mille of the listed shares a day against 1.5 elsewhere
        double turnover = s.ex == 3 ? 0.0001 : 0.0015;
        double day = s.shares * 1000.0 * turnover * (0.5 + h(s.id, n, 6)) * (1 + 10 * move), sum = 0;
        double[] w = new double[k];
        for (int j = 0; j < k; j++) sum += w[j] = 0.3 + h(s.id, n, 100 + j) + (j == 0 || j == k - 1 ? 2 : 0);
        for (int j = 0; j < k; j++) v[j] = (int) Math.round(day * w[j] / sum / 100) * 100;
        return v;
    }

    // open, close, high, low, extra (the close), volume, 0, 0, date
    void bar(DataWriter w, Sym s, int i) {
        int[] p = ticks(s, i), v = volumes(s, i);
        int hi = p[0], lo = p[0], vol = 0;
        for (int j = 0; j < p.length; j++) {
            hi = Math.max(hi, p[j]);
            lo = Math.min(lo, p[j]);
            vol += v[j];
        }
        int close = p[p.length - 1];
        for (int x : new int[]{p[0], close, hi, lo, close, vol, 0, 0, packed(days.get(i))}) w.writeInt(x);
    }

    int first(int since) {
        int i = 0;
        while (i < days.size() && packed(days.get(i)) < since) i++;
        return i;
    }

    static void name12(DataWriter w, String code) {
        byte[] b = code.getBytes(StandardCharsets.US_ASCII);
        for (int j = 0; j < 12; j++) w.writeByte(j < b.length ? b[j] : 0);
    }

    // price in the x1000 unit of quote records
    static int q(Sym s, int v) {
        return s.index ? v * 10 : v;
    }

    int last(Sym s) {
        int[] p = ticks(s, today());
        return q(s, p[p.length - 1]);
    }

    // 5174: int date, int n, n x {int exchange, int id, 12-byte name, int ceiling, int reference, int floor}
    void table(DataWriter w) {
        int i = today();
        w.writeInt(packed(days.get(i)));
        w.writeInt(syms.size());
        for (Sym s : syms) {
            int r = ref(s, i);
            w.writeInt(s.ex);
            w.writeInt(s.id);
            name12(w, s.code);
            w.writeInt(s.index ? 0 : ceiling(s, r));
            w.writeInt(q(s, r));
            w.writeInt(s.index ? 0 : floor(s, r));
        }
    }

    // 370: byte n, n x {byte board, zero-terminated index symbol}
    void names(DataWriter w) {
        List<Sym> l = new ArrayList<>();
        for (Sym s : syms) if (s.index) l.add(s);
        w.writeByte(l.size());
        for (Sym s : l) {
            w.writeByte(s.ex);
            w.write(s.code.getBytes(StandardCharsets.US_ASCII));
            w.writeByte(0);
        }
    }

    // the 18 ints of a quote record: high, low, 3 x (bid, volume), 3 x (ask, volume), last, last volume,
    // change, total volume
    void quote(DataWriter w, Sym s) {
        int i = today(), r = ref(s, i);
        int[] p = ticks(s, i), v = volumes(s, i);
        int k = p.length, last = p[k - 1], hi = last, lo = last, tot = 0;
        for (int j = 0; j < k; j++) {
            hi = Math.max(hi, p[j]);
            lo = Math.min(lo, p[j]);
            tot += v[j];
        }
        w.writeInt(q(s, hi));
        w.writeInt(q(s, lo));
        long n = days.get(i).toEpochDay();
        for (int side = -1; side <= 1; side += 2)
            for (int j = 1; j <= 3; j++) {
                int px = s.index ? 0 : last + side * j * tick(s, last);
                if (!s.index && (px > ceiling(s, r) || px < floor(s, r))) px = 0;
                w.writeInt(px);
                w.writeInt(px == 0 ? 0 : 100 * (1 + (int) (h(s.id, n, side, j) * 300)));
            }
        w.writeInt(q(s, last));
        w.writeInt(v[k - 1]);
        w.writeInt(q(s, last - r));
        w.writeInt(tot);
    }

    // 6003 (status 0): the board of an exchange's index and its stocks
    void board(DataWriter w, Sym x) {
        int i = today();
        int[] p = ticks(x, i);
        int[] n = new int[5];
        long vol = 0;
        double value = 0;
        List<Sym> ms = members(x.ex);
        for (Sym c : ms) {
            int r = ref(c, i), close = c.closes[i];
            n[close > r ? 0 : close < r ? 1 : 2]++;
            if (close == ceiling(c, r)) n[3]++;
            if (close == floor(c, r)) n[4]++;
            int[] cp = ticks(c, i), cv = volumes(c, i);
            for (int j = 0; j < cp.length; j++) {
                vol += cv[j];
                value += (double) cp[j] * cv[j];
            }
        }
        w.writeString(x.code);
        w.writeString(days.get(i).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        w.writeInt(x.ex);
        w.writeInt(p[p.length - 1]);
        w.writeInt(ref(x, i));
        w.writeInt(p[0]);
        for (int c : n) w.writeInt(c);
        w.writeInt((int) (vol / 1000)); // thousand shares, shown /1000 as millions
        w.writeInt((int) (value / 1e5)); // million VND x10, shown /10/1000 as billions
        w.writeInt(4); // session over: the day's ticks are all out
        w.writeInt(ms.size());
        for (Sym c : ms) {
            name12(w, c.code);
            quote(w, c);
        }
    }

    // 6004: int n, n x {int id, quote record}; unknown ids are left out
    void quotes(DataWriter w, List<Integer> ids) {
        List<Sym> l = new ArrayList<>();
        for (int id : ids) if (byId(id) != null) l.add(byId(id));
        w.writeInt(l.size());
        for (Sym s : l) {
            w.writeInt(s.id);
            quote(w, s);
        }
    }

    // 304: int id, int n, n x {int time, int price, int volume, int cumulative volume} after time 'from'
    void ticks(DataWriter w, Sym s, int from) {
        int i = today();
        int[] p = ticks(s, i), v = volumes(s, i);
        int n = 0, cum = 0;
        for (int t : TIMES) if (t > from) n++;
        w.writeInt(s.id);
        w.writeInt(n);
        for (int j = 0; j < p.length; j++) {
            cum += v[j];
            if (TIMES[j] <= from) continue;
            w.writeInt(TIMES[j]);
            w.writeInt(p[j]);
            w.writeInt(v[j]);
            w.writeInt(cum);
        }
    }

    // 306: int n, n x {int id, int open}
    void opens(DataWriter w) {
        int i = today();
        w.writeInt(syms.size());
        for (Sym s : syms) {
            w.writeInt(s.id);
            w.writeInt(q(s, ticks(s, i)[0]));
        }
    }

    // 8001: int id, string symbol, int n, n bars dated from 'since' on
    void history(DataWriter w, Sym s, int since) {
        int last = today(), i = first(since);
        w.writeInt(s.id);
        w.writeString(s.code);
        w.writeInt(last + 1 - i);
        for (; i <= last; i++) bar(w, s, i);
    }

    // 8002: int n, n x {int id, byte 0, int rows, rows bars dated from 'since' on}
    void allShares(DataWriter w, int since) {
        int last = today(), from = first(since);
        w.writeInt(syms.size());
        for (Sym s : syms) {
            w.writeInt(s.id);
            w.writeByte(0);
            w.writeInt(last + 1 - from);
            for (int i = from; i <= last; i++) bar(w, s, i);
        }
    }

    // the whole history of every symbol as one 8002 reply frame (status 0), cached for the day
    synchronized byte[] bulk() {
        today();
        if (bulk == null) {
            DataWriter p = new DataWriter(1 << 22);
            p.writeInt(0);
            allShares(p, 0);
            bulk = java.util.Arrays.copyOf(p.getBytes(), p.size());
        }
        return bulk;
    }

    // 5100: int n, n x {short id, byte exchange, string company name, short EPS x10, short 0, short yield x100 (0),
    // short PE x10, int shares (thousands), int sector, short 0, short 0, int 0, int 0, int last volume, byte 0}
    void companies(DataWriter w) {
        int i = today();
        List<Sym> l = new ArrayList<>();
        for (Sym s : syms) if (!s.index) l.add(s);
        w.writeInt(l.size());
        for (Sym s : l) {
            w.writeShort(s.id);
            w.writeByte(s.ex);
            w.writeString(s.name);
            w.writeShort((int) Math.round(s.eps * 10));
            w.writeShort(0);
            w.writeShort(0);
            w.writeShort((int) Math.round(s.pe * 10));
            w.writeInt(s.shares);
            w.writeInt(s.sector);
            w.writeShort(0);
            w.writeShort(0);
            w.writeInt(0);
            w.writeInt(0);
            int vol = 0;
            for (int x : volumes(s, Math.max(0, i - 1))) vol += x;
            w.writeInt(vol);
            w.writeByte(0);
        }
    }

    // 104: int n, n x {string sector, int k, k x 8-byte symbol}
    void groups(DataWriter w) {
        w.writeInt(sectors.size());
        for (String sec : sectors) {
            List<Sym> l = new ArrayList<>();
            for (Sym s : syms) if (sec.equals(s.sectorName)) l.add(s);
            w.writeString(sec);
            w.writeInt(l.size());
            for (Sym s : l) {
                byte[] b = s.code.getBytes(StandardCharsets.US_ASCII);
                for (int j = 0; j < 8; j++) w.writeByte(j < b.length ? b[j] : 0);
            }
        }
    }

    // msg_id 22: the index quotes, values x1000
    String indexQuotes() {
        int i = today();
        StringBuilder b = new StringBuilder("{\"msg_id\":22,\"error_code\":0,\"array\":[");
        for (Sym s : syms) {
            if (!s.index) continue;
            int[] p = ticks(s, i), v = volumes(s, i);
            int hi = p[0], lo = p[0], last = p[p.length - 1], r = ref(s, i);
            long vol = 0;
            for (int j = 0; j < p.length; j++) {
                hi = Math.max(hi, p[j]);
                lo = Math.min(lo, p[j]);
                vol += v[j];
            }
            if (b.charAt(b.length() - 1) == '}') b.append(',');
            b.append(String.format("{\"id\":%d,\"symb\":\"%s\",\"pt\":%d,\"chg\":%d,\"vol\":%d,\"hi\":%d,\"lo\":%d,\"ref\":%d}",
                    s.id, s.code, q(s, last), q(s, last - r), vol, q(s, hi), q(s, lo), q(s, r)));
        }
        return b.append("]}").toString();
    }

    // the news page for one symbol: its company data and the last ten sessions
    String news(Sym s) {
        int i = today();
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(s.code).append("</title></head><body><h2>").append(s.code).append(" - ").append(s.name)
                .append("</h2><p>Sàn: ").append(new String[]{"", "HOSE", "HNX", "UPCOM"}[s.ex]);
        if (!s.index)
            b.append(" · Ngành: ").append(s.sectorName).append(" · EPS: ").append(s.eps)
                    .append(" · P/E: ").append(s.pe).append(" · KL niêm yết: ").append(String.format("%,d", s.shares * 1000L).replace(',', '.'));
        b.append("</p><table border=\"1\"><tr><th>Ngày</th><th>Giá đóng cửa</th><th>Thay đổi</th></tr>");
        double div = s.index ? 100 : 1000;
        for (int j = i; j > i - 10 && j >= 0; j--) {
            int[] p = ticks(s, j);
            int c = p[p.length - 1], r = ref(s, j);
            b.append(String.format("<tr><td>%s</td><td>%.2f</td><td>%+.2f</td></tr>",
                    days.get(j).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), c / div, (c - r) / div));
        }
        return b.append("</table></body></html>").toString();
    }
}
