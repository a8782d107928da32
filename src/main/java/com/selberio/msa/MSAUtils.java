package com.selberio.msa;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.JobManager;

import java.security.MessageDigest;

public class MSAUtils {

    /**
     * Set by IMEApplication.onCreate; null before that.
     */
    public static JobManager jobManager;

    /**
     * Checks If the input String is null or empty
     *
     * @param input String input
     * @return true if the String is null or empty
     */
    public static boolean isStringNullOrEmpty(String input) {
        return (input == null || input.length() == 0);
    }

    /**
     * 得到一个字符串的 MD5 散列算法字符串
     *
     * @param str 用于计算的字符串
     * @return 参数字符串的 MD5 值
     */
    @Nullable
    public static String getMD5Hash(String str) {
        // Null or empty input hashes zero bytes rather than returning early; any exception leaves
        // the empty string.
        String md5 = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            if (md != null) {
                if (!isStringNullOrEmpty(str)) {
                    // Uses the platform default charset, so non-ASCII ids may hash differently
                    // across default encodings.
                    md.update(str.getBytes());
                }
                md5 = convertToHex(md.digest());
            } else {
                md5 = null;
            }
        } catch (Exception ex) {
        }
        return md5;
    }

    /*
     * 将字节数组转换成十六进制字符串
     *
     * @param bData 字节数组
     */
    @Nullable
    public static String convertToHex(byte[] bData) {
        String strHex = null;
        if (bData != null && bData.length != 0) {
            StringBuilder sb = new StringBuilder();
            for (byte aBData : bData) {
                // high nibble first, then low nibble, as lowercase hex digits
                int halfByte = (aBData >>> 4) & 0x0F;
                // Runs the body twice: first the high nibble, then the low one; byte 0x3F gives
                // "3f".
                int twoHalfs = 0;
                do {
                    if (halfByte >= 0 && halfByte <= 9) {
                        sb.append((char) ('0' + halfByte));
                    } else {
                        sb.append((char) ('a' + (halfByte - 10)));
                    }
                    halfByte = aBData & 0x0F;
                } while (twoHalfs++ < 1);
            }
            strHex = sb.toString();
        }
        return strHex;
    }
}
