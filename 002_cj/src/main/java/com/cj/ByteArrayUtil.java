package com.cj;

public class ByteArrayUtil {
    /**
     * Returns a new array of first's bytes, then second's. A null first counts as empty.
     */
    public static byte[] byteArrayMerger(byte[] first, byte[] second) {
        if (first == null) {
            return second.clone();
        }
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
