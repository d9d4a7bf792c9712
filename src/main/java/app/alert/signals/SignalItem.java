/*
 * Models one alarm signal: a numeric type, enabled and repeat flags, and a JSON dictionary of
 * parameters. Two if-chains map the type to a short text or a full text, formatting parameters
 * read from the dictionary, and fall back to label for any type they do not match. write and read
 * serialize the item in a fixed field order. copyFrom takes another item's settings but keeps this
 * item's own type.
 */
package app.alert.signals;

import app.json.SafeJsonObject;
import app.ui.DataReader;
import app.ui.DataWriter;

public class SignalItem  {

    public int type;
    public String label;

    /**
     * Holds parameters under keys such as value, ma1, ma2 and maType. It may be null until
     * getSignalDictionary, or read with a non-empty JSON string, creates it.
     */
    public SafeJsonObject dictionary;
    public boolean enabled;
    public boolean repeat;

    /**
     * Copies the dictionary reference rather than its contents, so both items then share one
     * object. type is not copied, so the new label comes from this item's own type. For a type
     * that getDescription does not match, it returns the current label, which then stays
     * unchanged.
     */
    public void copyFrom(SignalItem item) {
        this.enabled = item.enabled;
        this.repeat = item.repeat;
        this.dictionary = item.dictionary;
        this.label = getDescription();
    }

    // Short label for the signal type; falls back to the stored label
    public String getShortDescription() {
        // Each branch matches distinct types, so the order of branches does not change the result.
        // The second argument to readInt is the default used when the parameter is missing; for
        // example, type 400 with no value gives RSI > 20.
        if (type==521) {
            return String.format("Giá < %d", dictionary.readInt("value", 0));
        }

        if (type==520) {
            return String.format("Giá > %d", dictionary.readInt("value", 0));
        }
        if (type== 504) {
            return String.format("ADX > %d", dictionary.readInt("value", 20));
        }
        if (type== 400) {
            return String.format("RSI > %d", dictionary.readInt("value", 20));
        }
        if (type== 450) {
            return String.format("RSI < %d", dictionary.readInt("value", 20));
        }
        if (type== 401) {
            return String.format("MFI > %d", dictionary.readInt("value", 30));
        }
        if (type== 451) {
            return String.format("MFI < %d", dictionary.readInt("value", 30));
        }
        if (type== 402) {
            // %% prints a literal percent sign, so a value of 15 gives ROC > 15%.
            return String.format("ROC > %d%%", dictionary.readInt("value", 10));
        }
        if (type== 452) {
            return String.format("ROC < %d%%", dictionary.readInt("value", 10));
        }
        if (type== 403) {
            return String.format("FStochastic > %d", dictionary.readInt("value", 30));
        }
        if (type== 453) {
            return String.format("FStochastic < %d", dictionary.readInt("value", 30));
        }
        // These four types share one text with no parameters. getDescription splits them into two
        // texts and adds the MA lengths.
        if (type== 210 || type==211 || type==310 || type==311) {
            return  "cắt MA";
        }
        if (type== 232) {
            return "FStochartic: %K x %D";
        }
        if (type== 333) {
            return "FStochartic: %K x %D";
        }
        if (type== 331) {
            return "ADX: DI+ * DI-";
        }
        if (type== 231) {
            return "ADX: DI+ * DI-";
        }
        if (type==230 || type==306) {
            return "Giá * Kijun";
        }
        if (type==205 || type == 305) {
            return "Tenkan * Kijun";
        }
        if (type==215) {
            return "PSAR Xanh";
        }
        if (type==315) {
            return "PSAR Đỏ";
        }
        if (type==216) {
            return "VStop Xanh";
        }
        if (type==316) {
            return "VSTOP Đỏ";
        }
        if (type==220) {
            return "Heiken Xanh";
        }
        if (type==320) {
            return "Heiken Đỏ";
        }
        if (type==301 || type==201) {
            return "MACD * Signal";
        }
        if (type==302 || type== 202) {
            return "MACD * Center";
        }
        return this.label;
    }

    // Full description of the signal type with its parameters; falls back to the stored label
    public String getDescription() {
        // Covers the same types as getShortDescription, but some defaults differ, so a missing
        // value can show different numbers. For example, type 400 with no value gives RSI > 20
        // there and RSI lớn hơn: 14 here.
        if (type==316) {
            return "VSTOP màu Đỏ";
        }
        if (type==216) {
            return "VStop màu Xanh";
        }
        if (type== 215) {
            return "PSAR màu Xanh";
        }
        if (type==315) {
            return "PSAR màu Đỏ";
        }
        if (type==220) {
            return "Nến Heiken màu Xanh";
        }
        if (type==320) {
            return "Nến Heiken màu Đỏ";
        }
        if (type==230) {
            return "Ichimoku: Giá cắt trên Kijun-sen (Base)";
        }
        if (type==306) {
            return "Ichimoku: Giá cắt dưới Kijun-sen (Base).";
        }
        if (type==205) {
            return "Ichimoku: Tenkan-sen (Conv) cắt trên Kijun-sen (Base)";
        }
        if (type==305) {
            return "Ichimoku: Tenkan-sen (Conv) cắt dưới Kijun-sen (Base).";
        }
        if (type==301) {
            return "MACD  cắt dưới đường Signal";
        }
        if (type==201) {
            return "MACD cắt trên đường Signal";
        }
        if (type==302) {
            return "MACD cắt dưới đường Center";
        }
        if (type==202) {
            return "MACD cắt trên đường Center line";
        }
        if (type == 521) {
                return String.format("Giá giảm thấp hơn: %d", dictionary.readInt("value", 0));
        }
        if (type == 520) {
            return String.format("Giá tăng cao hơn: %d", dictionary.readInt("value", 0));
        }
        if (type == 231) {
            return "ADX: DI+ cắt trên DI-";
        }
        if (type == 331) {
            return "ADX: DI+ cắt dưới DI-";
        }
        if (type == 504) {
            return String.format("ADX lớn hơn: %d",  dictionary.readInt("value", 0));
        }
        if (type== 400) {
            return String.format("RSI lớn hơn: %d",  dictionary.readInt("value", 14));
        }
        if (type== 450) {
            return String.format("RSI nhỏ hơn: %d",  dictionary.readInt("value", 30));
        }
        if (type== 401) {
            return String.format("MFI lớn hơn: %d",  dictionary.readInt("value", 30));
        }
        if (type== 451) {
            return String.format("MFI nhỏ hơn: %d",  dictionary.readInt("value", 30));
        }
        if (type== 402) {
            return String.format("ROC lớn hơn: %d%%",  dictionary.readInt("value", 10));
        }
        if (type== 452) {
            return String.format("ROC nhỏ hơn: %d%%",  dictionary.readInt("value", 10));
        }
        if (type== 403) {
            return String.format("Full Stochastic lớn hơn: %d", dictionary.readInt("value", 30));
        }
        if (type== 453) {
            return String.format("Full Stochastic nhỏ hơn: %d", dictionary.readInt("value", 30));
        }
        if (type== 210 || type==211 ) {
            int n1 = dictionary.readInt("ma1" ,  9);
            int n2 = dictionary.readInt("ma2" , 15);
            int maType = dictionary.readInt("maType", 0);
            // Any maType other than 0 shows EMA. With ma1 5, ma2 20 and maType 1, type 210 gives
            // EMA(5) cắt trên EMA(20). With none of these set, it gives SMA(9) cắt trên SMA(15).
            String maTypeStr= maType==0? "SMA" : "EMA";
            return String.format("%s(%d) cắt trên %s(%d)", maTypeStr, n1, maTypeStr, n2);
        }
        if (type==310 || type==311 ) {
            int n1 = dictionary.readInt("ma1" ,  9);
            int n2 = dictionary.readInt("ma2" , 15);
            int maType = dictionary.readInt("maType", 0);
            String maTypeStr= maType==0? "SMA" : "EMA";
            return String.format("%s(%d) cắt dưới %s(%d)", maTypeStr, n1, maTypeStr, n2);
        }
        if (type== 232) {
            return "Full Stochartic: Oversold và %K căt trên %D";
        }
        if (type== 333) {
            return "Full Stochartic: Overbought và %K cắt dưới %D";
        }
        return this.label;
    }

    public SafeJsonObject getSignalDictionary() {
        // Creates an empty dictionary on first use, so write always has one to serialize.
        if (dictionary==null) {
            dictionary= new SafeJsonObject();
        }
        return dictionary;
    }
    public void write(DataWriter os) {
        // The field order is int type, an empty name string, enabled, repeat, then the dictionary
        // JSON. read consumes exactly this order, so the two methods must change together. label
        // is not stored.
        os.writeInt(this.type);
        os.writeString(""); //name
        os.writeBoolean(this.enabled);
        os.writeBoolean(this.repeat);
        String json= this.getSignalDictionary().toJsonString();
        os.writeString(json);
    }

    public void read(DataReader is) {
        this.type=is.readInt();
        // The name slot is read and dropped to stay aligned with the order write uses.
        is.readString(); //name, not used
        this.enabled= is.readBoolean();
        this.repeat= is.readBoolean();
        String json = is.readString();
        // A null or empty JSON string leaves the existing dictionary as it was, even when that is
        // null.
        if (json!=null && json.length()>0) {
            this.dictionary= SafeJsonObject.parse(json);
        }
    }

    public int getIntParam(String name) {
        // Any failure, including a null dictionary, returns 0, the same default used for a missing
        // parameter.
        try {
            return this.dictionary.readInt(name, 0);
        } catch (Throwable t) {

        }
        return 0;
    }
}
