/*
 * Combines two unrelated static helpers. One is a pattern formatter that expands %-codes from a
 * Calendar into zero-padded date and time text. The other is a Base64 decoder. format walks the
 * pattern once, copying literal characters and sending each %-letter to an append helper that
 * writes into the shared StringBuilder. The decoder relies on decodeTable, built once in the
 * static initializer. decode sizes its output with decodedLength, packs each group of four table
 * values into up to three bytes, and trims the array when padding leaves it shorter.
 */
package cnc.cad.netmaster.utils;

import java.util.Calendar;
import java.util.TimeZone;

public class Base64DateUtils {
     /**
     * 属性解析码表;
     *
     * -1=invalid(无效字节);127=base64Pad(编码字节);
     * 其他值为解码得到的实际字节值.
     */
    private static final byte[] decodeTable;
    /**
     * 填充字节值.
     */
    private static final byte base64Pad = 0x7f;
    static{
        // The table must exist before decode or decodedLength run, and building it in the static
        // block does that on first use of the class.
        decodeTable = createDecodeTable();
    }

    /**
     * Each '%' consumes the next character as a code: Y, M, D, h, m, s and z map to fields, any
     * other letter throws InternalError, and a '%' at the very end makes charAt throw. Example:
     * pattern "%h:%m" with hour 7 and minute 5 gives "07:05".
     */
    public static String format(String pattern,Calendar calendar) throws IllegalArgumentException{

        int i = 0;
        int patternLength = pattern.length();
        StringBuilder result = new StringBuilder();

        while(i<patternLength){
            char c = pattern.charAt(i++);
            if (c != '%') {
                result.append(c);
                continue;
            }
            c = pattern.charAt(i++);
            switch (c) {
                case 'Y': // year
                    appendYear(calendar, result);
                    break;
                case 'M': // month
                    appendMonth(calendar, result);
                    break;
                case 'D': // day
                    appendDay(calendar, result);
                    break;
                case 'h': // hour
                    appendHour(calendar, result);
                    break;
                case 'm': // minute
                    appendMinute(calendar, result);
                    break;
                case 's': // second
                    appendSecond(calendar, result);
                    break;
                case 'z': // time zone
                    appendTimeZone(calendar, result);
                    break;
                default:
                    throw new InternalError();
            }

        }
        return result.toString();
    }



    /**
     * Pads only to width two: 7 becomes "07", while 123 is appended unchanged as "123".
     */
    private static void appendTwoDigits(int n, StringBuilder buf) {
        if (n < 10) {
            buf.append('0');
        }
        buf.append(n);
    }


    private static void appendTimeZone(Calendar cal, StringBuilder result) {

        TimeZone tz = cal.getTimeZone();

        if (tz == null) {
            return;
        }

        int offset;
        // When the instant falls in daylight time and the zone uses daylight time, a fixed hour
        // (3600000 ms) is added to the raw offset.
        if (tz.inDaylightTime(cal.getTime())) {
            offset = tz.getRawOffset()
                    + (tz.useDaylightTime() ? 3600000 : 0);
        } else {
            offset = tz.getRawOffset();
        }

        // A zero offset is written as the single letter Z rather than +00:00.
        if (offset == 0) {
            result.append('Z');
            return;
        }

        // The sign is written first and the offset made positive so the division below works on
        // it; for example -12600000 ms becomes 210 minutes and prints as "-03:30".
        if (offset >= 0) {
            result.append('+');
        } else {
            result.append('-');
            offset *= -1;
        }

        // Convert from millisecond to minute
        offset = offset / 60000;
        appendTwoDigits(offset / 60, result);
        result.append(':');
        appendTwoDigits(offset % 60, result);

    }


    private static void appendSecond(Calendar cal, StringBuilder result) {
        appendTwoDigits(cal.get(Calendar.SECOND), result);

        // Millisecond
        if (cal.isSet(Calendar.MILLISECOND)) {
            int n = cal.get(Calendar.MILLISECOND);

            // Milliseconds are left-padded to three digits and appended only when non-zero, so 5
            // gives ".005" and 0 adds nothing.
            if (n != 0) {
                String ms = Integer.toString(n);
                while (ms.length() < 3) {
                    ms = '0' + ms; // left zero-padding
                }
                result.append('.');
                result.append(ms);
            }
        }

    }


    private static void appendMinute(Calendar cal, StringBuilder result) {
        appendTwoDigits(cal.get(Calendar.MINUTE), result);

    }


    private static void appendHour(Calendar cal, StringBuilder result) {
        appendTwoDigits(cal.get(Calendar.HOUR_OF_DAY),result);
    }


    private static void appendDay(Calendar cal, StringBuilder result) {
        appendTwoDigits(cal.get(Calendar.DAY_OF_MONTH), result);
    }


    private static void appendMonth(Calendar cal, StringBuilder result) {
        // Calendar.MONTH counts from 0, so the first month (0) prints as "01".
        appendTwoDigits(cal.get(Calendar.MONTH) + 1, result);

    }


    private static void appendYear(Calendar cal, StringBuilder result) {
        int year = cal.get(Calendar.YEAR);

        // Positive years pad to four digits, so 987 gives "0987". A non-positive year is written
        // as 1 - year with a leading minus, so year 0 gives "-0001".
        String s = (year > 0) ? Integer.toString(year)
                : Integer.toString(1 - year);

        while (s.length() < 4) {
            s = '0' + s;
        }

        result.append((year > 0) ? s : '-' + s);
    }

    /**
     * 创建属性解析码表;
     * @return 码表
     */
    private static byte[] createDecodeTable() {
        // 仅包含7-bit字符
        byte[] decodeTable = new byte[128];
        int i;

        // 初始化为无效的
        for (i = 0; i < 128; i++) {
            decodeTable[i] = (byte) -1;
        }
        // 65-90:'A'-'Z'
        for (i = 'A'; i <= 'Z'; i++) {
            // Values 0-63 follow the Base64 alphabet order: 'A' is 0, 'a' is 26 and '0' is 52.
            decodeTable[i] = (byte) (i - 'A');
        }

        // 97-122:'a'-'z'
        for (i = 'a'; i <= 'z'; i++) {
            decodeTable[i] = (byte) (i - 'a' + 26);
        }

        // 48-57:'0'-'9'
        for (i = '0'; i <= '9'; i++) {
            decodeTable[i] = (byte) (i - '0' + 52);
        }

        // 62:'+'
        decodeTable['+'] = (byte) 0x3e;
        // 63:'/'
        decodeTable['/'] = (byte) 0x3f;

        // '='
        byte pad = (byte) '=';
        // '=' maps to base64Pad (127), outside 0-63, so it can never be mistaken for a data value.
        decodeTable[pad] = base64Pad;
        return decodeTable;
    }

    /**
     * 计算编码文本被解码得到的解码文本数据的长度.
     * @param str 编码文本
     * @return 解码文本数据的长度
     */
    private static int decodedLength(String str) {
        int i;
        int len = str.length();

        // Scans backward past trailing '=' characters and subtracts the pad count from len/4*3.
        // Example: "TWE=" has len 4 and one pad, giving 3 - 1 = 2. Every character must be below
        // 128, because the table has 128 entries.
        for (i = len - 1; i >= 0; i--) {
            byte sTmp = decodeTable[str.charAt(i)];
            // 遇到"pad"字节,继续向前查找
            if (sTmp == base64Pad) {
                continue;
            }
            // 遇到的字节序列中有无效字符
            else if (sTmp == -1) {
                // An invalid character among the trailing ones abandons the count and returns the
                // upper bound len/4*3; decode trims any excess afterwards.
                return len / 4 * 3;
            }
            // 遇到字节序列中的第一个非"pad"字节
            else {
                break;
            }
        }
        // 字节序列尾随"pad"字节的个数
        i++;
        int padLen = len - i;
        // A count of more than two pads is not subtracted, so the upper bound len/4*3 is returned.
        return (padLen > 2) ? (len / 4 * 3) : (len / 4 * 3 - padLen);
    }

    /**
     * 将给定的编码文本数据解码为解码文本数据.
     * @param str 编码文本
     * @return 解码文本数据
     */
    public static byte[] decode(String str) {

        byte[] out = new byte[decodedLength(str)];
        int len = str.length();

        int i;
        int iOut;
        // 编码字节序列可以被分割为每段由四个字节组成
        byte[] cArr = new byte[4];
        int iCArr = 0;

        // Characters that map to -1, such as whitespace or line breaks, are skipped without
        // filling a slot, so each four-slot group holds only table values.
        for (iOut = 0, i = 0; i < len; i++) {
            char c = str.charAt(i);
            byte cTmp = decodeTable[c];

            // 有效字符
            if (cTmp != -1) {
                cArr[iCArr++] = cTmp;
            }

            // 收集数据
            if (iCArr == 4) {
                // 解码四个编码字节为三个有效字节
                out[iOut++] = (byte) ((cArr[0] << 2) | (cArr[1] >> 4));

                // 第三个"pad"字节表示两个尾随的未解码字节
                if (cArr[2] != base64Pad) {
                    // Example "TWE=": values 19, 22, 4 and pad give a first byte (19<<2)|(22>>4) =
                    // 77 and a second byte (22<<4)|(4>>2) = 353, which casts to 97. The pad in the
                    // fourth slot skips a third byte.
                    out[iOut++] = (byte) ((cArr[1] << 4) | (cArr[2] >> 2));
                }

                // 第四个"pad"字节表示一个尾随的未解码字节
                if (cArr[3] != base64Pad) {
                    out[iOut++] = (byte) ((cArr[2] << 6) | cArr[3]);
                }

                // Resetting the slot index starts the next group; characters left in an incomplete
                // final group produce no output.
                iCArr = 0;
            }
        }

        if (out.length != iOut) {
            // 因有"pad"字节,实际有效字节长度不能够精确确定;
            // 创建一个较短的新数组来存储解码后的数据
            byte[] out0 = new byte[iOut];
            System.arraycopy(out, 0, out0, 0, iOut);
            out = out0;
        }

        return out;
    }
}
