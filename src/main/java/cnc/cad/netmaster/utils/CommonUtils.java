/*
 * Static helpers for digests, Base64, HMAC-SHA1 signing, compact UUIDs, regex checks for phone
 * numbers, passwords, emails and IPv4 addresses, phone formatting, bitmap and byte conversion,
 * pinyin conversion, and date formatting and parsing. Most methods stand alone and keep no state.
 * hmacSha1 builds on encodeBase64, and isFastClick keeps one static timestamp that every caller in
 * the process shares.
 */
package cnc.cad.netmaster.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 常规工具类
 */
public class CommonUtils {

    // 电话
    private static final Pattern PHONE_PATTERN = Pattern.compile("^[1][3-8]+\\d{9}");
    //密码
    private static final Pattern PASSWORD_PATTERN =
            Pattern.compile("^(?![0-9a-z]+$)(?![0-9A-Z]+$)(?![0-9\\W]+$)(?![a-z\\W]+$)(?![a-zA-Z]+$)(?![A-Z\\W]+$)[a-zA-Z0-9\\W_]+$");
    // 邮箱
    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[a-z0-9A-Z]([-|_|\\.]?[a-z0-9A-Z]++)+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
    //ip
    private static final Pattern IP_PATTERN =
            Pattern.compile("([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}");

    //MD5摘要
    public static String md5(String data) {
        MessageDigest md5;
        try {
            // When no MD5 provider is available, the method returns "" instead of throwing.
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        char[] charArray = data.toCharArray();
        // 参数字节循环
        byte[] byteArray = new byte[charArray.length];
        // Only the low 8 bits of each char are kept, so ASCII input gives the same digest as its
        // UTF-8 bytes, while characters above U+00FF do not.
        for (int j = 0; j < charArray.length; j++) {
            byteArray[j] = (byte) charArray[j];
        }
        //参数返回MD5 二进制数组
        byte[] md5bytes = md5.digest(byteArray);
        //十进制转成16进制
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5bytes.length; i++) {
            int val = (md5bytes[i]) & 0xff;
            // Pads single-digit bytes, so 10 becomes "0a" and the result is always 32 hex
            // characters.
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        String md5str = hexValue.toString().toLowerCase();//16进制转换成字符串
        return md5str;
    }

    //Base64编码
    public static String encodeBase64(String input) {
        // getBytes uses the platform default charset. NO_WRAP keeps the output on one line.
        return Base64.encodeToString(input.getBytes(), Base64.NO_WRAP);
    }

    //Base64编码
    public static String encodeBase64(byte[] input) {
        return Base64.encodeToString(input, Base64.NO_WRAP);
    }

    //Base64解码
    public static byte[] decodeBase64(String inputStr) {
        // Surrounding whitespace is trimmed before decoding. Input that is not valid Base64 makes
        // Base64.decode throw IllegalArgumentException.
        return Base64.decode(inputStr.trim(), Base64.NO_WRAP);
    }

    //Base64 解码
    public static String decodeBase64ToString(String input) {
        // The decoded bytes are turned into text with the platform default charset.
        return new String(Base64.decode(input.trim(), Base64.NO_WRAP));
    }

    /**
     * 生成唯一标识
     *
     * @return 唯一标识符
     */
    public static String generateUuid() {
        String uuid = UUID.randomUUID().toString();
        // Removes the four hyphens at indexes 8, 13, 18 and 23, leaving 32 hex characters. For
        // example, "123e4567-e89b-12d3-a456-426614174000" becomes
        // "123e4567e89b12d3a456426614174000".
        return uuid.substring(0, 8) + uuid.substring(9, 13) + uuid.substring(14, 18)
                + uuid.substring(19, 23) + uuid.substring(24);
    }

    /**
     * 判断字符串是否是数字
     *
     * @param input 字符串
     * @return 是否是数字
     */
    public static boolean isNumeric(String input) {
        // With "*" and matches(), the empty string counts as numeric, "12a" does not, and null
        // throws.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(input);
        return isNum.matches();
    }

    /**
     * 判断是否是有效的手机号
     *
     * @param phoneStr 手机号
     * @return 是否有效
     */
    public static boolean isPhoneNumber(String phoneStr) {
        boolean result = false;
        // With the length fixed at 11, "[3-8]+" can take only the second digit. So "13812345678"
        // matches, and "12812345678" fails because its second digit is 2.
        if (phoneStr != null && phoneStr.length() == 11) {
            Matcher m = PHONE_PATTERN.matcher(phoneStr);
            result = m.matches();
        }
        return result;
    }

    /**
     * 判断是否是有效的密码
     *
     * @param password 密码
     * @return 是否有效
     */
    public static boolean isValidPassword(String password) {
        boolean result = false;
        // The lookaheads reject any string built from at most two of the four classes (digits,
        // lowercase, uppercase, non-word characters), so at least three are needed. For example,
        // "Abcdefg1" passes and "abcdefg1" fails. Spaces and lengths below 8 are rejected before
        // the regex runs.
        if (password != null && password.length() >= 8 && !password.contains(" ")) {
            Matcher m = PASSWORD_PATTERN.matcher(password);
            result = m.matches();
        }
        return result;
    }

    /**
     * 判断是否是有效的邮箱
     *
     * @param email 邮箱
     * @return 是否有效
     */
    public static boolean isEmail(String email) {
        if (email != null) {
            return EMAIL_PATTERN.matcher(email).matches();
        }
        return false;
    }

    /**
     * 判断ip是否符合规则
     *
     * @param ip ip
     * @return 是否合规
     */
    public static boolean isIpAddress(String ip) {
        boolean result = false;
        if (ip != null && !"".equals(ip) && ip.length() >= 7 && ip.length() <= 15) {
            Matcher m = IP_PATTERN.matcher(ip);
            result = m.matches();
        }
        return result;
    }

    /**
     * 将手机号码转换为格式为“xxx-xxxx-xxxx”的模式
     *
     * @param phoneNumber 手机号码
     * @return 返回转换后的手机号码
     */
    public static String formatPhoneNumber(String phoneNumber) {
        // Input shorter than 11 characters throws StringIndexOutOfBoundsException, and characters
        // after the eleventh are dropped. For example, "13812345678" becomes "138-1234-5678".
        String formatted = phoneNumber.substring(0, 3) + "-" + phoneNumber.substring(3, 7) + "-"
                + phoneNumber.substring(7, 11);
        return formatted;
    }

    /**
     * 将Bitmap转换位字节数组
     *
     * @param bitmap 位图
     * @return 字节
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    /**
     * 将字节数组转换为Bitmap
     *
     * @param bytes 字节数组
     * @return 位图
     */
    public static Bitmap bytesToBitmap(byte[] bytes) {
        // An empty array gives null, and so does data that BitmapFactory cannot decode. A null
        // array throws NullPointerException.
        if (bytes.length != 0) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return null;
    }

    /**
     * 使用HMAC-SHA1进行消息签名, 及用输入的key对byte[]进行HMAC-SHA1签名, 并返回Base64字符串
     *
     * @param input 需要签名的字节
     * @param key   签名使用的key
     * @return 签名后的字符串
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    public static String hmacSha1(byte[] input, String key)
            throws NoSuchAlgorithmException, InvalidKeyException {
        // The key's bytes come from the platform default charset, so the same key string on a
        // platform with a different default can give a different signature.
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(input);
        return encodeBase64(rawHmac);
    }

    /**
     * Shared by every caller, so a tap on any screen counts against the 600 ms window.
     */
    private static long lastClickTime = 0;

    /**
     * 是否快速点击
     *
     * @return 是否为快速点击
     */
    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        // A fast click does not update lastClickTime, so the window is measured from the last
        // accepted click. For example, with an accepted click at 1000 ms, a call at 1500 ms
        // returns true, and a call at 1700 ms returns false and becomes the new start.
        if (time - lastClickTime < 600) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * 字符串是null或者空白返回true
     *
     * @param s 原始字符串
     * @return 判断结果
     */
    public static boolean isBlank(String s) {
        // Whitespace-only strings count as blank.
        return (s == null) || s.trim().equals("");
    }

    /**
     * null转为空字符串
     *
     * @param s 原始字符串
     * @return 处理后的字符串
     */
    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * 汉字转拼音
     *
     * @param chinese   汉字
     * @param separator 分割符
     * @return 中文转拼音并且增加分割符号
     */
    public static String toPinyinWithSeparator(
            String chinese, String separator) {
        char[] chars = chinese.toCharArray();
        String[] pinyinArray = new String[chars.length];
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        String pinyinString = "";
        try {
            for (char ch : chars) {
                String word = Character.toString(ch);
                // Each char in U+4E00 to U+9FA5 is replaced by its first reading plus the
                // separator, and every other char is copied as is. So "中国a" with "-" gives
                // "zhong-guo-a", and WITH_V writes ü as "v". If the format throws, the text built
                // so far is returned.
                if (word.matches("[\\u4E00-\\u9FA5]+")) {
                    pinyinString += PinyinHelper.toHanyuPinyinStringArray(ch, format)[0] + separator;
                } else {
                    pinyinString += Character.toString(ch);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        return pinyinString;
    }

    /**
     * 汉字转拼音
     *
     * @param chinese   汉字
     * @param separator 分割符
     * @return 分割后的拼音
     */
    @Deprecated
    public static String toPinyin(String chinese, String separator) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        String pinyinString = "";
        try {
            // No VChar type is set here, so ü is written in the library's default form and may
            // differ from toPinyinWithSeparator.
            pinyinString = PinyinHelper.toHanyuPinyinString(chinese, format,
                    separator);
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        return pinyinString;
    }

    /**
     * 格式化时间
     * <p/>
     * 使用示例：CommonUtils.formatDate(date, "yyyy-MM-dd HH:mm:ss")
     */
    public static String formatDate(long date, String format) {
        try {
            // The pattern uses the default locale and time zone. An invalid pattern throws inside
            // the try, so the method returns "".
            DateFormat formatter = new SimpleDateFormat(format);
            java.util.Date dt = new java.util.Date(date);
            String sDate = formatter.format(dt);
            return (sDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 字符串解析为时间戳
     *
     * @param date   时间
     * @param format 字符串格式
     * @return 时间戳
     */
    public static long parseDate(String date, String format) {
        long timestamp = 0;
        try {
            DateFormat formatter = new SimpleDateFormat(format);
            // DateFormat.parse reads from the start of the text and may ignore trailing
            // characters. When parsing fails, the method returns 0, which is the same as the
            // epoch.
            Date dt = formatter.parse(date);
            timestamp = dt.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    /**
     * 调用getLayoutInflater()进行预加载
     *
     * @param host Activity
     */
    public static void preloadLayoutInflater(Activity host) {
        // getLayoutInflater is called only for its side effect, and its result is discarded.
        host.getLayoutInflater();
    }

    public static void checkArgument(boolean expression,
                                     String errorMessage) {
        if (!expression) {
            // AssertionError is an Error, so a caller's catch (Exception) will not catch it.
            throw new AssertionError(errorMessage);
        }
    }

}
