/*
 * Round-trips data through DataWriter, FileStore and DataReader in a JUnit temporary folder. The
 * first test writes a SignalItem and then a string, and reads both back in the same order. The
 * second checks a missing file, several number types and a null string. The third checks
 * fixed-point text from AppUtil.formatFixed.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.alert.signals.SignalItem;
import app.json.SafeJsonObject;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void signalItemWrittenToAFileReadsBack() {
        String dir = folder.getRoot().getPath();
        SignalItem item = new SignalItem();
        item.type = 400;
        item.enabled = true;
        item.dictionary = new SafeJsonObject();
        item.dictionary.putInt(70, "value");
        DataWriter out = new DataWriter(4);
        item.write(out);
        out.writeString("Chỉ số 📈");
        // The relative path has subdirectories under the temporary root, and the read below finds
        // the file there.
        FileStore.write(out, dir, "com/data/item.dat");

        DataReader in = FileStore.read(dir, "com/data/item.dat");
        SignalItem back = new SignalItem();
        back.read(in);
        assertEquals(400, back.type);
        assertTrue(back.enabled);
        assertEquals(70, back.getIntParam("value"));
        // The text is built from the read-back type 400 and its value parameter of 70.
        assertEquals("RSI > 70", back.getShortDescription());
        assertEquals("Chỉ số 📈", in.readString());
        // Nothing may be left after the trailing string, so SignalItem.read took exactly the bytes
        // that write produced.
        assertEquals(0, in.available());
    }

    @Test
    public void missingFileReadsAsNullAndNumbersKeepTheirByteOrder() {
        assertNull(FileStore.read(folder.getRoot().getPath(), "none.dat"));
        DataWriter out = new DataWriter(0);
        out.writeShort(-2);
        out.writeLong(1L << 40 | 7);
        out.writeFloat(1.5f);
        out.writeString(null);
        // The copy is cut to out.size(), so the reader ends where the written data ends even if
        // getBytes returns a larger array.
        DataReader in = new DataReader(java.util.Arrays.copyOf(out.getBytes(), out.size()));
        assertEquals(-2, in.readShort());
        assertEquals(1L << 40 | 7, in.readLong());
        assertEquals(1.5f, in.readFloat(), 0);
        assertNull(in.readNullableString());
        // The first two bytes decode as -2, which is 0xFFFE once masked to 16 bits, so the short
        // sits at offset 0 with nothing before it.
        assertEquals(0xFFFE, app.util.AppUtil.readShort(out.getBytes(), 0) & 0xFFFF);
        assertTrue(new File(folder.getRoot(), "x").mkdir());
    }

    @Test
    public void fixedPointTextKeepsSignAndFractionZeros() {
        // 12305 over 100 with 2 digits gives 123 and 05, so the fraction keeps its leading zero;
        // -5 over 10 keeps its sign although the whole part is 0.
        assertEquals("123.05", app.util.AppUtil.formatFixed(12305, 100, 2));
        assertEquals("-12.3", app.util.AppUtil.formatFixed(-123, 10, 1));
        assertEquals("-0.5", app.util.AppUtil.formatFixed(-5, 10, 1));
    }
}
