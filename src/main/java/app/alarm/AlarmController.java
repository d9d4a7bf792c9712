/*
 * Keeps the alarm list that the server sends as JSON and turns it into Alarm objects and a symbol
 * registry. Its request methods send commands through a NetProtocol made by ChartState. Each add,
 * edit and delete message is followed by a msg_id 3 message, the same one requestAlarms sends
 * alone, and AlarmMessageHandler passes msg_id 3 messages to ChartState's alertSettings load. The
 * static notifyAlarm builds a push notification title from a message's data.
 */
package app.alarm;

import app.json.SafeJsonObject;
import com.notification.FCMNotificationService;

import java.util.ArrayList;

public class AlarmController {

    /**
     * Created on the first buildPriceGroup call and reused after that, so callers that hold it see
     * each rebuild.
     */
    NameRegistry priceGroup;

    /**
     * load replaces this list with a new one rather than clearing it, so a list that getAlarms
     * returned earlier keeps the old contents.
     */
    ArrayList<Alarm> alarms = new ArrayList<Alarm>();

    public class Alarm {
        public int id;
        public String symbol;
        public int param1;
        public int param2;
        public int createDate;
        public int finishDate;
        public int status;

        /**
         * param2 holds thousandths, so 12500 gives 12.5.
         */
        public float getThreshold() {
            return param2 / 1000.0f;
        }
    }

    public AlarmController() {
    }

    public ArrayList<Alarm> getAlarms() {
        return alarms;
    }

    public NameRegistry buildPriceGroup() {
        if (priceGroup == null) {
            priceGroup = new NameRegistry("Alarm price");
        }
        // Clearing before refilling leaves the registry holding only the symbols of the current
        // alarms, in list order.
        priceGroup.clear();
        for (Alarm alarm : alarms) {
            priceGroup.add(alarm.symbol);
        }
        return priceGroup;
    }

    public void load(SafeJsonObject jsonObject) {
        // The list is reset before parsing. If the input has no "alarms" list, the result is an
        // empty list. If reading fails partway, the alarms read before the failure are kept.
        alarms = new ArrayList<Alarm>();
        try {
            ArrayList<SafeJsonObject> objectList = jsonObject.parseObjectList("alarms");
            if (objectList != null) {
                for (SafeJsonObject obj : objectList) {
                    Alarm alarm = new Alarm();
                    alarm.id = obj.readInt("id");
                    alarm.symbol = obj.readString("symbol");
                    // "type" is read but not stored.
                    obj.readInt("type");
                    alarm.param1 = obj.readInt("param1");
                    alarm.param2 = obj.readInt("param2");
                    alarm.createDate = obj.readInt("cdate");
                    alarm.finishDate = obj.readInt("fdate");
                    alarm.status = obj.readInt("status");
                    alarms.add(alarm);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void requestAlarms(final ResultCallback callback) {
        ChartState chartState = ChartState.getInstance();
        NetProtocol proc = chartState.createNetProtocol(new NetProtocol.Listener() {
            @Override
            public void onText(String text) {
                // A null reply is reported as status 1 and any reply text as status 0. The text is
                // passed through unparsed.
                callback.onResult(text == null ? 1 : 0, text);
            }

            @Override
            public void onStatus(int state) {
            }
        });
        SafeJsonObject objectRequest = new SafeJsonObject();
        objectRequest.putInt(3, "msg_id");
        // Every request method hands its messages to proc before calling sendInitRequest.
        proc.sendMessage(objectRequest);
        proc.sendInitRequest();
    }

    public void addAlarm(String symbol, int dir, int value, final ResultCallback callback) {
        SafeJsonObject objectRequest = new SafeJsonObject();
        objectRequest.putInt(1, "msg_id");
        objectRequest.putString(symbol, "symbol");
        objectRequest.putInt(dir, "dir");
        objectRequest.putInt(value, "price");
        ChartState chartState = ChartState.getInstance();
        NetProtocol proc = chartState.createNetProtocol(new NetProtocol.Listener() {
            @Override
            public void onText(String text) {
                callback.onResult(text == null ? 1 : 0, text);
            }

            @Override
            public void onStatus(int state) {
            }
        });
        // The add command goes first and the msg_id 3 request second, in the same order that
        // editAlarm and deleteAlarm use.
        proc.sendMessage(objectRequest);
        objectRequest = new SafeJsonObject();
        objectRequest.putInt(3, "msg_id");
        proc.sendMessage(objectRequest);
        proc.sendInitRequest();
    }

    public void editAlarm(int id, String symbol, int dir, int value, final ResultCallback callback) {
        SafeJsonObject objectRequest = new SafeJsonObject();
        // Unlike addAlarm, this message also carries the alarm id that it targets.
        objectRequest.putInt(4, "msg_id");
        objectRequest.putString(symbol, "symbol");
        objectRequest.putInt(id, "id");
        objectRequest.putInt(dir, "dir");
        objectRequest.putInt(value, "price");
        ChartState chartState = ChartState.getInstance();
        NetProtocol proc = chartState.createNetProtocol(new NetProtocol.Listener() {
            @Override
            public void onText(String text) {
                callback.onResult(text == null ? 1 : 0, text);
            }

            @Override
            public void onStatus(int state) {
            }
        });
        proc.sendMessage(objectRequest);
        objectRequest = new SafeJsonObject();
        objectRequest.putInt(3, "msg_id");
        proc.sendMessage(objectRequest);
        proc.sendInitRequest();
    }

    public void deleteAlarm(int id, final ResultCallback callback) {
        SafeJsonObject objectRequest = new SafeJsonObject();
        objectRequest.putInt(2, "msg_id");
        objectRequest.putInt(id, "id");
        ChartState chartState = ChartState.getInstance();
        NetProtocol proc = chartState.createNetProtocol(new NetProtocol.Listener() {
            @Override
            public void onText(String text) {
                callback.onResult(text == null ? 1 : 0, text);
            }

            @Override
            public void onStatus(int state) {
            }
        });
        proc.sendMessage(objectRequest);
        objectRequest = new SafeJsonObject();
        objectRequest.putInt(3, "msg_id");
        proc.sendMessage(objectRequest);
        proc.sendInitRequest();
    }

    /**
     * Only type 1 messages produce a notification. Any other type returns without showing
     * anything.
     */
    public static void notifyAlarm(FCMNotificationService fcm, SafeJsonObject data) {
        int type = data.readInt("type");
        if (type == 1) {
            int dir = data.readInt("dir");
            int param2 = data.readInt("price");
            String symbol = data.readString("symbol");
            int id = data.readInt("id");
            int price = data.readInt("current_price");
            boolean isIndex = data.readBoolean("is_index");
            String title;

            float priceF;
            // index prices are sent unscaled, others in thousandths
            float div = (isIndex ? 1 : 1000);
            // Trace: with param2 = 25300 and price = 25100 for a non-index symbol, the title shows
            // 25.1 and the threshold 25.3. For an index, the same numbers show as 25100.0 and
            // 25300.0.
            priceF = (param2) / div;
            float t = (price) / div;
            // A dir of 1 selects the first title template and any other dir selects the second.
            // The alarm id is passed as the notification id.
            if (dir == 1) {
                title = String.format("%s(%.1f): Cảnh báo giá vượt qua ngưỡng: %.1f", symbol, t, priceF);
            } else {
                title = String.format("%s(%.1f): Cảnh báo giá thấp hơn ngưỡng: %.1f", symbol, t, priceF);
            }
            fcm.showNotification(id, title, data);
        }
    }
}
