/*
 * Drives the app's network layer under Robolectric after AppHost.launch has started the app
 * against the server. send() creates a NetProtocol whose listener records progress and the final
 * text, queues frames, sends them and waits. alarms() does the same for AlarmController callbacks
 * and also records whether the callback ran on the main looper. table() and ids() build inputs
 * without the network. ChartState comes from getInstance, and GlobalData is static, so state
 * carries over from one call to the next within a test.
 */
package app.alarm;

import static lanvedex.framework.AppHost.await;
import static lanvedex.framework.AppHost.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.lanvedex.activities.ActivitySiginManager;

import app.ui.DataWriter;
import app.ui.IntStack;
import lanvedex.framework.AppHost;
import net.obderia.DownloadTask;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The network layer as the app uses it (NetProtocol, AlarmController, GlobalData, DownloadTask) against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class NetProtocolTest {
    /**
     * Static, so every test instance gets a new address and sendLogin registers a fresh account.
     */
    static int accounts;
    String email = "net" + (++accounts) + "@mail.example";
    ActivitySiginManager signIn;
    ChartState state;
    NetProtocol proto;
    String text;
    boolean done, onMain;
    int progress;

    @ClassRule
    public static final TestRule stub = AppHost.stubServer();

    @Before
    public void launch() throws Exception {
        // The returned activity is used as the context for DownloadTask.
        signIn = AppHost.launch(server);
        state = ChartState.getInstance();
    }

    /** Queues frames, sends them and waits; text is what the app's listeners show: the error or the server's message. */
    NetProtocol send(Consumer<NetProtocol> frames) {
        done = false;
        // A new protocol is made for each send; proto is kept in the field for the popPending and
        // dispatch calls made later.
        proto = state.createNetProtocol(new NetProtocol.Listener() {
            public void onStatus(int sent) {
                // Keeps the last count reported, which batchFills compares with bytesReceived.
                progress = sent;
            }

            public void onText(String error) {
                // A null argument falls back to proto.getErrorMessage(), so text ends up null only
                // when neither reports an error.
                text = error != null ? error : proto.getErrorMessage();
                done = true;
            }
        });
        frames.accept(proto);
        proto.sendInitRequest();
        await(() -> done);
        return proto;
    }

    void alarms(Consumer<ResultCallback> call) {
        done = false;
        call.accept((status, data) -> {
            text = (String) data;
            // Recorded for the closed-port test, which requires the callback on the UI thread.
            onMain = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        });
        await(() -> done);
    }

    /** A 5174 reply with n symbols T0..T(n-1), ids 1000 on, as the app's table. */
    void table(int n) {
        DataWriter w = new DataWriter(0);
        // Header of three ints with the count last. Each row is an index, an id of 1000 + i, the
        // name zero-padded to 12 bytes and three zero ints.
        w.writeInt(0);
        w.writeInt(0);
        w.writeInt(n);
        for (int i = 0; i < n; i++) {
            w.writeInt(i);
            w.writeInt(1000 + i);
            w.write(Arrays.copyOf(("T" + i).getBytes(), 12));
            w.writeInt(0);
            w.writeInt(0);
            w.writeInt(0);
        }
        // Handed straight to dispatch with code 5174, so no network is involved.
        state.createNetProtocol(null).dispatch(5174, w.getBytes(), 0, w.size());
    }

    static IntStack ids(int... ids) {
        IntStack s = new IntStack();
        for (int id : ids) s.push(id);
        return s;
    }

    @Test
    public void registerThenLogInAndWrongPasswordIsRefused() {
        send(p -> p.sendLogin(email, "secret"));
        // Registering succeeds with no error text and opens a session.
        assertNull(text);
        assertTrue(state.hasSession());
        state.setSession("");
        send(p -> p.sendLoginWithPassword(email, "secret"));
        assertTrue(state.hasSession());
        // Logging in with the password also leaves autoRefresh off and sortOrder at 30.
        assertFalse(state.autoRefresh);
        assertEquals(30, state.sortOrder);
        state.setSession("");
        send(p -> p.sendLoginWithPassword(email, "wrong"));
        assertFalse(state.hasSession());
        assertEquals("Email hoặc mật khẩu không đúng.", text);
    }

    @Test
    public void batchFillsSymbolTableIndexBoardsAndQuotes() {
        send(p -> {
            p.sendStop();
            p.sendStatusQuery();
            // All four requests go out in one batch; ids 10 and 13 ask for the quotes of those
            // symbols.
            p.sendTradeRequest(-1, null);
            p.sendCodes(ids(10, 13));
        });
        assertEquals(43, state.symbolIndex.getRecordCount());
        assertEquals(10, state.symbolIndex.findNameOffset("FPT"));
        assertEquals(3, state.dataLoader.getEntryCount());
        Fundamentals hose = state.dataLoader.findEntry(1);
        assertEquals("^VNINDEX", hose.code);
        assertEquals(1, hose.id);
        // The index's advance, decline and unchanged counts add up to 20.
        assertEquals(20, hose.advances + hose.declines + hose.unchanged);
        assertTrue(hose.current > 100);
        RecordView fpt = state.dataLoader.lookupRecordByName("FPT", null);
        assertEquals(10, fpt.getId());
        assertTrue(fpt.getPrice() > 50 && fpt.getVolume() > 0);
        // The last progress report equals the total byte count.
        assertEquals(proto.bytesReceived, progress);
    }

    @Test
    public void historySinceADateEndsAtTheQuote() {
        int since = 2024 << 16 | 1 << 8 | 1; // a Monday
        send(p -> {
            p.sendStop();
            p.sendCodes(ids(10));
            p.sendShareRequest(10, since);
        });
        ChartSeries fpt = state.symbolIndex.getProductById(10);
        assertEquals(since, fpt.getFlagAt(0));
        assertTrue(fpt.getCount() > 250);
        // The last bar, read with index -1, must match the live price.
        assertEquals(state.dataLoader.lookupRecord(10, null).getPrice(), fpt.getCloseAt(-1), 0.001);
    }

    @Test
    public void intradayTicksThenOnlyNewerOnes() {
        send(p -> {
            p.sendStop();
            p.sendPortfolio("FPT", 10, 0, 0);
        });
        PriceSeries ticks = state.getSubchart(10);
        assertEquals(50, ticks.getCount());
        assertEquals(9 << 16 | 15 << 8, ticks.getTime(0));
        // Asking only for ticks after the last time already held adds nothing, so the count stays
        // 50.
        send(p -> p.sendPortfolio("FPT", 10, 0, ticks.getLastTime()));
        assertEquals(50, ticks.getCount());
    }

    @Test
    public void accountStateUploadAndRestore() {
        send(p -> p.sendLogin(email, "secret"));
        state.createGroup("Ngân hàng");
        state.groups.lastElement().add("VCB");
        // The encoded groups are uploaded, cleared locally and then restored by sendAccountQuery.
        send(p -> p.sendBuffer(state.encodeState()));
        state.clearGroups();
        send(NetProtocol::sendAccountQuery);
        assertNull(text);
        NameRegistry g = state.groups.lastElement();
        assertEquals("Ngân hàng", g.getLabel());
        assertTrue(g.contains("VCB"));
    }

    @Test
    public void priceAlarmsAddListEditDelete() {
        send(p -> p.sendLogin(email, "secret"));
        AlarmController c = state.alertSettings;
        alarms(cb -> c.addAlarm("FPT", 1, 500000, cb));
        AlarmController.Alarm a = c.getAlarms().get(0);
        assertEquals("FPT", a.symbol);
        // The alarm is sent as 500000 and reads back as a threshold of 500.
        assertEquals(500f, a.getThreshold(), 0);
        alarms(cb -> c.editAlarm(a.id, "FPT", 0, 1000, cb));
        assertEquals(1000, c.getAlarms().get(0).param2);
        assertEquals(0, c.getAlarms().get(0).param1);
        alarms(c::requestAlarms);
        assertEquals(1, c.getAlarms().size());
        alarms(cb -> c.deleteAlarm(a.id, cb));
        assertTrue(c.getAlarms().isEmpty());
    }

    @Test
    public void remoteConfigAndScriptList() {
        assertEquals(server + "/js/list.json", GlobalData.getString("url_js"));
        // The script list and its compiled script load in the background, so both are polled for.
        await(() -> GlobalData.getIndexObject("kRTJSArray") != null
                && ((ArrayList<ScriptEntry>) GlobalData.getIndexObject("kRTJSArray")).get(0).compiledScript != null);
        ScriptEntry s = ((ArrayList<ScriptEntry>) GlobalData.getIndexObject("kRTJSArray")).get(0);
        assertTrue(s.compiledScript.contains("function formatQuote"));
        assertEquals("symbol", s.params.get(0));
    }

    @Test
    public void downloadReportsProgress() {
        int[] seen = new int[2];
        DataWriter[] got = new DataWriter[1];
        new DownloadTask(signIn, server + "/data/allshare.dat", new DownloadTask.DownloadCallback() {
            public void onProgress(DownloadTask task, int size, int total) {
                seen[0] = size;
                seen[1] = total;
            }

            public void onSuccess(DownloadTask task, int size, DataWriter result) {
                got[0] = result;
            }

            public void onFailure(DownloadTask task, String message) {
            }
        }).startAsync();
        await(() -> got[0] != null);
        assertTrue(got[0].size() > 1_000_000);
        // The final progress report carries the full size as both size and total.
        assertEquals(got[0].size(), seen[0]);
        assertEquals(seen[0], seen[1]);
    }

    @Test
    public void closedPortReachesTheErrorBranchOnTheUiThread() throws Exception {
        int port;
        // Binding port 0 picks a free port, and closing the socket at once leaves it refusing
        // connections.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Points the alarms request at that port; the error must still arrive through the callback
        // on the main thread.
        GlobalData.putString("http://localhost:" + port + "/SmaSrv/SSTK", "server_url");
        alarms(state.alertSettings::requestAlarms);
        assertTrue(text, text.contains("refused"));
        assertTrue(onMain);
    }

    // rules

    @Test
    public void popPendingPairsEachCodeWithItsMessage() {
        send(p -> p.sendLogin(email, "secret"));
        send(p -> {
            p.sendLoginWithPassword(email, "secret");
            p.requestNotice(email);
        });
        int[] code = new int[1];
        // Messages come out oldest first, each writing its code into code[0]: code 4 first and
        // then code 1. Once the queue is empty, popPending returns null.
        assertTrue(proto.popPending(code).startsWith("Hướng dẫn lấy lại mật khẩu"));
        assertEquals(4, code[0]);
        assertTrue(proto.popPending(code).contains("dùng thử"));
        assertEquals(1, code[0]);
        assertFalse(proto.hasPending());
        assertNull(proto.popPending(code));
    }

    @Test
    public void gzippedReplyCarriesTableAndIndexQuotes() {
        send(p -> {
            p.sendStop();
            p.requestMsgId(); // a JSON message asks for a gzipped reply
        });
        assertEquals(43, state.symbolIndex.getRecordCount());
        RecordView vn = GlobalData.findIndex("^VNINDEX");
        assertEquals(1, vn.getId());
        assertTrue(vn.getPrice() > 100);
        // The reply both replaces the symbol table and fills the index quotes.
        assertEquals(3, state.extraGroup.size());
    }

    @Test
    public void failedDownloadGivesItsConnectionBack() throws Exception {
        String[] failed = new String[1];
        new DownloadTask(signIn, server + "/data/none.dat", new DownloadTask.DownloadCallback() {
            public void onProgress(DownloadTask task, int size, int total) {
            }

            public void onSuccess(DownloadTask task, int size, DataWriter result) {
            }

            public void onFailure(DownloadTask task, String message) {
                failed[0] = message;
            }
        }).startAsync();
        await(() -> failed[0] != null);
        // The static pool is read by reflection; when every connection is idle, the failed
        // response has given its connection back.
        java.lang.reflect.Field field = DownloadTask.class.getDeclaredField("connectionPool");
        field.setAccessible(true);
        okhttp3.ConnectionPool pool = (okhttp3.ConnectionPool) field.get(null);
        assertEquals(pool.connectionCount(), pool.idleConnectionCount());
    }

    @Test
    public void aCutLastFrameIsLeftOutAndALongerOpensListIsKept() {
        send(NetProtocol::requestOpens);
        assertEquals(43, state.dataLoader.slotCount);
        DataWriter w = new DataWriter(0);
        w.writeInt(0);
        w.writeInt(300);
        for (int i = 1; i <= 300; i++) {
            w.writeInt(i);
            // 300 id and value pairs with values in thousandths. The list is longer than the 43
            // slots already held, and the slots grow to fit it.
            w.writeInt(i * 1000);
        }
        proto.dispatch(0x132, w.getBytes(), 0, w.size());
        assertEquals(300, state.dataLoader.getSlotValue(300), 0);

        DataWriter msg = new DataWriter(0);
        msg.writeInt(200);
        msg.writeInt(4);
        msg.writeString("Bảo trì hệ thống");
        DataWriter r = new DataWriter(0);
        // Frame header values are used as they stand. The first frame is whole; the second frame's
        // length claims msg.size() bytes, but only size - 4 bytes follow.
        r.writeInt(-1430532899);
        r.writeInt(2);
        r.writeInt(0);
        r.writeString(null);
        r.writeInt(0);
        r.writeInt(0);
        r.writeInt(msg.size());
        r.append(msg);
        r.writeInt(msg.size()); // the connection dropped four bytes before this frame's end
        r.writeBytes(msg.getBytes(), 0, msg.size() - 4);
        // Parsing still succeeds. Only the whole frame's message is queued, and the cut frame is
        // dropped.
        assertTrue(proto.parseFrames(Arrays.copyOf(r.getBytes(), r.size()), 0, r.size()));
        int[] code = new int[1];
        assertEquals("Bảo trì hệ thống", proto.popPending(code));
        assertFalse(proto.hasPending());
    }

    @Test
    public void recordsHoldOnlyTheLastTableOrSavedSet() {
        // Saves the boards while no records are loaded, then starts from a new state.
        RecordView.records = null; // a fresh process saves its boards before any table came, and starts again
        state.dataLoader.save();
        state = ChartState.initialize(RuntimeEnvironment.getApplication(), true);
        send(p -> {
            p.sendStop();
            p.sendTradeRequest(1, null); // the boards are saved with the 43 records
        });
        table(300);
        state = ChartState.initialize(RuntimeEnvironment.getApplication(), true);
        // After a restart the records are the 43 saved with the boards, not the unsaved 300-symbol
        // table, so T299 has no name.
        assertEquals(10, state.dataLoader.lookupRecordByLabel(0, "FPT", null).getId());
        assertEquals("", state.dataLoader.lookupRecordByLabel(0, "T299", null).getName());
        // an index quote under a shorter code than the table's
        DataWriter w = new DataWriter(0);
        w.writeInt(0);
        w.writeString("{\"msg_id\":22,\"error_code\":0,\"array\":[{\"id\":1,\"symb\":\"VNI\",\"pt\":1250000}]}");
        state.createNetProtocol(null).dispatch(10000, w.getBytes(), 0, w.size());
        // A JSON quote under a code shorter than the table's is still found, and 1250000 reads
        // back as 1250.
        assertEquals(1250, GlobalData.findIndex("VNI").getPrice(), 0);
        table(300);
        send(NetProtocol::sendStop);
        // The next reply from the server brings the record count back to 43, and T299 stays
        // unnamed.
        assertEquals(43, state.symbolIndex.getRecordCount());
        assertEquals("", state.dataLoader.lookupRecordByLabel(0, "T299", null).getName());
    }
}
