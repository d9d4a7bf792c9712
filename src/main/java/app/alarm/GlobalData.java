/*
 * Provides two static key-value stores. alarmData is loaded from and saved to globaldata.dat in
 * DataPaths.dataDir, while indexData is kept only in memory and holds index records and parsed
 * scripts. init must run after dataDir is set and before any getter or putter, because they all
 * use these fields without null checks. fetchScripts parses cached script metadata, then downloads
 * fresh metadata and each script body asynchronously.
 */
package app.alarm;

import android.content.Context;

import app.json.SafeJsonObject;
import app.net.RequestBuilder;
import app.net.error.RequestException;
import app.net.listener.ResponseListener;
import app.net.listener.StringResponseListener;
import app.util.AppUtil;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalData {

    /**
     * Only this store is written to disk by save.
     */
    static SafeJsonObject alarmData;
    static SafeJsonObject indexData;

    public static void init(Context context) {
        try {
            AppUtil.logTrace("global data: path=" + DataPaths.dataDir + "/" + "globaldata.dat");
            // A missing or unreadable file is logged, and the store falls back to an empty object.
            alarmData = SafeJsonObject.loadFromFile(DataPaths.dataDir, "globaldata.dat");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (alarmData == null) {
            alarmData = new SafeJsonObject();
        }
        if (indexData == null) {
            indexData = new SafeJsonObject();
        }
    }

    public static void putObject(Object value, String name) {
        putObjectValue(value, name);
    }

    public static String getString(String name) {
        // A missing key returns an empty string rather than null.
        return alarmData.readString(name, "");
    }

    public static void save() {
        try {
            alarmData.saveToFile(DataPaths.dataDir, "globaldata.dat");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static SafeJsonObject getIndexData() {
        return indexData;
    }

    public static void putString(String name, String value) {
        alarmData.putString(name, value);
    }

    public static void fetchScripts() {

        if (alarmData.hasKey("kRTJSArray")) {
            try {
                JSONArray jsArray = alarmData.getJSONArray("kRTJSArray");
                ArrayList<ScriptEntry> array = parseScripts(jsArray, false);
                // When the cached array yields no usable scripts, the key is removed and the
                // method runs once more. The second call skips this block because the key is gone,
                // so the recursion stops.
                if ((array == null) || (array.size() == 0)) {
                    alarmData.removeKey("kRTJSArray");
                    fetchScripts();
                } else {
                    putIndexObject("kRTJSArray", array);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Without a "url_js" entry, only the cached scripts are used.
        String strLink = getStringOr("url_js", null);
        if (strLink == null) {
            return;
        }
        RequestBuilder.load(strLink)
                .build()
                .enqueue(new ResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            JSONArray jsArray = response.getJSONArray("array");
                            ArrayList<ScriptEntry> array = parseScripts(jsArray, true);
                            // The freshly parsed list replaces the cached one in indexData. Each
                            // script body is then requested separately.
                            putIndexObject("kRTJSArray", array);
                            for (ScriptEntry script : array) {
                                fetchScript(script);
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(RequestException anError) {
                        AppUtil.logTrace(anError.getMessage());
                    }
                });
    }

    public static void reset() {
        // This replaces both stores with empty objects without touching the file. Unlike clearAll,
        // it leaves the class usable.
        alarmData = new SafeJsonObject();
        indexData = new SafeJsonObject();
    }

    public static RecordView findIndex(String name) {
        // Index records sit in a Vector under "vnindices", which addIndex fills. Names are
        // compared exactly and are case-sensitive.
        Vector vector = (Vector) indexData.readObject("vnindices");
        if (vector == null) {
            return null;
        }
        for (int i = 0; i < vector.size(); i++) {
            RecordView d = (RecordView) vector.get(i);
            if (d.getName().equals(name)) {
                return d;
            }
        }
        return null;
    }

    public static void putObjectValue(Object value, String name) {
        alarmData.putIfNotNull(value, name);
    }

    public static int getInt(String name, int defVal) {
        try {
            if (alarmData.hasKey(name)) {
                // Returns defVal when the key is absent or the stored value cannot be read as an
                // int.
                return (int) alarmData.get(name);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return defVal;
    }

    public static void putInt(int value, String name) {
        alarmData.putInt(value, name);
    }

    public static float getFloat(String name, float defVal) {
        // The value is stored as a double and narrowed to float.
        return (float) alarmData.readDouble(name, defVal);
    }

    public static String getStringOr(String name, String defVal) {
        return alarmData.readString(name, defVal);
    }

    public static boolean getBoolean(String name, boolean defVal) {
        return alarmData.readBoolean(name, defVal);
    }

    public static void putBoolean(boolean value, String name) {
        alarmData.putBoolean(value, name);
    }

    public static void putIndexObject(String name, Object object) {
        indexData.putIfNotNull(object, name);
    }

    public static Object getIndexObject(String name) {
        if (indexData.hasKey(name)) {
            return indexData.readObject(name);
        }
        return null;
    }

    /**
     * After this call both fields are null, so init or reset must run again before any other
     * method is used.
     */
    public static void clearAll() {
        alarmData.clearAll();
        alarmData = null;
        indexData.clearAll();
        indexData = null;
    }

    static ArrayList<ScriptEntry> parseScripts(JSONArray jsArray, boolean store) {
        ArrayList<ScriptEntry> items = new ArrayList<ScriptEntry>();
        for (int i = 0; i < jsArray.length(); i++) {
            try {
                JSONObject item = jsArray.getJSONObject(i);
                int active = item.getInt("active");
                int type = item.getInt("type");
                // Only entries with active == 1 and type == 1 are kept. An entry that is missing
                // any of timeformat, url, verb, script, map or params throws and is skipped. Of
                // these fields, only script and params are kept.
                if ((active == 1) && (type == 1)) {
                    try {
                        ScriptEntry script = new ScriptEntry();
                        String timeFormat = item.getString("timeformat");
                        String url = item.getString("url");
                        String verb = item.getString("verb");
                        script.script = item.getString("script");
                        String map = item.getString("map");
                        JSONArray params = item.getJSONArray("params");
                        if (params != null) {
                            for (int ix = 0; ix < params.length(); ix++) {
                                String param = params.getString(ix);
                                script.params.add(param);
                            }
                        }
                        items.add(script);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // With store set, the raw server array is written to alarmData and saved to disk, so a
            // later fetchScripts can use it as the cache. For an empty array nothing is written.
            if (store) {
                alarmData.putValue(jsArray, "kRTJSArray");
                save();
            }
        }
        return items;
    }

    static void fetchScript(ScriptEntry script) {
        RequestBuilder.load(script.script)
                .build()
                .enqueue(new StringResponseListener() {
                    @Override
                    public void onSuccess(String s) {
                        // compiledScript stays null until this download succeeds. On an error it
                        // is only logged and the field stays null.
                        script.compiledScript = s;
                    }

                    @Override
                    public void onError(RequestException anError) {
                        AppUtil.logTrace(anError.getMessage());
                    }
                });
    }

    public static void addIndex(RecordView item) {
        Vector vector = (Vector) indexData.readObject("vnindices");
        if (vector == null) {
            vector = new Vector();
            indexData.putValue(vector, "vnindices");
        }
        boolean replaced = false;
        for (int i = 0; i < vector.size(); i++) {
            RecordView d = (RecordView) vector.elementAt(i);
            // A record with the same name is updated in place through copyFrom, so references that
            // findIndex returned earlier stay current. Otherwise the record is appended.
            if (d.getName().equals(item.getName())) {
                d.copyFrom(item);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            vector.addElement(item);
        }
    }
}
