/*
 * Batches binary requests for a server, posts them over HTTP, and parses the binary reply back
 * into application state. Request methods append length-prefixed frames to sendQueue, mostly by
 * building one in the scratch outBuf first. sendInitRequest wraps the queue in a header and posts
 * it. On completion, parseFrames checks the reply header, gunzips it if flagged, and hands each
 * frame to dispatch by function code. Each handler loads its payload into replyBuf, treats a
 * leading int of 1 as an error, and otherwise feeds ChartState or the pending-message stacks that
 * popPending drains. Listener callbacks always run through uiHandler.
 */
package app.alarm;

import android.os.Build;
import android.os.Handler;

import com.notification.FCMNotificationService;

import app.json.SafeJsonObject;
import app.ui.DataReader;
import app.ui.DataWriter;
import app.ui.FileStore;
import app.ui.IntStack;
import app.ui.ObjectStack;
import app.util.AppUtil;
import app.util.StringCodec;
import net.obderia.HttpPostTask;
import net.obderia.ResponseListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

public class NetProtocol {
    /**
     * Receives progress values and a final text result; onText gets the task's error string on
     * failure and null on success.
     */
    public interface Listener {
        void onStatus(int status);
        void onText(String text);
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructed this object; every Listener call goes through it.
     */
    Handler uiHandler = new Handler();
    ChartState app;
    /**
     * Set only by requestZipSubscribe and never cleared here, not even by reset, so once true
     * every later non-null response is written to disk instead of parsed.
     */
    boolean useZip = false;
    String archiveName;
    HttpPostTask request;
    Listener listener;
    String sessionId;
    /**
     * Written into the request header by sendInitRequest; each request method that touches it
     * overwrites it, so the last such call before posting decides the value sent.
     */
    int mode;
    /**
     * Scratch buffer for building a single frame; every request method clears it first and then
     * copies its contents into sendQueue, so it never holds data between calls.
     */
    DataWriter outBuf = new DataWriter(1024);
    /**
     * Holds the whole response body, replaced by the inflated body when the reply is zipped;
     * frames are walked from here.
     */
    DataReader parseBuf = new DataReader(0);
    /**
     * Holds one frame payload at a time; each handler loads its slice into it before reading.
     */
    DataReader replyBuf = new DataReader(30720);
    /**
     * Sums packetSize over every call to parseFrames, including packets that are later rejected.
     */
    public int bytesReceived = 0;
    /**
     * Kept in step with pendingCodes: every push to one is paired with a push to the other, so
     * popPending can pop both together.
     */
    ObjectStack serverMessages = new ObjectStack();
    IntStack pendingCodes = new IntStack();
    int errorCode;
    String errorMessage;
    byte[] inflateBuffer = new byte[8192];
    /**
     * Request header plus the copied queue, rebuilt on every sendInitRequest.
     */
    DataWriter sendBuf = new DataWriter(2048);
    /**
     * Accumulates frames until reset; sendInitRequest copies it but does not clear it.
     */
    public DataWriter sendQueue = new DataWriter(2048);

    public NetProtocol(ChartState app, String sessionId, Listener listener) {
        this.listener = listener;
        this.app = app;
        setSessionId(sessionId);

    }

    /**
     * Same as the other constructor but takes the shared ChartState from ChartState.getInstance().
     */
    public NetProtocol(String sessionId, Listener listener) {
        this.listener = listener;
        app = ChartState.getInstance();
        setSessionId(sessionId);
    }

    /**
     * This id is passed to HttpPostTask.post, separately from the session string read from app and
     * written into the header.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns the newest message and writes its code into outCode[0], so outCode must have at
     * least one slot; both stacks are popped from the end, giving last-in-first-out order. Returns
     * null and leaves outCode alone when nothing is pending.
     */
    public String popPending(int[] outCode) {
        if (pendingCodes.getSize() > 0) {
            outCode[0] = pendingCodes.pop();
            String msg = (String) serverMessages.peek();
            serverMessages.removeAt(serverMessages.size() - 1);
            return msg;
        }
        return null;
    }

    public boolean hasPending() {
        return pendingCodes.getSize() > 0;
    }

    /**
     * Clears both outgoing buffers and the error state, but keeps pending messages, useZip and
     * archiveName.
     */
    public void reset() {
        sendBuf.clear();
        sendQueue.clear();
        mode = 0;
        errorCode = 0;
        errorMessage = "";
    }

    /**
     * When true, parseFrames leaves app's session unchanged even if the reply carries a new one.
     */
    public boolean keepSession;

    /**
     * Queues the same frame as requestSubscribe, and also makes the whole reply be saved as
     * archiveName under the data directory instead of parsed.
     */
    public void requestZipSubscribe(int fromDate, String archiveName) {
        useZip = true;
        this.archiveName = archiveName;
        // The leading 8 is the frame size: the 4-byte code 8002 plus the 4-byte fromDate. A reply
        // with code 8002 goes to processGetAllShares.
        sendQueue.writeInt(8);
        sendQueue.writeInt(8002);
        sendQueue.writeInt(fromDate);
        mode = 1;
    }

    public void requestSubscribe(int fromDate) {
        sendQueue.writeInt(8);
        sendQueue.writeInt(8002);
        sendQueue.writeInt(fromDate);
        mode = 1;
    }

    /**
     * Wraps another buffer in a code-105 frame whose payload starts with its byte length; for a
     * 10-byte buffer the frame size written is 4 + 4 + 10 = 18.
     */
    public void sendBuffer(DataWriter buffer) {
        outBuf.clear();
        outBuf.writeInt(105);
        outBuf.writeInt(buffer.size());
        outBuf.writeBytes(buffer.getBytes(), 0, buffer.size());
        sendQueue.writeInt(outBuf.size());
        sendQueue.writeBytes(outBuf.getBytes(), 0, outBuf.size());
    }

    void handlePush(byte[] data, int dataLen, int packetSize) {
        processPushMessage(data, dataLen, packetSize);
    }

    /**
     * The second argument is the start offset into response, as dispatch passes it. The payload is
     * a JSON string for AlarmMessageHandler unless its leading int is 1. Any failure, including
     * bad JSON, is only printed, so one bad push frame does not stop the frames after it.
     */
    public void processPushMessage(byte[] response, int dataLen, int packetSize) {
        try {
            replyBuf.append(response, dataLen, packetSize);
            int reqType = replyBuf.readInt();
            if (reqType == 1) {
                errorCode = reqType;
                setErrorMessage(replyBuf.readString());
                return;
            }
            String msg = replyBuf.readString();
            AlarmMessageHandler.handleMessage(new SafeJsonObject(msg));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void requestNews(String symbol) {
        outBuf.clear();
        outBuf.writeInt(0x6c);
        // The symbol goes through StringCodec.encode before it is written; a code-108 reply is
        // handled by processNotice.
        symbol = StringCodec.encode(symbol);
        outBuf.writeString(symbol);
        sendQueue.writeInt(outBuf.size());
        sendQueue.writeBytes(outBuf.getBytes(), 0, outBuf.size());
    }

    /**
     * Sends the JSON as text under code 10000, the same code dispatch routes to handlePush, and
     * sets mode to 1.
     */
    public void sendMessage(SafeJsonObject json) {
        outBuf.clear();
        outBuf.writeInt(10000);
        outBuf.writeString(json.toJsonString());
        sendQueue.writeInt(outBuf.size());
        sendQueue.append(outBuf);
        mode = 1;
    }

    public void sendUpdateToken(String token) {
        outBuf.clear();
        outBuf.writeInt(0xa0);
        outBuf.writeString(token);
        sendQueue.writeInt(outBuf.size());
        sendQueue.append(outBuf);
    }

    /**
     * Builds a one-field JSON object and goes through sendMessage, so it also sets mode to 1.
     */
    public void requestMsgId() {
        SafeJsonObject json = new SafeJsonObject();
        json.putInt(0x16, "msg_id");
        sendMessage(json);
    }

    /**
     * Payload is the count followed by each code; three codes give a frame size of 4 + 4 + 12 =
     * 20. 0x1774 is 6004, the code dispatch sends to processOrderReply.
     */
    public void sendCodes(IntStack codes) {
        outBuf.clear();
        outBuf.writeInt(0x1774);
        outBuf.writeInt(codes.getSize());
        for (int i = 0; i < codes.getSize(); i++) {
            outBuf.writeInt(codes.get(i));
        }
        sendQueue.writeInt(outBuf.size());
        sendQueue.append(outBuf);
    }

    public void sendStatusQuery() {
        outBuf.clear();
        outBuf.writeInt(0x172);
        sendQueue.writeInt(outBuf.size());
        sendQueue.append(outBuf);
    }

    public void sendKeepAlive() {
        // A bare frame: size 4 covers only the code 5100, whose reply dispatch passes to
        // processHeartbeat.
        sendQueue.writeInt(4);
        sendQueue.writeInt(5100);
        mode = 0;
    }

    public void sendAccountQuery() {
        outBuf.clear();
        outBuf.writeInt(106);
        sendQueue.writeInt(outBuf.size());
        sendQueue.append(outBuf);
    }

    /**
     * An orderId of 0 queues nothing and leaves mode unchanged.
     */
    public void sendCloseOrder(int orderId) {
        if (orderId == 0) {
            return;
        }
        outBuf.clear();
        outBuf.writeInt(305);
        outBuf.writeInt(orderId);
        sendQueue.writeInt(outBuf.size());
        sendQueue.append(outBuf);
        mode = 0;
    }

    public void sendStop() {
        outBuf.clear();
        outBuf.writeInt(5174);
        sendQueue.writeInt(outBuf.size());
        sendQueue.append(outBuf);
        mode = 0;
    }

    // Writes the string as a fixed 8-byte field, truncated or zero-padded.
    void writePaddedString(DataWriter writer, String value) {
        // Each char is cast to a byte, so only its low 8 bits are sent; "BUY" becomes three bytes
        // followed by five zero bytes.
        int length = value.length();
        if (length > 8) {
            length = 8;
        }
        for (int j = 0; j < length; j++) {
            writer.writeByte((byte) value.charAt(j));
        }
        for (int k = 0; k < 8 - length; k++) {
            writer.writeByte(0);
        }
    }

    /**
     * A null or empty buySell queues nothing. The frame holds code, qty, accountId, one tif byte
     * and the 8-byte buySell field, so its size is 4 + 4 + 4 + 1 + 8 = 21.
     */
    public void sendPortfolio(String buySell, int tif, int qty, int accountId) {
        if (AppUtil.isNullOrEmpty(buySell)) {
            return;
        }
        outBuf.clear();
        outBuf.writeInt(0x130);
        outBuf.writeInt(qty);
        outBuf.writeInt(accountId);
        outBuf.writeByte(tif);
        writePaddedString(outBuf, buySell);
        sendQueue.writeInt(outBuf.size());
        sendQueue.append(outBuf);
        mode = 0;
    }

    /**
     * Clears the app session before queuing, so the header of the next post carries an empty
     * session. Only the password hash goes through StringCodec; the trailing byte 1 is what sets
     * this apart from sendLoginWithPassword, which uses the same code (0x66 is 102).
     */
    public void sendLogin(String email, String passhash) {
        AppUtil.logTrace("---------------NETMSG_LOGIN");
        app.setSession("");
        outBuf.clear();
        outBuf.writeInt(102);
        outBuf.writeString(email);
        passhash = StringCodec.encode(passhash);
        outBuf.writeString(passhash);
        outBuf.writeByte(1);
        sendQueue.writeInt(outBuf.size());
        sendQueue.append(outBuf);
    }

    /**
     * Same frame as sendLogin but ends in byte 0; a code-102 reply is handled by processLogin.
     */
    public void sendLoginWithPassword(String email, String password) {
        AppUtil.logTrace("---------------NETMSG_LOGIN");
        app.setSession("");
        outBuf.clear();
        outBuf.writeInt(0x66);
        outBuf.writeString(email);
        password = StringCodec.encode(password);
        outBuf.writeString(password);
        outBuf.writeByte(0);
        sendQueue.writeInt(outBuf.size());
        sendQueue.append(outBuf);
    }

    /**
     * 0x1f41 is 8001, whose reply goes to processGetOneShareData; the payload is shareId then
     * periodId.
     */
    public void sendShareRequest(int shareId, int periodId) {
    	outBuf.clear();
    	outBuf.writeInt(0x1f41);
    	outBuf.writeInt(shareId);
    	outBuf.writeInt(periodId);
    	sendQueue.writeInt(outBuf.size());
    	sendQueue.append(outBuf);
    	mode = 1;
    }
    
    public void requestShareGroup() {
    	// Size 4 covers only the code; 0x68 is 104, whose reply is handled by processShareGroups.
    	sendQueue.writeInt(4);
    	sendQueue.writeInt(0x68);
    	AppUtil.logTrace("sharegroup: requestShareGroup");
    }

    // Sends one request per trade type 1..3, or only the given one unless it is -1.
    public void sendTradeRequest(int tradeType, String userId) {
        // For tradeType 2 only one frame, of type 2, is queued; for -1 three frames are queued;
        // any value outside -1..3, such as 0, queues nothing but still resets mode to 0. A null
        // userId is sent as an empty string.
        int loopCount = 3;
        int i = 0;
        while (i < loopCount) {
            int reqType = i + 1;
            if (tradeType == -1 || tradeType == reqType) {
                outBuf.clear();
                outBuf.writeInt(6003);
                outBuf.writeInt(reqType);
                if (userId == null) {
                    outBuf.writeString("");
                } else {
                    outBuf.writeString(userId);
                }
                sendQueue.writeInt(outBuf.size());
                sendQueue.append(outBuf);
            }
            i++;
        }
        mode = 0;
    }

    /**
     * Code 306 is the same as 0x132, which dispatch sends to processRequestOpens.
     */
    public void requestOpens() {
        AppUtil.logTrace("requestOpens");
        outBuf.clear();
        outBuf.writeInt(306);
        sendQueue.writeInt(outBuf.size());
        DataWriter writer = outBuf;
        sendQueue.writeBytes(writer.getBytes(), 0, outBuf.size());
    }

    /**
     * Code 107 replies are handled by processStatusMsg.
     */
    public void requestNotice(String s) {
        outBuf.clear();
        outBuf.writeInt(107);
        outBuf.writeString(s);
        sendQueue.writeInt(outBuf.size());
        sendQueue.writeBytes(outBuf.getBytes(), 0, outBuf.size());
    }

    /**
     * After the error check, the rest of the payload is read by app.dataLoader.readSlotValues.
     */
    void processRequestOpens(byte[] response, int dataLen, int packetSize) {
        AppUtil.logTrace("processRequestOpens");
        replyBuf.append(response, dataLen, packetSize);
        int reqType = replyBuf.readInt();
        if (reqType == 1) {
            errorCode = reqType;
            String msg = replyBuf.readString();
            setErrorMessage(msg);
            return;
        }
        AppUtil.logTrace("processRequestOpens1");
        app.dataLoader.readSlotValues(replyBuf);
    }

    /**
     * On success the message is queued with the fixed code 4 for popPending.
     */
    public void processStatusMsg(byte[] response, int dataLen, int packetSize) {
        replyBuf.append(response, dataLen, packetSize);
        int reqType = replyBuf.readInt();
        if (reqType == 1) {
            errorCode = reqType;
            String errMsg = replyBuf.readString();
            setErrorMessage(errMsg);
            return;
        }
        String msg = replyBuf.readString();
        pendingCodes.push(4);
        serverMessages.push(msg);
    }

    /**
     * Same parsing as processStatusMsg, also queued with code 4.
     */
    public void processNotice(byte[] response, int dataLen, int packetSize) {
        replyBuf.append(response, dataLen, packetSize);
        int reqType = replyBuf.readInt();
        if (reqType == 1) {
            errorCode = reqType;
            String errMsg = replyBuf.readString();
            setErrorMessage(errMsg);
            return;
        }
        String msg = replyBuf.readString();
        pendingCodes.push(4);
        serverMessages.push(msg);
    }

    public void processSilentC(byte[] response, int dataLen, int packetSize) {
    }

    public void processSilentN(byte[] response, int dataLen, int packetSize) {
    }

    public void processSilentV(byte[] response, int dataLen, int packetSize) {
    }

    public void processSilentO(byte[] response, int dataLen, int packetSize) {
    }

    public void processSilentL(byte[] response, int dataLen, int packetSize) {
    }

    void setErrorMessage(String errMsg) {
        errorMessage = errMsg;
    }

    /**
     * Reached for code 5174, the code sendStop queues; on success the symbol table is loaded from
     * the payload.
     */
    public void handleResponse(byte[] response, int dataLen, int packetSize) {
        replyBuf.append(response, dataLen, packetSize);
        int reqType = replyBuf.readInt();
        if (reqType == 1) {
            errorCode = reqType;
            String msg = replyBuf.readString();
            setErrorMessage(msg);
            return;
        }
        app.symbolIndex.loadTable(replyBuf);
    }

    /**
     * No error check here: the leading int is stored as the message code as it is, and the message
     * may be null.
     */
    void processServerMsg(byte[] response, int dataLen, int packetSize) {
        replyBuf.append(response, dataLen, packetSize);
        pendingCodes.push(replyBuf.readInt());
        String msg = replyBuf.readNullableString();
        AppUtil.logTrace("^^^^^SERVER MSG: " + msg);
        serverMessages.push(msg);
    }

    /**
     * The error path stores the message but leaves errorCode unchanged. The share is looked up by
     * id; if it is unknown, the rest of the payload is ignored. One item is skipped before the
     * record count, and records are only appended and saved when the count is positive.
     */
    void processGetOneShareData(byte[] response, int dataLen, int packetSize) {
        AppUtil.logTrace("--------processGet1ShareData=" + packetSize);
        replyBuf.append(response, dataLen, packetSize);
        int reqType = replyBuf.readInt();
        if (reqType == 1) {
            String msg = replyBuf.readNullableString();
            setErrorMessage(msg);
            return;
        }
        int id = replyBuf.readInt();
        ChartSeries share = app.symbolIndex.getProductById(id);
        if (share != null) {
            share.loadSave(false);
        }
        AppUtil.logTrace("----processGet1ShareData2");
        if (share != null) {
            AppUtil.logTrace("----processGet1ShareData3");
            replyBuf.skipItem();
            int candleCnt = replyBuf.readInt();
            AppUtil.logTrace("----processGet1ShareData4 + candleCnt=" + candleCnt);
            if (candleCnt > 0) {
                share.appendRecords(candleCnt, replyBuf);
                share.saveShare();
                AppUtil.logTrace("----processGet1ShareData5");
            }
        }
        AppUtil.logTrace("----processGet1ShareData6");
    }

    /**
     * A null session id leaves app untouched and skips the two settings ints that would follow it.
     */
    void processLogin(byte[] response, int dataLen, int packetSize) {
        replyBuf.append(response, dataLen, packetSize);
        int errCode = replyBuf.readInt();
        if (errCode == 1) {
            errorCode = errCode;
            String msg = replyBuf.readNullableString();
            setErrorMessage(msg);
            return;
        }
        String sessionId = replyBuf.readNullableString();
        if (sessionId != null) {
            app.setSession(sessionId);
            app.autoRefresh = replyBuf.readInt() > 0;
            app.sortOrder = replyBuf.readInt();
        }
    }

    /**
     * Same as processLogin but reads a third int, hideAll, after the session id.
     */
    void processNewLogin(byte[] response, int dataLen, int packetSize) {
        AppUtil.logTrace("processNewLogin/processNewLogin");
        replyBuf.append(response, dataLen, packetSize);
        int errCode = replyBuf.readInt();
        if (errCode == 1) {
            errorCode = errCode;
            String msg = replyBuf.readNullableString();
            setErrorMessage(msg);
            AppUtil.logTrace("===========--------------------------LOGIN new failed0:" + msg + " error: " + errorCode);
            return;
        }
        String sessionId = replyBuf.readNullableString();
        if (sessionId != null) {
            app.setSession(sessionId);
            app.autoRefresh = replyBuf.readInt() > 0;
            app.sortOrder = replyBuf.readInt();
            app.hideAll = replyBuf.readInt() > 0;
            AppUtil.logTrace("SessionID=" + sessionId);
            AppUtil.logTrace("LOGIN new SUCCESS: sess=" + sessionId + " isPurchased=" + app.autoRefresh + " dayleft: " + app.sortOrder + " trial:" + app.hideAll);

        }
        else {
            AppUtil.logTrace("===========LOGIN new failed1: sessionId = " + sessionId);
        }
    }

    /**
     * Only logs the result; a failed token update is not retried from here.
     */
    void processUpdateToken(byte[] response, int dataLen, int packetSize) {
        AppUtil.logTrace("processUpdateToken");
        replyBuf.append(response, dataLen, packetSize);
        int errCode = replyBuf.readInt();
        if (errCode == 1) {
            AppUtil.logTrace("failed to update TOKEN");
        } else {
            AppUtil.logTrace("update TOKEN success");
        }
    }

    public void sendInitRequest() {
        // A changed device token is queued before the queue is copied below, so the update rides
        // in this same post; the flag is cleared first so it is sent once.
        if (FCMNotificationService.tokenChanged) {
        	FCMNotificationService.tokenChanged=false;
        	AppUtil.logTrace("token device="+FCMNotificationService.deviceToken);
        	sendUpdateToken(FCMNotificationService.deviceToken);
        }
        sendBuf.clear();
        // Header order: magic value, 2, mode, session, OS name, OS codename, 11, then the queue
        // length and bytes. parseFrames expects the same magic value at the start of the reply.
        sendBuf.writeInt(-1430532899);
        sendBuf.writeInt(2);
        sendBuf.writeInt(mode);
        sendBuf.writeString(app.getSession());
        sendBuf.writeString("Android OS");
        sendBuf.writeString(android.os.Build.VERSION.CODENAME);
        sendBuf.writeInt(11);
        int len = sendQueue.size();
        sendBuf.writeInt(len);
        sendBuf.writeBytes(sendQueue.getBytes(), 0, sendQueue.size());
        AppUtil.logTrace("---START request");
        // All listener calls are posted to uiHandler rather than made on the thread that runs the
        // callback.
        request = new HttpPostTask(new ResponseListener() {
            @Override
            public void onProgress(Object cookie, final int progress, DataWriter responseData) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStatus(progress);
                    }
                });
            }

            @Override
            public void onComplete(Object cookie, final DataWriter responseData) {
                AppUtil.logTrace("---DONE request");
                if (responseData == null) {
                    // A null response means failure; the error text comes from the task passed
                    // back as cookie.
                    final String error = ((HttpPostTask) cookie).error;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onText(error);
                        }
                    });
                } else {
                    try {
                    // In zip mode the target folder is emptied and the raw response written as one
                    // archive; otherwise the response is parsed from offset 0.
                    if (useZip && archiveName != null) {
                        String dstDir = DataPaths.dataDir + "/zip";
                        FileStore.clearDir(dstDir);
                        FileStore.prepareDir(dstDir, archiveName);
                        FileStore.writeArchive(responseData, dstDir, archiveName);
                    } else {
                        parseFrames(responseData.getBytes(), 0, responseData.size());
                    }
					} catch (Throwable e) {
						e.printStackTrace();
					}
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onText(null);
                        }
                    });
                }
            }
        });

        request.post(sessionId, sendBuf);
    }


    /**
     * On success the company info is saved only when more than 1000 bytes remain; shorter payloads
     * are ignored. The error path does not set errorCode.
     */
    public void processHeartbeat(byte[] response, int dataLen, int packetSize) {
        replyBuf.append(response, dataLen, packetSize);
        int reqType = replyBuf.readInt();
        if (reqType == 1) {
            String msg = replyBuf.readString();
            setErrorMessage(msg);
            return;
        } else {
            if (replyBuf.available() > 1000) {
                app.symbolIndex.saveCompanyInfo(replyBuf);
            }
        }
    }

    /**
     * An id of 0, or one with no matching subchart, leaves the rest of the payload unread.
     */
    public void processSubscription(byte[] response, int dataLen, int packetSize) {
        replyBuf.append(response, dataLen, packetSize);
        int reqType = replyBuf.readInt();
        if (reqType == 1) {
            errorCode = reqType;
            String msg = replyBuf.readString();
            setErrorMessage(msg);
            return;
        }
        int id = replyBuf.readInt();
        if (id == 0)
            return;
        PriceSeries priceSeries = app.getSubchart(id);
        if (priceSeries != null) {
        	priceSeries.append(replyBuf);
        }
    }

    /**
     * Type 2 carries a string that is read and discarded, type 0 carries a price entry, and any
     * other type is ignored.
     */
    void processReply(byte[] response, int dataLen, int packetSize) {
        replyBuf.append(response, dataLen, packetSize);
        int reqType = replyBuf.readInt();
        if (reqType == 1) {
            errorCode = reqType;
            String msg = replyBuf.readString();
            setErrorMessage(msg);
            return;
        }
        if (reqType == 2) {
            replyBuf.readString();
        } else if (reqType == 0) {
            app.dataLoader.readPriceEntry(replyBuf);
        }
    }

    void processOrderReply(byte[] response, int dataLen, int packetSize) {
        replyBuf.append(response, dataLen, packetSize);
        int reqType = replyBuf.readInt();
        if (reqType == 1) {
            errorCode = reqType;
            String msg = replyBuf.readString();
            setErrorMessage(msg);
            return;
        }
        if (reqType == 0) {
            app.dataLoader.readRecords(replyBuf);
        }
    }

    /**
     * One int after the status is skipped before the state is restored from the rest.
     */
    void processAccount(byte[] response, int dataLen, int packetSize) {
        replyBuf.append(response, dataLen, packetSize);
        int errCode = replyBuf.readInt();
        if (errCode == 1) {
            errorCode = errCode;
            String msg = replyBuf.readString();
            setErrorMessage(msg);
            return;
        }
        replyBuf.readInt();
        app.restoreState(replyBuf);
    }

    public void processGetAllShares(byte[] response, int dataLen, int packetSize) {
        AppUtil.logTrace("===NetProtocol processGetAllShares2 START");
        replyBuf.append(response, dataLen, packetSize);
        int reqType = replyBuf.readInt();
        if (reqType == 1) {
            String msg = replyBuf.readString();
            setErrorMessage(msg);
            return;
        }
        int sharesCnt = replyBuf.readInt();
        // each share entry takes at least 9 bytes (id, flag, row count)
        if (sharesCnt < 0 || sharesCnt > replyBuf.available() / 9) {
            return;
        }
        // Entries are read straight from the reader's backing array, so replyBuf's own position
        // does not move during the loop.
        byte[] sharesBuff = replyBuf.getBuffer();
        int sharesOffset = replyBuf.getOffset();
        int sharesEnd = sharesOffset + replyBuf.available();
        app.symbolIndex.ensureBufferCapacity(sharesCnt + 100);
        app.symbolIndex.refresh();
        int i;
        for (i = 0; i < sharesCnt; i++) {
            // Stops early when fewer than 9 bytes remain for the next entry's header.
            if (sharesEnd - sharesOffset < 9) {
                break;
            }
            int id = AppUtil.readInt(sharesBuff, sharesOffset);
            sharesOffset += 4;
            byte flag = sharesBuff[sharesOffset++];
            int intMarket = AppUtil.readInt(sharesBuff, sharesOffset);
            sharesOffset += 4;
            // A row count that is negative or needs more bytes than remain ends the loop; a share
            // with 2 rows takes 9 + 72 = 81 bytes.
            if (intMarket < 0 || intMarket > (sharesEnd - sharesOffset) / 36) {
                break;
            }
            app.symbolIndex.mergeRows(id, flag, response, sharesOffset, intMarket);
            // each row is 36 bytes
            sharesOffset += intMarket * 36;
        }
        // Saves max(sharesCnt, getCommonKey()) rows; this uses the declared count even if the loop
        // stopped early.
        if (sharesCnt > 0) {
            i = sharesCnt;
            if (app.symbolIndex.getCommonKey() > i)
                i = app.symbolIndex.getCommonKey();
            app.symbolIndex.saveRows(i);
        }
        AppUtil.logTrace("===NetProtocol processGetAllShares2 END");
    }
    
    /**
     * Gunzips src into a new array. Returns null when the output would grow past dstSize or when
     * any exception occurs; with dstSize 10000, a first read of 8192 bytes fits and a second read
     * of 8192 exceeds the 1808 left. Uses the shared inflateBuffer, so calls must not overlap.
     */
    byte[] inflate(byte[] src, int srcOffset, int srcLen, int dstSize) {
    	byte[] data = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(src, srcOffset, srcLen);
            GZIPInputStream gis = new GZIPInputStream(bis);

            ByteArrayOutputStream bos = new ByteArrayOutputStream(inflateBuffer.length);

            int bytesRead;
            while ((bytesRead = gis.read(inflateBuffer, 0, inflateBuffer.length)) != -1) {
                if (bytesRead > dstSize - bos.size()) {
                    return null;
                }
                bos.write(inflateBuffer, 0, bytesRead);
            }

            data = bos.toByteArray();
            bos.close();

            // Requests a collection after very large outputs.
            if (dstSize > 8421376) {
                System.gc();
            }
            return data;
        } catch (Exception ex) {
        }
    	
    	return data;
    }

    // Reads a zero-terminated string of at most 8 bytes (the fixed member code field).
    String readString(byte[] data, int offset) {
        // Builds into the shared AppUtil.textBuffer, so calls must not overlap; each byte is cast
        // straight to a char. Stops at a zero byte, after 8 bytes, or at the end of the array.
        StringBuffer sb = AppUtil.textBuffer;
        sb.setLength(0);
        int i = 0;
        while (i < 8  &&  offset + i < data.length  &&  data[offset + i] != 0) {
            sb.append((char)data[offset + i]);
            i++;
        }

        return sb.toString();
    }

    // Parses the response header (magic, flags, session, sizes), inflates if zipped,
    // then dispatches each length-prefixed frame.
    public boolean parseFrames(byte[] response, int dataLen, int packetSize) {
        // The second argument is the start offset, and 0 from onComplete. Replies of 16 bytes or
        // fewer, or without the magic value, are rejected before anything is parsed.
        bytesReceived += packetSize;
        if (packetSize <= 16) {
            return false;
        }
        parseBuf.append(response, dataLen, packetSize);
        int magic = parseBuf.readInt();
        if (magic != -1430532899) {
            return false;
        }
        // The int after the magic value is read and ignored.
        parseBuf.readInt();
        int isZip = parseBuf.readInt();
        String sess = parseBuf.readNullableString();
        if (sess != null) {
            if (!keepSession)
                app.setSession(sess);
        }

        // Both size fields are always present and read, even when the reply is not zipped.
        int uncompressedSize = parseBuf.readInt();
        int compressedSize = parseBuf.readInt();
        if (isZip == 1 && uncompressedSize > 0) {
            // The compressed length must fit in what remains; inflate is capped at the declared
            // uncompressed size.
            if (compressedSize < 0 || compressedSize > parseBuf.available()) {
                return false;
            }
            byte[] uncompressed = null;
            try {
                uncompressed = inflate(parseBuf.getBuffer(), parseBuf.getOffset(), compressedSize, uncompressedSize);
                if (uncompressedSize > 524288) {
                    Runtime.getRuntime().gc();
                }
            } catch (Exception ex) {
            	return false;
            }
            if (uncompressed == null) {
                return false;
            }
            dataLen = 0;
            packetSize = uncompressed.length;
            // parseBuf now holds only the inflated bytes, so the frame loop below reads from them.
            parseBuf.append(uncompressed, dataLen, packetSize);
        }

        do {
            // Each frame is a length int, which counts the function code, followed by the code and
            // payload. With 12 bytes left and a length of 8, the code is read, 4 payload bytes are
            // dispatched and skipped, no bytes remain and the loop ends.
            if (parseBuf.available() <= 4) {
                break;
            } else {
                int packetLen = parseBuf.readInt();
                // A length below 4 or beyond the remaining bytes ends parsing; frames already
                // dispatched stay applied and the method still returns true.
                if (packetLen < 4 || packetLen > parseBuf.available()) {
                    break;
                } else {
                    int packetFunc = parseBuf.readInt();
                    AppUtil.logTrace("\n----------msg = " + packetFunc + "  size= " + packetLen);
                    dispatch(packetFunc, parseBuf.getBuffer(), parseBuf.getOffset(), packetLen - 4);
                    // Handlers read from replyBuf, not parseBuf, so this skip alone moves parseBuf
                    // to the next frame whatever the handler consumed.
                    parseBuf.skip(packetLen - 4);
                }
            }
        } while (true);
        return true;
    }

    /**
     * Codes with no case are ignored. Several codes share a handler: 6001 and 6003 go to
     * processReply, and 5003 and 5100 to processHeartbeat.
     */
    public void dispatch(int packetFunc, byte[] payload, int payloadOffset, int payloadLen) {
    	switch (packetFunc) {

    	case 6001:
    		processReply(payload, payloadOffset, payloadLen);
    		break;

        case 0x132:
            processRequestOpens(payload, payloadOffset, payloadLen);
            break;

    	case 6003:
            processReply(payload, payloadOffset, payloadLen);
    		break;

        case 8001:
            processGetOneShareData(payload, payloadOffset, payloadLen);
            break;

        case 304:
            processSubscription(payload, payloadOffset, payloadLen);
            break;

    	case 500:
    	{
            // Handled in place with no error check: one int is skipped, then the row count and
            // session key are stored on app.
            replyBuf.append(payload, payloadOffset, payloadLen);
            replyBuf.readInt();
            app.rowCount = replyBuf.readInt();
            app.sessionKey = replyBuf.readString();
            break;    		
        }
        case 8002:
            processGetAllShares(payload, payloadOffset, payloadLen);
            break;

        case 200:
            processServerMsg(payload, payloadOffset, payloadLen);
            break;

        case 0x66:
            processLogin(payload, payloadOffset, payloadLen);
            break;

        case 0x6e: {
            processNewLogin(payload, payloadOffset, payloadLen);
            break;
        }

        case 0xa0: {
            processUpdateToken(payload, payloadOffset, payloadLen);
            break;
        }

        case 104:
            processShareGroups(payload, payloadOffset, payloadLen);
            break;

        case 6004:
            processOrderReply(payload, payloadOffset, payloadLen);
            break;

    	case 0x6a:
    		processAccount(payload, payloadOffset, payloadLen);
    		break;
    		
    	case 501:
    		// Sets the flag without reading the payload.
    		app.tickEnabled = true;
    		break;

        case 5003:
            processHeartbeat(payload, payloadOffset, payloadLen);
            break;

        // These handlers have empty bodies, so their payloads are accepted and dropped.
        case 5072:
            processSilentC(payload, payloadOffset, payloadLen);
            break;

        case 5100:
            processHeartbeat(payload, payloadOffset, payloadLen);
            break;

        case 5174:
            handleResponse(payload, payloadOffset, payloadLen);
            break;

    	case 6002:
            processSilentN(payload, payloadOffset, payloadLen);
    		break;

        case 300:
            processSilentO(payload, payloadOffset, payloadLen);
            break;

        case 305:
            processSilentL(payload, payloadOffset, payloadLen);
            break;

        case 5303:
            processSilentV(payload, payloadOffset, payloadLen);
            break;

        case 107:
            processStatusMsg(payload, payloadOffset, payloadLen);
            break;

        case 108:
            processNotice(payload, payloadOffset, payloadLen);
            break;

        case 370:
            processStatusReply(payload, payloadOffset, payloadLen);
            break;

        case 10000:
            handlePush(payload, payloadOffset, payloadLen);
            break;

        default:
            break;
    	}
    }

	/**
	 * Reached for code 370, which sendStatusQuery sends as 0x172; on success names are read into
	 * the symbol index.
	 */
	public void processStatusReply(byte[]  response, int dataLen, int packetSize) {
		replyBuf.append(response, dataLen, packetSize);
        int reqType = replyBuf.readInt();
        if (reqType == 1) {
            errorCode = reqType;
            String msg = replyBuf.readString();
            setErrorMessage(msg);
            return;
        }
	    app.symbolIndex.readNames(replyBuf);
	}

    void processShareGroups(byte[] response, int dataLen, int packetSize) {
        AppUtil.logTrace("sharegroup: start process");

        replyBuf.append(response, dataLen, packetSize);
        int reqType = replyBuf.readInt();
        if (reqType == 1) {
            errorCode = reqType;
            String msg = replyBuf.readString();

            AppUtil.logTrace("sharegroup: error: " + msg);

            setErrorMessage(msg);
            return;
        }

        int addedCnt = replyBuf.readInt();

        // Existing groups are cleared only when at least one group arrives, so an empty reply
        // keeps the current ones.
        if (addedCnt > 0) {
            app.clearGroups();
        }


        AppUtil.logTrace("===========sharegroup GROUP DEFAULT CNT=: " + addedCnt);

        for (int i=0; i<addedCnt; i++) {
            String label = replyBuf.readString();
            int cnt = replyBuf.readInt();

            AppUtil.logTrace("===========sharegroup GROUP: " + label + " member: " + cnt);

            // Every group named in the reply gets the default status, except the first, which gets
            // the server-default status.
            NameRegistry watchlist = app.findOrCreateShareGroup(label);
            watchlist.setStatus(NameRegistry.defaultStatus);

            if (i == 0) {
                watchlist.setStatus(NameRegistry.statusServerDefault);
            }

            replyBuf.getOffset();
            // each member code is a fixed 8-byte field
            for (int j=0; j<cnt; j++) {
                // Member codes are fixed 8-byte fields; a group stops early if fewer than 8 bytes
                // remain, and the next group is then read from wherever the reader stands.
                if (replyBuf.available() < 8) {
                    break;
                }
                // The offset is captured before skipping so the field can be decoded from the
                // backing array once the reader has moved past it.
                int offset = replyBuf.getOffset();
                replyBuf.skip(8);
                String product_code = readString(replyBuf.getBuffer(), offset);
                watchlist.add(product_code);

            }

            watchlist.sort();
        }

        int count = 0;
        int size = app.shareGroups.size();
        // Removes only the first group whose label contains the fixed text; the break also
        // prevents index errors after the vector shrinks.
        for ( ; count < size; count++) {
            if (app.shareGroups.elementAt(count).getLabel().contains("Dowjones")) {
                app.shareGroups.removeElementAt(count);
                break;
            }
        }

        // Groups are saved only when the reply carried at least one group.
        if (addedCnt > 0) {
            app.saveShareGroups();
        }

        AppUtil.logTrace("sharegroup: start process DONE");
    }
}
