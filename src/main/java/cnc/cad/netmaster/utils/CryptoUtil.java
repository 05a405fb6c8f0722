package cnc.cad.netmaster.utils;

import cnc.cad.netmaster.GlobalApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The reversible cipher of passwords before they are sent: AES/ECB over the UTF-8 text padded
 * with zero bytes to whole blocks, written as lowercase hex. The key is the MD5 of the app's data
 * key, which the native layer hands to GlobalApp.
 */
public class CryptoUtil {

    private static CryptoUtil instance;

    private final SecretKeySpec key;

    private CryptoUtil(String keyText) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(keyText.getBytes(StandardCharsets.UTF_8));
        key = new SecretKeySpec(digest, "AES");
    }

    public static synchronized CryptoUtil getInstance() throws Exception {
        if (instance == null) {
            instance = new CryptoUtil(GlobalApp.getInstance().getDataKey());
        }
        return instance;
    }

    public String encrypt(String text) throws Exception {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        byte[] padded = Arrays.copyOf(plain, Math.max(1, (plain.length + 15) / 16) * 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] out = cipher.doFinal(padded);
        StringBuilder hex = new StringBuilder(out.length * 2);
        for (byte b : out) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public String decrypt(String hex) throws Exception {
        if (hex.length() % 32 != 0) {
            throw new IllegalArgumentException("not a whole number of blocks");
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] plain = cipher.doFinal(data);
        int end = plain.length;
        while (end > 0 && plain[end - 1] == 0) {
            end--;
        }
        return new String(plain, 0, end, StandardCharsets.UTF_8);
    }
}
