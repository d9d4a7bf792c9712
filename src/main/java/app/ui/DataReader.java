/*
 * Reads big-endian primitives and length-prefixed strings from the window start..end of a byte
 * array, and each read advances position. mark/reset and rewind move position back. Callers check
 * available() before reading, because the reads only index the array.
 */
package app.ui;

import app.util.AppUtil;

/**
 * Big-endian reader over a byte array with an absolute position, the end of the content and a
 * mark. append reads the given array in place, so getBuffer() offsets and the raw array agree.
 * Strings are an int byte length followed by UTF-8 bytes; a length of -1 is null.
 */
public class DataReader {

    byte[] buffer;
    /**
     * start is the rewind target, end is one past the last content byte, and mark is the position
     * that reset returns to.
     */
    int start, position, end, mark;

    /**
     * start, position and end stay 0 here, so there is no content until append is called.
     */
    public DataReader(int capacity) {
        buffer = new byte[capacity];
    }

    public DataReader(byte[] data) {
        append(data, 0, data.length);
    }

    /**
     * Replaces the whole state instead of adding to it: the previous array and window are dropped
     * and mark moves to offset.
     */
    public void append(byte[] data, int offset, int length) {
        buffer = data;
        start = position = mark = offset;
        end = offset + length;
    }

    public int available() {
        return end - position;
    }

    public int remaining() {
        return available();
    }

    public int getLength() {
        return available();
    }

    /**
     * Size of the whole window, unchanged by reads; available() is what is left after position.
     */
    public int length() {
        return end - start;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getOffset() {
        return position;
    }

    public int getPosition() {
        return position;
    }

    public void mark() {
        mark = position;
    }

    public void reset() {
        position = mark;
    }

    public void rewind() {
        position = start;
    }

    public void skip(int n) {
        position += n;
    }

    public void skipItem() {
        // Skips one length-prefixed item such as a string. A length of -1 (null) or 0 uses up only
        // the four-byte prefix.
        int n = readInt();
        if (n > 0)
            position += n;
    }

    public byte readByte() {
        return buffer[position++];
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public short readShort() {
        short v = AppUtil.readShort(buffer, position);
        position += 2;
        return v;
    }

    public int readInt() {
        int v = AppUtil.readInt(buffer, position);
        position += 4;
        return v;
    }

    public int readCount() {
        return readInt();
    }

    public long readLong() {
        // The high word comes first. The low int is masked so its sign bit does not spread into
        // the top 32 bits: a second int of 0xFFFFFFFF fills only the lower half.
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public float readFloatValue() {
        return readFloat();
    }

    public String readNullableString() {
        int n = readInt();
        if (n < 0)
            return null;
        String s = AppUtil.decodeUtf8(buffer, position, position + n);
        position += n;
        return s;
    }

    public String readString() {
        String s = readNullableString();
        // A null string (length -1) reads as "".
        return s == null ? "" : s;
    }

    public String readName() {
        return readString();
    }

    public void readBytes(byte[] dst, int offset, int length) {
        System.arraycopy(buffer, position, dst, offset, length);
        position += length;
    }

    public void readFully(byte[] dst, int offset, int length) {
        readBytes(dst, offset, length);
    }

    public byte[] readBytes() {
        // Copies everything from position to end and leaves position at end.
        byte[] data = new byte[available()];
        readBytes(data, 0, data.length);
        return data;
    }

    public byte[] getBytes() {
        // Copies the full window from start, whatever the current position.
        byte[] data = new byte[length()];
        System.arraycopy(buffer, start, data, 0, data.length);
        return data;
    }
}
