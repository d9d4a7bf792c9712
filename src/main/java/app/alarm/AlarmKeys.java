package app.alarm;

public class AlarmKeys {

    /*
        { Alarm JSON Fields }
        keys: sy, si
        {
            key=sy value=symbol
            key=si value=Array(SignalItem)
        }
    */

    public static String fileName = "alarmsymbol.dat";

    /**
     * These are keys of each in-memory entry only. The binary file stores no key names.
     */
    public static String symbolKey = "sy";
    public static String signalsKey = "si";
}
