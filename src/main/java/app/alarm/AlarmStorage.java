/*
 * Keeps per-symbol lists of SignalItem in memory and reads and writes them as a versioned binary
 * file, alarmsymbol.dat, in DataPaths.dataDir. Each entry is a SafeJsonObject with the symbol
 * under "sy" and a Vector of SignalItem under "si". The constructor loads the file, the lookup
 * methods find entries case-insensitively, and saveToFile writes the format that load reads.
 */
package app.alarm;

import app.alert.signals.SignalItem;
import app.json.SafeJsonObject;
import app.ui.DataReader;
import app.ui.DataWriter;
import app.ui.FileStore;

import java.util.Vector;

public class AlarmStorage {

    /*
    Binary data
    {
        int version;            // only version 1 is read
        int alarm_count;
        foreach alarm
        {
            string symbol;
            int n;
            SignalItem [n]
        }
    }
    */

    Vector<SafeJsonObject> alarmItems = new Vector<SafeJsonObject>();

    public AlarmStorage() {
        DataReader dataReader = FileStore.read(DataPaths.dataDir, AlarmKeys.fileName);
        // When no file can be read, the reader is null and the storage starts empty.
        load(dataReader);
    }

    public void load(DataReader reader) {
        if (reader == null) {
            return;
        }
        try {
            int version = reader.readInt();
            // Any version other than 1 returns before the clear, so the current items stay
            // unchanged.
            if (version != 1) {
                return;
            }
            alarmItems.removeAllElements();
            int alarmCount = reader.readInt();
            for (int i = 0; i < alarmCount; i++) {
                String symbol = reader.readString();
                int n = reader.readInt();
                SafeJsonObject item = new SafeJsonObject();
                // The entry is added before its signals are read, so a read failure leaves a
                // partly filled last entry in the list.
                alarmItems.add(item);
                Vector vector = new Vector();
                item.putValue(symbol, AlarmKeys.symbolKey);
                item.putValue(vector, AlarmKeys.signalsKey);
                for (int ix = 0; ix < n; ix++) {
                    SignalItem signalItem = new SignalItem();
                    signalItem.read(reader);
                    vector.add(signalItem);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public SafeJsonObject findBySymbol(String name) {
        for (SafeJsonObject item : alarmItems) {
            String symbol = item.readString(AlarmKeys.symbolKey);
            // Matching ignores case and returns the first matching entry. For example, "abc" finds
            // an entry stored as "ABC".
            if (symbol.equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }

    public Vector<SignalItem> getItemsBySymbol(String name) {
        for (SafeJsonObject item : alarmItems) {
            String symbol = item.readString(AlarmKeys.symbolKey);
            if (symbol.equalsIgnoreCase(name)) {
                // This returns the stored vector itself, so adding to it changes what save writes.
                Vector vector = (Vector) item.readObject(AlarmKeys.signalsKey);
                return vector;
            }
        }
        return null;
    }

    public void removeBySymbol(String symbol) {
        for (SafeJsonObject item : alarmItems) {
            String s1 = item.readString(AlarmKeys.symbolKey);
            if (s1.equalsIgnoreCase(symbol)) {
                alarmItems.remove(item);
                // Stopping right after the remove matters: if the for-each went on over the
                // changed Vector, the next step would throw ConcurrentModificationException. Only
                // the first match is removed.
                break;
            }
        }
    }

    public void save(DataWriter writer) {
        // The writes follow the same order that load reads: version 1, the count, and then each
        // symbol, its signal count and its signals.
        writer.writeInt(1);
        writer.writeInt(alarmItems.size());
        for (int i = 0; i < alarmItems.size(); i++) {
            SafeJsonObject item = alarmItems.elementAt(i);
            String symbol = item.readString(AlarmKeys.symbolKey);
            Vector vector = (Vector) item.readObject(AlarmKeys.signalsKey);
            writer.writeString(symbol);
            writer.writeInt(vector.size());
            for (int ix = 0; ix < vector.size(); ix++) {
                SignalItem signalItem = (SignalItem) vector.elementAt(ix);
                signalItem.write(writer);
            }
        }
    }

    public void saveToFile() {
        DataWriter writer = new DataWriter(1024);
        save(writer);
        FileStore.write(writer, DataPaths.dataDir, AlarmKeys.fileName);
    }

    public SafeJsonObject getOrCreate(String symbol) {
        SafeJsonObject item = findBySymbol(symbol);
        if (item == null) {
            item = new SafeJsonObject();
            item.putValue(symbol, AlarmKeys.symbolKey);
            // A new entry starts with an empty signal vector, so getItemsBySymbol returns a vector
            // rather than null for it.
            item.putValue(new Vector(), AlarmKeys.signalsKey);
            alarmItems.add(item);
        }
        return item;
    }

    /**
     * A new registry starts with statusAlarm before it is filled.
     */
    public NameRegistry fillGroup(NameRegistry group) {
        // A group passed in keeps its own status. It is cleared and refilled in the order of
        // alarmItems.
        if (group == null) {
            group = new NameRegistry();
            group.status = NameRegistry.statusAlarm;
        }
        group.clear();
        for (SafeJsonObject item : alarmItems) {
            String symbol = item.readString(AlarmKeys.symbolKey);
            group.add(symbol);
        }
        return group;
    }
}
