package com.cj;

public class ByteStringUtil {
    /**
     * Each byte as two upper-case hex digits followed by a space: {0x01, 0xAB} gives "01 AB ".
     */
    public static String bytes2strWithInterval(byte[] byteArray) {
        StringBuilder sb = new StringBuilder();
        for (byte b : byteArray) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }
}
