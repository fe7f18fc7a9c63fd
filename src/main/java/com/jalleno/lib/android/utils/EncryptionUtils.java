/*
 * Hashing and random-name helpers. generateRandomFileName hex-encodes a newly generated 256-bit
 * AES key, giving 64 upper-case hex characters. getSHA256FromString hashes the UTF-8 bytes of a
 * string into 64 lower-case hex characters, so the two encoders differ in letter case.
 * applyPRNGFixes calls PRNGFixes.apply and only logs a failure.
 */
package com.jalleno.lib.android.utils;

import android.annotation.SuppressLint;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class EncryptionUtils {

    private static final String TAG = EncryptionUtils.class.getSimpleName();

    public static final String ENCODING_UTF8 = "utf-8";
    private static final String SHA256_ALGORITHM = "SHA-256";
    private static final String AES_ALGORITHM = "AES";

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String generateRandomFileName() throws NoSuchAlgorithmException {
        // A 256-bit key is 32 bytes, and bytesToHex writes two characters per byte, so the name is
        // 64 characters long.
        return bytesToHex(generateSecretKey(256).getEncoded());
    }

    @SuppressLint("TrulyRandom")
    private static SecretKey generateSecretKey(int forKeySize) throws NoSuchAlgorithmException {
        SecureRandom prng = new SecureRandom();
        KeyGenerator keyGenerator = KeyGenerator.getInstance(AES_ALGORITHM);
        keyGenerator.init(forKeySize, prng);

        return keyGenerator.generateKey();
    }

    public static String getSHA256FromString(String stringToCalculateHash) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] uniqueString = stringToCalculateHash.getBytes(ENCODING_UTF8);

        MessageDigest messageDigest = MessageDigest.getInstance(SHA256_ALGORITHM);
        byte[] messageBytes = messageDigest.digest(uniqueString);

        return bin2hex(messageBytes);
    }

    private static String bin2hex(byte[] data) {
        // Signum 1 makes BigInteger read the bytes as unsigned; the zero-padded width of twice the
        // byte count keeps leading zero bytes, so a 32-byte digest starting 0x0A prints as 64
        // characters beginning "0a".
        return String.format("%0" + (data.length * 2) + "x", new BigInteger(1, data));
    }

    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns a negative byte such as -1 into 255, so the high nibble 15 and the low
            // nibble 15 both map to 'F'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static void applyPRNGFixes() {
        try {
            PRNGFixes.apply();
        } catch (Exception e) {
            LogUtils.d(TAG, "Couldn't aply PRNGFixes");
        }
    }
}
