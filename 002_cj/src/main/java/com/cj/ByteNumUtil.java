package com.cj;

public class ByteNumUtil {
    public static byte[] intTo2Byte(int value) throws IllegalArgumentException {
        // Accepts only 0..65535, the range of an unsigned 16-bit value.
        if (value < 0 || value > 65535) {
            throw new IllegalArgumentException("Value is out of range for 2-byte signed integer.");
        } else {
            byte[] byteArray = new byte[2];
            byteArray[0] = (byte) (value >> 8);
            byteArray[1] = (byte) value;
            return byteArray;
        }
    }

    public static int byteArrayToInt(byte[] byteArray, int startIndex, int endIndex) throws IllegalArgumentException {
        // The range is inclusive, so at most 4 bytes are read; four bytes with the top bit set
        // give a negative int.
        if (endIndex - startIndex + 1 > 4) {
            throw new IllegalArgumentException("Value is out of range for 4 bytes");
        }
        int result = 0;
        for (int i = startIndex; i <= endIndex; i++) {
            // Masking to 0xFF stops sign extension; here {1,2,3} over indices 1..2 gives (2<<8)|3
            // = 515.
            result = (result << 8) | (byteArray[i] & 0xFF);
        }
        return result;
    }

    public static byte[] buildByteArray(int... intArray) {
        byte[] array = new byte[intArray.length];
        for (int i = 0; i < array.length; i++) {
            // Keeps only the low 8 bits, so 0xFF becomes -1 and 256 becomes 0.
            array[i] = (byte) intArray[i];
        }
        return array;
    }
    public static void main(String[] args) {
        System.out.println(ByteNumUtil.byteArrayToInt(new byte[] {1, 2, 3}, 1, 2));
    }
}
