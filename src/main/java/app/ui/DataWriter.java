/*
 * Appends big-endian values to a byte array that grows as needed, with count as the number of
 * bytes written. Wider values are built from narrower ones, high part first: an int is two shorts
 * and a long is two ints, which is the order DataReader expects.
 */
package app.ui;

import java.nio.charset.StandardCharsets;

/**
 * A growable big-endian byte buffer; the writing side of DataReader, with the same string
 * encoding (int byte length, then UTF-8; null as length -1).
 */
public class DataWriter {

    byte[] buffer;
    int count;

    public DataWriter(int capacity) {
        buffer = new byte[Math.max(capacity, 16)];
    }

    void ensure(int more) {
        if (count + more > buffer.length) {
            // Grows to twice the size or exactly to fit, whichever is larger: with 16 bytes, 10
            // used, writing 30 bytes grows the array to max(32, 40) = 40.
            byte[] data = new byte[Math.max(buffer.length * 2, count + more)];
            System.arraycopy(buffer, 0, data, 0, count);
            buffer = data;
        }
    }

    public void writeByte(int v) {
        ensure(1);
        // The cast keeps only the low 8 bits, so writeShort can pass v >> 8 without masking.
        buffer[count++] = (byte) v;
    }

    public void writeBoolean(boolean v) {
        writeByte(v ? 1 : 0);
    }

    public void writeShort(int v) {
        writeByte(v >> 8);
        writeByte(v);
    }

    public void writeInt(int v) {
        writeShort(v >> 16);
        writeShort(v);
    }

    public void writeLong(long v) {
        writeInt((int) (v >> 32));
        writeInt((int) v);
    }

    public void writeFloat(float v) {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeFloatValue(float v) {
        writeFloat(v);
    }

    public void writeString(String s) {
        if (s == null) {
            writeInt(-1);
            return;
        }
        // The prefix is the UTF-8 byte count, not the character count: "é" writes length 2.
        byte[] data = s.getBytes(StandardCharsets.UTF_8);
        writeInt(data.length);
        write(data);
    }

    public void write(byte[] data, int offset, int length) {
        ensure(length);
        System.arraycopy(data, offset, buffer, count, length);
        count += length;
    }

    public void writeBytes(byte[] data, int offset, int length) {
        write(data, offset, length);
    }

    public void write(byte[] data) {
        write(data, 0, data.length);
    }

    public void append(DataWriter other) {
        write(other.buffer, 0, other.count);
    }

    /**
     * Keeps the array, and later writes overwrite the old bytes.
     */
    public void clear() {
        count = 0;
    }

    public int size() {
        return count;
    }

    public int length() {
        return count;
    }

    public byte[] getBytes() {
        // Returns the backing array itself, which is usually longer than size(); only the first
        // size() bytes are content.
        return buffer;
    }

    public byte[] bytes() {
        return buffer;
    }
}
