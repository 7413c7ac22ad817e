/*
 * Computes a file's MD5 digest by streaming it through MessageDigest in 8 KB chunks, and writes
 * the 16-byte result as 32 lowercase hex digits.
 */
package com.obtatec.gamehall.logic.appupdate;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5 {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * The hex md5 of the file at filePath; "" when the file cannot be read, never null.
     */
    public static String md5sum(String filePath) {
        InputStream in = null;
        try {
            // A missing file, a read error or an absent MD5 algorithm all land in the catch and
            // give an empty string.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(filePath);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            byte[] sum = digest.digest();
            StringBuilder hex = new StringBuilder(sum.length * 2);
            for (byte b : sum) {
                // The mask undoes sign extension: for the byte -91 (0xA5), b >> 4 is -6, and & 0xf
                // makes it 10, so the pair is a5.
                hex.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
