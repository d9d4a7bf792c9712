/*
 * Collects static helpers for an Android app. They pack big-endian shorts, ints and floats into
 * byte arrays, decode UTF-8 and zero-terminated bytes, and format fixed-point, decimal and grouped
 * numbers. They also do date arithmetic, lenient parsing, logging and a few UI calls. Dates travel
 * as one int holding year<<16 | month<<8 | day: today() and fromDayNumber build it, getYear,
 * getMonth and getDay split it, and toDayNumber and fromDayNumber convert between it and a day
 * count. formatFixed, writeDigits and fromCString share the static byte buffers and textBuffer, so
 * each call overwrites the scratch state the previous one left.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import app.font.TextStyle;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AppUtil {
    /**
     * Scratch space where writeDigits builds digits in reverse order; 50 bytes bounds the digit
     * count.
     */
    static byte[] digitBuffer = new byte[50];
    /**
     * Output area of formatFixed, holding the sign, digits, point and a closing zero byte that
     * fromCString stops at.
     */
    static byte[] numberBuffer = new byte[50];
    /**
     * One offset per month, indexed by month - 1, added by dayOfWeek.
     */
    static int[] monthOffsets = {0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4};
    /**
     * Shared builder: fromCString always clears it, and decodeUtf8 clears it when it reuses it, so
     * a reference from resetTextBuffer loses its contents after either call.
     */
    public static StringBuffer textBuffer = new StringBuffer();

    public static StringBuffer resetTextBuffer() {
        textBuffer.setLength(0);
        return textBuffer;
    }
    public static int absInt(int value) {
        // For Integer.MIN_VALUE the negation overflows back to the same value, so that input comes
        // back negative.
        if (value > 0) return value; else return -value;
    }
    public static float absFloat(float value) {
        if (value > 0) return value; else return -value;
    }
    public static void writeShort(byte[] buffer, int offset, int value) {
        // Only the low 16 bits are stored, high byte first; readShort reverses this.
        buffer[offset] = (byte) ((value >> 8) & 0xFF);
        buffer[offset + 1] = (byte) (value & 0xFF);
    }
    public static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) ((value >> 24) & 0xFF);
        buffer[offset + 1] = (byte) ((value >> 16) & 0xFF);
        buffer[offset + 2] = (byte) ((value >> 8) & 0xFF);
        buffer[offset + 3] = (byte) (value & 0xFF);
    }

    public static void writeFloat(byte[] buffer, int offset, float value) {
        // Stores the IEEE bit pattern in the same byte order as writeInt, so readFloat returns the
        // identical float.
        int a = Float.floatToIntBits(value);

        buffer[offset] = (byte) ((a >> 24) & 0xFF);
        buffer[offset + 1] = (byte) ((a >> 16) & 0xFF);
        buffer[offset + 2] = (byte) ((a >> 8) & 0xFF);
        buffer[offset + 3] = (byte) (a & 0xFF);
    }

    public static float readFloat(byte[] buffer, int offset) {
        return Float.intBitsToFloat(readInt(buffer, offset));
    }
    public static short readShort(byte[] buffer, int offset) {
        // Adding 256 and masking with 0xFF turns a signed byte into 0..255; bytes 0xFF 0xFE give
        // 0xFFFE, which the short cast makes -2.
        int value = (buffer[offset] + 256) & 0xFF;
        return (short) (value << 8 | (buffer[offset + 1] + 256) & 0xFF);
    }

    public static int readInt(byte[] buffer, int offset) {
        // Bytes are joined high byte first: 0x00 0x00 0x01 0x02 gives 258.
        int value = (buffer[offset] + 256) & 0xFF;
        value = (value << 8) | ((buffer[offset + 1] + 256) & 0xFF);
        value = (value << 8) | ((buffer[offset + 2] + 256) & 0xFF);
        value = (value << 8) | ((buffer[offset + 3] + 256) & 0xFF);

        return value;
    }
    public static void logTrace(String data){
        Log.v("trace", data);
    }
    public static void logWithTag(String tag, String data){
        Log.v(tag, data);
    }
    public static boolean isNullOrEmpty(String data){
        if(data == null || data.length() == 0) return true; else return false;
    }
    public static int dayDifference(int primaryDate, int secondaryDate)
    {
        // Positive when primaryDate is later; across the end of February in a leap year, the 1st
        // of March minus the 28th of February gives 2.
        return (int)(toDayNumber(primaryDate) - toDayNumber(secondaryDate));
    }

    public static int weekOfYear(int date){
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat format1 = new SimpleDateFormat("dd/M/yyyy");
        try {
            // The year comes from the upper 16 bits. The result uses the default locale's week
            // rules, and 0 is returned when the text cannot be parsed.
            cal.setTime(format1.parse(String.format("%d/%d/%d", getDay(date), getMonth(date), (date >> 16) & 0xFFFF)));
            return cal.get(Calendar.WEEK_OF_YEAR);
        } catch(Exception ex){
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Decodes UTF-8 bytes from offset up to, but not including, index end; end is an end
     * index, not a count. Continuation bytes are read without checking them against end. For
     * 0xC3 0xA9 the result is (3 * 0x40) + 0x29 = 0xE9.
     */
    public static String decodeUtf8(byte[] data, int offset, int end) {

        if (data == null || end - offset <= 0)
            return "";

        StringBuffer buffer;
        // The shared textBuffer is reused only when end is below half its current length;
        // otherwise a fresh builder is used.
        if (end < textBuffer.length() / 2)
            buffer = textBuffer;
        else
            buffer = new StringBuffer();

        buffer.setLength(0);
        for (int i = offset; i < end; i++) {
            int k = data[i];
            // Java bytes are signed, so 0x80..0xFF arrive negative and are shifted into 0..255.
            if (k < 0)
                k += 256;
            if (k <= 0x7f)
                buffer.append((char) k);
            else {
                int j = 0, m = 0, n = 0, o = 0, p = 0;

                // A two-byte lead keeps its low 5 bits; each continuation byte adds 6 bits.
                if (k >= 0xc0 && k <= 0xdf) {
                    j = data[i + 1];
                    if (j < 0)
                        j += 256;

                    // Skips the consumed continuation byte so the loop resumes at the next
                    // character.
                    i++;

                    k -= 0xc0;
                    j -= 0x80;

                    k = k * 0x40 + j;
                } else if (k >= 0xe0 && k <= 0xef) {
                    j = data[i + 1];
                    if (j < 0)
                        j += 256;

                    m = data[i + 2];
                    if (m < 0)
                        m += 256;

                    i += 2;


                    k -= 0xe0;
                    j -= 0x80;
                    m -= 0x80;

                    // For E2 82 AC: k=2, j=2, m=0x2C, giving 0x2000 + 0x80 + 0x2C = 0x20AC.
                    k = k * 0x1000 + j * 0x40 + m;
                } else if (k >= 0xf0 && k <= 0xf7) {
                    j = data[i + 1];
                    if (j < 0)
                        j += 256;

                    m = data[i + 2];
                    if (m < 0)
                        m += 256;
                    n = data[i + 3];
                    if (n < 0)
                        n += 256;

                    i += 3;

                    k -= 0xf0;
                    j -= 0x80;
                    m -= 0x80;
                    n -= 0x80;

                    // For F0 9F 98 80: j=0x1F, m=0x18, n=0, giving 0x1F000 + 0x600 = 0x1F600.
                    k = k * 0x40000 + j * 0x1000 + m * 0x40 + n;
                } else if (k >= 0xf8 && k <= 0xfb) {
                    j = data[i + 1];
                    if (j < 0)
                        j += 256;

                    m = data[i + 2];
                    if (m < 0)
                        m += 256;
                    n = data[i + 3];
                    if (n < 0)
                        n += 256;
                    o = data[i + 4];
                    if (k < 0)
                        k += 256;

                    i += 4;

                    k -= 0xf8;
                    j -= 0x80;
                    m -= 0x80;
                    n -= 0x80;
                    o -= 0x80;

                    k = k * 0x1000000 + j * 0x40000 + m * 0x1000 + n * 0x40 + o;
                } else if (k >= 0xfc && k <= 0xfd) {
                    j = data[i + 1];
                    if (j < 0)
                        j += 256;

                    m = data[i + 2];
                    if (m < 0)
                        m += 256;
                    n = data[i + 3];
                    if (n < 0)
                        n += 256;
                    o = data[i + 4];
                    if (o < 0)
                        o += 256;
                    p = data[i + 5];
                    if (p < 0)
                        p += 256;

                    i += 5;

                    k -= 0xfc;
                    j -= 0x80;
                    m -= 0x80;
                    n -= 0x80;
                    o -= 0x80;
                    p -= 0x80;

                    k = k * 0x40000000 + j * 0x1000000 + m * 0x40000 + n * 0x1000 + o * 0x40 + p;
                } else {
                    // Invalid lead byte
                    k = 0;
                }

                // Code points above 0xFFFF are appended as a surrogate pair; smaller ones,
                // including the 0 from an unknown lead byte, are appended as one char.
                if (Character.isSupplementaryCodePoint(k))
                    buffer.appendCodePoint(k);
                else
                    buffer.append((char) k);
            }
        }

        // The returned String is separate from the builder, so later reuse of textBuffer does not
        // alter it.
        return buffer.toString();
    }
    public static int daysSince(int date){
        // A zero date means unset and reports 10000 days.
        if (date == 0) return 10000;
        final int year = getYear(date);
        final int month = getMonth(date);
        final int day = getDay(date);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1); //zero indexed
        cal.set(Calendar.DAY_OF_MONTH, day);
        // The calendar keeps the current time of day, so both instants share nearly the same clock
        // time and the division yields whole days; dates in the future give zero or negative
        // counts.
        long time = cal.getTime().getTime();
        Calendar today = Calendar.getInstance();
        long diff = today.getTime().getTime() - time;
        return (int) (diff / 86400000);
    }
    public static int today(){
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        final int year = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH) + 1;
        final int day = cal.get(Calendar.DAY_OF_MONTH);
        // Packs into the same year<<16 | month<<8 | day form that getYear, getMonth and getDay
        // read.
        return (year << 16) | (month << 8) | day;
    }
    /**
     * Prints a fixed-point value: value 12345 with multiplier 100 and digits 1 gives "123.4", and
     * extra fraction digits are cut off, not rounded; 12305 gives "123.0" (the fraction keeps its
     * leading zeros) and -12345 gives "-123.4". Zero always prints "-". The digits are built
     * in the shared numberBuffer and digitBuffer.
     */
    public static String formatFixed(int value, int multiplier, int digits) {
        byte[] buffer = numberBuffer;

        if (value == 0) {
            numberBuffer[0] = '-';
            numberBuffer[1] = 0;

            return fromCString(buffer);
        }

        // Java's remainder takes the sign of value, so -12345 % 100 is -45, which the next step
        // makes positive.
        int fraction = value % multiplier;

        if (fraction < 0)
            fraction = -fraction;

        int count;

        if (value < 0) {
            buffer[0] = '-';
            count = 1 + writeDigits(absInt(value / multiplier), buffer, 1);
            buffer[count++] = '.';
            // Pads the fraction's leading zeros: with multiplier 100 and fraction 5, m=10 adds one
            // '0', giving "05".
            for (int m = multiplier / 10; m > 1 && fraction < m; m /= 10) buffer[count++] = '0';
            count += writeDigits(fraction, buffer, count);
        } else {
            count = writeDigits(value / multiplier, buffer, 0);
            buffer[count++] = '.';
            for (int m = multiplier / 10; m > 1 && fraction < m; m /= 10) buffer[count++] = '0';
            count += writeDigits(fraction, buffer, count);
        }

        // fromCString stops at this zero byte.
        buffer[count] = '\0';

        int index;

        // The point was always written above, so this scan ends on it.
        for (index = 0; buffer[index] != '.'; index++) ;

        if (digits == 0) {
            buffer[index] = '\0';
        } else {
            // Moves past up to digits fraction characters and ends the string there, which cuts
            // off rather than rounds.
            for (index++, count = 0; buffer[index + count] != 0 && count < digits; count++) ;

            buffer[index + count] = '\0';
        }

        return fromCString(buffer);
    }
    /**
     * Returns the digit count written at offset. value must be non-negative; 0 writes a single "0"
     * because the loop body runs once.
     */
    public static int writeDigits(int value, byte[] buffer, int offset) {
        int index = 0;

        do {
            digitBuffer[index++] = (byte) ('0' + value % 10);
        } while ((value /= 10) > 0);

        for (int index2 = index - 1; index2 >= 0; index2--)
            buffer[offset++] = digitBuffer[index2];

        return index;
    }

    public static String fromCString(byte[] data) {
        StringBuffer buffer = AppUtil.textBuffer;
        buffer.setLength(0);

        // Each byte becomes one char, so only ASCII reads back as written.
        for (int i = 0; data[i] != 0; i++)
            buffer.append((char) data[i]);

        return buffer.toString();
    }
    public static int getYear(int date){
        // Not masked, unlike getHighByte, so every bit above bit 15 is kept.
        return date >> 16;
    }
    public static int getMonth(int date){
        return (date >> 8) & 0xFF;
    }
    public static int getMiddleByte(int date){
        return (date >> 8) & 0xFF;
    }

    public static int getDay(int date){
        return date & 0xFF;
    }
    public static int getHighByte(int date){
        return (date >> 16) & 0xFF;
    }

    public static int getLowByte(int date){
        return date & 0xFF;
    }
    public static String formatDate(int date){
        // No zero padding, and the year shows as an offset from 2000, so year 2005 prints as 5.
        return getDay(date) + "/" + getMonth(date) + "/" + (getYear(date) - 2000);
    }
    public static int fromDayNumber(long n)
    {
        // Estimates the March-based year from the mean Gregorian year length; the check below
        // corrects an overestimate by one.
        long a = (n * 10000 + 14780) / 3652425;
        long b = n - (365 * a + a / 4 - a / 100 + a / 400);
        if (b < 0)
        {
            a = a - 1;
            b = n - (365 * a + a / 4 - a / 100 + a / 400);
        }

        // Month index counted from March. For n=1461: a=4, b=0, m=0, so month=3, year=4, day=1,
        // which reverses toDayNumber.
        long m = (100 * b + 52) / 3060;
        long j = ((m + 2) % 12) + 1;
        long y = (a + (m + 2) / 12);
        long d = (b- (m * 306 + 5) / 10 + 1);

        return ((int)y << 16) | (((int)j) << 8) | (int)d;
    }
    public static String formatDecimal(float value) {
        float hundredths = absFloat(value * 100);
        // The fraction is truncated to hundredths: 2.5 gives 50 and prints "2.50", while 3.0 gives
        // 0 and prints "3.0"; the separator follows the default locale.
        int cents = (int) hundredths % 100;

        if (cents > 0) return String.format("%.2f", value);
        else return String.format("%.1f", value);
    }

    /**
     * Compares up to maxLength bytes; the names match only when they end at the same byte.
     */
    public static boolean cStringEquals(byte[] firstBuffer, int firstOffset,
                                        byte[] secondBuffer, int secondOffset, int maxLength) {
        // Rejects at once when exactly one side is empty.
        if(firstBuffer[firstOffset] == 0 && secondBuffer[secondOffset] != 0)
            return false;

        if(firstBuffer[firstOffset] != 0 && secondBuffer[secondOffset] == 0)
            return false;

        for (int i = 0; i < maxLength; i++){
            // At the first zero byte on either side, the result is whether both sides end at that
            // same index.
            if (firstBuffer[firstOffset + i] == 0 || secondBuffer[secondOffset + i] == 0)
                return firstBuffer[firstOffset + i] == secondBuffer[secondOffset + i];

            if (firstBuffer[firstOffset + i] != secondBuffer[secondOffset + i])
                return false;
        }

        // After maxLength equal non-zero bytes, the result is true whatever follows.
        return true;
    }
    // Day of week for the given date, 0 = Sunday.
    public static int dayOfWeek(int year, int month, int day) {
        int y = year - (month < 3 ? 1 : 0);
        // Months before March count in the previous year. Year 4, month 3, day 1 gives 1+4+0+0+2+1
        // = 8, and 8 % 7 = 1.
        return (y / 4 + y - y / 100 + y / 400 + monthOffsets[month - 1] + day) % 7;
    }
    public static void showToast(String msg,
                                 Context context) {
        final Toast toast = Toast.makeText(context, msg,
                Toast.LENGTH_SHORT);
        toast.show();
    }
    public static long toDayNumber(int date){
        long y = getYear(date);
        long m = getMonth(date);
        long d = getDay(date);
        // Shift months so that March comes first and February last.
        long forward = (m + 9) % 12;
        y -= forward / 10;

        // For year 4, month 3, day 1: 1460 + 1 + 0 = 1461.
        return
                365 * y
                        + (y / 4)
                        - (y / 100)
                        + (y / 400)
                        + (306 * forward + 5) / 10
                        + (d - 1);
    }
    public static int parseIntLenient(String value) {
        try {
            // Commas are removed, so "1,234" gives 1234. Null or bad text gives 0, which cannot be
            // told apart from a real 0.
            value = value.replace(",","");
            return Integer.parseInt(value);
        } catch (Throwable ignored) {
            return 0;
        }
    }
    public static int getTextWidth(String data, TextStyle textStyle){
        return textStyle.getTextWidth(data);
    }
    public static float parseFloatLenient(String value) {
        try {
            // Same rules as parseIntLenient, but the comma pass runs only when a comma is present.
            if(value.indexOf(',') != -1)
                value = value.replace(",","");
            return Float.parseFloat(value);
        } catch (Throwable ignored) {
            return 0;
        }
    }
    public static float dpToPixelsRounded(float dp) {
        // Uses the system display density, not a Context's; at density 2.0, 10.4 dp gives 21.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dpToPixels(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
    public static String formatThousands(double number) {
        // No fraction digits are kept, and the default rounding is half-even, so 1234567.5 prints
        // "1,234,568" with locale grouping.
        return new DecimalFormat("###,###,###,###").format(number);
    }
    public static void hideKeyboard(Activity activity, EditText field) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any failure, such as a missing service, is swallowed.
            imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
        } catch (Throwable ignored) {
        }
    }
    public static boolean isBusinessHours(){
        final Calendar cal = Calendar.getInstance(); 
        final int day = cal.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday 1 through Saturday 7, so 2..6 are Monday to Friday.
        if(day < 2 || day  > 6) return false; //business day Monday - Friday
        // Packing hour<<8 | minute makes the ints order like clock times; both windows include
        // their end minute, so 11:30 counts and 11:31 does not.
        final int current = cal.get(Calendar.HOUR_OF_DAY) << 8 | cal.get(Calendar.MINUTE);
        final int morningStart = 9 << 8, morningEnd = (11 << 8) | 30; // 09:00 - 11:30
        final int eveningStart = (12 << 8) | 50, eveningEnd = (15 << 8) | 30; // 12:50 - 15:30
        return ((current >= morningStart && current <= morningEnd) | (current >= eveningStart && current <= eveningEnd));
    }
}
