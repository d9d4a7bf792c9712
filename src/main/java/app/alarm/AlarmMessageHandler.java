/*
 * Sends incoming server messages to the handler chosen by msg_id. Message 3 is handed to
 * ChartState's alertSettings, and message 22 updates index quotes. Any other id is ignored.
 */
package app.alarm;

import app.json.SafeJsonObject;
import app.util.AppUtil;

import java.util.ArrayList;

public class AlarmMessageHandler {

    public static void handleMessage(SafeJsonObject jsonObject) {
        int msgId = jsonObject.readInt("msg_id");
        if (msgId == 3) {
            ChartState.getInstance().alertSettings.load(jsonObject);
        } else if (msgId == 22) {
            handleIndexUpdate(jsonObject);
        }
    }

    /**
     * The extra registry is created on first use with statusIndices even when the message carries
     * an error. Only a zero error_code with a present array updates records.
     */
    static void handleIndexUpdate(SafeJsonObject jsonObject) {
        int error_code = jsonObject.readInt("error_code");
        ArrayList<SafeJsonObject> items = jsonObject.getObjectList("array");
        NameRegistry group = ChartState.getInstance().extraGroup;
        if (group == null) {
            group = new NameRegistry();
            ChartState.getInstance().extraGroup = group;
            group.setStatus(NameRegistry.statusIndices);
        }
        if ((error_code == 0) & (items != null)) {
            for (int i = 0; i < items.size(); i++) {
                SafeJsonObject item = items.get(i);
                int id = item.readInt("id");
                String symb = item.readString("symb");
                float pt = item.readFloat("pt");
                float chg = item.readFloat("chg");
                long vol = item.readLong("vol");
                float hi = item.readFloat("hi");
                float lo = item.readFloat("lo");
                float ref = item.readFloat("ref");
                // Values come in thousandths. A pt of 1234500 becomes 1234.5, and hi, lo, chg and
                // ref are scaled the same way.
                float div = 1000.0f;
                pt = pt / div;
                chg = chg / div;
                hi = hi / div;
                lo = lo / div;
                ref = ref / div;
                AppUtil.logTrace(String.format("symbol=%s price=%f change=%f", symb, pt, chg));
                // The index is looked up by exact name first. Only when that fails is a record
                // fetched by id and registered, so later updates for the same symbol reuse that
                // record.
                RecordView d = GlobalData.findIndex(symb);
                if (d == null) {
                    d = RecordView.findById(id, null);
                    GlobalData.addIndex(d);
                }

                d.setId(id);
                d.setName(symb);
                d.setPrice(pt);
                // The volume is narrowed from long to int.
                d.setVolume((int) vol);
                d.setHigh(hi);
                d.setLow(lo);
                d.setChange(chg);
                d.setReference(ref);

                // Each processed symbol is added to the shared extra registry.
                group.add(symb);
            }
        }
    }
}
